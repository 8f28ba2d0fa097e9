/*
 * Toggles the two ad slots. The game banner is hidden directly, while showAdsFor loads a new
 * request only for the SHOW-ADS and LEADER tags.
 */
package ru.mellalix.feedcat.web;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import ru.mellalix.feedcat.R;
import ru.mellalix.feedcat.host.AppHost;

public class AdHelper {
	public static void hideAds(AppHost host) {
		host.getActivity().findViewById(R.id.adViewGame)
				.setVisibility(View.GONE);

	}

	/**
	 * Any other tag, for example MAIN, leaves both slots unchanged; a null place throws on equals.
	 */
	public static void showAdsFor(AppHost host, String place) {
		if (place.equals("SHOW-ADS")) {
			AdView mAdView = (AdView) host.getActivity().findViewById(
					R.id.adViewGame);
			mAdView.setVisibility(View.VISIBLE);

			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		if (place.equals("LEADER")) {
			AdRequest adRequest = new AdRequest.Builder().build();
			((NativeExpressAdView) host.getActivity().findViewById(
					R.id.adViewLeader)).loadAd(adRequest);
		}
	}
}
