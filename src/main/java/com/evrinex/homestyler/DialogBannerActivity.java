/*
 * Shows a banner web page inside a popup sized to 70% of the cached view size. The banner URL is
 * taken from AppCache, or read from BannerPrefs when nothing is cached yet. Every link the page
 * tries to load is intercepted: three custom-scheme links open a social profile, trying the app
 * first and falling back to the web, and then close the activity; all other links are dropped.
 */
package com.evrinex.homestyler;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.evrinex.homestyler.util.AppCache;
import com.evrinex.homestyler.util.BannerPrefs;

public class DialogBannerActivity extends FullScreenActivity2 {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner);
        loadBanner();
    }

    private void loadBanner() {
        WebView wbBanner = (WebView) findViewById(R.id.wb_banner);
        // The view size is cached app-wide and measured from the display only when either
        // dimension is still 0. Example: 1080x1920 gives a 756x1344 banner.
        if (AppCache.getViewHeight() == 0 || AppCache.getViewWidth() == 0) {
            Display display = getWindowManager().getDefaultDisplay();
            AppCache.setViewWidth(display.getWidth());
            AppCache.setViewHeight(display.getHeight());
        }
        int width = (int) (AppCache.getViewWidth() * 0.7);
        int height = (int) (AppCache.getViewHeight() * 0.7);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        wbBanner.setLayoutParams(lp);
        wbBanner.setWebViewClient(new WebViewClient());
        wbBanner.getSettings().setJavaScriptEnabled(true);
        // This client replaces the plain one set just above.
        wbBanner.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("ezhome://outapp/facebookfollow")) {
                    openFacebook();
                    finish();
                } else if (url.contains("ezhome://outapp/twitterfollow")) {
                    openTwitter();
                    finish();
                } else if (url.contains("ezhome://outapp/insfollow")) {
                    openInstagram();
                    finish();
                }
                // Returning true for every URL keeps the web view on the banner, including for
                // links that match none of the checks.
                return true;
            }

        });
        if (AppCache.bannerUrl == null) {
            AppCache.bannerUrl = BannerPrefs.getBannerUrl(this, BannerPrefs.popWindowUrlKey);
        }
        wbBanner.loadUrl(AppCache.bannerUrl);
    }

    private void openFacebook() {

        Uri uri = Uri.parse("fb://page/000000000000000");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // If no app can handle the app-specific URI, startActivity throws and the catch opens
            // the web page instead.
            startActivity(likeIng);
        } catch (Exception e) {
            // facebook not installed, open a webversion
            uri = Uri.parse("https://www.facebook.com/sampledecorapp/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private void openTwitter() {
        Intent intent = null;
        try {
            // The app-scheme link is tried first; if starting it throws, the web profile address
            // is opened.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + "sampledecorapp"));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + "sampledecorapp" + "/")));
        }
    }

    private void openInstagram() {
        Uri uri = Uri.parse("http://instagram.com/_u/sampledecorapp");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(likeIng);
        } catch (Exception e) {
            // Instagram not installed
            uri = Uri.parse("https://www.instagram.com/sampledecorapp/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @Override
    protected void onPause() {
        // Turning off the transition before pausing makes the popup close without an animation.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
