// Stand-in for ObjectBox's Query on Arm Linux (see io.objectbox.BoxStore).
package io.objectbox.query;

import io.objectbox.Box;

import java.util.List;
import java.util.function.Predicate;

public class Query<T> {
    private final Box<T> box;
    private final Predicate<T> filter;

    Query(Box<T> box, Predicate<T> filter) {
        this.box = box;
        this.filter = filter;
    }

    public List<T> find() {
        return box.find(filter);
    }

    /**
     * Counts by building every match, where ObjectBox counts in the database without building the
     * objects.
     */
    public long count() {
        return find().size();
    }
}
