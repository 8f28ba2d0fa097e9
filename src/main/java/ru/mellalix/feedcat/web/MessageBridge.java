/*
 * Interprets the command strings the game page emits. dispatch checks an upper-cased copy against
 * command names in a fixed order, runs the first match, and returns whether it consumed the
 * message. buildLoadUrl turns a load command into a page URL through PageBuilder and pushes the
 * page name into the controller's tags. handleScore parses the JSON payload of a back action,
 * either to keep the best local score or to open the leaderboard.
 */
package ru.mellalix.feedcat.web;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.mellalix.feedcat.LeaderboardScreen;
import ru.mellalix.feedcat.R;
import ru.mellalix.feedcat.host.AppHost;
import ru.mellalix.feedcat.host.Storage;

class MessageBridge {
	static Boolean dispatch(String message, AppHost host) {
		Boolean result = false;
		// Matching uses the upper-cased copy, but the back-action payload is cut from the original
		// message so its JSON keys keep their case.
		String umessage = message.toUpperCase();

		try {
			// Order matters: a LOADED message that also contains SHOW-ADS is handled here, not by
			// the SHOW-ADS branch below.
			if (umessage.contains("NND2DE::LOADED")) {
				result = true;
				host.hidePreloader();
				AdHelper.showAdsFor(host, host.getWebController()
						.getCurrentUrl());
				host.getWebController().getSound()
						.playSound(host.getWebController().getCurrentUrl());

				if (umessage.contains("SHOW-ADS"))
					AdHelper.showAdsFor(host, "SHOW-ADS");

			} else if (umessage.contains("NND2DE::SOUND")) {
				result = true;
				// The lazy group captures an upper-case name; for example, SOUND::MEOW::PLAY plays
				// MEOW.
				Pattern p1 = Pattern.compile("SOUND::(.*?)::PLAY");
				Matcher m1 = p1.matcher(umessage);
				if (m1.find())
					host.getWebController().getSound().playSound(m1.group(1));
			} else if (umessage.contains("NND2DE::CLOSE")) {
				result = true;
				host.getActivity().finish();
			} else if (umessage.contains("NND2DE::SHOW-ADS")) {
				result = true;
				AdHelper.showAdsFor(host, "SHOW-ADS");
			} else if (umessage.contains("NND2DE::HIDE-ADS")) {
				result = true;
				AdHelper.hideAds(host);
			} else if (umessage.contains("NND2DE::BACKACTION")) {
				result = true;				
				// The offset 8 is the length of PARAMS::, so the JSON begins right after it.
				handleScore(URLDecoder.decode(message.substring(message.indexOf("PARAMS::") + 8)), host);
			} else if (umessage.contains("NND2DE::RESTART")) {
				result = true;
				host.getWebController().reload();
			}
		} catch (Exception e) {
			// Any failure still counts as handled, so handleUrl will not try to build a page from
			// this message.
			host.showErrorRes(R.string.saved_state_corrupted, false);
			e.printStackTrace();
			result = true;
		}

		return result;
	}
	
	/**
	 * Building page for load
	 */
	static String buildLoadUrl(String httpmsg, AppHost host) {		
		String loadUrl = "";

		// The lazy match takes the text between LOAD:: and the first ::PARAMS; for example,
		// NND2DE::LOAD::MAIN::PARAMS:: gives MAIN.
		Pattern p = Pattern.compile("LOAD::(.*?)::PARAMS");
		Matcher m = p.matcher(httpmsg);

		if (m.find()) {
			String needLoad = m.group(1);
			String params = "";

			// PARAMS is six characters and the +8 skips PARAMS::; params come from the upper-cased
			// message and are lowercased with the name before PageBuilder.
			if (httpmsg.contains("PARAMS::"))
				params = URLDecoder.decode(httpmsg.substring(httpmsg
						.indexOf("PARAMS") + 8));
			
			// Remember current state
			host.getWebController().setResumeUrl(needLoad);
			// The old current tag becomes previous, and resumeUrl and currentUrl both become the
			// new page name.
			host.getWebController().setCurrentUrl(needLoad);			

			// Build page
			loadUrl = PageBuilder.buildPage(needLoad.toLowerCase(),
					params.toLowerCase(), host);

			if (loadUrl.equals("")) {
				host.showErrorRes(R.string.error_unknown_load, false);
			}
		} else {
			host.showErrorRes(R.string.error_unknown_load, false);
		}
		
		return loadUrl;
	}
	
	private static void handleScore(String scoreData, AppHost host) {
		try {			
			JSONObject backRequest = new JSONObject(scoreData);
			
			if(backRequest.has("action") && backRequest.getString("action").equals("saveScore")) {
								
				int oldscore = 0;
				
				// A missing BIGGESTSCORE counts as 0; a stored value that is not a number throws
				// and shows the corrupted-data error.
				if(Storage.getValue(host.getContext(), "BIGGESTSCORE") != null)
					oldscore = Integer.parseInt(Storage.getValue(host.getContext(), "BIGGESTSCORE")); 						
				
				int newscore =  backRequest.getJSONObject("data").getInt("playscore");
				
				// Only a strictly higher score replaces the record; for example, stored 50 and new
				// 50 keeps 50.
				if(newscore > oldscore)
					Storage.setValue(host.getContext(), "BIGGESTSCORE", ""+newscore);						
			} else if(backRequest.has("action") && backRequest.getString("action").equals("postScore")) {
				int newscore =  backRequest.getJSONObject("data").getInt("playscore");				
				// The leaderboard opens only when the network is available; its constructor starts
				// its own request.
				if(host.isNetworkAvailable())
					new LeaderboardScreen(host, newscore);
				else
					host.showErrorRes(R.string.no_internet_connection, true);
			}			
		} catch (Exception e) {
			host.showErrorRes(R.string.save_data_corrupted, false);
			e.printStackTrace();
		}		
	}
}
