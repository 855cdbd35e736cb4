// Stand-in for ObjectBox's Box on Arm Linux (see BoxStore): the entities of one type, kept by ID
// in memory. put assigns the next ID to a new entity and refuses a value that another entity
// already holds in a unique property.
package io.objectbox;

import io.objectbox.exception.UniqueViolationException;
import io.objectbox.query.QueryBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Box<T> {
    private final EntityInfo<T> info;
    private final Set<String> unique;
    private final TreeMap<Long, T> rows = new TreeMap<>();
    private long lastId;

    Box(EntityInfo<T> info, Set<String> unique) {
        this.info = info;
        this.unique = unique;
    }

    public synchronized long put(T entity) {
        long id = info.getIdGetter().getId(entity);
        for (String name : unique) {
            Object value = value(entity, name);
            for (Map.Entry<Long, T> row : rows.entrySet()) {
                if (value != null && row.getKey() != id && value.equals(value(row.getValue(), name))) {
                    throw new UniqueViolationException("Unique constraint for " + info.getEntityName() + "." + name + " would be violated");
                }
            }
        }
        if (id == 0) {
            id = lastId + 1;
        }
        lastId = Math.max(lastId, id);
        try {
            field(entity, info.getIdProperty().name).set(entity, id);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        // Keeps the caller's object itself, so get returns that same instance and later edits to
        // it show; ObjectBox copies the data at put and builds a new object on each get.
        rows.put(id, entity);
        return id;
    }

    /**
     * Not one transaction: entities before a failing one stay stored, unlike ObjectBox, which then
     * stores none.
     */
    public void put(Collection<T> entities) {
        for (T entity : entities) {
            put(entity);
        }
    }

    public synchronized T get(long id) {
        return rows.get(id);
    }

    public List<T> getAll() {
        return find(entity -> true);
    }

    public synchronized void removeAll() {
        rows.clear();
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /** The stored entities that pass the filter, in ID order; used by Query. */
    public synchronized List<T> find(Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (T row : rows.values()) {
            if (filter.test(row)) {
                found.add(row);
            }
        }
        return found;
    }

    /** The value of the entity's property of this name; used by QueryBuilder. */
    public static Object value(Object entity, String name) {
        try {
            return field(entity, name).get(entity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Field field(Object entity, String name) throws NoSuchFieldException {
        Field field = entity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
