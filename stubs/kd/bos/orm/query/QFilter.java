// Stand-in of the host platform: a query condition; only "in" is supported.
package kd.bos.orm.query;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final Object[] values;

    public QFilter(String property, String compareType, Object[] values) {
        if (!"in".equals(compareType)) {
            throw new UnsupportedOperationException(compareType);
        }
        this.property = property;
        this.values = values;
    }

    /** Whether the record's property, a reference compared by its id, is one of the values. */
    public boolean matches(DynamicObject record) {
        Object value = record.get(property);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        return Arrays.asList(values).contains(value);
    }
}
