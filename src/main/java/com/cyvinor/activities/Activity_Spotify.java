/*
 * Shows a web page in a WebView with JavaScript on and its cache cleared first. loadContent picks
 * the page: the scheduled music page with the keychain email and password as query parameters when
 * the Spotify account is linked, otherwise the login page for the user id. It loads nothing while
 * the user id is null. The WebViewClient reloads the first page once, sets descendant focusability
 * per page, and calls loadContent again when the login redirect target finishes loading.
 */
package com.cyvinor.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.cyvinor.BroadcastEvents.Event_ApplicationStateChanged;
import com.cyvinor.R;
import com.cyvinor.models.VsslGlobalState;
import com.cyvinor.utilities.Utilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Activity_Spotify extends AppCompatActivity {

    WebView webView;
    /**
     * Set on the first onPageStarted and never cleared, so only one reload happens per activity
     * instance.
     */
    boolean hasReloaded = false;
    /**
     * URL of the last page that finished loading; it is used only inside onPageFinished.
     */
    String curUrlString = "";

    String urlString = "https://music-app.speakerco.example/scheduledMusic";
    /**
     * Matched as a substring of finished URLs, not as an exact address.
     */
    String spotifyLoginUrlStringAfterRedirect = "https://accounts.spotify.com";
    String spotifyLoginUrlString = "https://base.speakerco.example/spotifyLogin";
    String spotifyLoginRedirectUrlTargetString = "https://base.speakerco.example/spotifyLoginResponse";

    /**
     * Assigned in onCreate before the WebView is set up, so the page callbacks can rely on it.
     */
    CoordinatorLayout topLayout = null;

    /////////////////////////////////////////////////////////
    // Overrides
    /////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spotify);
        topLayout = (CoordinatorLayout) findViewById(R.id.top_layout);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Utilities.setupHomeButton(this, (ImageButton) findViewById(R.id.homeButton));

        webView = (WebView) findViewById(R.id.webView);
        launchWebView();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }



    /////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////

    private void launchWebView() {
        // Passing true also removes disk-cached files, not just those in memory.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

                // Reload once, the first time a page starts loading
                if (!hasReloaded) {
                    hasReloaded = true;
                    // The reload restarts loading and fires onPageStarted again; the flag is
                    // already set, so this branch does not repeat.
                    webView.reload();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);

                curUrlString = url;

                // Let descendants take focus only while the Spotify login page is shown
                if (curUrlString.contains(spotifyLoginUrlStringAfterRedirect)) {
                    topLayout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
                else {
                    topLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                }

                // If we're loading the target of a Spotify redirect, we want to load our content again
                if (url.contains(spotifyLoginRedirectUrlTargetString)) {
                    // loadContent rereads the linked flag, so the next page depends on its value
                    // at this moment; if the account is still unlinked, the login page loads
                    // again.
                    loadContent();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning false makes the WebView follow every link and redirect itself, so the
                // login redirect stays inside this view.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The failing URL is left out: it carries the user's email and password.
                Log.w("Activity_Spotify", "onReceivedError: " + errorCode + " " + description);
            }
        });

        loadContent();
    }

    public void loadContent() {
        String userId = VsslGlobalState.getInstance().userId;

        String email = Utilities.getEmailFromKeychain();
        String password = Utilities.getPasswordFromKeychain();
        // A null user id loads nothing and leaves the current page in place.
        if (userId != null) {
            // Uri.encode escapes reserved characters so a value containing & or = cannot split the
            // query, e.g. a&b becomes a%26b.
            String loadUrl = urlString + "?userName=" + Uri.encode(email) + "&password=" + Uri.encode(password);

            // If Spotify isn't linked yet, the user has to link it first
            if (!VsslGlobalState.getInstance().isSpotifyLinked) {
                // Replaces the credential URL entirely; the user id is appended as it is.
                loadUrl = spotifyLoginUrlString + "?userId=" + userId;
            }
            webView.loadUrl(loadUrl);
        }
    }

    ///////////////////////////////////////
    // Broadcast Event Handlers
    ///////////////////////////////////////


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event_ApplicationStateChanged event) {
        // Leaves for the home activity whatever page the WebView is showing.
        Utilities.returnToHomeActivity(this);
    }
}
