/*
 * Drives the app's HTTP layer (TokenQuery, QueryExecutor, HttpQuery, TimeQuery, SyncQuery) against
 * a StandInServer started on a free port before each test, and for the rules against a com.sun
 * HttpServer whose replies a test scripts. Calls find their server through the apiUrl, deviceUuid
 * and token keys in the authPrefs SharedPreferences, so register() or the test must store them
 * before any authenticated call. ServerTimeClock's persisted state is cleared first so every clock
 * test starts unsynced, and each request reaching the scripted server is recorded in hits, letting
 * tests check how many requests went out and in what order.
 */
package it.mimedex.iriday;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import it.mimedex.iriday.serverquery.ApiEndpoint;
import it.mimedex.iriday.serverquery.HttpMethod;
import it.mimedex.iriday.serverquery.HttpQuery;
import it.mimedex.iriday.serverquery.Models$AppOutputData;
import it.mimedex.iriday.serverquery.Models$AttendanceOutput;
import it.mimedex.iriday.serverquery.Models$ServerNotifInput;
import it.mimedex.iriday.serverquery.QueryExecutor;
import it.mimedex.iriday.serverquery.SyncQuery;
import it.mimedex.iriday.serverquery.SyncStatus;
import it.mimedex.iriday.serverquery.TimeQuery;
import it.mimedex.iriday.serverquery.TokenQuery;
import it.mimedex.iriday.standin.StandInData;
import it.mimedex.iriday.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the server API as the app calls it, against the stand-in (and, for the rules, a tiny test server). */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private StandInServer server;
    private HttpServer tiny;
    /**
     * Synchronized because the HttpServer's handler threads append to it while the test thread
     * reads it.
     */
    private final List<String> hits = Collections.synchronizedList(new ArrayList<>());
    private Context ctx;

    @Before
    public void setUp() throws IOException {
        ctx = RuntimeEnvironment.getApplication();
        // Cleared so the clock starts out not ok and asking for a resync.
        ServerTimeClock.clearPersisted();
        // Port 0 lets the system pick a free port; server.url() then reports the address in use.
        server = new StandInServer().start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        // tiny exists only in tests that call tiny(...), hence the null check.
        if (tiny != null) tiny.stop(0);
    }

    private SharedPreferences auth() {
        return ctx.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
    }

    private TokenQuery.TokenResult login(String uuid, String password) {
        // The token URL is derived from the server's base URL, and the login uses the AppFlow
        // company and user with the given password and device UUID.
        return new TokenQuery().login(ApiEndpoint.getTokenUrl(server.url()), AppFlow.COMPANY, AppFlow.USER, password, uuid, DeviceInfo.getDeviceDescription());
    }

    /** Logs in as LoginActivity does and stores the authPrefs the API calls read; returns the token. */
    private String register() {
        String uuid = AuthStatics.createDeviceUuid();
        TokenQuery.TokenResult r = login(uuid, AppFlow.PASSWORD);
        // commit writes synchronously, so the API classes read these keys straight away.
        auth().edit().putString("apiUrl", server.url()).putString("deviceUuid", uuid).putString("token", r.ticket.access_token).commit();
        return r.ticket.access_token;
    }

    /** A second local server whose replies each test chooses; every request path is kept in hits. */
    private String tiny(HttpHandler handler) throws IOException {
        // Bound to the loopback address on a free port with the default backlog.
        tiny = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tiny.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            // The request body is read to its end before the handler replies.
            ex.getRequestBody().readAllBytes();
            handler.handle(ex);
            // close ends the exchange even when the handler sent headers with no body.
            ex.close();
        });
        tiny.start();
        return "http://127.0.0.1:" + tiny.getAddress().getPort();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // HttpServer takes -1 as no response body, so an empty reply sends no body; otherwise the
        // exact byte length is announced.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static int get(String url) {
        // Only the status code is returned; it may be an HTTP status or one of the app's own codes
        // above 999 asserted below.
        return new HttpQuery().get(url, null, true, null, false, false).statusCode;
    }

    private static int call(HttpMethod method, String url) {
        // Goes through QueryExecutor with body "{}", so the stored token is used and a 401 leads
        // to a refresh and one repeat.
        return QueryExecutor.requestJson(method, new HttpQuery(), url, "{}", true).statusCode;
    }

    /**
     * The reply the scripted server gives on /token; its access_token "fresh" is what a refresh
     * must store.
     */
    private static final String TICKET = "{\"access_token\":\"fresh\",\"expires_in\":3600,\"companyCode\":\"X\",\"companyName\":\"X\",\"deviceName\":\"d\"}";

    // ---- jobs ----

    @Test
    public void deviceLoginRegistersTheDevice() {
        String uuid = AuthStatics.createDeviceUuid();
        TokenQuery.TokenResult r = login(uuid, AppFlow.PASSWORD);
        assertEquals(SyncStatus.RISPOSTA_POSITIVA, r.status);
        assertEquals("Stand-in Company", r.ticket.companyName);
        // The server maps the returned token to the UUID that was sent, which shows the login
        // registered this device.
        assertEquals(uuid, server.data().deviceOf(r.ticket.access_token));
        assertTrue(uuid.startsWith(ctx.getString(R.string.deviceUuidPrefix)));
    }

    @Test
    public void refusedLoginShowsTheRefusal() {
        // A wrong password yields RISPOSTA_NEGATIVA with its message, and the server registers no
        // device.
        TokenQuery.TokenResult r = login(AuthStatics.createDeviceUuid(), "wrong");
        assertEquals(SyncStatus.RISPOSTA_NEGATIVA, r.status);
        assertEquals("Login refused by the server", TokenQuery.getErrorMessage(ctx, r.status));
        assertTrue(server.data().devices().isEmpty());
    }

    @Test
    public void rejectedTokenIsRefreshedAndTheCallRepeated() {
        String first = register();
        // Replaces the valid token with one the server rejects, forcing the refresh path on the
        // next call.
        auth().edit().putString("token", "expired").commit();
        HttpQuery.QueryResponse r = QueryExecutor.requestJson(HttpMethod.POST, new HttpQuery(),
                ApiEndpoint.SERVER_NOTIFICATIONS_SYNC.getUrl(), "{\"apiVersion\":15,\"lastSyncTime\":0}", true);
        // The POST still ends with 200 because the call was repeated with a new token, which
        // differs from the first and belongs to the same device UUID.
        assertEquals(200, r.statusCode);
        assertTrue(new Gson().fromJson(r.body, Models$ServerNotifInput.class).isFirstSync);
        String fresh = auth().getString("token", null);
        assertNotEquals(first, fresh);
        assertEquals(auth().getString("deviceUuid", null), server.data().deviceOf(fresh));
    }

    @Test
    public void serverClockIsTakenFromTheServer() {
        String token = register();
        assertFalse(ServerTimeClock.isStatusOk());
        assertTrue(ServerTimeClock.needsResync());
        // After a 200 from syncTime the clock is ok, and now() is within 5 s of the local clock
        // since the server runs on this machine.
        assertEquals(200, new TimeQuery().syncTime(token));
        assertTrue(ServerTimeClock.isStatusOk());
        assertFalse(ServerTimeClock.needsResync());
        assertEquals(System.currentTimeMillis(), ServerTimeClock.now(), 5000);
    }

    @Test
    public void syncSendsAttendancesAndReadsTheServerData() {
        String token = register();
        // The body is built as the app builds it: apiVersion 15, an FCM token and one attendance
        // for user 1; the reply's serverAttendanceId must equal the id the server stored, and the
        // FCM token must reach the device record.
        Models$AppOutputData out = new Models$AppOutputData();
        out.apiVersion = 15;
        out.fcmToken = "fcm-1";
        Models$AttendanceOutput a = new Models$AttendanceOutput();
        a.entryTimestamp = 1760000000000L;
        out.attendances.put(1, new ArrayList<>(List.of(a)));
        SyncQuery.SyncResult r = new SyncQuery().sync(token, new Gson().toJson(out), true);
        assertEquals(200, r.statusCode);
        assertEquals("Rossi", r.data.updatedUsers.get(0).lastName);
        assertEquals(Integer.valueOf(4), r.data.settings.badgeLength);
        assertEquals(3, r.data.updatedNotifications.size());
        assertFalse(r.data.refreshFcmToken);
        StandInData.Attendance stored = server.data().attendances().get(0);
        assertEquals(1760000000000L, stored.entry);
        assertEquals(Integer.valueOf(stored.serverId), r.data.attendances.get(0).serverAttendanceId);
        assertEquals("fcm-1", server.data().devices().get(0).fcmToken);
    }

    // ---- rules ----

    @Test
    public void unknownDeviceIsRejectedAndForgotten() {
        // The UUID was never registered and no token is stored, so getToken must fail with
        // TokenRejectedException; any other exception fails the test.
        auth().edit().putString("apiUrl", server.url()).putString("deviceUuid", "never-registered").commit();
        try {
            AuthStatics.getToken();
            fail();
        } catch (AuthStatics.TokenRejectedException expected) {
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The rejected UUID is removed from authPrefs, after which a call cannot authenticate and
        // ends with 401.
        assertNull(AuthStatics.getDeviceUuid());
        assertEquals(401, call(HttpMethod.POST, ApiEndpoint.SERVER_NOTIFICATIONS_SYNC.getUrl()));
    }

    @Test
    public void a401IsRetriedOnceOnly() throws IOException {
        // /token always answers with TICKET and every other path with 401 and no body.
        String url = tiny(ex -> reply(ex, ex.getRequestURI().getPath().equals("/token") ? 200 : 401, ex.getRequestURI().getPath().equals("/token") ? TICKET : ""));
        auth().edit().putString("apiUrl", url).putString("deviceUuid", "d").putString("token", "old").commit();
        // The call gets 401, refreshes the token once, repeats and gets 401 again, with no second
        // refresh: exactly three hits in that order, and the fresh token stays stored.
        assertEquals(401, call(HttpMethod.GET, ApiEndpoint.TIME_SYNC_API.getUrl()));
        assertEquals(List.of("/api/unixtime", "/token", "/api/unixtime"), hits);
        assertEquals("fresh", auth().getString("token", null));
    }

    @Test
    public void tokenRepliesMapToStatusesAndErrors() throws Exception {
        // One-element arrays let the handler lambda read the status and body the test changes
        // between calls.
        int[] status = {500};
        String[] body = {""};
        String url = tiny(ex -> reply(ex, status[0], body[0]));
        auth().edit().putString("apiUrl", url).putString("deviceUuid", "d").commit();
        TokenQuery q = new TokenQuery();
        // A 500 on /token gives ERRORE_SOFT, and a call that first needs a token returns 1004.
        assertEquals(SyncStatus.ERRORE_SOFT, q.fetchToken().status);
        assertEquals(1004, call(HttpMethod.GET, url + "/api/x"));
        status[0] = 403;
        // A 403 is kept apart from the 500 and gives ERRORE_HARD.
        assertEquals(SyncStatus.ERRORE_HARD, q.fetchToken().status);
        status[0] = 200;
        body[0] = "not json";
        // A 200 whose body is not JSON gives JSON_PARSE_ERROR, and the call returns 1201.
        assertEquals(SyncStatus.JSON_PARSE_ERROR, q.fetchToken().status);
        assertEquals(1201, call(HttpMethod.GET, url + "/api/x"));
        status[0] = 400;
        body[0] = "";
        // A 400 is RISPOSTA_NEGATIVA whether its body is empty, invalid_grant or
        // unauthorized_client, but only unauthorized_client also clears the application's user
        // data, as the ActivityManager shadow records.
        assertEquals(SyncStatus.RISPOSTA_NEGATIVA, q.fetchToken().status);
        body[0] = "{\"error\":\"invalid_grant\"}";
        assertEquals(SyncStatus.RISPOSTA_NEGATIVA, q.fetchToken().status);
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        body[0] = "{\"error\":\"unauthorized_client\"}";
        assertEquals(SyncStatus.RISPOSTA_NEGATIVA, q.fetchToken().status);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
        // With no active network, fetchToken gives CONNESSIONE_ASSENTE and the call 1000, and the
        // unchanged hits count shows neither sent a request.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int before = hits.size();
        assertEquals(SyncStatus.CONNESSIONE_ASSENTE, q.fetchToken().status);
        assertEquals(1000, call(HttpMethod.GET, url + "/api/x"));
        assertEquals(before, hits.size());
    }

    @Test
    public void redirectsAndOtherHostsAreRefused() throws IOException {
        // /elsewhere answers 302 pointing at localhost on the same port and /choices answers 300;
        // both give 1005, so neither the redirect nor any 3xx reply is followed.
        String url = tiny(ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/elsewhere")) ex.getResponseHeaders().set("Location", "http://localhost:" + tiny.getAddress().getPort() + "/api/unixtime");
            reply(ex, path.equals("/elsewhere") ? 302 : path.equals("/choices") ? 300 : 200, "1");
        });
        assertEquals(200, get(url + "/api/unixtime"));
        assertEquals(1005, get(url + "/elsewhere"));
        assertEquals(1005, get(url + "/choices"));
        // This test stores no apiUrl in authPrefs, and the endpoint URL built that way returns
        // 1001.
        assertEquals(1001, get(ApiEndpoint.TIME_SYNC_API.getUrl()));
        tiny.stop(0);
        // With tiny stopped, the same URL that gave 200 now returns 1004.
        assertEquals(1004, get(url + "/api/unixtime"));
    }

    @Test
    public void serverTimeIsKeptOnlyFromAValidReply() throws IOException {
        // A 200 carrying a millisecond count with a trailing newline is accepted, so the clock
        // reads about 1900000000000; the body "12:00" makes syncTime return 1200 and the clock
        // keeps the earlier value.
        String[] body = {"1900000000000\n"};
        String url = tiny(ex -> reply(ex, 200, body[0]));
        auth().edit().putString("apiUrl", url).commit();
        assertEquals(200, new TimeQuery().syncTime("t"));
        assertEquals(1900000000000L, ServerTimeClock.now(), 5000);
        body[0] = "12:00";
        assertEquals(1200, new TimeQuery().syncTime("t"));
        assertEquals(1900000000000L, ServerTimeClock.now(), 5000);
    }
}
