/*
 * Hosts the game. onCreate builds the AppHost, hides game ads and sends the first page command to
 * the web controller, and the lifecycle methods pause and resume web timers and sound together.
 * Back is routed by the current URL tag that the web and leaderboard code keep in the controller.
 */
package ru.mellalix.feedcat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.MobileAds;

import ru.mellalix.feedcat.host.AppHost;
import ru.mellalix.feedcat.web.AdHelper;

public class MainActivity extends Activity {

	private AppHost host;

	/**
	 * Hooked Back button events
	 */
	@Override
	public void onBackPressed() {
		// On MAIN the activity finishes; the chain below still runs, but no other tag matches
		// MAIN, so it ends in finish too.
		if (host.getWebController().getCurrentUrl().equals("MAIN"))
			finish();

		// Closing the leaderboard reverts to the tag saved before it, then shows ads for that
		// restored tag.
		if (host.getWebController().getCurrentUrl().equals("LEADER")) {
			host.getActivity().findViewById(R.id.leaderboard)
					.setVisibility(View.GONE);
			host.getWebController().revertUrl();
			AdHelper.showAdsFor(host, host.getWebController().getCurrentUrl());
		} else if (host.getWebController().getCurrentUrl().equals("REGISTER")) {
			host.getActivity().findViewById(R.id.regForm)
					.setVisibility(View.GONE);
			host.getWebController().revertUrl();
		} else if (host.getWebController().getCurrentUrl().equals("STATE")) {
			// STATE goes back by loading the same page command that onCreate uses.
			host.getWebController().loadPage("NND2DE::load::main::params::");
		} else
			finish();
	}

	/**
	 * Sets up the layout, ads and web view
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Ads are initialized before AdHelper makes any ad request.
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

		host = new AppHost(this, this);
		AdHelper.hideAds(host);

		// configure installs the web client that intercepts command URLs, so it must run before
		// the first loadPage.
		host.getWebController().configure();
		host.getWebController().loadPage("NND2DE::load::main::params::");
	}

	/**
	 * onActivity Pause
	 */
	@Override
	public void onPause() {
		host.getWebController().pause();
		host.getWebController().getSound().rememberAndPause();
		super.onPause();
	}

	/**
	 * onActivity Resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		host.getWebController().resume();
		host.getWebController().getSound().resumePaused();
	}
}
