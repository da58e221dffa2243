package in.milelor.employee;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of received envelopes, kept as a JSON array in private preferences.
 */
final class NotificationInbox {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("my_icf_inbox", Context.MODE_PRIVATE);
    }

    private static JSONArray items(Context context) {
        try {
            return new JSONArray(preferences(context).getString("items", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static int indexOf(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One item per id: an existing item is replaced in place and keeps its read flag.
     */
    static synchronized void add(Context context, String id, String title, String message, String dates, int period, String module) {
        JSONArray items = items(context);
        int index = indexOf(items, id);
        boolean read = index >= 0 && items.optJSONObject(index).optBoolean("read");
        try {
            items.put(index >= 0 ? index : items.length(), new JSONObject().put("id", id).put("title", title)
                    .put("message", message).put("dates", dates).put("period", period).put("module", module)
                    .put("read", read));
        } catch (JSONException ignored) {
        }
        preferences(context).edit().putString("items", items.toString()).apply();
    }

    /**
     * The server's list is the whole inbox, read flags included.
     */
    static synchronized void sync(Context context, JSONArray list) {
        preferences(context).edit().putString("items", list.toString()).apply();
    }

    static synchronized boolean isRead(Context context, String id) {
        JSONArray items = items(context);
        int index = indexOf(items, id);
        return index >= 0 && items.optJSONObject(index).optBoolean("read");
    }

    static synchronized void clear(Context context) {
        preferences(context).edit().clear().apply();
    }
}
