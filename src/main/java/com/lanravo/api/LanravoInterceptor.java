package com.lanravo.api;

import android.os.Build;
import android.support.annotation.NonNull;

import com.facebook.react.modules.network.NetworkInterceptorCreator;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.model.Error;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.storage.LanravoAssetManager;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.util.ContraUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit.RequestInterceptor;

/**
 * Serves as both a Retrofit request interceptor and an OkHttp interceptor. All header values are
 * static, so a setter called on any instance changes the headers sent by every instance.
 */
public class LanravoInterceptor implements RequestInterceptor, Interceptor
{
    //==========================================================================================
    // static data

    public static final String TAG = "LANRAVO_INTERCEPTOR";

    //Lanravo Headers
    //----------------------
    private static String MACAddress;
    private static String packageId;
    private static String gameId;
    private static String fingerPrint;
    private static String altFingerPrint;
    private static String deviceId;
    private static String location;
    private static String acceptLanguage;
    private static String serverURL;
    private static ApiCommon apiCommon;


    // Default retry time if there is no x-lanravo-retry-after header (error or otherwise)
    private static final int RETRY_DEFAULT = 1500;
    private static final int MAX_SERVER_ATTEMPTS = 3;   // Set to allow 3 tries
    private static final int MAX_API_ATTEMPTS = 2;      // Set to allow two tries when we can refresh a token
    /**
     * Error names are matched exactly against the parsed error name, whatever the status code. A
     * match ends the retry loop, and that response is returned unchanged.
     */
    private static final String[] NO_RETRY_ERRORS = {
            "JOIN_NEEDS_FULL_REG",
            "INVALID_JOINTOURNAMENT_REQUEST",
            "JOIN_ALREADY_PLAYING_SYNC",
            "JOIN_INSUFFICIENT_FUND",
            "DEPOSIT_ERROR",
            "DEPOSIT_DUPLICATE_PAYMENT_INFO",
            "OFFER_EXPIRED",
            "DEPOSIT_BAD_OFFER",
            "DEPOSIT_PROMO_INVALID",
            "DEPOSIT_PENDING_WITHDRAWAL",
            "CREDIT_CARD_DEPOSIT_DISABLED",
            "INVALID_USER_ID",
            "PARAMETER_VALIDATION_ERROR"
    };

    //==========================================================================================
    // data
    private String  mAuth;

    /**
     * Has a single permit. The first request to see a stale location takes it and starts a forced
     * update. Every other such request blocks until the update callback releases it.
     */
    private static Semaphore sLocationSemaphore = new Semaphore(1);

    public static class Creator implements NetworkInterceptorCreator
    {
        private static LanravoInterceptor sLanravoInterceptor;


        @Override
        public Interceptor create()
        {
            // After the first call, every call returns the same instance.
            if (sLanravoInterceptor == null)
            {
                sLanravoInterceptor = new LanravoInterceptor();
            }

            return sLanravoInterceptor;
        }
    }


