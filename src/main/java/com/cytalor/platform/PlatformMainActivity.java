package com.cytalor.platform;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.cytalor.platform.comm.BillingReceiver;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.view.WebViewTitleBar;

/**
 * Opens the "url" extra in a WebView under the title bar; the bar's back area closes it.
 */
public class PlatformMainActivity extends Activity {
	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(new WebViewTitleBar(this, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Tools.dip2px(this, 60)));
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new PlatformWebViewClient());
		layout.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
		setContentView(layout);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * Keeps the page's links inside this WebView.
	 */
	protected class PlatformWebViewClient extends WebViewClient {
		/** The pay page's result page reports the payment (and may close this page). */
		@Override
		public void onPageFinished(WebView view, String url) {
			BillingReceiver.onPayPage(PlatformMainActivity.this, url);
		}
	}
}
