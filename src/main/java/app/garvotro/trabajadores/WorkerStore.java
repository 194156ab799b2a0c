package app.garvotro.trabajadores;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local data: JSON text under a key each in one SharedPreferences file. Writes commit at once,
 * since the sync runs on its own thread.
 */
class WorkerStore {
    private final SharedPreferences preferences;
    WorkerStore(Context context) { preferences = context.getSharedPreferences("trabajadores", Context.MODE_PRIVATE); }
    private JSONObject read(String key) throws JSONException { String value = preferences.getString(key, null); return value == null ? null : new JSONObject(value); }
    private void write(String key, JSONObject value) { preferences.edit().putString(key, value.toString()).commit(); }
    JSONObject session() throws JSONException { JSONObject value = read("sesion"); return value == null ? new JSONObject() : value; }
    void session(JSONObject value) { write("sesion", value); }
    JSONObject authorization(String owner) throws JSONException { return read("autorizacion:" + owner); }
    void authorize(JSONObject value) throws JSONException { write("autorizacion:" + value.getString("dueno"), value); }
    JSONObject state() throws JSONException { JSONObject value = read("estado"); return value == null ? new JSONObject() : value; }
    // The operation leaves the queue, and the portal's answer stays under resultados for the app to show.
    void acknowledge(String id, int status, JSONObject response) throws JSONException {
        JSONObject state = state(); state.getJSONObject("operaciones").remove(id);
        JSONObject results = state.optJSONObject("resultados"); if (results == null) state.put("resultados", results = new JSONObject());
        results.put(id, new JSONObject().put("estado", status).put("respuesta", response)); write("estado", state);
    }
}
