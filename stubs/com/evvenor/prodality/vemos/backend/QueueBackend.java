// Stand-in for the server that answers the app's request queue (the real one is not part of the
// project). It watches "queueRequests" in the Firestore stand-in and writes each answer to
// "queueResponses/<response>" as {status: "success"|"error"|"invalid", message, data, time}, the way
// app.guest.request.ApiRequest/ApiResponse read it. It starts from backend-data.json next to this
// class (accounts, and documents loaded into the store), or from the file named by the system
// property vemos.backend.data. FirebaseFirestore.getInstance() starts it on first use. It also
// keeps the custom tokens it issues at login, which the Firebase Auth stand-in checks. A sign-up
// stores the form as a pending account in "accountRequests" and answers its id as data; an email
// update sets the email of the account named by accountId to newEmail and answers the same id.
// Collection names are those of app.util.FirestoreClient: "venues" and "bans".
package com.evvenor.prodality.vemos.backend;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class QueueBackend {
    // The values of the app's action strings (res/values/strings.xml api_*).
    private static final String LOGIN = "user_login";
    private static final String SIGNUP = "user_signup";
    private static final String EMAIL_UPDATE = "user_email_update";
    private static final Map<String, String> GUEST_STATUS = new HashMap<>();
    static {
        GUEST_STATUS.put("guest_admit", "admit");
        GUEST_STATUS.put("guest_deny", "deny");
        GUEST_STATUS.put("guest_ban", "ban");
        GUEST_STATUS.put("guest_end_ban", "unban");
        GUEST_STATUS.put("guest_out", "out");
    }

    private static FirebaseFirestore store;
    private static List<Object> accounts = new ArrayList<>();
    private static final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private static final Set<String> answered = new HashSet<>();

    private QueueBackend() {
    }

    public static void start(FirebaseFirestore firestore) {
        store = firestore;
        try {
            String file = System.getProperty("vemos.backend.data");
            InputStream in = file != null ? new FileInputStream(file)
                    : QueueBackend.class.getResourceAsStream("backend-data.json");
            Map<String, Object> data = toMap(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            in.close();
            accounts = (List<Object>) data.get("accounts");
            Map<String, Object> documents = (Map<String, Object>) data.get("documents");
            for (Map.Entry<String, Object> e : documents.entrySet()) {
                document(e.getKey()).set(e.getValue());
            }
        } catch (Exception e) {
            throw new IllegalStateException("backend data could not be read", e);
        }
        store.collection("queueRequests").addSnapshotListener(QueueBackend::onRequests);
    }

    /** The claims ("uid", "venueId") of a token issued at login, or null for an unknown token. */
    public static synchronized Map<String, Object> verifyToken(String token) {
        return tokens.get(token);
    }

    private static void onRequests(QuerySnapshot requests, FirebaseFirestoreException error) {
        for (DocumentSnapshot request : requests.getDocuments()) {
            if (!answered.add(request.getId())) continue;
            Map<String, Object> body = request.getData();
            Map<String, Object> meta = (Map<String, Object>) body.get("request");
            Object[] answer;
            try {
                answer = answer(String.valueOf(meta.get("action")), (String) meta.get("venue"), body.get("data"));
            } catch (RuntimeException e) {
                answer = new Object[]{"error", "The request could not be handled: " + e, null};
            }
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", answer[0]);
            response.put("message", answer[1]);
            response.put("data", answer[2]);
            response.put("time", System.currentTimeMillis());
            store.collection("queueResponses").document(String.valueOf(body.get("response"))).set(response);
        }
    }

    /** {status, message, data} */
    private static Object[] answer(String action, String venue, Object data) {
        Map<String, Object> body = data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
        if (LOGIN.equals(action)) return login(body);
        String message = "Thank you. We have received your request and will contact you shortly.";
        if (SIGNUP.equals(action)) {
            Map<String, Object> record = new LinkedHashMap<>(body);
            record.put("status", "pending");
            record.put("time", System.currentTimeMillis());
            DocumentReference account = store.collection("accountRequests").document();
            account.set(record);
            return new Object[]{"success", message, account.getId()};
        }
        if (EMAIL_UPDATE.equals(action)) {
            DocumentReference account = store.collection("accountRequests").document(text(body.get("accountId")));
            DocumentSnapshot old = read(account);
            if (!old.exists()) return new Object[]{"error", "No such account", null};
            Map<String, Object> record = old.getData();
            record.put("email", text(body.get("newEmail")));
            record.put("time", System.currentTimeMillis());
            account.set(record);
            return new Object[]{"success", message, account.getId()};
        }
        String status = GUEST_STATUS.get(action);
        if (status == null) return new Object[]{"error", "Unknown action " + action, null};
        if (venue == null || !read(document("venues/" + venue)).exists()) {
            return new Object[]{"error", "No such venue", null};
        }
        return new Object[]{"success", "Saved", guestAction(venue, status, body)};
    }

    private static Object[] login(Map<String, Object> body) {
        String email = String.valueOf(body.get("email")).trim();
        for (Object a : accounts) {
            Map<String, Object> account = (Map<String, Object>) a;
            if (!email.equalsIgnoreCase(String.valueOf(account.get("email")))) continue;
            if (!String.valueOf(account.get("password")).equals(body.get("password"))) {
                return new Object[]{"invalid", "The password is not correct.", null};
            }
            Map<String, Object> venues = new LinkedHashMap<>();
            for (Object venueId : (List<Object>) account.get("venues")) {
                String token = "token-" + UUID.randomUUID();
                Map<String, Object> claims = new HashMap<>();
                claims.put("uid", account.get("uid"));
                claims.put("venueId", venueId);
                synchronized (QueueBackend.class) {
                    tokens.put(token, claims);
                }
                Map<String, Object> venue = new LinkedHashMap<>();
                Object name = read(document("venues/" + venueId)).get("name");
                venue.put("name", name == null ? "" : name.toString());
                venue.put("token", token);
                venues.put(venueId.toString(), venue);
            }
            return new Object[]{"success", "Logged in", venues};
        }
        return new Object[]{"invalid", "No account uses this email.", null};
    }

    /** Writes the history entry, the ban, the guest profile and the counts; returns the entry id. */
    private static String guestAction(String venue, String status, Map<String, Object> body) {
        long now = body.get("timestamp") instanceof Number ? ((Number) body.get("timestamp")).longValue()
                : System.currentTimeMillis();
        long count = body.get("count") instanceof Number ? ((Number) body.get("count")).longValue() : 1L;
        String gender = text(body.get("gender"));
        String license = text(body.get("license"));
        String firstName = text(body.get("firstName"));
        String lastName = text(body.get("lastName"));
        String guestName = license.isEmpty() ? "" : firstName + " " + lastName;
        String reason = text(body.get("reason"));
        boolean manual = license.isEmpty() && !"unban".equals(status);
        CollectionReference bans = store.collection("bans");

        if ("unban".equals(status)) {
            // The app names the ban by its document id, its license or the guest id (the license).
            String key = text(body.get(""));
            for (DocumentSnapshot ban : read(bans.whereEqualTo("venue", venue)).getDocuments()) {
                if (key.equals(ban.getId()) || key.equals(ban.get("license"))) {
                    license = text(ban.get("license"));
                    guestName = text(ban.get("guestName"));
                    reason = text(ban.get("reason"));
                    bans.document(ban.getId()).delete();
                }
            }
        }
        if ("ban".equals(status)) {
            Map<String, Object> ban = new LinkedHashMap<>();
            ban.put("venue", venue);
            ban.put("addressLineOne", text(body.get("address")));
            ban.put("addressLineTwo", "");
            ban.put("birthDay", body.get("birthday") instanceof Number ? ((Number) body.get("birthday")).longValue() : 0L);
            ban.put("city", text(body.get("city")));
            ban.put("firstName", firstName);
            ban.put("lastName", lastName);
            ban.put("license", license);
            ban.put("reason", reason);
            ban.put("state", text(body.get("state")));
            ban.put("timestamp", now);
            ban.put("county", "");
            ban.put("guestName", guestName);
            bans.document(venue + "_" + license).set(ban);
        }

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("guest", license);
        entry.put("guestName", guestName);
        entry.put("license", license);
        entry.put("status", status);
        entry.put("timestamp", now);
        entry.put("reason", reason);
        entry.put("manual", manual);
        entry.put("gender", gender);
        entry.put("count", count);
        DocumentReference history = document("venues/" + venue).collection("idscanHistory").document();
        history.set(entry);

        if (!license.isEmpty() && !"unban".equals(status)) {
            DocumentReference profileRef = document("venues/" + venue + "/guests/" + license);
            DocumentSnapshot old = read(profileRef);
            Map<String, Object> profile = old.exists() ? old.getData() : new LinkedHashMap<>();
            profile.put("license", license);
            profile.put("firstName", firstName);
            profile.put("lastName", lastName);
            if (!gender.isEmpty()) profile.put("gender", gender);
            if (body.get("birthday") instanceof Number) profile.put("birthday", ((Number) body.get("birthday")).longValue());
            long scans = profile.get("lifetimeIdscans") instanceof Number ? ((Number) profile.get("lifetimeIdscans")).longValue() : 0L;
            profile.put("lifetimeIdscans", "admit".equals(status) ? scans + 1 : scans);
            profile.put("lastIdscan", now);
            profileRef.set(profile);
        }

        if ("admit".equals(status) || "out".equals(status)) {
            String side = gender.toLowerCase().startsWith("m") ? "guys" : gender.toLowerCase().startsWith("f") ? "girls" : null;
            if (side != null) {
                DocumentReference infoRef = document("venues/" + venue + "/analytics/idscanCurrentInfo");
                DocumentSnapshot old = read(infoRef);
                Map<String, Object> info = old.exists() ? old.getData() : new LinkedHashMap<>();
                String field = "admit".equals(status) ? "admits" : "outs";
                Map<String, Object> counts = info.get(field) instanceof Map ? (Map<String, Object>) info.get(field) : new LinkedHashMap<>();
                for (String s : new String[]{"guys", "girls"}) {
                    long n = counts.get(s) instanceof Number ? ((Number) counts.get(s)).longValue() : 0L;
                    counts.put(s, s.equals(side) ? n + count : n);
                }
                info.put(field, counts);
                infoRef.set(info);
            }
        }
        return history.getId();
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A document by its full path ("venues/v1/settings/hours"). */
    private static DocumentReference document(String path) {
        String[] parts = path.split("/");
        DocumentReference ref = store.collection(parts[0]).document(parts[1]);
        for (int i = 2; i + 1 < parts.length; i += 2) ref = ref.collection(parts[i]).document(parts[i + 1]);
        return ref;
    }

    // Store reads on the main looper complete at once (see FirebaseFirestore).
    private static DocumentSnapshot read(DocumentReference ref) {
        return ref.get().getResult();
    }

    private static QuerySnapshot read(com.google.firebase.firestore.Query query) {
        return query.get().getResult();
    }

    /** JSON to plain maps and lists; whole numbers become Long, as Firestore returns them. */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws Exception {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(toValue(((JSONArray) value).get(i)));
            return list;
        }
        if (value instanceof Integer) return ((Integer) value).longValue();
        return value;
    }
}
