/*
 * Holds the body text and headers that HttpPostTask passes from its background thread to its
 * callback.
 */
package com.arellomobile.dragon;

import org.apache.http.Header;

class HttpPostTaskResult {
	public Header headers[];
	public String body;
}
