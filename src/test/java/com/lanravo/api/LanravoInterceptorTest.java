/*
 * Checks the interceptor and the ETag interceptor against a MockWebServer, each test starting from
 * a freshly started SDK. setUp sends requests to "/join" under the host game.api-host.example,
 * which LanravoExample.client resolves to loopback, and its refresh callback sets "token-N" on the
 * Nth refresh. Tests enqueue responses in the order the attempts will take them, then check the
 * recorded requests, the server's request count and the number of refreshes.
 */
package com.lanravo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.location.Location;
import android.location.LocationManager;

import com.lanravo.LanravoApplicationDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import retrofit.RestAdapter;

@RunWith(RobolectricTestRunner.class)
public class LanravoInterceptorTest
{
    /**
     * JUnit makes a new instance per test, so each test gets its own server and queue.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts refresh calls; its value also names the token each refresh sets.
     */
    private final AtomicInteger refreshes = new AtomicInteger();
    private LanravoInterceptor interceptor;
    private OkHttpClient client;
    private HttpUrl api;

    @Before
    public void setUp() throws IOException
    {
        // Runs before every test, replacing the context, location service and component.
        LanravoApplicationDelegate.onCreate(RuntimeEnvironment.getApplication());
        // The Creator hands back one shared interceptor, so every setter is set again here or a
        // value from an earlier test would leak in.
        interceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        interceptor.setAuthHeader("token-0");
        interceptor.setFingerPrint("fingerprint-1");
        // Reset explicitly because only retrofitRequestsGetTheLanravoHeaders sets it.
        interceptor.setAltFingerPrint(null);
        interceptor.setDeviceId("device-1");
        interceptor.setGameId("blockblitz");
        interceptor.setPackageId("com.lanravo.blockblitz");
        interceptor.setAcceptLanguage("en-US");
        // After N refreshes the token is "token-N", so each request's Authorization shows how many
        // refreshes came before it.
        interceptor.setApiCommon(() -> interceptor.setAuthHeader("token-" + refreshes.incrementAndGet()));
        client = LanravoExample.client().addInterceptor(interceptor).build();
        server.start();
        // The host swap keeps the server's port; the path makes no difference to the server's
        // queue.
        api = server.url("/join").newBuilder().host("game.api-host.example").build();
    }

    @After
    public void tearDown() throws IOException
    {
        server.shutdown();
    }

