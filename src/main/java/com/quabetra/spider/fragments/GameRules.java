/*
 * Extends the HtmlInfo page dialog with a visible alternate button labelled for the tour. Tapping
 * that button closes this dialog and, after a short delay, broadcasts the show-tutorial intent
 * through the application context. On dismiss, it clears the popup registration and broadcasts
 * that the popup closed before the parent's handling runs.
 */
package com.quabetra.spider.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;

public class GameRules extends HtmlInfo {

	@Override
	public View onCreateView(LayoutInflater lf, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(lf, container, savedInstanceState);

		View btn = v.findViewById(R.id.alt_button);
		// The instanceof check also skips the setup when the layout has no such view, since
		// findViewById then returns null.
		if (btn instanceof TextView) {
			((TextView) btn).setText(R.string.tour);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(l -> {
				dismissAllowingStateLoss();
				// Posted 100 ms later and sent through the application context, so the broadcast
				// does not depend on this fragment still being attached after dismissal.
				QuabetraApp.postRunnable(() -> {
					QuabetraApp.getAppContext().sendBroadcast(
							new Intent("com.quabetra.spider.show_tutorial")
					);
				}, 100);
			});
		}
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Utils.setPopupDialog(null);
		if (getActivity()!=null) {
			getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
		}
		super.onDismiss(dialog);
	}
}
