/*
 * Drives WorkerSyncService under Robolectric against a local PortalStub, checking job scheduling,
 * the URL allowlist, a full sync run and token renewal. Each test starts with a session for ana
 * whose token the stub never issued, so every run must sign in again with a stored pin before the
 * portal accepts anything.
 */
package app.garvotro.trabajadores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class WorkerSyncServiceTest {
    static final String PORTAL = "https://portal.example/api/portal-personal/", SYNC = PORTAL + "sincronizar-obrero";
    PortalStub portal; Context context = RuntimeEnvironment.getApplication(); WorkerStore store = new WorkerStore(context);

    /**
     * The stub's token map starts empty, so "viejo" is always refused with 401, which forces each
     * run through renewal.
     */
    @Before public void start() throws Exception { portal = new PortalStub(); store.session(new JSONObject().put("dueno", "ana").put("token", "viejo")); }
    @After public void stop() { portal.stop(); }

    /**
     * The sync test expects operations to go out in ascending creada order, whatever order they
     * were inserted in.
     */
    static JSONObject operation(String owner, String url, String body, long created) throws Exception { return new JSONObject().put("dueno", owner).put("url", url).put("cuerpo", body).put("creada", created); }
    // The app queues operations under the store's estado; the service only reads and acknowledges them.
    void queue(JSONObject operations) throws Exception { context.getSharedPreferences("trabajadores", 0).edit().putString("estado", new JSONObject().put("operaciones", operations).toString()).commit(); }
    /**
     * Renewal signs in with identificador equal to the owner, so the pin must match that owner's
     * entry in obreros.properties, as 1234 does for ana.
     */
    void authorize(String owner, String pin) throws Exception { store.authorize(new JSONObject().put("dueno", owner).put("identificador", owner).put("pin", pin)); }
    // Runs the sync job as the host does; returns whether it asked for a retry.
    boolean run() throws Exception {
        WorkerSyncService service = Robolectric.buildService(WorkerSyncService.class).create().get(); ShadowJobService shadow = shadowOf(service);
        // onStartJob must return true, meaning the work goes on elsewhere; the loop then waits at
        // most 400 × 50 ms = 20 s for jobFinished.
        assertTrue(service.onStartJob(null)); for (int i = 0; i < 400 && !shadow.getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadow.getIsJobFinished()); return shadow.getIsRescheduleNeeded();
    }

    @Test public void scheduleLeavesOnePersistedJob() {
        // Two calls must still leave one pending job: both use id 2102, so the second replaces the
        // first.
        WorkerSyncService.schedule(context); WorkerSyncService.schedule(context);
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs(); assertEquals(1, jobs.size()); JobInfo job = jobs.get(0);
        assertEquals(2102, job.getId()); assertEquals(WorkerSyncService.class.getName(), job.getService().getClassName()); assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertTrue(job.isPersisted()); assertEquals(30000, job.getInitialBackoffMillis()); assertEquals(JobInfo.BACKOFF_POLICY_EXPONENTIAL, job.getBackoffPolicy());
    }

    @Test public void allowedTakesOnlyTheSyncEndpoints() {
        for (String url : new String[] {SYNC, "https://api.portal.example:443/api/portal-personal/marca-sin-conexion", PORTAL + "marca-verificar"}) assertTrue(url, WorkerSyncService.allowed(url));
        // An explicit :443 was accepted above, but here uppercase scheme, plain http, user info,
        // port 8443, a query, another host, the sign-in path and trailing text are all refused.
        for (String url : new String[] {SYNC.replace("https", "HTTPS"), SYNC.replace("https", "http"), SYNC.replace("//", "//ana@"), SYNC.replace(".example", ".example:8443"),
                SYNC + "?a=1", SYNC.replace("portal.", "otro."), PORTAL + "entrar-directo", SYNC + " x"}) assertFalse(url, WorkerSyncService.allowed(url));
    }

    @Test public void syncSendsOldestFirstWithOneRenewedToken() throws Exception {
        authorize("ana", "1234");
        // Inserted out of age order. x1 is oldest but points at another host, and b1 belongs to
        // beto, who has no stored pin, so only ana's a1, a2 and a3 should be sent, in that order.
        queue(new JSONObject().put("a2", operation("ana", SYNC, "{}", 20)).put("a3", operation("ana", SYNC, "no es json", 30)).put("a1", operation("ana", PORTAL + "marca-verificar", "{}", 10))
                .put("b1", operation("beto", SYNC, "{}", 5)).put("x1", operation("ana", SYNC.replace("portal.", "otro."), "{}", 1)));
        assertFalse(run());
        JSONObject state = store.state(), results = state.getJSONObject("resultados"), queued = state.getJSONObject("operaciones");
        // The stub numbers operations 1, 2, … as it first sees them, so a1 = 1 and a2 = 2 prove
        // oldest-first sending.
        assertEquals(1, results.getJSONObject("a1").getJSONObject("respuesta").getInt("numero")); assertEquals(2, results.getJSONObject("a2").getJSONObject("respuesta").getInt("numero"));
        // a3's body is not JSON, so the stub answers 400; it is still acknowledged, leaving only
        // b1 and x1 queued.
        assertEquals(200, results.getJSONObject("a2").getInt("estado")); assertEquals(400, results.getJSONObject("a3").getInt("estado")); assertEquals(2, queued.length()); assertTrue(queued.has("b1") && queued.has("x1"));
        // Three operations but one issued token: "viejo" is renewed once and the new token reused,
        // then saved in both the session and ana's authorization.
        String token = store.session().getString("token"); assertEquals(1, portal.tokens.size()); assertEquals("ana", portal.tokens.get(token)); assertEquals(token, store.authorization("ana").getString("token"));
    }

    @Test public void renewStoresTheTokenAndTouchesOnlyItsOwnersSession() throws Exception {
        // With no authorization for beto, renew hands back the current session unchanged.
        assertEquals(store.session().toString(), WorkerSyncService.renew(store, "beto").toString());
        authorize("beto", "5678"); JSONObject renewed = WorkerSyncService.renew(store, "beto");
        assertEquals("beto", renewed.getString("dueno")); assertEquals("beto", portal.tokens.get(renewed.getString("token")));
        // The session belongs to ana, so renewing for beto must leave its "viejo" token alone.
        assertEquals(renewed.getString("token"), store.authorization("beto").getString("token")); assertEquals("viejo", store.session().getString("token"));
    }

    @Test public void refusedTokenStopsWithoutRetryAndWrongPinRetries() throws Exception {
        queue(new JSONObject().put("a1", operation("ana", SYNC, "{}", 1)));
        // With no authorization for ana, the refused token can't be renewed; the job ends without
        // retry and a1 stays queued.
        assertFalse(run()); assertTrue(store.state().getJSONObject("operaciones").has("a1"));
        // A wrong pin fails the sign-in, which does ask for a retry; registros staying empty shows
        // no operation reached the sync endpoints.
        authorize("ana", "0000"); assertTrue(run()); assertTrue(store.state().getJSONObject("operaciones").has("a1")); assertTrue(portal.registros.isEmpty());
        assertTrue(Robolectric.buildService(WorkerSyncService.class).create().get().onStopJob(null));
    }
}
