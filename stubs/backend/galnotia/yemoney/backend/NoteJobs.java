package galnotia.yemoney.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's notification endpoints. The notes of each client are the seed's "notes" rows
 * (one per client and note: nc_id, nc_client_id, read and notified flags) and the office's notes about operations it
 * carried out; the periodic check reports what became new since the last check (ready operations, notes, the office's
 * messages in OperationJobs' "msgs") and records it in "notified", so that each thing is notified once.
 */
final class NoteJobs {

    static final String[] NOTE_KEYS = {"notes_id", "nc_id", "notes_text", "notes_date_posted", "notes_type", "notes_ids", "nc_isreadbyclient"};

    private NoteJobs() {
    }

    static void register(BackendStub b) {
        b.handlers.put("android/getDataNotes", r -> notes(b, r));
        b.handlers.put("android/deleteNote", r -> deleteNote(b, r));
        b.handlers.put("android/notifyNotes", r -> newNotes(b, r));
        b.handlers.put("android/checkNotifications", r -> readyOperations(b, r));
        b.handlers.put("android/notemsg", r -> unreadMessages(b, r));
    }

    private static JSONObject note(JSONObject row) throws JSONException {
        JSONObject n = new JSONObject();
        for (String k : NOTE_KEYS) n.put(k, row.optString(k));
        return n;
    }

    /** android/getDataNotes: a page of the agent's notes, newest first (notes_id below lastid); they are now read. */
    private static JSONObject notes(BackendStub b, BackendStub.Req r) throws JSONException {
        operationNotes(b, r);
        JSONArray all = b.table0("notes"), data = new JSONArray();
        String me = r.account.getString("client_id"), last = r.p("lastid");
        for (int i = all.length() - 1; i >= 0 && data.length() < ReportJobs.PAGE; i--) {
            JSONObject n = all.getJSONObject(i);
            if (n.getString("nc_client_id").equals(me) && (last.isEmpty() || Long.parseLong(n.getString("notes_id")) < Long.parseLong(last))) {
                data.put(note(n));
                n.put("nc_isreadbyclient", "1");
            }
        }
        return BackendStub.ok("تم جلب البيانات", data);
    }

    /** android/deleteNote: removes the agent's note nc_id. */
    private static JSONObject deleteNote(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray all = b.table0("notes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject n = all.getJSONObject(i);
            if (n.getString("nc_id").equals(r.p("nc_id")) && n.getString("nc_client_id").equals(r.account.getString("client_id"))) {
                all.remove(i);
                return BackendStub.ok("تم حذف الاشعار", "");
            }
        }
        throw new BackendStub.Fail("الاشعار غير موجود");
    }

    /** android/notifyNotes: the agent's unread notes not yet notified. */
    private static JSONObject newNotes(BackendStub b, BackendStub.Req r) throws JSONException {
        operationNotes(b, r);
        JSONArray all = b.table0("notes"), data = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject n = all.getJSONObject(i);
            if (n.getString("nc_client_id").equals(r.account.getString("client_id"))
                    && n.optString("nc_isreadbyclient").equals("0") && !n.optString("nc_notified").equals("1")) {
                data.put(note(n));
                n.put("nc_notified", "1");
            }
        }
        return BackendStub.ok(data.length() == 0 ? "لا توجد اشعارات جديدة" : "لديك " + data.length() + " اشعار جديد", data);
    }

    /** Whether kind/id was notified before; records it when not. */
    private static boolean notifiedBefore(BackendStub b, String kind, String id) throws JSONException {
        JSONArray notified = b.table0("notified");
        for (int i = 0; i < notified.length(); i++) {
            JSONObject n = notified.getJSONObject(i);
            if (n.getString("kind").equals(kind) && n.getString("id").equals(id)) return true;
        }
        notified.put(new JSONObject().put("kind", kind).put("id", id).put("date", BackendStub.now()));
        return false;
    }

    /** android/checkNotifications: the agent's operations that became ready since the last check. */
    private static JSONObject readyOperations(BackendStub b, BackendStub.Req r) throws JSONException {
        OperationJobs.office(b);
        JSONArray items = b.table0("items"), data = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.getString("opitem_client_id").equals(r.account.getString("client_id"))
                    && item.optString("opitem_isDone").equals("1") && !notifiedBefore(b, "op", item.getString("opitem_id"))) {
                data.put(new JSONObject().put("operation_name", item.optString("operation_name")).put("opitem_id", item.getString("opitem_id")));
            }
        }
        return BackendStub.ok(data.length() == 0 ? "لا توجد عمليات جاهزة" : "تم تجهيز " + data.length() + " عملية", data);
    }

    /** android/notemsg: per operation, the office's messages the agent has not seen, when some came since the last check. */
    private static JSONObject unreadMessages(BackendStub b, BackendStub.Req r) throws JSONException {
        JSONArray msgs = b.table0("msgs"), data = new JSONArray();
        JSONArray items = b.table0("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString("opitem_client_id").equals(r.account.getString("client_id"))) continue;
            int unseen = 0;
            boolean fresh = false;
            for (int j = 0; j < msgs.length(); j++) {
                JSONObject m = msgs.getJSONObject(j);
                if (m.getString("msg_post_id").equals(item.getString("opitem_id")) && !m.getString("type").startsWith("c_")
                        && m.optString("isseen").equals("0")) {
                    unseen++;
                    fresh |= !notifiedBefore(b, "msg", m.getString("msg_id"));
                }
            }
            if (fresh) {
                data.put(new JSONObject().put("operation_name", item.optString("operation_name"))
                        .put("msg_post_id", item.getString("opitem_id")).put("nummsgs", String.valueOf(unseen)));
            }
        }
        return BackendStub.ok(data.length() == 0 ? "لا توجد رسائل جديدة" : "لديك رسائل جديدة", data);
    }

    /**
     * The office's notes about the agent's operations: once the office has carried one out (OperationJobs' rule),
     * the agent gets a note of type 4 whose notes_ids is the operation.
     */
    private static void operationNotes(BackendStub b, BackendStub.Req r) throws JSONException {
        OperationJobs.office(b);
        JSONArray items = b.table0("items"), notes = b.table0("notes");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.getString("opitem_client_id").equals(r.account.getString("client_id"))
                    || !item.optString("opitem_isDone").equals("1") || notifiedBefore(b, "note", item.getString("opitem_id"))) continue;
            notes.put(new JSONObject().put("notes_id", String.valueOf(BackendStub.nextId(notes, "notes_id", 1)))
                    .put("nc_id", String.valueOf(BackendStub.nextId(notes, "nc_id", 1)))
                    .put("nc_client_id", item.getString("opitem_client_id"))
                    .put("notes_text", "تم تنفيذ العملية رقم " + item.getString("opitem_id") + ": " + item.optString("operation_name"))
                    .put("notes_date_posted", BackendStub.now()).put("notes_type", "4").put("notes_ids", item.getString("opitem_id"))
                    .put("nc_isreadbyclient", "0").put("nc_notified", "0"));
        }
    }
}
