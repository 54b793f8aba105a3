/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves). Requests are answered from an in-memory
 * graph: "me" is the signed-in user, other paths hold what a test's call put there, a missing path
 * answers an error, and a POST stores its parameters under a new id and answers that id.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    /** The graph's objects by path. */
    public static final Map<String, JSONObject> graph = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    private static int lastId = 0;

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                callback.onCompleted(response.getGraphUser(), response);
            }
        });
    }

    public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
        return new Request(session, graphPath, null, HttpMethod.GET, callback);
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests) {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }

    /** Answers this request and hands the answer to its callback. */
    void run() {
        Response response = answer();
        if (callback != null) {
            callback.onCompleted(response);
        }
    }

    private Response answer() {
        if (session == null || !session.isOpened()) {
            return new Response(null, new FacebookRequestError("An active access token must be used to query information about the current user."));
        }
        // Query parameters such as fields are ignored here, whereas the real graph API honours
        // them.
        String path = graphPath.split("\\?")[0].replaceFirst("^/", "");
        JSONObject object;
        try {
            if (httpMethod == HttpMethod.POST) {
                object = new JSONObject();
                for (String key : parameters.keySet()) {
                    object.put(key, parameters.get(key));
                }
                String id = session.getUserId() + "_" + (++lastId);
                graph.put(id, object);
                return new Response(new JSONObject().put("id", id), null);
            }
            object = path.equals("me")
                    ? new JSONObject().put("id", session.getUserId()).put("name", "Stand-in User")
                    : graph.get(path);
        } catch (JSONException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
        if (object == null) {
            return new Response(null, new FacebookRequestError("Unknown path components: /" + path));
        }
        return new Response(object, null);
    }
}
