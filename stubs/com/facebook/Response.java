/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves). A graph object or an error.
 */
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
    private final GraphUser graphObject;
    private final FacebookRequestError error;

    Response(final JSONObject json, FacebookRequestError error) {
        this.error = error;
        this.graphObject = json == null ? null : new GraphUser() {
            @Override
            public String getId() {
                return json.optString("id", null);
            }

            @Override
            public JSONObject getInnerJSONObject() {
                return json;
            }
        };
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    GraphUser getGraphUser() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
