/*
 * A transparent WebView with no scrollbars that shows the loading.gif asset at full width. It
 * loads a small HTML page built around an img tag, with the asset folder as base URL so that the
 * relative src resolves.
 */
package com.belvebex.mapyou.lib.android.ui.customview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;

public class LoadingGifView extends WebView {

	public LoadingGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The transparent background and the software layer are set again once the page
				// has finished loading, so both still apply after the content arrives.
				view.setBackgroundColor(Color.TRANSPARENT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
				}
			}
		});

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		if (getContext() != null) {
			loadDataWithBaseURL("file:///android_asset/",
					MapyouAndroidCommonUtils.GetWholeHtmlByContent("<img src='loading.gif' width='100%' />"),
					"text/html", "UTF-8", null);
		}
	}



}
