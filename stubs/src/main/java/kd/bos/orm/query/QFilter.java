package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host platform: a condition on a property path, compared with a value, and the
 * conditions joined to it with and / or, each applying to all that stands before it. The store
 * (kd.bos.stub.Store) evaluates it.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined conditions: {"and" or "or", QFilter}, in order. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.insert(0, "(").append(") ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return s.toString();
    }
}
