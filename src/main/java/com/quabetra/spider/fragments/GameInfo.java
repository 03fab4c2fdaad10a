/*
 * Shows game information from a bundled HTML asset in a WebView inside a popup dialog. Link taps
 * are intercepted by the inner WebViewClient: one custom prefix asks the activity to show the
 * tutorial and closes the popup, and any other URL is opened outside the app. Like the other
 * popups, it registers itself while shown, fades in, sizes itself for phone, large or tablet
 * layouts and orientation, and broadcasts when it closes.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

import java.io.InputStream;

public class GameInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

	@Override
	public View onCreateView(LayoutInflater lf, ViewGroup container, Bundle savedInstanceState) {
        View v = lf.inflate(R.layout.dialog_gameinfo, container);
        // Any failure while reading the asset or setting up the view is reported and swallowed, so
        // the dialog still opens; the Done listener is set inside this block, so it is skipped too
        // in that case.
        try {
            String gameInfo = "html/info/info_spider_free.html";
            InputStream in = QuabetraApp.getAppContext().getAssets().open(gameInfo);
            String html = Utils.convertStreamToString(in);

            WebView web = (WebView)v.findViewById(R.id.web_content);
            // Empty base and history URLs; the HTML is passed as text decoded as UTF-8.
            web.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            // Clears the page background so the dialog layout's background shows through.
            web.setBackgroundColor(Color.parseColor("#00000000"));
            web.setWebViewClient(new MyWebviewClient());

            View btnDone = v.findViewById(R.id.done);
            btnDone.setOnClickListener(l -> dismissAllowingStateLoss());
        } catch (Exception e) {
            Debugging.reportError(e);
        }
        Utils.setPopupDialog(this);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
		return dlg;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Default 300x520 dp and 340x560 on tablets; large layouts use 320 wide and 540 high in
		// portrait. In landscape on large or normal layouts, the height becomes the screen height
		// minus 30 dp.
		int w = Utils.getDIP(300);
		int h = Utils.getDIP(520);

		if (Utils.isTabletLayout()) {
			w = Utils.getDIP(340);
			h = Utils.getDIP(560);
		}
		else if (Utils.isLargeLayout()) {
			w = Utils.getDIP(320);
			if (!Utils.isLandscape()) {
                h = Utils.getDIP(540);
            }
            else {
                h = getScreenHeight() - Utils.getDIP(30);
            }
		}
		else {
            if (Utils.isLandscape()) {
                h = getScreenHeight() - Utils.getDIP(30);
            }
        }
		getDialog().getWindow().setLayout(w, h);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Unregisters the popup, and notifies the activity only while the fragment is still
		// attached.
		Utils.setPopupDialog(null);
		if (getActivity()!=null) {
			getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
		}
		super.onDismiss(dialog);
	}

	class MyWebviewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs with this prefix trigger the tutorial broadcast and close the popup instead of
			// opening anything.
			if (url.startsWith("soleboninfotap://")) {
				getActivity().sendBroadcast(new Intent("com.quabetra.spider.show_tutorial"));
				dismiss();
			}
			else {
				// Any other link goes to whatever activity handles ACTION_VIEW for it.
				getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			// Returning true for every URL keeps the WebView itself from navigating away from the
			// loaded page.
			return true;
		}
	}

}
