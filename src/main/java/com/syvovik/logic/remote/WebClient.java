package com.syvovik.logic.remote;

import android.text.TextUtils;

import com.syvovik.client.SyvoVikApplication;
import com.syvovik.logic.remote.json.dto.ErrorDto;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.internal.bind.JsonTreeReader;

import logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import requests.RequestType;

/**
 * Lowest layer in the communication stack which directly sends client requests
 * to the server.
 */
public class WebClient {

    /**
     * Only HTTP_POST is checked in executeRequest; any other value, including null, is sent as a
     * GET.
     */
    public enum HttpType {
        HTTP_GET, HTTP_POST
    }

    private static final Logger LOG = Logger.getLogger(WebClient.class);

    /**
     * Created eagerly. The constructor is private, so this is the only instance.
     */
    private static final WebClient INSTANCE = new WebClient();

    /**
     * HTTP request timeout in milliseconds. This is the time to wait for connection and response.
     */
    private static final int TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);

    private Gson gson;

    private JsonParser jsonParser = new JsonParser();

    private boolean jsonEnabled = true;
    
    /**
     * Static http client. Should be accessed via {@link #getHttpClient()} method.
     */
    private static DefaultHttpClient httpClient;

    private WebClient() {
        gson = new Gson();
    }

    /**
     * @return singleton instance of the client
     */
    public static WebClient getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return static http client instance
     */
    private static synchronized DefaultHttpClient getHttpClient() {
        // Built lazily on first use, then reused for every later request.
        if (httpClient == null) {
            BasicHttpParams connectionParams = new BasicHttpParams();
            // At most 5 connections are open at once, shared by all callers.
            ConnManagerParams.setMaxTotalConnections(connectionParams, 5);
            // The 30 s (30000 ms) limit applies separately to connecting and to each wait for
            // data, so a whole exchange can take longer than 30 s.
            HttpConnectionParams.setConnectionTimeout(connectionParams, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(connectionParams, TIMEOUT_MILLIS);
            HttpProtocolParams.setVersion(connectionParams, HttpVersion.HTTP_1_1);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Only plain HTTP on port 80 and HTTPS on port 443 are registered.
            schemeRegistry.register(new Scheme("http", org.apache.http.conn.scheme.PlainSocketFactory
                    .getSocketFactory(), 80));

            SSLSocketFactory sslSocketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
            sslSocketFactory.setHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(connectionParams, schemeRegistry);

            httpClient = new DefaultHttpClient(manager, connectionParams);
        }
        
        return httpClient;
    }
    
    /**
     * Sends a request to the base url of the server with the provided settings.
     * 
     * @param <T>
     *            the expected return type of the request
     * @param path
     *            the path of the resource
     * @param httpType
     *            HTTP call type: GET or POST
     * @param parameters
     *            the parameters to send
     * @param returnType
     *            return type of the desired response
     * @return the response of the request parsed to the desired return type
     */
    public final <T> T requestWithBaseUrl(String path, HttpType httpType, List<NameValuePair> parameters,
            Type returnType) throws Exception {
        return executeRequest(SyvoVikApplication.getInstance().getBaseUrl(), path, httpType, parameters, returnType);
    }

    /**
     * Sends a request to the given base url and parses the JSON response. A response containing an
     * "error" member is turned into a {@link RemoteBusinessException}.
     */
    public final <T> T executeRequest(String baseUrl, String path, HttpType httpType, List<NameValuePair> parameters,
            Type returnType) throws Exception {
        HttpResponse httpResponse;
        if (httpType == HttpType.HTTP_POST) {
            // Execute a POST
            LOG.info("Performing a HTTP POST for " + path);
            LOG.debug("Parameter count: " + (parameters == null ? 0 : parameters.size()));
            HttpPost method = new HttpPost(baseUrl + path);

            // For POST the parameters go in a form-encoded body, not the URL.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parameters);
            method.setEntity(formEntity);

            httpResponse = getHttpClient().execute(method);
        } else {
            // Execute a GET
            String paramString = URLEncodedUtils.format(parameters, "utf-8");
            HttpGet httpGet = new HttpGet(baseUrl + path + "?" + paramString);
            LOG.info("Performing a HTTP GET for " + path);
            LOG.debug("Parameter count: " + (parameters == null ? 0 : parameters.size()));
            httpResponse = getHttpClient().execute(httpGet);
        }

        // Any status other than 200, including other 2xx codes, is a failure. The code is kept on
        // the exception for callers.
        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            if (httpResponse.getEntity() != null) {
                httpResponse.getEntity().consumeContent();
            }
            InvalidResponseException invalidResponseException =  new InvalidResponseException("The server returned an unknown status code: "
                    + httpResponse.getStatusLine().getStatusCode());
            invalidResponseException.setStatusCode(httpResponse.getStatusLine().getStatusCode());

            throw invalidResponseException;
        }

        HttpEntity entity = httpResponse.getEntity();

        if (entity == null) {
            throw new InvalidResponseException("The received HTTP response entity is empty.");
        }

        // Line breaks are dropped while reading. Valid JSON keeps its meaning, since raw line
        // breaks can't occur inside its strings.
        InputStream is = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        String result = sb.toString();

        LOG.debug("Received response from server " + path + ", length: " + result.length());

        // Checked before parsing, so an empty body gives InvalidResponseException rather than a
        // parse error.
        if (TextUtils.isEmpty(result)) {
            throw new InvalidResponseException("The server returned an empty response");
        }

        // First try to parse the JSON string to see if we get errors
        try {
            // Parse the result into a JSON object tree
            JsonElement jsonElement = jsonParser.parse(new StringReader(result));
            // Check for server side error
            if (jsonElement.isJsonObject() && jsonElement.getAsJsonObject().has("error")) {
                // The body is decoded a second time as ErrorDto to read the code, message and
                // validation errors.
                ErrorDto errorDto = gson.fromJson(result, ErrorDto.class);
                RemoteBusinessException ex = new RemoteBusinessException(errorDto.getErrorMessage(),
                        errorDto.getErrorCode(), "The server returned error: " + errorDto);
                ex.setValidationErrors(errorDto.getValidationErrors());
                LOG.info("Throwing exception from thread " + Thread.currentThread().getName());
                // Not a JsonSyntaxException, so it passes through the catch below unchanged.
                throw ex;
            }

            // Decodes from the already parsed tree instead of reading the string again.
            return jsonElement == null ? null : gson.<T>fromJson(new JsonTreeReader(jsonElement), returnType);
        } catch (JsonSyntaxException e) {
            LOG.info("Exception caught while parsing JSON response.", e);
            throw new ParseException("Exception caught while parsing JSON response.", e);
        }
    }

    /**
     * Sends a log message to the server. Failures are only logged.
     */
    public final void sendLogMessage(String sessionId, String message, int errCode, String severity) {
        // Best effort: any failure, including a server error reply, is only logged at debug level
        // and never reaches the caller.
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("sessionId", sessionId));
            params.add(new BasicNameValuePair("text", message));
            params.add(new BasicNameValuePair("errorCode", String.valueOf(errCode)));
            params.add(new BasicNameValuePair("severity", severity));

            // Sent as a GET, so the message text travels in the query string.
            requestWithBaseUrl("/logMessage", HttpType.HTTP_GET, params, RequestType.responseType);
        } catch (Exception e) {
            LOG.debug("Exception caught while sending log message to the server.", e);
        }
    }
}
