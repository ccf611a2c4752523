// Stand-in for Firebase Firestore (not served by any registry here): a query over one collection of
// the in-process store (see FirebaseFirestore). Results are ordered by the orderBy fields, then by
// document id; documents lacking an orderBy field are left out, as in Firestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;   // {field, "==" or ">=", value}
    private final List<Object[]> orders;    // {field, Direction}
    private long limit = -1;
    private DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
        this.filters = new ArrayList<>();
        this.orders = new ArrayList<>();
    }

    private Query(Query q) {
        this.firestore = q.firestore;
        this.path = q.path;
        this.filters = new ArrayList<>(q.filters);
        this.orders = new ArrayList<>(q.orders);
        this.limit = q.limit;
        this.startAfter = q.startAfter;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = new Query(this);
        q.filters.add(new Object[]{field, "==", value});
        return q;
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        Query q = new Query(this);
        q.filters.add(new Object[]{field, ">=", value});
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = new Query(this);
        q.orders.add(new Object[]{field, direction});
        return q;
    }

    /**
     * Any value is taken here, with 0 giving no documents and a negative one meaning no limit,
     * whereas Firestore rejects a limit that is not positive.
     */
    public Query limit(long limit) {
        Query q = new Query(this);
        q.limit = limit;
        return q;
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        Query q = new Query(this);
        q.startAfter = snapshot;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.task(new QuerySnapshot(run()), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(() -> {
            List<QueryDocumentSnapshot> docs = run();
            List<Object> signature = new ArrayList<>();
            for (QueryDocumentSnapshot d : docs) {
                signature.add(d.getId());
                signature.add(d.getData());
            }
            return new Object[]{new QuerySnapshot(docs), signature};
        }, listener);
    }

    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.readCollection(path).entrySet()) {
            DocumentSnapshot d = new DocumentSnapshot(null, e.getValue());
            boolean match = true;
            for (Object[] f : filters) {
                // A filter value of null never matches, since compare gives null for it, whereas
                // Firestore's whereEqualTo with null matches fields that hold null.
                Integer c = compare(d.get((String) f[0]), f[2]);
                match &= c != null && ("==".equals(f[1]) ? c == 0 : c >= 0);
            }
            for (Object[] o : orders) match &= d.get((String) o[0]) != null;
            if (match) {
                DocumentReference ref = new DocumentReference(firestore, path + "/" + e.getKey());
                docs.add(new QueryDocumentSnapshot(ref, FirebaseFirestore.copyMap(e.getValue())));
            }
        }
        Comparator<DocumentSnapshot> order = (a, b) -> {
            boolean descending = false;
            for (Object[] o : orders) {
                descending = o[1] == Direction.DESCENDING;
                Integer c = compare(a.get((String) o[0]), b.get((String) o[0]));
                if (c != null && c != 0) return descending ? -c : c;
            }
            int c = a.getId().compareTo(b.getId());
            return descending ? -c : c;
        };
        docs.sort(order);
        if (startAfter != null) docs.removeIf(d -> order.compare(d, startAfter) <= 0);
        if (limit >= 0 && docs.size() > limit) docs = new ArrayList<>(docs.subList(0, (int) limit));
        return docs;
    }

    /** Numbers compare by value, strings and booleans naturally; other pairs only by equality. */
    @SuppressWarnings("unchecked")
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a != null && a.equals(b)) return 0;
        return null;
    }
}
