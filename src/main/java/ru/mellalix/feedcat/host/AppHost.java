/*
 * Hosts the game activity's shared services: it builds the files-path helper, the display info and
 * the GameWebView wrapped around the R.id.surface WebView, and reads the device's ANDROID_ID once
 * at construction. Other classes reach these through the getters; PageBuilder, for example, reads
 * the context, paths and temp file path and writes the temp path back. Overlays are stacked into
 * the R.id.root layout: a preloader that showPreloader and hidePreloader add and remove, and error
 * panels that are either removed by a timer or marked permanent through errorShown, which then
 * blocks hidePreloader. All of this touches views, so calls belong on the UI thread.
 */
package ru.mellalix.feedcat.host;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.mellalix.feedcat.R;
import ru.mellalix.feedcat.web.GameWebView;

/**
 * Controlling application
 */
public class AppHost {
    private Activity activity;
    private Context context;
    private AppPaths paths;
    private DisplayInfo display;
    private GameWebView webController;
    private String androidId;
    /**
     * Lifetime of a temporary error panel in milliseconds, shared by both error methods.
     */
    private static int errorDurationMs = 3000;
    private View preloaderView = null;
    /**
     * Set once a permanent error is shown and never cleared in this class; after that,
     * hidePreloader does nothing.
     */
    private Boolean errorShown = false;
    /**
     * Path of the last HTML page PageBuilder wrote, or null; PageBuilder deletes that file before
     * writing the next one.
     */
    private String tempFilePath = null;

    public AppHost(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.paths = new AppPaths(this.context);
        this.display = new DisplayInfo(activity, this.context);
        // The surface WebView here and R.id.root in the overlay methods are both looked up on the
        // activity, so its layout must already be set or findViewById yields null.
        this.webController = new GameWebView(
                this,
                (WebView) activity.findViewById(R.id.surface)
        );
        this.androidId = Settings.Secure.getString(
                this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );
    }

    /**
     * Returns "ru" when the default locale's language is Russian and "en" for any other language;
     * PageBuilder appends it to page URLs as the fragment.
     */
    public static String currentLanguage() {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("ru") ||
                Locale.getDefault().getLanguage().equalsIgnoreCase("ru_ru")) {
            return "ru";
        }
        else {
            return "en";
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public void showErrorRes(int errorResId, Boolean isTempMessage) {
        // Runs before errorShown can be set below, so even a permanent error removes the preloader
        // first.
        this.hidePreloader();

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View errorLayout = inflater.inflate(R.layout.tpl_error, null, false);
        TextView errorView = (TextView) errorLayout.findViewById(R.id.errorText);
        errorView.setText(errorResId);

        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
        root.addView(errorLayout);
        root.setVisibility(View.VISIBLE);

        // A temporary panel is removed after errorDurationMs (3000 ms); the one-second tick does
        // nothing. onFinish clears every child of root, not only this panel, and hides root.
        if (isTempMessage) {
            //noinspection NullableProblems
            new CountDownTimer(errorDurationMs, 1000) {
                @Override public void onTick(long l) {}

                @Override
                public void onFinish() {
                    RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
                    root.removeAllViews();
                    root.setVisibility(View.GONE);
                }
            }.start();
        }
        else {
            // The panel stays up, and later hidePreloader calls become no-ops.
            this.errorShown = true;
        }
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }

    public void showError(String message, Boolean isTemp) {
        this.hidePreloader();

        LayoutInflater inflater = this.activity.getLayoutInflater();
        View errorLayout = inflater.inflate(R.layout.tpl_error, null, false);
        TextView errorView = (TextView) errorLayout.findViewById(R.id.errorText);
        errorView.setText(message);

        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
        root.addView(errorLayout);
        root.setVisibility(View.VISIBLE);

        if (isTemp) {
            //noinspection NullableProblems
            new CountDownTimer(errorDurationMs, 1000) {
                @Override public void onTick(long l) {}

                @Override
                public void onFinish() {
                    RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
                    root.removeAllViews();
                    root.setVisibility(View.GONE);
                }
            }.start();
        }
        else {
            this.errorShown = true;
        }
    }

    public Context getContext() {
        return context;
    }

    public AppPaths getPaths() {
        return paths;
    }

    public DisplayInfo getDisplay() {
        return display;
    }

    public GameWebView getWebController() {
        return webController;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void showPreloader() {
        // The null check makes repeated calls harmless: only one preloader exists until
        // hidePreloader clears the field.
        if (preloaderView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            preloaderView = inflater.inflate(R.layout.tpl_preloader, null, false);

            RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
            root.addView(preloaderView);
            root.setVisibility(View.VISIBLE);

            preloaderView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,
                    RelativeLayout.LayoutParams.FILL_PARENT
            ));

            // R.id.anim's background must be an AnimationDrawable or the cast throws; the
            // animation has to be started explicitly to run.
            AnimationDrawable animation = (AnimationDrawable) preloaderView.findViewById(R.id.anim).getBackground();
            animation.start();
        }
    }

    public void hidePreloader() {
        // Root is hidden together with the preloader, so any other child of root also leaves the
        // screen.
        if (preloaderView != null && !this.errorShown) {
            RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.root);
            root.removeView(preloaderView);
            root.setVisibility(View.GONE);
            preloaderView = null;
        }
    }

    public String getTempFilePath() {
        return this.tempFilePath;
    }

    public Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network, or when one exists but is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
