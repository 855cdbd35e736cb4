// Stand-in for ObjectBox's BoxStore on Arm Linux, where no native ObjectBox library for the JVM is
// served (io.objectbox:objectbox-linux holds x86_64 only). The pom's arm profile compiles it over
// the real class; it keeps one in-memory Box per entity of the model and has the members the app
// calls. Everything else (model, entity infos, properties, exceptions) is the real ObjectBox.
package io.objectbox;

import io.objectbox.model.Model;
import io.objectbox.model.ModelEntity;
import io.objectbox.model.PropertyFlags;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BoxStore {
    /**
     * Data lives only in this map, so a new store starts empty; ObjectBox keeps it in database
     * files that a new store opens again.
     */
    private final Map<Class<?>, Box<?>> boxes = new HashMap<>();

    BoxStore(BoxStoreBuilder builder) {
        Model model = Model.getRootAsModel(ByteBuffer.wrap(builder.model));
        for (EntityInfo<?> info : builder.entityInfoList) {
            Set<String> unique = new HashSet<>();
            for (int e = 0; e < model.entitiesLength(); e++) {
                ModelEntity entity = model.entities(e);
                for (int p = 0; entity.name().equals(info.getDbName()) && p < entity.propertiesLength(); p++) {
                    if ((entity.properties(p).flags() & PropertyFlags.UNIQUE) != 0) {
                        unique.add(entity.properties(p).name());
                    }
                }
            }
            boxes.put(info.getEntityClass(), new Box<>(info, unique));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Box<T> boxFor(Class<T> entityClass) {
        Box<T> box = (Box<T>) boxes.get(entityClass);
        if (box == null) {
            throw new IllegalArgumentException(entityClass + " is not an entity of this store");
        }
        return box;
    }
}
