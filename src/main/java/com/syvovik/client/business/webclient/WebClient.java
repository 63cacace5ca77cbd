/*
 * Sends the app's HTTP requests through one shared, pooled client and turns each JSON reply into a
 * typed object with Gson. performApiHttp prefixes relative API paths with the application's base
 * URL and, after a successful call, pushes back the heartbeat timer. performHttp builds a GET or
 * POST, checks the status and reads the body. parseResponse then throws the server's error object
 * as an exception or publishes a "growl" notification to the event dispatcher, and deserializes
 * the whole reply to the requested type. The single instance's Gson and parser are shared by all
 * calls.
 */
package com.syvovik.client.business.webclient;

import android.text.TextUtils;

import com.syvovik.client.business.exception.web.InvalidResponseException;
import com.syvovik.client.business.exception.web.ParseException;
import com.syvovik.client.business.exception.web.RemoteBusinessException;
import com.syvovik.client.business.webclient.model.DtoTypes;
import com.syvovik.client.business.webclient.model.dto.ErrorDto;
import com.syvovik.client.logging.Logger;
import com.syvovik.client.notification.EventDispatcher;
import com.syvovik.client.notification.gson.EventDeserializer;
import com.syvovik.client.presentation.SyvoVikApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class WebClient {
    public static final String MONETIZATION_DIALOG_RES = "http://static.example/monetization/Android/%s/v1/%s.json";

    /**
     * Relative paths that performApiHttp appends to the base URL; performHttp matches LOGIN,
     * REGISTER_USER and REGISTER_STORAGE_PROVIDER by substring to keep their parameters out of the
     * logs.
     */
    public static final String FINALIZE_OAUTH_PROCESS = "/finalizeOAuthProcess";
    public static final String GET_SUPPORTED_STORAGE_PROVIDERS = "/supportedStorageProviders";
    public static final String LOGIN = "/login";
    public static final String REGISTER_USER = "/registerUser";
    public static final String SUPPORTED_APPS = "/supportedApps";
    public static final String LOG_MESSAGE = "/logMessage";

    public static final String START_OAUTH_PROCESS = "/startOAuthProcess";
    public static final String REQUEST_STORAGE_PROVIDER_AUTH_LINK = "/requestStorageProviderAuthLink";
    public static final String ADD_NOTE = "/addNote";
    public static final String COPY = "/fileops/copy";
    public static final String CREATE_FOLDER = "/fileops/createFolder";
    public static final String DELETE = "/fileops/delete";
    public static final String MOVE = "/fileops/move";
    public static final String DELETE_USER = "/deleteUser";
    public static final String EDIT_NOTE = "/editNote";
    public static final String FORGET_PASSWORD = "/forgotPassword";
    public static final String GET_PAYMENT_STATUS = "/getPaymentStatus";
    public static final String GET_USER_PROFILE = "/getUserProfile";
    public static final String GET_RECENT_FILES = "/getRecentFiles";
    public static final String HEART_BEAT = "/heartbeat";
    public static final String LIST_FILES = "/listFiles";
    public static final String LIST_NOTES = "/listEvents";
    public static final String LIST_PRODUCTS = "/listProducts";
    public static final String LIST_SHARED = "/listShared";
    public static final String LOGOUT = "/logout";
    public static final String REGISTER_PRODUCT = "/registerProduct";
    public static final String REGISTER_STORAGE_PROVIDER = "/registerStorageProvider";
    public static final String REMOVE_NOTE = "/removeNote";
    public static final String UNLINK_PROVIDER = "/unregisterStorageProvider";
    public static final String UPDATE_USER_PROFILE = "/updateUserProfile";
    public static final String USER_DETAILS = "/setUserDetails";
    public static final String VALIDATE_PURCHASE = "/validatePurchase";

    public static final String CLIENT_CONFIG = "/clientConfig";
    public static final String CONVERT_TO = "/convertTo";
    public static final String METADATA = "/metadata";
    public static final String SUPPORTED_AUTH_SERVICES = "/supportedAuthServices";

    public static final String CLOSE_FILE = "/closeFile";
    public static final String SEND_FILE = "/sendFile";
    public static final String SHARE_FILE = "/shareFile";
    public static final String SHARE_LINK = "/shareLink";
    public static final String UNSHARE_FILE = "/unshareFile";
    public static final String VIEW_FILE = "/viewFile";

    public static final String UTF_8 = "UTF-8";

    /**
     * Only exactly 200 counts as success; a 201 or 204 is thrown as InvalidResponseException like
     * any other status.
     */
    private static final int HTTP_STATUS_OK = 200;

    /**
     * Maximum number of concurrent connections.
     */
    private static final int MAX_CONNECTIONS_ALLOWED = 5;

    private static final WebClient INSTANCE = new WebClient();

    private static final Logger LOGGER = Logger.getInstance(WebClient.class);

    /** Shared HttpClient used to send requests */
    private static DefaultHttpClient httpClient;

    /**
     * Timeout of 30 seconds for requests.
     */
    private static final int PLATFORM_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(30);

    public enum HttpType {
        HTTP_GET, HTTP_POST
    };

    private JsonParser jsonParser;

    private Gson gson;

    private WebClient() {
        this.jsonParser = new JsonParser();
        // Dates parse as yyyy-MM-dd and the notification type goes through EventDeserializer; this
        // one Gson serves error objects and every response type.
        this.gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd")
                .registerTypeAdapter(DtoTypes.NOTIFICATION, new EventDeserializer())
                .create();

    }

    public static WebClient getInstance() {
        return INSTANCE;
    }

    private static final String DEFAULT_HTTP_SCHEME = "http";
    private static final String DEFAULT_HTTPS_SCHEME = "https";

    /**
     * Synchronized so that concurrent first calls build only one client; the thread-safe
     * connection manager lets that client serve several threads, at most MAX_CONNECTIONS_ALLOWED
     * connections at once.
     */
    public synchronized DefaultHttpClient getHttpClient() {
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS_ALLOWED);
            HttpConnectionParams.setConnectionTimeout(params, PLATFORM_REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, PLATFORM_REQUEST_TIMEOUT);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain http on port 80 and https on port 443; a URL with any other scheme has no
            // registered socket factory.
            schemeRegistry.register(new Scheme(DEFAULT_HTTP_SCHEME, PlainSocketFactory.getSocketFactory(), 80));

            final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme(DEFAULT_HTTPS_SCHEME, sslSocketFactory, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(ccm, params);
        }

        return httpClient;
    }

    /**
     * Performs an API call relative to the application's base URL, or to the given absolute URL.
     *
     * @return the parsed response
     * @throws IOException
     * @throws InvalidResponseException
     * @throws RemoteBusinessException
     */
    public <T> T performApiHttp(final String api, final HttpType httpType, final List<NameValuePair> params,
            final Type type) throws IOException, InvalidResponseException, RemoteBusinessException {
        String baseURL = SyvoVikApplication.getInstance().getBaseURL();
        // Any api beginning with "http" is taken as a full address and used without the base URL.
        if (api.startsWith("http")) {
            baseURL = "";
        }
        T response = performHttp(baseURL, api, httpType, params, type);

        // Only base-URL calls that returned without an exception reset the heartbeat; heartbeat
        // calls are skipped because the heartbeat task already reschedules itself, and a reset
        // there would leave a second pending post.
        if(!baseURL.equals("") && !api.contains(WebClient.HEART_BEAT)) {
            // reset the heart beat timer after a successful request to the server
            HeartBeatClient.get().reset();
        }

        return response;
    }

    /**
     * Sends a request using the shared http client.
     *
     * @return the parsed response
     * @throws IOException
     * @throws InvalidResponseException
     * @throws RemoteBusinessException
     */
    public <T> T performHttp(final String baseURL, final String method, final HttpType httpType,
            final List<NameValuePair> params, final Type type) throws IOException, InvalidResponseException,
            RemoteBusinessException {
        HttpResponse resp;
        // The URL is a plain concatenation, e.g. the base URL followed by "/listFiles", so the
        // base URL must not end in a slash.
        final String finalUrl = baseURL + method;
        if (httpType == HttpType.HTTP_POST) {
            // The three sensitive endpoints log only the URL; every other POST also logs its
            // parameters.
            if (method.contains(WebClient.LOGIN) || method.contains(WebClient.REGISTER_STORAGE_PROVIDER)
                    || method.contains(WebClient.REGISTER_USER)) {
                LOGGER.d("Request HTTP_POST " + method);
                LOGGER.v("URL: %s", finalUrl);
            } else {
                LOGGER.d("Request HTTP_POST " + method);
                LOGGER.v("URL: %s \nwith params: %s", finalUrl, params);
            }
            final HttpPost httppost = new HttpPost(finalUrl);
            // POST parameters travel as a UTF-8 URL-encoded form body, so the URL itself carries
            // none.
            httppost.setEntity(new UrlEncodedFormEntity(params, UTF_8));
            resp = getHttpClient().execute(httppost);
        } else {
            // GET parameters become a query string; a single sessionId=abc gives
            // "/heartbeat?sessionId=abc", and an empty list adds no "?".
            final String query = URLEncodedUtils.format(params, "UTF-8");
            String newFinalUrl = finalUrl;
            if (!TextUtils.isEmpty(query)) {
                newFinalUrl += ("?" + query);
            }
            final HttpGet httpget = new HttpGet(newFinalUrl);
            if (method.contains(WebClient.LOGIN) || method.contains(WebClient.REGISTER_STORAGE_PROVIDER)
                    || method.contains(WebClient.REGISTER_USER)) {
                // sensitive requests are logged without their query
                LOGGER.d("Request HTTP_GET " + method + "");
                LOGGER.v("URL: " + finalUrl);
            } else {
                LOGGER.d("Request HTTP_GET " + method + "");
                LOGGER.v("URL: %s", newFinalUrl);
            }
            resp = getHttpClient().execute(httpget);
        }

        final int statusCode = resp.getStatusLine().getStatusCode();

        if (statusCode != HTTP_STATUS_OK) {
            final HttpEntity errorEntity = resp.getEntity();
            if (errorEntity != null) {
                // Consuming the body releases the connection back to the pool before throwing;
                // otherwise the pooled connection would stay leased.
                errorEntity.consumeContent();
            }
            final InvalidResponseException ex = new InvalidResponseException("The server returned an unknown status code: "
                    + resp.getStatusLine().getStatusCode());
            // The status is also stored on the exception so callers can branch on it, for example
            // 404 or 500.
            ex.setStatusCode(resp.getStatusLine().getStatusCode());
            throw ex;
        } else {
            final HttpEntity entity = resp.getEntity();
            if (entity == null) {
                throw new InvalidResponseException("The received HTTP response entity is empty.");
            }

            final InputStream is = entity.getContent();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is, UTF_8));
            final StringBuilder buf = new StringBuilder();
            // readLine strips line breaks, so a multi-line body is joined into one line; JSON does
            // not need whitespace between tokens.
            String json = reader.readLine();
            while (json != null) {
                buf.append(json);
                json = reader.readLine();
            }
            json = buf.toString();

            LOGGER.d("Received response from " + httpType.name() + " " + method + ".");
            LOGGER.v("JSON data= " + json);

            // A 200 reply with an empty body is rejected instead of being parsed to null.
            if (TextUtils.isEmpty(json)) {
                throw new InvalidResponseException("The server returned an empty response");
            }

            return parseResponse(type, json);
        }
    }

    /**
     * Parses the text once into a tree so it can look at top-level keys before mapping to the
     * caller's type; the unchecked warning comes from returning Gson's result as the caller's
     * inferred T.
     */
    @SuppressWarnings("unchecked")
    private <T> T parseResponse(final Type type, final String json) throws RemoteBusinessException {
        try {
            final JsonElement jsonElement = jsonParser.parse(json);
            if (jsonElement.isJsonObject()) {
                // An object with an "error" key is never returned; it becomes a
                // RemoteBusinessException carrying the server's message, error code and validation
                // errors.
                if (jsonElement.getAsJsonObject().has("error")) {
                    final ErrorDto errDto = gson.fromJson(json, ErrorDto.class);
                    RemoteBusinessException rbe = new RemoteBusinessException(errDto.getMsg(), errDto.getErrorCode(),
                            "The server returned error: " + errDto);
                    rbe.setValidationErrors(errDto.getValidationErrors());
                    Logger.getInstance(WebClient.class).i("Throwing exception from thread " + Thread.currentThread().getName());
                    throw rbe;
                } else if (jsonElement.getAsJsonObject().has("notification")) {
                    final JsonObject notificationJSON = jsonElement.getAsJsonObject().getAsJsonObject("notification");
                    // Only a "type" of "growl" is published, as the raw notification object's JSON
                    // text; the reply is still deserialized and returned below.
                    if (notificationJSON.has("type")
                            && notificationJSON.getAsJsonPrimitive("type").getAsString().equals("growl")) {
                        final String notificationJson = jsonElement.getAsJsonObject().get("notification").toString();
                        EventDispatcher evDispatcher = EventDispatcher.getInstance();
                        evDispatcher.publish(notificationJson);
                    }
                }
            }

            // Replies that are not objects, such as arrays, come straight here without the error
            // and notification checks.
            return gson.fromJson(jsonElement, type);
        } catch (JsonSyntaxException jse) {
            LOGGER.e("Exception caught while parsing JSON response.", jse);
            // Malformed JSON is logged and rethrown as ParseException rather than escaping as a
            // Gson exception.
            throw new ParseException("Exception caught while parsing JSON response.", jse);
        }
    }

    /**
     * Logs a given message on the server.
     *
     * @param sessionId
     *            - the current user session
     * @param msg
     *            - the log message
     * @param errorCode
     *            - the error code sent with the message
     * @param severity
     *            - the severity of the message
     */
    public void logMsg(final String sessionId, final String msg, final int errorCode, final String severity) {
        // The four values go as query parameters of a GET, and any failure is only logged, so
        // callers never see an exception; because it goes through performApiHttp, a successful
        // send also resets the heartbeat timer.
        try
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionId", sessionId));
            params.add(new BasicNameValuePair("text", msg));
            params.add(new BasicNameValuePair("errorCode", String.valueOf(errorCode)));
            params.add(new BasicNameValuePair("severity", severity));

            performApiHttp(WebClient.LOG_MESSAGE, HttpType.HTTP_GET, params, DtoTypes.STATUS);
        } catch (Exception e) {
            Logger.getInstance(WebClient.class).w("Exception caught while sending log message to the server.", e);
        }
    }

}
