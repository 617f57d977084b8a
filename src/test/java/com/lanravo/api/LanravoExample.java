/*
 * Drives one interceptor through four exchanges with a MockWebServer: a Retrofit call, an OkHttp
 * call answered 401, one answered 409 with a location error, and two GETs of one URL for the ETag
 * path. Each exchange enqueues its responses before the call, then takes the server's recorded
 * requests in the order they were sent. LanravoInterceptorTest reuses client, locations,
 * answerLocationRequest and Game.
 */
package com.lanravo.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lanravo.LanravoApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.InetAddress;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit.RestAdapter;
import retrofit.http.GET;

/**
 * The host's part, as an app that embeds the SDK plays it: it starts the SDK, takes the interceptor
 * as React Native's networking does, and sends requests through OkHttp and Retrofit to a local
 * server, printing what the server saw. Run it with the README's example command. Surefire's
 * default run leaves it out, and it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LanravoExample
{
    /**
     * Returning retrofit.client.Response hands back the raw response, so the "{}" body needs no
     * conversion to a type.
     */
    interface Game
    {
        @GET("/profile")
        retrofit.client.Response profile();
    }

    /** The app's OkHttp client, with *.api-host.example served from this machine. */
    static OkHttpClient.Builder client()
    {
        // Names ending in ".api-host.example" resolve to loopback, so a URL can carry that host
        // yet reach the local server on its port; every other host, such as the server's own,
        // resolves as usual.
        return new OkHttpClient.Builder().dns(host -> host.endsWith(".api-host.example")
                ? Collections.singletonList(InetAddress.getLoopbackAddress())
                : Dns.SYSTEM.lookup(host));
    }

    /** The device's location service. */
    static ShadowLocationManager locations()
    {
        // Lets the code see the location requests made on the application's LocationManager and
        // feed fixes to them.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Plays the device: waits for the SDK's location request, then gives it a fix. */
    static void answerLocationRequest(double latitude, double longitude) throws InterruptedException
    {
        ShadowLocationManager locations = locations();
        // The SDK's request is made from the call's own thread, so this polls every 10 ms until it
        // exists; it never returns if no GPS request is ever made.
        while (locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        {
            Thread.sleep(10);
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Delivered to the pending single update, whose listener runs on the SDK's location thread
        // and unblocks the waiting call.
        locations.simulateLocation(fix);
    }

    private static void print(String what, RecordedRequest request)
    {
        // getHeaders prints one "name: value" line per header.
        System.out.println(what + ": " + request.getRequestLine() + "\n" + request.getHeaders());
    }

    @Test
    public void example() throws Exception
    {
        // Must come first: the component, the ETag store and the location service all read the
        // context set here.
        LanravoApplicationDelegate.onCreate(RuntimeEnvironment.getApplication());
        // create returns a wider type; the cast reaches the setters.
        LanravoInterceptor interceptor = (LanravoInterceptor) new LanravoInterceptor.Creator().create();
        interceptor.setAuthHeader("Bearer first-token");
        interceptor.setFingerPrint("fingerprint-1");
        interceptor.setDeviceId("device-1");
        interceptor.setGameId("blockblitz");
        interceptor.setPackageId("com.lanravo.blockblitz");
        interceptor.setAcceptLanguage("en-US");
        // The refresh callback sets the new token on this same interceptor, so a retry after a 401
        // carries "Bearer refreshed-token".
        interceptor.setApiCommon(() -> interceptor.setAuthHeader("Bearer refreshed-token"));

        // OkHttp runs application interceptors in the order added, so LanravoInterceptor sees each
        // request before the ETag interceptor.
        OkHttpClient client = client()
                .addInterceptor(interceptor)
                .addInterceptor(LanravoApplicationDelegate.getComponent().eTagInterceptor())
                .build();
        try (MockWebServer server = new MockWebServer())
        {
            server.start();

            server.enqueue(new MockResponse().setBody("{}"));
            // Here the interceptor works as Retrofit's RequestInterceptor, on the server's own
            // host.
            new RestAdapter.Builder().setEndpoint(server.url("/").toString()).setRequestInterceptor(interceptor)
                    .build().create(Game.class).profile();
            print("Retrofit", server.takeRequest());

            // Same port and path, with the host swapped to one that client() resolves to loopback.
            String api = server.url("/wallet").newBuilder().host("game.api-host.example").build().toString();
            // Two responses: the 401, then the answer to the retry.
            server.enqueue(new MockResponse().setResponseCode(401));
            server.enqueue(new MockResponse().setBody("{}"));
            client.newCall(new Request.Builder().url(api).build()).execute().close();
            print("OkHttp, answered 401", server.takeRequest());
            print("OkHttp, retried with the refreshed token", server.takeRequest());

            server.enqueue(new MockResponse().setResponseCode(409).setBody("{\"name\": \"JOIN_STALE_LOCATION\"}"));
            server.enqueue(new MockResponse().setBody("{}"));
            // Run on another thread because the call blocks until the location fix arrives, and
            // only this thread can give it.
            CompletableFuture<Response> join = CompletableFuture.supplyAsync(() -> {
                try
                {
                    return client.newCall(new Request.Builder().url(api).build()).execute();
                }
                catch (java.io.IOException e)
                {
                    throw new RuntimeException(e);
                }
            });
            // Waiting for the first attempt here means the 409 has gone out before the fix is
            // given.
            print("OkHttp, answered 409 JOIN_STALE_LOCATION", server.takeRequest());
            answerLocationRequest(51.5, -0.12);
            // Returns once the retried attempt has been answered.
            join.get().close();
            print("OkHttp, retried with the new location", server.takeRequest());

            String news = server.url("/news?page=1").toString();
            // The first answer carries an ETag; the second, a 304, answers the conditional GET.
            server.enqueue(new MockResponse().setHeader("ETag", "\"news-1\"").setBody("[]"));
            server.enqueue(new MockResponse().setResponseCode(304));
            client.newCall(new Request.Builder().url(news).build()).execute().close();
            print("OkHttp, first GET", server.takeRequest());
            // The printed code shows the 304 reaching the caller as it is.
            try (Response notModified = client.newCall(new Request.Builder().url(news).build()).execute())
            {
                print("OkHttp, second GET (answered " + notModified.code() + ")", server.takeRequest());
            }
        }
    }
}