    private Response call(HttpUrl url) throws IOException
    {
        // The caller owns the response and closes it where the test needs to.
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    private static MockResponse error(int code, String name)
    {
        // The body has the {"name": ...} form that Error.fromResponse reads.
        return new MockResponse().setResponseCode(code).setBody("{\"name\": \"" + name + "\"}");
    }

    @Test
    public void retrofitRequestsGetTheLanravoHeaders() throws Exception
    {
        // No request is pending, so the simulated fix only becomes the last known location, which
        // getLastLocation returns.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        LanravoExample.locations().simulateLocation(fix);
        interceptor.setAltFingerPrint("fingerprint-2");
        server.enqueue(new MockResponse().setBody("{}"));

        new RestAdapter.Builder().setEndpoint(server.url("/").toString()).setRequestInterceptor(interceptor)
                .build().create(LanravoExample.Game.class).profile();

        RecordedRequest sent = server.takeRequest();
        assertEquals("token-0", sent.getHeader("Authorization"));
        // The header is the fix's latitude and longitude joined by a comma, as doubles print: 1.5
        // and 2.5 give "1.5,2.5".
        assertEquals("1.5,2.5", sent.getHeader("X-Lanravo-Location"));
        assertEquals("fingerprint-2", sent.getHeader("X-Lanravo-Alternate-Fingerprint"));
        assertEquals("device-1", sent.getHeader("X-Lanravo-Device-Id"));
        assertEquals("blockblitz", sent.getHeader("X-Lanravo-Game"));
    }

    @Test
    public void otherHostsPassThroughUntouched() throws Exception
    {
        // This error would force a location update on a Lanravo host; here the server's own host
        // is used.
        server.enqueue(new MockResponse().setResponseCode(409).setBody("{\"name\": \"JOIN_STALE_LOCATION\"}"));

        Response response = client.newCall(new Request.Builder().url(server.url("/cdn"))
                .header("Authorization", "their-own").build()).execute();

        assertEquals(409, response.code());
        RecordedRequest sent = server.takeRequest();
        assertEquals("their-own", sent.getHeader("Authorization"));
        assertNull(sent.getHeader("X-Lanravo-Game"));
        // One request shows no retry was made.
        assertEquals(1, server.getRequestCount());

        // A network error comes back as one, never resent with the Lanravo headers
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // Must stay unused: a count of 2, the 409 plus the dropped one, shows the failure was not
        // resent.
        server.enqueue(new MockResponse().setBody("{}"));
        try
        {
            call(server.url("/cdn"));
            fail();
        }
        catch (IOException expected)
        {
            assertEquals(2, server.getRequestCount());
        }
    }

    @Test
    public void aMissingHostIsAnsweredLocally() throws Exception
    {
        // The test expects a host of "undefined" to get code 0 and the local message, and no
        // request to reach the server.
        Response response = call(HttpUrl.get("http://undefined/join"));

        assertEquals(0, response.code());
        assertEquals("Invalid request, please try again", response.body().string());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void lanravoRequestsGetTheHeadersInPlaceOfTheirOwn() throws Exception
    {
        server.enqueue(new MockResponse().setBody("{}"));

        Response response = client.newCall(new Request.Builder().url(api)
                .header("Authorization", "stale").header("X-Lanravo-Game", "other")
                .header("Content-Type", "text/plain").build()).execute();

        assertEquals(200, response.code());
        RecordedRequest sent = server.takeRequest();
        // One value shows the caller's header was replaced, not joined by a second.
        assertEquals(1, sent.getHeaders().values("Authorization").size());
        assertEquals("token-0", sent.getHeader("Authorization"));
        assertEquals("blockblitz", sent.getHeader("X-Lanravo-Game"));
        // The test expects the caller's Content-Type to be replaced as well.
        assertEquals("application/json", sent.getHeader("Content-Type"));
    }

    @Test
    public void failedAttemptsAreRetriedAfterTheRetryAfterThenGivenUp() throws Exception
    {
        // The header value is no number, so each wait falls back to the default; all three
        // responses carry it.
        MockResponse unreadable = new MockResponse().setHeader("X-Lanravo-Retry-After", "soon");
        for (int i = 0; i < 3; i++)
        {
            server.enqueue(unreadable);
        }
        long start = System.nanoTime();
        try
        {
            call(api);
            fail();
        }
        catch (IOException expected)
        {
            // the default 1500 ms between the three attempts
            assertTrue(System.nanoTime() - start >= 3_000_000_000L);
            // Three requests: the attempts are used up before the IOException.
            assertEquals(3, server.getRequestCount());
        }

        // A numeric Retry-After is kept for the failures after it
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("X-Lanravo-Retry-After", "1"));
        // Seven requests in all: the three before, the 401, then its three followers.
        for (int i = 0; i < 3; i++)
        {
            server.enqueue(unreadable);
        }
        start = System.nanoTime();
        try
        {
            call(api);
            fail();
        }
        catch (IOException expected)
        {
            // Under 3 s shows the waits after the 401 kept its value and not the 1500 ms default.
            assertTrue(System.nanoTime() - start < 3_000_000_000L);
            assertEquals(7, server.getRequestCount());
        }
    }

    @Test
    public void unauthorizedRequestsRefreshTheTokenAtMostTwice() throws Exception
    {
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("{}"));
        // The 401 causes one refresh, and the retry goes out with "token-1".
        assertEquals(200, call(api).code());
        assertEquals("token-0", server.takeRequest().getHeader("Authorization"));
        assertEquals("token-1", server.takeRequest().getHeader("Authorization"));

        // Two 401s in a row: four requests and three refreshes in all mean this call sent two
        // attempts, refreshed after each, and returned the second 401, leaving the queued 200
        // untaken.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setBody("{}"));
        assertEquals(401, call(api).code());
        assertEquals(4, server.getRequestCount());
        assertEquals(3, refreshes.get());
    }

