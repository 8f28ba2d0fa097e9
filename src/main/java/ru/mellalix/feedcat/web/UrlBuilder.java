/*
 * Builds GET URLs for the ratings server. Each request is a small JSON object with this device's
 * id and an action name, Base64-encoded and appended to BASE_URL after a=.
 */
package ru.mellalix.feedcat.web;

import android.util.Base64;

import org.json.JSONObject;

import ru.mellalix.feedcat.host.AppHost;

public class UrlBuilder {

	// The feedcat.base_url system property points it at another server
	private static String BASE_URL = System.getProperty("feedcat.base_url",
			"http://api.example/FTC/cloud/?a=");

	// Build url for get ratings
	public static String getViewUrl(AppHost host) {
		String src = "";

		try {
			JSONObject json = new JSONObject();
			json.put("uid", host.getAndroidId());
			json.put("action", "getView");

			src = Base64.encodeToString(json.toString().getBytes("UTF-8"),
					Base64.DEFAULT);
			// Base64.DEFAULT wraps long output with line breaks, so they are stripped; the text is
			// appended with no URL escaping of + or /.
			src = src.replace("\n", "").replace("\r", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If encoding fails, src stays empty and the URL ends at a=.
		return BASE_URL + src;
	}

	// Build url for update score
	public static String getUpdateScoreUrl(AppHost host, int score) {
		String src = "";

		try {
			JSONObject json = new JSONObject();
			json.put("uid", host.getAndroidId());
			json.put("action", "updateScore");
			// The score is sent as a JSON number; LoadTask calls this only after the status check
			// confirmed the uid.
			json.put("score", score);

			src = Base64.encodeToString(json.toString().getBytes("UTF-8"),
					Base64.DEFAULT);
			src = src.replace("\n", "").replace("\r", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return BASE_URL + src;
	}

	// Build url for register uid
	public static String getAddUidUrl(AppHost host, int score, String nickname) {
		String src = "";

		try {
			JSONObject json = new JSONObject();
			json.put("uid", host.getAndroidId());
			json.put("action", "addUID");
			// The nickname travels inside the encoded JSON, so spaces or non-Latin letters need no
			// separate query escaping.
			json.put("uName", nickname);
			json.put("score", score);

			src = Base64.encodeToString(json.toString().getBytes("UTF-8"),
					Base64.DEFAULT);
			src = src.replace("\n", "").replace("\r", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return BASE_URL + src;
	}

	// Build url for get status (is registered)
	public static String getStatusUrl(AppHost host) {
		// The response's uid flag is what LoadTask reads as registered or not.
		String src = "";

		try {
			JSONObject json = new JSONObject();
			json.put("uid", host.getAndroidId());
			json.put("action", "getStatus");

			src = Base64.encodeToString(json.toString().getBytes("UTF-8"),
					Base64.DEFAULT);
			src = src.replace("\n", "").replace("\r", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return BASE_URL + src;
	}
}
