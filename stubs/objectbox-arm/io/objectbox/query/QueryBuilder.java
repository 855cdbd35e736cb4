// Stand-in for ObjectBox's QueryBuilder on Arm Linux (see io.objectbox.BoxStore): the conditions
// the app uses, all joined with AND.
package io.objectbox.query;

import io.objectbox.Box;
import io.objectbox.Property;

import java.util.function.Predicate;

public class QueryBuilder<T> {
    private final Box<T> box;
    private Predicate<T> filter = entity -> true;

    public QueryBuilder(Box<T> box) {
        this.box = box;
    }

    public QueryBuilder<T> equal(Property<T> property, long value) {
        return where(property, v -> v != null && ((Number) v).longValue() == value);
    }

    public QueryBuilder<T> notEqual(Property<T> property, long value) {
        return where(property, v -> v != null && ((Number) v).longValue() != value);
    }

    public QueryBuilder<T> equal(Property<T> property, boolean value) {
        return where(property, v -> Boolean.valueOf(value).equals(v));
    }

    /**
     * A trailing and() with no condition after it is simply ignored here, while ObjectBox's
     * build() throws IllegalStateException for such an incomplete condition.
     */
    public QueryBuilder<T> and() {
        return this;
    }

    public Query<T> build() {
        return new Query<>(box, filter);
    }

    private QueryBuilder<T> where(Property<T> property, Predicate<Object> test) {
        Predicate<T> before = filter;
        filter = entity -> before.test(entity) && test.test(Box.value(entity, property.name));
        return this;
    }
}
