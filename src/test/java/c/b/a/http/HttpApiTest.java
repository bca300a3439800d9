package c.b.a.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.callback.ResponseCallback;
import app.network.ApiResponse;
import app.network.HttpRequest;

import com.dorsalio.app.one.Await;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    /**
     * One server for the whole class; tests add endpoints to it, so their paths must not clash.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Collects what the callback gets. */
    static class Result implements ResponseCallback {
        JSONObject body;
        ApiResponse failure;
        HttpRequest request;

        @Override
        public void onSuccess(JSONObject obj) {
            body = obj;
        }

        @Override
        public void onFailure(ApiResponse response, HttpRequest request) {
            failure = response;
            this.request = request;
        }

        Result await() {
            Await.until(() -> body != null || failure != null);
            return this;
        }
    }

    @Test
    public void requestReachesTheServerAndGetsTheDecodedBody() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("pkg", "com.dorsalio.app.one");
        Result result = new Result();
        HttpApi.request(server.url() + "/android/appAgreement", params, result);
        result.await();
        assertEquals(server.data.getJSONObject("agreement").getString("title"), result.body.getString("title"));
        // The server records each call as its path plus its JSON parameters.
        assertTrue(server.calls.contains("/android/appAgreement {\"pkg\":\"com.dorsalio.app.one\"}"));
    }

    @Test
    public void codeTenIsRetriedAsOftenAsAskedThenReported() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server.endpoint("/flaky", (session, p) -> {
            // Odd calls fail with code 10, and even ones answer with the call count: call 1 fails,
            // call 2 answers 2.
            if (asked.incrementAndGet() % 2 == 1) throw new StubServer.ApiError(10, "busy");
            return new JSONObject().put("ok", asked.get());
        });
        Result retried = new Result();
        // One retry: call 1 fails, and call 2 answers ok 2.
        HttpApi.request(server.url() + "/flaky", new HashMap<>(), 1, retried);
        assertEquals(2, retried.await().body.getInt("ok"));

        Result once = new Result();
        // No retry: call 3 fails and is reported with the server's code and message.
        HttpApi.request(server.url() + "/flaky", new HashMap<>(), 0, once);
        once.await();
        assertNull(once.body);
        assertEquals(10, once.failure.getCode());
        assertEquals("busy", once.failure.getMessage());

        // the retry button of the error dialogs sends the same request again
        once.failure = null;
        HttpApi.enqueue(once.request);
        // Call 4 is even, so the resent request answers 4; failure was cleared so that await waits
        // for it.
        assertEquals(4, once.await().body.getInt("ok"));
    }

    @Test
    public void theLoginSessionCookieGoesWithTheNextRequest() throws Exception {
        server.endpoint("/android/login", (session, p) -> new JSONObject().put("sid", session.id));
        // session is null without a session cookie, which is answered as an empty sid.
        server.endpoint("/whoami", (session, p) -> new JSONObject().put("sid", session == null ? "" : session.id));
        Result login = new Result();
        HttpApi.request(server.url() + "/android/login", new HashMap<>(), login);
        Result who = new Result();
        // The login must finish before /whoami is sent, or its cookie is not stored yet.
        login.await();
        HttpApi.request(server.url() + "/whoami", new HashMap<>(), who);
        assertEquals(login.body.getString("sid"), who.await().body.getString("sid"));

        // a reply sets a cookie whose name is part of the session cookie's name: the session stays
        server.endpoint("/visit", (session, p) -> new JSONObject());
        server.cookies.put("/visit", "id=7");
        Result visit = new Result();
        HttpApi.request(server.url() + "/visit", new HashMap<>(), visit);
        visit.await();
        Result again = new Result();
        HttpApi.request(server.url() + "/whoami", new HashMap<>(), again);
        // Same sid: the id=7 cookie neither replaced nor dropped the session cookie.
        assertEquals(login.body.getString("sid"), again.await().body.getString("sid"));
    }
}
