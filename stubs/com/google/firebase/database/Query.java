// Stand-in for Firebase Realtime Database's Query (Google's servers can't be had here): the
// children of a location in order (by key unless ordered by value or by a child; values rank
// null, false, true, numbers, strings, objects, ties by key), within startAt/endAt/equalTo, cut
// by limitToFirst/limitToLast.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final int BY_KEY = 0;
    private static final int BY_VALUE = 1;
    private static final int BY_CHILD = 2;

    final FirebaseDatabase database;
    final List<String> path;
    private int orderBy = BY_KEY;
    private String orderChild;
    private Object start;
    private Object end;
    private boolean hasStart;
    private boolean hasEnd;
    private int limitFirst;
    private int limitLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private boolean isDefault() {
        return orderBy == BY_KEY && !hasStart && !hasEnd && limitFirst == 0 && limitLast == 0;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        query.start = start;
        query.end = end;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.limitFirst = limitFirst;
        query.limitLast = limitLast;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /**
     * Any earlier order is simply replaced here, where the Firebase library throws an
     * IllegalArgumentException when a query gets a second orderBy call.
     */
    public Query orderByValue() {
        Query query = copy();
        query.orderBy = BY_VALUE;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = BY_CHILD;
        query.orderChild = path;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderBy = BY_KEY;
        return query;
    }

    /**
     * A bound set again replaces the old one here, where the Firebase library throws once startAt,
     * endAt or equalTo has already been set.
     */
    private Query bound(Object startValue, boolean setStart, Object endValue, boolean setEnd) {
        Query query = copy();
        if (setStart) {
            query.start = startValue;
            query.hasStart = true;
        }
        if (setEnd) {
            query.end = endValue;
            query.hasEnd = true;
        }
        return query;
    }

    public Query startAt(boolean value) {
        return bound(value, true, null, false);
    }

    public Query startAt(double value) {
        return bound(value, true, null, false);
    }

    public Query startAt(String value) {
        return bound(value, true, null, false);
    }

    public Query endAt(boolean value) {
        return bound(null, false, value, true);
    }

    public Query endAt(double value) {
        return bound(null, false, value, true);
    }

    public Query endAt(String value) {
        return bound(null, false, value, true);
    }

    public Query equalTo(boolean value) {
        return bound(value, true, value, true);
    }

    public Query equalTo(double value) {
        return bound(value, true, value, true);
    }

    public Query equalTo(String value) {
        return bound(value, true, value, true);
    }

    /**
     * A limit of zero or less means no limit here, and limitToFirst and limitToLast can both
     * apply; the Firebase library throws for a limit that is not positive and for a query that
     * already has a limit.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limitFirst = limit;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitLast = limit;
        return query;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0) {
            return byRank;
        } else if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    /** Keys that are 32-bit integers come first, in numeric order, then the others as text. */
    private static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return Integer.compare(x, y);
        } else if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderBy == BY_VALUE) {
            return child.getValue();
        } else if (orderBy == BY_CHILD) {
            return new DataSnapshot(child.getKey(), child.getValue()).child(orderChild).getValue();
        }
        return child.getKey();
    }

    private int compareTo(Map.Entry<String, Object> child, Object bound) {
        // Under key order a bound of any type is turned into text here, where the Firebase library
        // accepts only a string bound with orderByKey.
        return orderBy == BY_KEY ? compareKeys(child.getKey(), String.valueOf(bound)) : compareValues(orderValue(child), bound);
    }

    /** The children this query holds, in its order. */
    List<Map.Entry<String, Object>> children() {
        Object node = database.get(path);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (!(node instanceof Map)) {
            return children;
        }
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if ((!hasStart || compareTo(child, start) >= 0) && (!hasEnd || compareTo(child, end) <= 0)) {
                children.add(child);
            }
        }
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> compareKeys(a.getKey(), b.getKey());
        Comparator<Map.Entry<String, Object>> byValue = (a, b) -> compareValues(orderValue(a), orderValue(b));
        children.sort(orderBy == BY_KEY ? byKey : byValue.thenComparing(byKey));
        if (limitFirst > 0 && children.size() > limitFirst) {
            children = new ArrayList<>(children.subList(0, limitFirst));
        }
        if (limitLast > 0 && children.size() > limitLast) {
            children = new ArrayList<>(children.subList(children.size() - limitLast, children.size()));
        }
        return children;
    }

    private DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        if (isDefault()) {
            return new DataSnapshot(key, database.get(path));
        }
        Map<String, Object> value = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children()) {
            value.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, value.isEmpty() ? null : value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot();
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(listener));
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(path, listener);
    }

    /** A listener on this query: first told of what is there, then of each change. */
    class Registration {
        private final Object listener;
        private List<Map.Entry<String, Object>> children = new ArrayList<>();
        private DataSnapshot value;

        Registration(Object listener) {
            this.listener = listener;
            changed();
        }

        boolean isFor(List<String> location, Object other) {
            return listener == other && path.equals(location);
        }

        void changed() {
            if (listener instanceof ValueEventListener) {
                DataSnapshot now = snapshot();
                if (value == null || !Objects.equals(value.getValue(), now.getValue())) {
                    value = now;
                    FirebaseDatabase.post(() -> ((ValueEventListener) listener).onDataChange(now));
                }
                return;
            }
            // No child is ever reported as moved here, though Firebase calls onChildMoved when a
            // child's place in the order changes.
            ChildEventListener childListener = (ChildEventListener) listener;
            List<Map.Entry<String, Object>> now = children();
            Map<String, Object> before = new LinkedHashMap<>();
            for (Map.Entry<String, Object> child : children) {
                before.put(child.getKey(), child.getValue());
            }
            Map<String, Object> after = new LinkedHashMap<>();
            String previous = null;
            for (Map.Entry<String, Object> child : now) {
                after.put(child.getKey(), child.getValue());
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                String previousKey = previous;
                if (!before.containsKey(child.getKey())) {
                    FirebaseDatabase.post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!Objects.equals(before.get(child.getKey()), child.getValue())) {
                    FirebaseDatabase.post(() -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = child.getKey();
            }
            for (Map.Entry<String, Object> child : before.entrySet()) {
                if (!after.containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    FirebaseDatabase.post(() -> childListener.onChildRemoved(snapshot));
                }
            }
            children = now;
        }
    }
}
