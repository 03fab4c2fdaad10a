/*
 * Shows a dialog for choosing one of six card face sets, stored through Preferences.notifyChange
 * under prefCardSet with values 1 to 6. The current set is shown at full opacity and the rest at
 * 0.4. Each tap clears BitmapHelper's cached front images before the new set is stored. The dialog
 * fades in and out, has a fixed size and is cancelled by a tap outside it.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.BitmapHelper;
import com.quabetra.spider.helper.FontHelper;

public class SelectCardFace extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

	private View mRootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.dialog_cardface, container);
		((TextView) mRootView.findViewById(R.id.title)).setTypeface(FontHelper.getHelveticaNeueBold());
		((TextView) mRootView.findViewById(R.id.message)).setTypeface(FontHelper.getHelveticaNeueMedium());
		TextView button = mRootView.findViewById(R.id.done);
		button.setTypeface(FontHelper.getHelveticaNeueMedium());
		button.setOnClickListener(v -> dismissAllowingStateLoss());

		// View cardfaceN stands for set N, counted from 1, unlike the 0-based card back indices.
		final ImageView ivCardFace1 = (ImageView) mRootView.findViewById(R.id.cardface1);
		final ImageView ivCardFace2 = (ImageView) mRootView.findViewById(R.id.cardface2);
		final ImageView ivCardFace3 = (ImageView) mRootView.findViewById(R.id.cardface3);
		final ImageView ivCardFace4 = (ImageView) mRootView.findViewById(R.id.cardface4);
		final ImageView ivCardFace5 = (ImageView) mRootView.findViewById(R.id.cardface5);
		final ImageView ivCardFace6 = (ImageView) mRootView.findViewById(R.id.cardface6);

		// All faces are dimmed first and then the stored set is raised. A value outside 1 to 6
		// leaves every face dimmed.
		deselectImages();
		switch (Preferences.getCardSet()) {
			case 1:
				ivCardFace1.setAlpha(1f);
				break;
			case 2:
				ivCardFace2.setAlpha(1f);
				break;
			case 3:
				ivCardFace3.setAlpha(1f);
				break;
			case 4:
				ivCardFace4.setAlpha(1f);
				break;
			case 5:
				ivCardFace5.setAlpha(1f);
				break;
			case 6:
				ivCardFace6.setAlpha(1f);
				break;
			default:
				break;
		}

		// Each tap dims all faces, highlights the tapped one and clears the cached front images
		// before storing the new set. It then bounces the face as feedback.
		mRootView.findViewById(R.id.cardface1).setOnClickListener(v -> {
			deselectImages();
			ivCardFace1.setAlpha(1f);
			BitmapHelper.getInstance().clearFrontImageCache();
			Preferences.notifyChange("prefCardSet", 1);
			Utils.bounceView(ivCardFace1);
		});
		mRootView.findViewById(R.id.cardface2).setOnClickListener(v -> {
			deselectImages();
			ivCardFace2.setAlpha(1f);
			BitmapHelper.getInstance().clearFrontImageCache();
			Preferences.notifyChange("prefCardSet", 2);
			Utils.bounceView(ivCardFace2);
		});
		mRootView.findViewById(R.id.cardface3).setOnClickListener(v -> {
			deselectImages();
			ivCardFace3.setAlpha(1f);
			BitmapHelper.getInstance().clearFrontImageCache();
			Preferences.notifyChange("prefCardSet", 3);
			Utils.bounceView(ivCardFace3);
		});
		mRootView.findViewById(R.id.cardface4).setOnClickListener(v -> {
			deselectImages();
			ivCardFace4.setAlpha(1f);
			BitmapHelper.getInstance().clearFrontImageCache();
			Preferences.notifyChange("prefCardSet", 4);
			Utils.bounceView(ivCardFace4);
		});
		mRootView.findViewById(R.id.cardface5).setOnClickListener(v -> {
			deselectImages();
			ivCardFace5.setAlpha(1f);
			BitmapHelper.getInstance().clearFrontImageCache();
			Preferences.notifyChange("prefCardSet", 5);
			Utils.bounceView(ivCardFace5);
		});
		mRootView.findViewById(R.id.cardface6).setOnClickListener(v -> {
			deselectImages();
			ivCardFace6.setAlpha(1f);
			BitmapHelper.getInstance().clearFrontImageCache();
			Preferences.notifyChange("prefCardSet", 6);
			Utils.bounceView(ivCardFace6);
		});

		mRootView.findViewById(R.id.done).setOnClickListener(v -> dismissAllowingStateLoss());

		return mRootView;
	}
	
	/**
	 * Resets all six faces to the 0.4 unselected opacity. It reads views from mRootView, so it can
	 * only run after the inflate.
	 */
	private void deselectImages() {
		mRootView.findViewById(R.id.cardface1).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardface2).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardface3).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardface4).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardface5).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardface6).setAlpha(0.4f);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Applies the fade animation style to the dialog's window.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		//noinspection ConstantConditions
		dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The phone size is a 320 dip square and the tablet layout uses 480 by 460. The window
		// background is made transparent, and the dialog cancels on a tap outside it or a back
		// press.
		int width = Utils.getDIP(320);
		int height = Utils.getDIP(320);
		if (Utils.isTabletLayout()) { // scale up when displayed in the tablet layout
			width = Utils.getDIP(480);
			height = Utils.getDIP(460);
		}
		//noinspection ConstantConditions
		getDialog().getWindow().setLayout(width, height);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}

}
