/*
 * Shows a leaderboard panel over the game and fills it from a ratings server through three
 * background tasks, each of which writes the shared ratings field before renderRatings reads it on
 * the UI thread. A negative score marks a guest, and FetchTask then only downloads the list.
 * Otherwise LoadTask asks whether this device id is registered. If it is, LoadTask posts the score
 * and receives the ratings; if not, the registration form opens and RegisterTask submits a
 * nickname with the score. Every panel change goes through the web controller's current URL tag,
 * so Back handling and ads follow the visible panel.
 */
package ru.mellalix.feedcat;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.mellalix.feedcat.host.AppHost;
import ru.mellalix.feedcat.web.AdHelper;
import ru.mellalix.feedcat.web.UrlBuilder;

public class LeaderboardScreen {

	private AppHost host = null;
	/**
	 * True only when the constructor got a negative score; guests never post a score and never see
	 * the separate "your score" line.
	 */
	private Boolean guest = false;

	/**
	 * Written on a background thread by whichever task runs and read later in renderRatings; null
	 * after LoadTask means the server gave no list, which is taken as an unregistered device.
	 */
	private JSONArray ratings = null;
	private int score = 0;

	/**
	 * Building Leaderboard Screen
	 */
	public LeaderboardScreen(AppHost rhost, int rscore) {
		host = rhost;
		score = rscore;
		ratings = null;

		// For example, -1 makes a guest, while a score of 0 is still posted as a real score.
		if (score < 0)
			guest = true;

		// The game banner is hidden first; showLeaderboard then requests the leaderboard ad for
		// the LEADER tag.
		AdHelper.hideAds(host);
		showLeaderboard();
	}