    @Test
    public void aTokenReplacedMeanwhileIsUsedWithoutRefreshing() throws Exception
    {
        // The first request plays another request that refreshed meanwhile: it sets a new token,
        // then answers 401.
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                // The count already includes the request being dispatched, so above 1 means a
                // retry.
                if (server.getRequestCount() > 1)
                {
                    return new MockResponse().setBody("{}");
                }
                interceptor.setAuthHeader("token-from-another-request");
                return new MockResponse().setResponseCode(401);
            }
        });

        assertEquals(200, call(api).code());
        server.takeRequest();
        assertEquals("token-from-another-request", server.takeRequest().getHeader("Authorization"));
        // The retry carries the token set meanwhile, and the refresh callback was never called.
        assertEquals(0, refreshes.get());
    }

    @Test
    public void locationErrorsForceALocationUpdateThenRetry() throws Exception
    {
        double latitude = 10;
        // Each of these three names in a 409 is expected to force a location update and one retry.
        for (String name : new String[] {"JOIN_STALE_LOCATION", "JOIN_NO_LOCATION", "JOIN_NO_CASH_LOCATION"})
        {
            server.enqueue(error(409, name));
            server.enqueue(new MockResponse().setBody("{}"));
            // On another thread because the call blocks until a fix comes.
            CompletableFuture<Integer> join = CompletableFuture.supplyAsync(() -> {
                try (Response response = call(api))
                {
                    return response.code();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            });
            // Waits for the first attempt so the 409 has been answered before the fix is given.
            server.takeRequest();
            // A new latitude each round (11, 12, 13) proves the retry used the fresh fix and not
            // an earlier one.
            LanravoExample.answerLocationRequest(++latitude, 20);

            assertEquals(200, (int) join.get());
            // The double prints with a decimal: 11 gives "11.0,20.0".
            assertEquals(latitude + ",20.0", server.takeRequest().getHeader("X-Lanravo-Location"));
        }
    }

    @Test
    public void noRetryErrorsComeBackAtOnceWithTheirBody() throws Exception
    {
        // Neither error is retried: two requests for two calls, and no refresh even for the 401.
        server.enqueue(error(422, "DEPOSIT_ERROR"));
        server.enqueue(error(401, "INVALID_USER_ID"));

        assertEquals("{\"name\": \"DEPOSIT_ERROR\"}", call(api).body().string());
        Response unauthorized = call(api);
        assertEquals(401, unauthorized.code());
        assertEquals("{\"name\": \"INVALID_USER_ID\"}", unauthorized.body().string());
        assertEquals(2, server.getRequestCount());
        assertEquals(0, refreshes.get());
    }

    @Test
    public void errorsWithoutJsonNameNoErrorAndComeBackAsTheyAre() throws Exception
    {
        // These bodies are no JSON, so Error.fromResponse returns null for both.
        server.enqueue(new MockResponse().setResponseCode(409).setBody("Conflict"));
        server.enqueue(new MockResponse().setResponseCode(422).setBody("Unprocessable"));

        assertEquals("Conflict", call(api).body().string());
        assertEquals("Unprocessable", call(api).body().string());
        assertEquals(2, server.getRequestCount());
        // No location request means the 409 forced no update.
        assertTrue(LanravoExample.locations().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void theCreatorHandsOutOneSharedInterceptor()
    {
        // The same object setUp configured, so setters on any handed-out interceptor affect all.
        assertSame(interceptor, new LanravoInterceptor.Creator().create());
    }

    @Test
    public void eTagsAreKeptPerUrlAndSentBack() throws Exception
    {
        // Only the ETag interceptor, on the server's own host, so the Lanravo headers take no
        // part.
        OkHttpClient client = LanravoExample.client()
                .addInterceptor(LanravoApplicationDelegate.getComponent().eTagInterceptor()).build();
        server.enqueue(new MockResponse().setHeader("ETag", "\"v1\"").setBody("[]"));
        // The 304 is the answer to the conditional second GET.
        server.enqueue(new MockResponse().setResponseCode(304).setHeader("ETag", "\"v1\""));
        server.enqueue(new MockResponse().setBody("[]"));
        HttpUrl news = server.url("/news?page=1");

        client.newCall(new Request.Builder().url(news).build()).execute().close();
        Response notModified = client.newCall(new Request.Builder().url(news).build()).execute();
        // A different query is a different key, so this GET carries no If-None-Match.
        client.newCall(new Request.Builder().url(server.url("/news?page=2")).build()).execute().close();

        assertEquals(304, notModified.code());
        assertEquals("\"v1\"", notModified.header("ETag"));
        // The three recorded requests come in call order: page 1 without, page 1 with, page 2
        // without.
        assertNull(server.takeRequest().getHeader("If-None-Match"));
        assertEquals("\"v1\"", server.takeRequest().getHeader("If-None-Match"));
        assertNull(server.takeRequest().getHeader("If-None-Match"));
    }
}
