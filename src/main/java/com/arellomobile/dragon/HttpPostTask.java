/*
 * Sends one HttpPost on a background thread with a new DefaultHttpClient, reads the response body
 * as UTF-8 text, and passes body, headers and a caller-given guid to a callback on the UI thread.
 * setCallback must be called before execute, because onPostExecute calls the callback without a
 * null check.
 */
package com.arellomobile.dragon;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpPostTask extends AsyncTask<HttpPost, Integer, HttpPostTaskResult> {
	
	interface ICallback {
		/**
		 * The guid is the one given to setCallback, so the caller can match a response to its
		 * request.
		 */
		void call(String result, Header headers[], String guid);
	}
	
	private String guid;
	private ICallback callback;
	
	protected HttpPostTaskResult doInBackground(HttpPost... params) {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = null;
        HttpResponse response = null;

        try {       
             // Only the first HttpPost is sent; any further arguments are ignored.
             httpPost = params[0];
             response = httpClient.execute(httpPost);
        } catch (IOException e) {
             // After an IO failure the callback gets an empty body and no headers.
             e.printStackTrace();
             httpClient.getConnectionManager().shutdown();
             HttpPostTaskResult failed = new HttpPostTaskResult();
             failed.body = "";
             failed.headers = new Header[0];
             return failed;
        }
        
        StringBuilder sBuilder = new StringBuilder();
        BufferedReader reader;
		try {
			reader = new BufferedReader(
				     new InputStreamReader(response.getEntity().getContent(), "UTF-8")); 

	        String s = "";
	        String separator = "";
	        while ((s = reader.readLine()) != null) {
	            // readLine drops line breaks, so the lines are joined again with "\n".
	            sBuilder.append(separator).append(s);
	            separator = "\n";
	        }	
	        reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        HttpPostTaskResult result = new HttpPostTaskResult();
        result.body = sBuilder.toString();
        result.headers = response.getAllHeaders();
        // The connection manager is shut down after each request, so each task uses its own
        // client.
        httpClient.getConnectionManager().shutdown();
        
        return result;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(HttpPostTaskResult result) {
        // Runs on the UI thread.
        callback.call(result.body, result.headers, guid);
    }
    
    public void setCallback(String guid, ICallback callback) {
    	this.callback = callback;
    	this.guid = guid; 	
    }
}