	/**
	 * Shows the leaderboard and starts loading ratings
	 */
	private void showLeaderboard() {
		RelativeLayout lb = (RelativeLayout) host.getActivity().findViewById(
				R.id.leaderboard);
		LinearLayout ls = (LinearLayout) host.getActivity().findViewById(
				R.id.list);

		// Clears rows from any earlier leaderboard, since renderRatings only appends rows.
		ls.removeAllViews();
		lb.setVisibility(View.VISIBLE);
		// Pushing LEADER saves the previous tag, so both the close button below and MainActivity's
		// Back handler can revert to it.
		host.getWebController().setCurrentUrl("LEADER");
		AdHelper.showAdsFor(host, "LEADER");

		// The tag is reverted before showAdsFor so that ads are chosen for the screen that becomes
		// visible again.
		host.getActivity().findViewById(R.id.applyBtn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						host.getWebController().revertUrl();
						host.getActivity().findViewById(
								R.id.leaderboard).setVisibility(View.GONE);
						AdHelper.showAdsFor(host, host.getWebController()
								.getCurrentUrl());
					}
				});

		// Guests only read the list; players first have their registration checked.
		if (guest)
			new FetchTask().execute();
		else
			new LoadTask().execute();
	}

	/**
	 * Showing form for register
	 */
	private void showRegister() {
		host.getActivity().findViewById(R.id.regForm)
				.setVisibility(View.VISIBLE);
		// This pushes LEADER into previousUrl, so backReg or Back returns to the leaderboard tag.
		host.getWebController().setCurrentUrl("REGISTER");

		host.getActivity().findViewById(R.id.backReg)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						host.getWebController().revertUrl();
						host.getActivity().findViewById(R.id.regForm)
								.setVisibility(View.GONE);
					}
				});

		host.getActivity().findViewById(R.id.doReg)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText name = (EditText) host.getActivity()
								.findViewById(R.id.nickname);
						String sname = name.getText().toString().trim();

						// The trimmed nickname needs at least four characters; for example, " Bob
						// " trims to "Bob" (3) and shows the nickname error instead of sending.
						if (sname.length() > 3)
							new RegisterTask(sname).execute();
						else
							name.setError(host.getContext().getResources()
									.getString(R.string.nickname_error));
					}
				});
	}

	/**
	 * Show loader for ratings
	 */
	private void showLoader() {
		((RelativeLayout) host.getActivity().findViewById(R.id.leaderLoader))
				.removeAllViews();
		// A fresh preloader view replaces any earlier one; its anim child's background must be an
		// AnimationDrawable, or the cast below throws.
		View v = host.getActivity().getLayoutInflater()
				.inflate(R.layout.tpl_preloader_alt, null, false);
		((RelativeLayout) host.getActivity().findViewById(R.id.leaderLoader))
				.addView(v);

		host.getActivity().findViewById(R.id.leaderList)
				.setVisibility(View.GONE);
		host.getActivity().findViewById(R.id.leaderLoader)
				.setVisibility(View.VISIBLE);

		((AnimationDrawable) v.findViewById(R.id.anim).getBackground())
				.start();
	}

	/**
	 * Hiding loader and show rating list
	 */
	private void hideLoader() {
		((RelativeLayout) host.getActivity().findViewById(R.id.leaderLoader))
				.removeAllViews();

		// Reverses showLoader and also drops the preloader view, so its animation is no longer
		// shown.
		host.getActivity().findViewById(R.id.leaderList)
				.setVisibility(View.VISIBLE);
		host.getActivity().findViewById(R.id.leaderLoader)
				.setVisibility(View.GONE);
	}

	/**
	 * Render ratings
	 */
	private void renderRatings() {
		// Set when a row's uid equals this device's id; that row gets the active background and
		// the separate score line is hidden.
		Boolean isFound = false;
		LinearLayout ls = (LinearLayout) host.getActivity().findViewById(
				R.id.list);

		// A malformed entry stops the loop at that row; rows already added stay, and the loader is
		// still hidden below.
		try {
			if (ratings != null) {
				for (int i = 0; i < ratings.length(); i++) {
					// Rank comes from list position, not from the score: the third entry always
					// shows "3.".
					JSONObject reit = ratings.getJSONObject(i);
					View v = host
							.getActivity()
							.getLayoutInflater()
							.inflate(R.layout.tpl_leader_item, null, false);

					if (reit.getString("uid").equals(host.getAndroidId())) {
						v.setBackgroundResource(R.drawable.line_bottom_light_active);
						isFound = true;
					} else
						v.setBackgroundResource(R.drawable.line_bottom_light);

					((TextView) v.findViewById(R.id.num)).setText((i + 1) + ".");
					((TextView) v.findViewById(R.id.name)).setText(reit
							.getString("name"));
					((TextView) v.findViewById(R.id.score)).setText(reit
							.getString("score"));

					ls.addView(v);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A registered player missing from the list sees their score beneath it; for example,
		// score 120 gives the you_scre text, a space, then 120.
		if (!isFound && !guest) {
			host.getActivity().findViewById(R.id.yourScore)
					.setVisibility(View.VISIBLE);
			((TextView) host.getActivity().findViewById(R.id.yourScore))
					.setText(host.getContext().getResources()
							.getString(R.string.you_scre)
							+ " " + score);
		} else
			host.getActivity().findViewById(R.id.yourScore)
					.setVisibility(View.GONE);

		hideLoader();
	}

	/**
	 * Sending request for register user
	 */
	private class RegisterTask extends AsyncTask<String, Void, String> {

		private String nickname;

		RegisterTask(String rnicname) {
			nickname = rnicname;
		}

		@Override
		protected String doInBackground(String... params) {

			// Returns null on success, the server's ErrorDescription for a non-ok status, the
			// marker "uid" when the uid was not confirmed, or an exception message.
			String error = null;

			try {
				HttpClient hc = new DefaultHttpClient();
				HttpGet hg = new HttpGet(UrlBuilder.getAddUidUrl(host, score,
						nickname));

				HttpResponse response = hc.execute(hg);
				HttpEntity httpEntity = response.getEntity();
				String answer = EntityUtils.toString(httpEntity);
				hc.getConnectionManager().shutdown();
				JSONObject json = new JSONObject(answer);

				if (!json.getString("status").equals("ok"))
					error = json.getString("ErrorDescription");
				else {
					// A true uid flag means the device is now registered, and the same response
					// carries the ratings.
					if (json.getBoolean("uid"))
						ratings = json.getJSONArray("ratings");
					else
						error = "uid";
				}

			} catch (Exception e) {
				error = e.getMessage();
				e.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			host.showPreloader();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				host.hidePreloader();
				// The "uid" marker is shown as the nickname error text; any other message is shown
				// on the field as given, and the form stays open for a retry.
				if (result != null) {
					((EditText) host.getActivity().findViewById(R.id.nickname))
							.setError(result.equals("uid") ? host.getContext()
									.getResources().getString(R.string.nickname_error)
									: result);
					return;
				} else {
					// Success closes the form and reverts REGISTER back to LEADER before drawing
					// the list.
					host.getActivity().findViewById(R.id.regForm)
							.setVisibility(View.GONE);
					host.getWebController().revertUrl();
					renderRatings();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			host.hidePreloader();
		}
	}

	/**
	 * Loading ratings from server and sending score autoupdate
	 */
	private class LoadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			String error = null;

			try {
				HttpClient hc = new DefaultHttpClient();
				HttpGet hg = new HttpGet(UrlBuilder.getStatusUrl(host));

				HttpResponse response = hc.execute(hg);

				HttpEntity httpEntity = response.getEntity();
				String answer = EntityUtils.toString(httpEntity);
				hc.getConnectionManager().shutdown();
				JSONObject json = new JSONObject(answer);

				if (!json.getString("status").equals("ok"))
					error = json.getString("ErrorDescription");
				else {
					// A registered uid triggers a second request that posts the score and returns
					// the ratings; an unregistered uid leaves ratings null with no error.
					if (json.getBoolean("uid")) {
						HttpClient hcUpdate = new DefaultHttpClient();
						HttpGet hgUpdate = new HttpGet(
								UrlBuilder.getUpdateScoreUrl(host, score));

						HttpResponse responseUpdate = hcUpdate
								.execute(hgUpdate);
						HttpEntity httpEntityUpdate = responseUpdate
								.getEntity();
						String answerUpdate = EntityUtils
								.toString(httpEntityUpdate);
						hcUpdate.getConnectionManager().shutdown();
						JSONObject jsonUpdate = new JSONObject(answerUpdate);

						if (!jsonUpdate.getString("status").equals("ok")) {
							error = jsonUpdate.getString("ErrorDescription");
						} else
							ratings = jsonUpdate.getJSONArray("ratings");
					}
				}
			} catch (Exception e) {
				error = e.getMessage();
				e.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			showLoader();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Three outcomes: an error message is shown, a list is drawn, or a null list with
				// no error opens the registration form.
				if (result != null) {
					host.showError(result, true);
				} else if (ratings != null) {
					renderRatings();
				} else {
					showRegister();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Just fetching ratings from server
	 */
	private class FetchTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {

			String error = null;

			try {
				HttpClient hc = new DefaultHttpClient();
				HttpGet hg = new HttpGet(UrlBuilder.getViewUrl(host));

				HttpResponse response = hc.execute(hg);
				HttpEntity httpEntity = response.getEntity();
				String answer = EntityUtils.toString(httpEntity);
				hc.getConnectionManager().shutdown();
				JSONObject json = new JSONObject(answer);

				// Guests get the list straight from the view request, with no registration or
				// score step.
				if (!json.getString("status").equals("ok"))
					error = json.getString("ErrorDescription");
				else
					ratings = json.getJSONArray("ratings");

			} catch (Exception e) {
				error = e.getMessage();
				e.printStackTrace();
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			showLoader();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					host.showError(result, true);
				} else {
					renderRatings();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