    //==========================================================================================
    // Interceptor overrides
    @Override
    public void intercept(RequestFacade request)
    {
        // addHeader appends to the request. The OkHttp path below uses header(), which replaces
        // existing values.
        request.addHeader("Authorization", getAuthHeader());

        String location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
        if(location != null)
        {
            request.addHeader("X-Lanravo-Location", location);
        }

        LanravoPreferences preferences = LanravoPreferences.instance();
        request.addHeader("X-Lanravo-Fingerprint", fingerPrint);
        if(altFingerPrint != null)
        {
            request.addHeader("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
        }
        request.addHeader("X-Lanravo-Ota-Version", preferences.getOTAVersion());
        request.addHeader("X-Lanravo-Sdk-Version", "22.0.15.1046");
        request.addHeader("X-Lanravo-Device-Id", deviceId);
        request.addHeader("X-Lanravo-Platform", "Android");
        request.addHeader("X-Lanravo-OS-Version", Build.VERSION.RELEASE);
        request.addHeader("X-Lanravo-Device", Build.MODEL);
        request.addHeader("X-Lanravo-Game", gameId);
        request.addHeader("X-Lanravo-Android-Package-Id", packageId);
        request.addHeader("Accept-Language", acceptLanguage);
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();

        // A host that is empty, or is the literal text "null" or "undefined", is answered locally
        // with code 0. Such a request never reaches the network.
        if (request.url() == null || request.url().host().equals("") || request.url().host().equals("null") || request.url().host().equals("undefined"))
        {
            // return some type of error, the string is what comes back as description
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Invalid request, please try again");
            return new Response.Builder()
                    .code(0)
                    .protocol(Protocol.HTTP_1_1)
                    .message("LanravoInterceptor Failure")
                    .body(body)
                    .request(request)
                    .build();
        }

        Response response = null;

        //determine if this url goes to our own servers, only those get the retry handling below
        boolean lanravo = request.url().host().endsWith(".api-host.example");
        try
        {
            //should proceed with *only* the request we received, no matter what, although implementation leaves that up to the duplex interface
            if (!lanravo)
            {
                response = chain.proceed(request);
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("REQUEST %s",request.url().toString()));
                ContraUtils.log(this.getClass().getSimpleName(), "d", String.format("RESPONSE %d", response.code()));
                if (response != null)
                {
                    return response;
                }

                ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
                return new Response.Builder()
                        .code(0)
                        .protocol(Protocol.HTTP_1_1)
                        .message("LanravoInterceptor Failure")
                        .body(body)
                        .request(request)
                        .build();
            }
        }
        catch (IOException error)
        {
            // A request to another host is not retried here, so its error goes back to the caller
            throw error;
        }

        // Milliseconds passed to Thread.sleep between failed attempts. The value is replaced by
        // the last numeric X-Lanravo-Retry-After header seen.
        int retryAfter = RETRY_DEFAULT;
        int attempt = 1; // Keep track of how many times we have tried
        // serverAttempt counts thrown exceptions and attempt counts token refreshes; either one
        // reaching its limit ends the loop. Example: a 401 triggers a refresh (attempt 2), the
        // retry gets 401 again, a second refresh makes attempt 3, and the loop exits with that
        // 401.
        int serverAttempt = 1;

        // Go through while we are still trying to reach servers, or trying to refresh a token
        while (serverAttempt <= MAX_SERVER_ATTEMPTS && attempt <= MAX_API_ATTEMPTS)
        {
            try
            {
                Request headeredRequest = addLanravoHeaders(request);
                // Captured before sending so that a token replaced by another request in the
                // meantime is noticed. In that case the retry uses the new token without
                // refreshing again.
                String oldToken = getAuthHeader();

                response = chain.proceed(headeredRequest);

                if(response.headers() != null)
                {
                    // If we got a retry header, use it
                    if(response.header("X-Lanravo-Retry-After") != null)
                    {
                        // A non-numeric header throws NumberFormatException. The catch below
                        // counts that as a failed server attempt.
                        retryAfter = Integer.valueOf(response.header("X-Lanravo-Retry-After"));
                    }

                    int   code = response.code();
                    if (!(code >= 200 && code < 300))
                    {
                        // If we got an error we don't know how to handle, stop everything
                        if(isDeclinedDepositResponse(response) || isNonRetryErrorResponse(response))
                        {
                            break;
                        }

                        // Failed due to auth, refresh the token
                        if (response.code() == 401)
                        {
                            // Only refresh if our token hasn't been updated yet
                            if (oldToken.equals(getAuthHeader()))
                            {
                                // The refresh counts against MAX_API_ATTEMPTS, not
                                // MAX_SERVER_ATTEMPTS. The next pass rebuilds the headers from
                                // getAuthHeader().
                                apiCommon.refreshToken();

                                // This doesn't get incremented in the case that there is a changed auth token that wasn't one if this function calls,
                                //    but I can't think of a way around that, as we don't technically know about a chain of invalid tokens
                                attempt++;
                            }
                            // Retries without counting a server attempt. The 401 is closed unless
                            // it is the one the loop ends with.
                            if (attempt <= MAX_API_ATTEMPTS)
                            {
                                response.close();
                            }
                            continue;
                        }
                        // Forbidden responses are not retried
                        else if (response.code() == 403)
                        {
                        }
                        // If the error is a stale location error
                        else if (isStaleLocationResponse(response))
                        {
                            ContraUtils.log(this.getClass().getSimpleName(), "i", "Received Stale Location Error");

                            //The first location conflict error will start a new semaphore request and ignore all of the other Conflict errors
                            if (sLocationSemaphore.tryAcquire())
                            {
                                // The callback releases the permit taken by tryAcquire, which
                                // wakes the waiting requests.
                                LanravoApplicationDelegate.getLocationUtils().getForceUpdatedLocation(updatedLocation -> sLocationSemaphore.release());
                            }

                            // Wait until the forced location update has released the lock
                            sLocationSemaphore.acquireUninterruptibly();

                            location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
                            // Hands the permit straight back so the next waiting request can also
                            // continue. Later stale-location errors can then start a new update.
                            sLocationSemaphore.release();

                            ContraUtils.log(this.getClass().getSimpleName(), "i", String.format("Retry Location Header: %s", request.header("X-Lanravo-Location")));

                            // The next attempt will use the new location
                            request = addLanravoHeaders(request);
                            // This second response replaces the 409, which is closed first, and
                            // is returned without further status checks.
                            response.close();
                            response = chain.proceed(request);
                        }
                    }
                }

                // Any response that reaches this point ends the loop, 2xx or not, including 403.
                break; // Stop once a response has been handled
            }
            catch (Exception error)
            {
                ContraUtils.log(
                        this.getClass().getSimpleName(),
                        "e",
                        error,
                        "Request failed; request: " + request.toString()
                );

                // Don't retry if we're nearing the end of the retries
                if (++serverAttempt <= MAX_SERVER_ATTEMPTS)
                {
                    try
                    {
                        Thread.sleep(retryAfter);
                        continue;
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted sleep gives up at once and rethrows the original error.
                        ContraUtils.log(this.getClass().getSimpleName(), "e", e, "Interrupted Exception");
                    }
                }

                // If we failed after too many attempts or were interrupted, just stop re-trying
                throw new IOException(error.getMessage(), error);
            }
        }

        // Null only if the loop ended without any call to proceed returning.
        if (response != null)
        {
            return response;
        }
        else
        {
            // No response was received - best to just terminate the failing request
            ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), "Unable to contact server, please try again");
            return new Response.Builder()
                    .code(0)
                    .protocol(Protocol.HTTP_1_1)
                    .body(body)
                    .message("LanravoInterceptor Failure")
                    .request(request)
                    .build();
        }

    } // intercept

    /**
     * Provides a new, lanravo headered, Request instance. Does not modify incoming request.
     * Uses optimal path for adding headers to the Builder to retain additional information.
     *
     * @param request Incoming request to base output off of, untouched
     * @return New Request data with lanravo headers added to retained Request information
     */
    private Request addLanravoHeaders(Request request)
    {
        // Headers here use header(), which replaces any value already on the request, and
        // Content-Type is always forced to application/json. OkHttp rejects null header values, so
        // mAuth, fingerPrint, deviceId, gameId, packageId and acceptLanguage must be set before
        // the first Lanravo request.
        LanravoPreferences preferences = LanravoPreferences.instance();

        Request.Builder builder = request.newBuilder();

        // Add the location if we have one saved
        String location = LanravoApplicationDelegate.getLocationUtils().getLastLocation();
        // The location header is only set when a last location exists. Otherwise any value already
        // on the request is kept.
        if (location != null)
        {
            builder = builder.header("X-Lanravo-Location", location);
        }

        // Add the alternate fingerprint if we have one
        if (altFingerPrint != null)
        {
            builder = builder.header("X-Lanravo-Alternate-Fingerprint", altFingerPrint);
        }

        // Add other header information
        request = builder
                .header("Authorization", getAuthHeader())
                .header("X-Lanravo-Fingerprint", fingerPrint)
                .header("X-Lanravo-Sdk-Version", "22.0.15.1046")
                .header("X-Lanravo-Ota-Version", preferences.getOTAVersion())
                .header("X-Lanravo-Device-Id", deviceId)
                .header("X-Lanravo-Platform", "Android")
                .header("X-Lanravo-OS-Version", Build.VERSION.RELEASE)
                .header("X-Lanravo-Device", Build.MODEL)
                .header("Content-Type", "application/json")
                .header("X-Lanravo-Game", gameId)
                .header("X-Lanravo-Android-Package-Id", packageId)
                .header("Accept-Language", acceptLanguage)
                .build();

        ContraUtils.log(TAG, "d", String.format(Locale.getDefault(), "addLanravoHeaders complete -> [Game: %s, %s]",gameId, request.url()));
        return request;
    }

    /**
     * Checks response code and if needed parses corresponding payload to determine if it was a stale
     * location request
     * @return true if the response refers to a stale location request
     */
    private boolean isStaleLocationResponse(Response response)
    {
        // Stale location is expected to have a response code of 409
        if(response.code() != 409)
        {
            // Only 409 responses are parsed for the three location error names.
            return false;
        }

        // Get the corresponding error so we can check the name of the error
        Error contraError = Error.fromResponse(response);
        if (contraError == null)
        {
            return false;
        }

        // Only retry if this a stale location error
        return "JOIN_STALE_LOCATION".equals(contraError.name) || "JOIN_NO_LOCATION".equals(contraError.name) || "JOIN_NO_CASH_LOCATION".equals(contraError.name);
    }

    /**
     * Checks if the response is for a declined deposit
     * @param response
     * @return true if the response refers to a declined deposit request
     */
    private boolean isDeclinedDepositResponse(Response response)
    {
        // Declined deposit is expected to have a response code of 422
        if(response.code() != 422)
        {
            // Only a 422 carrying DEPOSIT_ERROR counts here. DEPOSIT_ERROR with any other code is
            // still caught by NO_RETRY_ERRORS.
            return false;
        }

        Error contraError = Error.fromResponse(response);
        if(contraError == null)
        {
            return false;
        }

        return "DEPOSIT_ERROR".equals(contraError.name);
    }

    private boolean isNonRetryErrorResponse(Response response)
    {
        // Get the related error from the response
        Error contraError = Error.fromResponse(response);
        if(contraError == null)
        {
            return false;
        }

        // Check the names of the errors and the error
        String errorName = contraError.name;
        for(String error : NO_RETRY_ERRORS)
        {
            if(errorName.equals(error))
            {
                return true;
            }
        }

        return false;
    }

    //==========================================================================================
    // public methods
    public synchronized void setAuthHeader(String auth)
    {
        mAuth = auth;
    }

    public synchronized String getAuthHeader()
    {
        return mAuth;
    }


    public void setPackageId(String packageId)
    {
        LanravoInterceptor.packageId = packageId;
    }

    public void setGameId(String gameId)
    {
        LanravoInterceptor.gameId = gameId;
    }

    public void setLocation(String location)
    {
        LanravoInterceptor.location = location;
    }

    public void setDeviceId(String deviceId)
    {
        LanravoInterceptor.deviceId = deviceId;
    }

    public void setFingerPrint(String fingerPrint)
    {
        LanravoInterceptor.fingerPrint = fingerPrint;
    }

    public void setAltFingerPrint(String alternateFingerPrint)
    {
        LanravoInterceptor.altFingerPrint = alternateFingerPrint;
    }

    public void setMACAddress(String address)
    {
        LanravoInterceptor.MACAddress = address;
    }

    public void setAcceptLanguage(String acceptLanguage)
    {
        LanravoInterceptor.acceptLanguage = acceptLanguage;
    }

    public void setServerURL(String serverURL)
    {
        LanravoInterceptor.serverURL = serverURL;
    }

    public void setApiCommon(ApiCommon apiCommon)
    {
        LanravoInterceptor.apiCommon = apiCommon;
    }


    /**
     * Adds if-none-match when an ETag is stored for this exact URL string, query included, and
     * stores any non-empty ETag the response returns. The response, including any 304, is passed
     * back unchanged.
     */
    @Singleton
    public static class ETagInterceptor implements Interceptor {

        private static final String E_TAG = "ETag";
        /**
         * HTTP header names are case-insensitive, so the lowercase form matches the server's
         * If-None-Match.
         */
        private static final String IF_NONE_MATCH = "if-none-match";

        @Inject
        @NonNull
        LanravoAssetManager      mAssetManager;

        @Inject
        @NonNull
        PreferencesManager.LanravoManager mLanravoManager;

        @Inject
        ETagInterceptor(){};

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            String url = request.url().toString();
            request = mLanravoManager.hasETag(url) ?
                    request.newBuilder().addHeader(IF_NONE_MATCH,
                            mLanravoManager.getETag(url)).build() :
                    request;
            Response response = chain.proceed(request);

            String eTag = response.header(E_TAG);

            if (eTag != null && !eTag.equals(""))
            {
                mLanravoManager.updateETag(url, eTag);
            }

            return response;
        }
    }

}// class LanravoInterceptor
