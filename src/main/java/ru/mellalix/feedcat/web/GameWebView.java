/*
 * Wraps the game WebView and turns URLs carrying the NND2DE:: marker into app actions. Every page
 * start or navigation passes through handleUrl, where MessageBridge either consumes the URL as a
 * command or builds a real page URL to load in its place. A small tag history of current, previous
 * and resume tags is also kept here, and the leaderboard, Back handling, ads and sound read it to
 * know which screen is showing.
 */
package ru.mellalix.feedcat.web;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;

import ru.mellalix.feedcat.host.AppHost;

public class GameWebView {
	private WebView webView = null;
	private SoundPlayer sound = null;
	private AppHost host = null;

	/**
	 * The last page URL built from a load command; reload replays it.
	 */
	private String loadedUrl = null;
	/**
	 * The tag that reload restores as current; MessageBridge sets it whenever it builds a page.
	 */
	private String resumeUrl = null;
	private String currentUrl = null;
	/**
	 * Holds only one step of history: after revertUrl, current and previous are equal, so a second
	 * revert changes nothing.
	 */
	private String previousUrl = null;

	/**
	 * Build GameWebView based on AppHost and WebView cores
	 */
	public GameWebView(AppHost rhost, WebView rwebView) {
		host = rhost;
		webView = rwebView;
		sound = new SoundPlayer(rhost);
	}

	/**
	 * Handling some commands and loading WebView
	 */
	private void handleUrl(String url) {
		// The marker check ignores case; ordinary URLs pass through untouched.
		if (url.toUpperCase().contains("NND2DE::")) {
			host.showPreloader();
			// The command URL itself is never shown; loading stops before the command is
			// dispatched.
			webView.stopLoading();
			// dispatch returns false for a load request, which then hides game ads, pauses all
			// sound and loads the built page.
			if (!MessageBridge.dispatch(url, host)) {
				AdHelper.hideAds(host);
				host.getWebController().getSound().pauseAll();

				String loadUrl = MessageBridge.buildLoadUrl(url.toUpperCase(),host);
				loadedUrl = loadUrl;
				webView.loadUrl(loadUrl);
			} else {
				host.hidePreloader();
			}
		}
	}

	/**
	 * Restoring previous URL
	 */
	public void revertUrl() {
		currentUrl = previousUrl;
	}

	/**
	 * Accessors
	 */
	public void setResumeUrl(String rresumeUrl) {
		resumeUrl = rresumeUrl;
	}

	public SoundPlayer getSound() {
		return sound;
	}

	public void setCurrentUrl(String rcurrentUrl) {
		// Each call pushes the old value back; for example, MAIN then LEADER leaves current LEADER
		// and previous MAIN.
		this.previousUrl = currentUrl;
		currentUrl = rcurrentUrl;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void loadPage(String rloadUrl) {
		// A command string passed here reaches handleUrl through the client callbacks set in
		// configure.
		webView.loadUrl(rloadUrl);
	}

	public void reload() {
		// Does nothing until some page has been built from a load command.
		if (loadedUrl != null) {
			currentUrl = resumeUrl;
			webView.loadUrl(loadedUrl);
		}
	}

	public void pause() {
		// WebView timers are paused for the whole process, not only for this view.
		webView.pauseTimers();
	}

	public void resume() {
		webView.resumeTimers();
	}

	/**
	 * Configure and initialize WebView
	 */
	public void configure() {
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.setVerticalScrollBarEnabled(false);

		webView.setHorizontalScrollBarEnabled(true);
		// Commands can also arrive as sub-resource loads: onLoadResource sends every resource URL
		// to dispatch, while page starts and navigations go through handleUrl.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				MessageBridge.dispatch(url, host);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The density scale is applied again after every finished page, as well as once at
				// the end of configure.
				WebViewScaler.setScaleForDensity(host.getDisplay().getDensity(), view);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handleUrl(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				handleUrl(url);
				// Returning true keeps the WebView from navigating to a command URL; other URLs
				// load normally.
				return url.toUpperCase().contains("NND2DE::");
			}
		});

		webView.setWebChromeClient(new WebChromeClient());
		WebViewScaler.setScaleForDensity(host.getDisplay().getDensity(), webView);
		webView.setOnFocusChangeListener(new ZoomOnFocus(0.7f));
	}

	/**
	 * 
	 * Hook for scale WebView
	 * 
	 */
	private class ZoomOnFocus implements OnFocusChangeListener {
		protected float scale;

		public ZoomOnFocus(float scale) {
			this.scale = scale;
		}

		@Override
		public void onFocusChange(View _view, boolean hasFocus) {
			// Writes scale into a private default-scale field by reflection, trying three layouts
			// in turn: directly on WebView, then in its mZoomManager, then in the provider's
			// mZoomManager. Each fallback runs only on NoSuchFieldException; any other failure is
			// printed and the scale stays unchanged.
			if (hasFocus) {
				Object objZoomManager = null;
				Field fieldMDefaultScale = null;

				try {
					Field mDefaultScale = WebView.class
							.getDeclaredField("mDefaultScale");
					mDefaultScale.setAccessible(true);
					mDefaultScale.setFloat(_view, scale);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					try {
						Field mZoomManager = WebView.class
								.getDeclaredField("mZoomManager");
						mZoomManager.setAccessible(true);
						objZoomManager = mZoomManager.get(_view);
						fieldMDefaultScale = mZoomManager.getType()
								.getDeclaredField("mDefaultScale");
						fieldMDefaultScale.setAccessible(true);
						fieldMDefaultScale.setFloat(objZoomManager, scale);
					} catch (SecurityException e1) {
						e1.printStackTrace();
					} catch (IllegalArgumentException | IllegalAccessException e1) {
						e1.printStackTrace();
					} catch (NoSuchFieldException e1) {
						try {
							Field mProvider = WebView.class
									.getDeclaredField("mProvider");
							mProvider.setAccessible(true);
							Object objProvider = mProvider.get(_view);
							Field mZoomManager = objProvider.getClass()
									.getDeclaredField("mZoomManager");
							mZoomManager.setAccessible(true);
							objZoomManager = mZoomManager.get(objProvider);
							fieldMDefaultScale = mZoomManager.getType()
									.getDeclaredField("mDefaultScale");
							fieldMDefaultScale.setAccessible(true);
							fieldMDefaultScale.setFloat(objZoomManager, scale);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				}
			}
		}
	}
}
