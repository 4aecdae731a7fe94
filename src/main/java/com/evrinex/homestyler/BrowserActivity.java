/*
 * Shows one web page inside a full-screen activity. onCreate reads the site and flag extras from
 * the launching intent and shows the toolbar progress indicator. A LoadPageTask on the shared
 * AppState executor then calls loadSite on the UI thread once its empty background step finishes.
 * loadSite builds a RelativeLayout holding a JavaScript-enabled WebView, and the WebView client
 * switches the progress indicator on as each link loads and off as each page finishes. The back
 * key closes the activity rather than stepping back through page history.
 */
package com.evrinex.homestyler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evrinex.homestyler.dialogs.SettingsDialog;
import com.evrinex.homestyler.util.AppState;
import com.umeng.analytics.MobclickAgent;

public class BrowserActivity extends FullScreenActivity2
{
	LayoutInflater layoutInflater = null;

	RelativeLayout webContainer = null;

	private FrameLayout browserFrameLayout;
	private WebView webView;

	private String site, source, productId, vendor;

	private boolean removeContextExitItems = false;

	private boolean requestProduct = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);
		setupToolbar();
		showLoading();

		browserFrameLayout = (FrameLayout) findViewById(R.id.browserFrameLayout);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		site = getIntent().getStringExtra("site");
		source = getIntent().getStringExtra("source");
		productId = getIntent().getStringExtra("product_id");
		vendor = getIntent().getStringExtra("vendor");

		removeContextExitItems = getIntent().getBooleanExtra("removeContextExitItems", false);
		requestProduct = getIntent().getBooleanExtra("requestProduct", false);

		// The page is loaded only from onPostExecute, which runs on the main thread where a
		// WebView has to be created and driven; doInBackground does nothing.
		new LoadPageTask().executeOnExecutor(AppState.executor, (Void) null);
	}

	private class LoadPageTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			loadSite(site);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadSite(String s)
	{
		// A null site extra leaves the frame empty with the progress indicator still showing,
		// since hideLoading is only reached from onPageFinished.
		if (s != null)
		{
			webContainer = new RelativeLayout(browserFrameLayout.getContext());

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			webContainer.setLayoutParams(layoutParams);

			webView = new WebView(webContainer.getContext());
			webView.getSettings().setJavaScriptEnabled(true);

			String url = s;
			if (!s.startsWith("file:///android_asset/") && !s.toLowerCase().startsWith("http"))
			{
				url = "http://" + s;
			}

			webView.loadUrl(url);

			webView.setWebViewClient(new WebViewClient()
			{
				public void onPageFinished(WebView view, String url)
				{
					hideLoading();
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Every link is loaded in this same WebView instead of being handed to another
					// app, and this showLoading is paired with the hideLoading in onPageFinished.
					showLoading();
					view.loadUrl(url);
					return true;
				}
			});

			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);

			webView.setLayoutParams(layoutParams);

			webContainer.addView(webView);

			browserFrameLayout.addView(webContainer);
		}
	}

	/**
	 * Returns true only for the back key, which finishes the activity even when the WebView has
	 * history; other keys return false without reaching super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean b = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			b = true;
		}

		return b;
	}

	public void showLoading()
	{
		setProgressBarIndeterminateVisibility(true);
	}

	public void hideLoading()
	{
		setProgressBarIndeterminateVisibility(false);
	}

	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// configuration change!
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the custom bar layout into the toolbar and wires its settings icon to open a
	 * SettingsDialog given the toolbar's current height.
	 */
	private void setupToolbar()
	{
		final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		toolbar.setPadding(0, 0, 0, 0);
		getLayoutInflater().inflate(R.layout.actionbar_about_custom, toolbar);

		ImageView iv_setting = (ImageView) findViewById(R.id.action_bar_setting);
		iv_setting.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				new SettingsDialog(BrowserActivity.this, toolbar.getHeight()).show();

			}
		});
	}
}
