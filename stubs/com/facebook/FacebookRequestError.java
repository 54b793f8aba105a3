/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves).
 */
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
