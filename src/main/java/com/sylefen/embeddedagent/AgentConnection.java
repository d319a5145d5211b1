/*
 * Provides static HTTP helpers for the agent's connection classes. They build POST and PUT
 * requests with JSON bodies, run them on a new DefaultHttpClient carrying the agent user agent and
 * API version header, and turn replies into strings or the "data" JSON object. Most failures are
 * reported by returning null or false instead of throwing, so callers must check each result.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

abstract class AgentConnection {

    /**
     * Makes a connection with default parameters
     */
    protected static HttpResponse makeConnection(HttpUriRequest request) {
        // Null params makes the two-argument form build the client with its default parameters.
        return makeConnection(request, null);
    }

    /**
     * Check if response returned from server matched success status code 200
     */
    protected static boolean isSuccessResponse(HttpResponse response) {
        if (response != null) {
            // Only status 200 counts as success; 201 or 204 are treated as failures, and a null
            // response gives false.
            return (response.getStatusLine().getStatusCode() == 200);
        }
        return false;
    }

    /**
     * Execute the given request
     * Caught specific exceptions to not bubble them up
     */
    protected static HttpResponse makeConnection(HttpUriRequest request,
                                                 HttpParams params) {
        try {
            // A new client is built per call, so connections and cookies are not shared between
            // requests.
            HttpClient httpClient;
            if (params != null) {
                httpClient = new DefaultHttpClient(params);
            } else {
                httpClient = new DefaultHttpClient();
            }

            // Set user agent statically so all requests get it
            String user_agent = "App47 Android Agent ver: " + EmbeddedAgent.EMBEDDED_AGENT_VERSION + " - "
                    + EmbeddedAgent.getAppName();
            HttpProtocolParams.setUserAgent(httpClient.getParams(),
                    user_agent);

            // HTTP Header "api_version: 1.0"
            request.setHeader(EmbeddedAgent.API_VERSION_KEY,
                    EmbeddedAgent.API_VERSION);

            // Any status is returned as is; callers judge it with isSuccessResponse.
            return httpClient.execute(request);
        } catch (UnknownHostException ex) {
            // An unknown host or a refused connection returns null without logging; other failures
            // are logged first.
            return null;
        } catch (HttpHostConnectException ex) {
            return null;
        } catch (Exception ex) {
            Log.w("EA", "Not to worry: Exception caught trying to make a connection, returning null", ex);
        }
        return null;
    }

    /**
     * Convert JSON object into an Entity object
     */
    protected static HttpEntity JSONToEntity(JSONObject json) {
        try {

            // The JSON text is encoded as UTF-8 and labelled application/json so the server parses
            // the body as JSON.
            StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");

            stringEntity.setContentEncoding("UTF-8");
            stringEntity.setContentType("application/json");

            return stringEntity;
        } catch (Exception ex) {
            Log.w("EA", "Normal: Exception caught trying JSONToEntity, returning null", ex);
        }
        return null;
    }

    /**
     * Convert HttpResponse to String object
     */
    protected static String responseToString(HttpResponse response) {
        InputStream inputStream = null;
        try {
            inputStream = response.getEntity().getContent();
            // An IOException while reading gives null; the finally block also closes the stream
            // when conversion throws.
            String result = AgentStreamHelper.convertStreamToString(inputStream);

            inputStream.close();
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            AgentStreamHelper.close(inputStream);
        }
    }

    /**
     * Convert HttpResponse to JSON object by extracting the data part
     */
    protected static JSONObject responseToJSON(HttpResponse response) {
        JSONObject jObj = null;
        String response_string = "";
        try {
            response_string = responseToString(response);

            // Expects a top-level object holding a "data" object, so {"data":{"agent_id":"x"}}
            // yields {"agent_id":"x"}; a body that is not JSON or lacks "data" is printed to
            // standard error and gives null.
            jObj = new JSONObject(response_string)
                    .getJSONObject("data");
        } catch (NullPointerException nullExc) {
            return null;
        } catch (JSONException jsonExc) {
            // Purposely print out the bad response from server
            System.err.println(response_string);
            return null;

        } catch (Exception ex) {
            Log.w("EA", "Not to worry: Exception caught trying responseToJSON, returning null", ex);
        }
        return jObj;
    }

    /**
     * Make a POST request
     */
    protected static HttpPost buildPostRequest(String address, HttpEntity entity) {

        // The address must be a complete URL, since HttpPost parses it into a URI when
        // constructed.
        HttpPost httpPost = new HttpPost(address);
        httpPost.setEntity(entity);
        return httpPost;
    }

    /**
     * Make a PUT request
     */
    protected static HttpPut buildPutRequest(String address, HttpEntity entity) {

        HttpPut httpPut = new HttpPut(address);
        httpPut.setEntity(entity);
        return httpPut;
    }
}
