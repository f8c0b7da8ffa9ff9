// Stand-in for the Facebook SDK's GraphRequest: a GET of <graph address>/<path> with the parameters
// and the access token as query parameters. The graph address is the system property
// facebook.graph.url; without it every request ends in an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    /**
     * Returns nothing, unlike the SDK's executeAsync, which returns a GraphRequestAsyncTask; the
     * callback always goes to the main looper and is called without a null check, where the SDK
     * accepts a null callback.
     */
    public void executeAsync() {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = executeAndWait();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private GraphResponse executeAndWait() {
        String graphUrl = System.getProperty(GRAPH_URL_PROPERTY);
        if (graphUrl == null) {
            return new GraphResponse(null, new FacebookException("No graph address: " + GRAPH_URL_PROPERTY + " is not set"));
        }
        try {
            StringBuilder url = new StringBuilder(graphUrl).append('/').append(graphPath)
                    .append("?access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            for (String key : parameters.keySet()) {
                url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setRequestMethod(httpMethod.name());
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    body.append(line);
                }
                reader.close();
            }
            connection.disconnect();
            if (code >= 400) {
                // HTTP failures arrive as a FacebookException holding the status and raw body,
                // whereas the SDK reports a FacebookRequestError parsed from the Graph error JSON.
                return new GraphResponse(null, new FacebookException("HTTP " + code + ": " + body));
            }
            return new GraphResponse(new JSONObject(body.toString()), null);
        } catch (IOException | JSONException e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }
}
