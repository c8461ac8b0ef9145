// Stand-in of the host platform: one record of a named entity type, held as a map of property values.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class DynamicObject {

    private final DataEntityType dataEntityType;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(String entityName) {
        this.dataEntityType = new DataEntityType(entityName);
    }

    public DataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObject set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /** Reads a property; "x_id" where the reference "x" is set gives the referenced record's id. */
    public Object get(String name) {
        Object ref = name.endsWith("_id") ? values.get(name.substring(0, name.length() - 3)) : null;
        if (!values.containsKey(name) && ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get("id");
        }
        return values.get(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) values.get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }
}
