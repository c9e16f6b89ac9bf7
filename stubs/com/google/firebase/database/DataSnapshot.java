// Stand-in for Firebase Realtime Database's DataSnapshot (Google's servers can't be had here): a
// node's key and its value at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * A HashMap for a node with children (a list when its keys are 0, 1, ...), else the value;
     * null where there is no data.
     */
    public Object getValue() {
        return copy(value);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String childKey = key;
        for (String part : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            childKey = part;
        }
        return new DataSnapshot(childKey, node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean list = true;
        for (int i = 0; i < map.size() && list; i++) {
            list = map.containsKey(String.valueOf(i));
        }
        if (list) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) {
                items.add(copy(map.get(String.valueOf(i))));
            }
            return items;
        }
        HashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            children.put(entry.getKey().toString(), copy(entry.getValue()));
        }
        return children;
    }
}
