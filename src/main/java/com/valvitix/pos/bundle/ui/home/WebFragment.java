/*
 * Shows a web page in a fragment, taking the title text and the address to load from the "title"
 * and "url" arguments.
 */
package com.valvitix.pos.bundle.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valvitix.pos.bundle.BaseFragment;
import com.valvitix.pos.bundle.R;

/**
 * 加载网页Fragment
 * 
 */
public final class WebFragment extends BaseFragment {

	private WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_page_webview_fragment, null);

		final Bundle bundle = this.getArguments();

		initTitleBar(view);
		titleText.setText(bundle.getString("title"));
		webView = (WebView) view.findViewById(R.id.webview);
		// The page starts loading as soon as the view is created, with the url argument used as
		// given.
		webView.loadUrl(bundle.getString("url"));
		return view;
	}

}
