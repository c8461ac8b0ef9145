// Stand-in of the host platform: an in-memory store of records by entity name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    /** Puts records in the store under their entity name. */
    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new ArrayList<>()).add(record);
        }
    }

    /** Returns the records of the entity that match every filter; all properties are loaded. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return STORE.getOrDefault(entityName, Collections.emptyList()).stream()
            .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.matches(record)))
            .toArray(DynamicObject[]::new);
    }
}
