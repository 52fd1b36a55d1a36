/*
 * Sends requests to the platform server over HttpURLConnection and parses each reply body as one
 * JSON object. httpPost form-encodes the parameters into a UTF-8 body, while httpGet sends none.
 * Both go through request, which switches to POST only when a body exists and otherwise keeps the
 * connection's default GET.
 */
package com.cytalor.platform.http;

import android.content.Context;

import com.cytalor.platform.comm.LogHelp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Requests to the platform server. Each returns the reply's JSON object, or null on any failure.
 */
public class HttpTools {

	public static JSONObject httpPost(Context context, String url, HashMap<String, String> params) {
		return request(url, encode(params));
	}

	public static JSONObject httpGet(Context context, String url) {
		return request(url, null);
	}

	/** Form-encodes the parameters; a null value is sent empty. */
	public static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				// '&' goes only between pairs, so {a=1, b="x y"} becomes "a=1&b=x+y".
				if (sb.length() > 0) {
					sb.append('&');
				}
				String v = e.getValue() == null ? "" : e.getValue();
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8"));
			}
		} catch (Exception e) {
		}
		// If encoding throws, the pairs appended so far are returned.
		return sb.toString();
	}

	private static JSONObject request(String url, String body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// 15 s to connect and 15 s per read; a timeout ends in the catch and null.
			conn.setConnectTimeout(15 * 1000);
			conn.setReadTimeout(15 * 1000);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Any status but 200, including other 2xx codes, gives null without reading the body.
			if (conn.getResponseCode() != 200) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies the whole body into memory 1024 bytes at a time.
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			is.close();
			// A body that is not a JSON object, such as an array or an HTML page, throws here and
			// is caught as null.
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			// Only the url and the exception are logged, not the request body.
			LogHelp.i("HttpTools", url + " failed: " + e);
			return null;
		}
	}
}
