/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
