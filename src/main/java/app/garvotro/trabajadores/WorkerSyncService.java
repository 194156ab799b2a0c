/*
 * Sends locally queued portal operations to the server in the background through Android's job
 * scheduler. schedule registers a persisted job that needs any network, and onStartJob runs a
 * worker thread that reads pending operations from WorkerStore, orders them by creation time and
 * posts each one to an allowlisted endpoint. Tokens come either from renew, which logs in again
 * with stored credentials, or from the saved session. Each reply either acknowledges the
 * operation, ends the run, or ends it and asks the scheduler to retry.
 */
package app.garvotro.trabajadores;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import org.json.JSONObject;

public class WorkerSyncService extends JobService {
    /**
     * Scheduling again with the same job id replaces the pending job rather than adding a second
     * one. The exponential backoff sets the delay whenever jobFinished reports a retry.
     */
    static void schedule(Context context) { JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE); scheduler.schedule(new JobInfo.Builder(2102, new ComponentName(context, WorkerSyncService.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(JobInfo.DEFAULT_INITIAL_BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build()); }
    // Only plain HTTPS requests to the known sync endpoints are ever sent.
    static boolean allowed(String value) {
        try {
            URI uri = new URI(value);
            // A port of -1 means the URL names none. Any explicit port other than 443, or any user
            // info, is rejected. Malformed strings throw in the URI constructor and return false.
            if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
            String host = uri.getHost();
            return ("portal.example".equals(host) || "api.portal.example".equals(host)) && (
                "/api/portal-personal/sincronizar-obrero".equals(uri.getPath())
                || "/api/portal-personal/marca-sin-conexion".equals(uri.getPath())
                || "/api/portal-personal/marca-verificar".equals(uri.getPath())
            ) && uri.getQuery() == null;
        } catch (Exception e) { return false; }
    }
    static JSONObject renew(WorkerStore store, String owner) throws Exception {
        JSONObject auth = store.authorization(owner);
        // Without stored credentials the current session is returned unchanged and no network call
        // is made.
        if (auth == null) {
            return store.session();
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/api/portal-personal/entrar-directo").openConnection();
        try {
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(5000); c.setReadTimeout(5000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = c.getOutputStream()) { output.write(new JSONObject().put("identificador", auth.getString("identificador")).put("pin", auth.getString("pin")).toString().getBytes("UTF-8")); }
            // Redirects are disabled, so any status but 200, a 3xx included, throws; the caller's
            // catch then marks the run for retry.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("La autorización del servidor requiere revisión; tus marcas siguen guardadas.");
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                String line; while ((line = reader.readLine()) != null) body.append(line);
            }
            JSONObject parsed = new JSONObject(body.toString());
            // Only a reply whose fase is consulta is accepted; any other phase stops here with an
            // exception.
            if (!"consulta".equals(parsed.optString("fase"))) throw new IOException("Completa la activación del acceso.");
            // The new token is saved into the stored credentials, and into the session only when
            // the session has the same owner.
            auth.put("token", parsed.getString("token")); store.authorize(auth); JSONObject session = store.session(); if (owner.equals(session.optString("dueno"))) { session.put("token", parsed.getString("token")); store.session(session); }
            return new JSONObject().put("token", parsed.getString("token")).put("dueno", owner);
        } finally { c.disconnect(); }
    }
    /**
     * Returning true tells the system the job keeps running on the worker thread until jobFinished
     * is called.
     */
    @Override public boolean onStartJob(final JobParameters parameters) { new Thread(() -> {
        boolean retry = false;
        sync: try {
            WorkerStore store = new WorkerStore(WorkerSyncService.this); JSONObject session = store.session(); JSONObject operations = store.state().optJSONObject("operaciones");
            // Read once and used for every operation whose owner has no stored credentials.
            String fallbackToken = session.optString("token"); String fallbackOwner = session.optString("dueno");
            java.util.ArrayList<String> ids = new java.util.ArrayList<>(); if (operations != null) { java.util.Iterator<String> keys = operations.keys(); while (keys.hasNext()) ids.add(keys.next()); }
            // Pending operations are sent oldest first.
            if (operations != null) java.util.Collections.sort(ids, (left, right) -> Long.compare(operations.optJSONObject(left).optLong("creada"), operations.optJSONObject(right).optLong("creada")));
            // Caches each owner's token for this run, so renew calls the login endpoint at most
            // once per owner.
            java.util.HashMap<String, String> tokens = new java.util.HashMap<>();
            // With no operations map the run ends with retry false.
            if (operations == null) break sync;
            for (String id : ids) {
                JSONObject operation = operations.getJSONObject(id); String owner = operation.optString("dueno");
                // Operations that fail the allowlist, or whose owner has neither stored
                // credentials nor the session, are skipped and not acknowledged.
                if (!allowed(operation.optString("url"))) continue;
                String token;
                if (store.authorization(owner) != null) { token = tokens.containsKey(owner) ? tokens.get(owner) : renew(store, owner).getString("token"); tokens.put(owner, token); }
                else if (owner.equals(fallbackOwner)) token = fallbackToken; else continue;
                HttpURLConnection connection = (HttpURLConnection) new URL(operation.getString("url")).openConnection();
                try {
                    connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(20000); connection.setRequestMethod("POST"); connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Authorization", "Bearer " + token); connection.setRequestProperty("X-Garvotro-Operacion", id);
                    try (OutputStream output = connection.getOutputStream()) { output.write(operation.getString("cuerpo").getBytes("UTF-8")); }
                    // The error stream is used from 400 up and can be null when the server sent no
                    // body.
                    int status = connection.getResponseCode(); StringBuilder builder = new StringBuilder(); InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // The cap is checked before each append, so the text can pass 200000
                    // characters by one line before reading stops.
                    if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) { String line; while ((line = reader.readLine()) != null && builder.length() < 200000) builder.append(line); }
                    // An empty or non-JSON body, even on success, ends the run with a retry. This
                    // runs before the status checks, so a 401 with a bad body is also retried.
                    JSONObject response; try { response = new JSONObject(builder.toString()); } catch (Exception malformed) { retry = true; break sync; }
                    // Rejected credentials stop the run without a retry.
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) break sync;
                    // Examples: 429 and 503 retry. A 302 is neither 2xx nor 4xx, so it retries. A
                    // 200 with en_curso true retries. A 404 falls through to acknowledge.
                    if (status == 429 || status >= 500 || response.optBoolean("en_curso") || !((status >= 200 && status < 300) || (status >= 400 && status < 500))) { retry = true; break sync; }
                    // Reached only for 2xx, and for 4xx other than 401 and 429.
                    store.acknowledge(id, status, response);
                } finally { connection.disconnect(); }
            }
        } catch (Exception e) { retry = true; }
        // Any exception, including one from renew, sets retry, so the job is rescheduled with the
        // backoff set in schedule.
        jobFinished(parameters, retry);
    }, "portal-sync").start(); return true; }
    /**
     * Returning true asks the scheduler to run the job again after a stop; the worker thread is
     * not interrupted here.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
