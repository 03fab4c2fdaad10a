/*
 * Shows a dialog where the player picks one of thirteen card backs, a tint for the back designs,
 * or a photo from the device as the thirteenth back. Each tap stores the choice through
 * Preferences.notifyChange and clears the back image held by BitmapHelper. Thumbnail opacity marks
 * the current pick: 1 for the selected one and 0.4 for the rest. A second tap on an image back
 * (indices 6 to 11), or adding a photo, opens QuabetraActivity hosting CropImageFragment, and
 * onActivityResult stores the cropped file as a photo card back. While shown, the dialog registers
 * itself with Utils as the popup dialog and restores the previous one when dismissed.
 */
package com.quabetra.spider.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.activity.QuabetraActivity;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.BitmapHelper;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.view.RoundedImageView;

import java.io.File;

public class SelectCardBack extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

	/**
	 * Request codes that onActivityResult uses to tell a finished gallery pick from a finished
	 * crop. Both activities are started through the host activity with
	 * requireActivity().startActivityForResult.
	 */
	private static final int PICK_IMAGE = 101;
	private static final int CROP_IMAGE = 102;

	/**
	 * Set once a picked photo has been sent to cropping. A CROP_IMAGE result with this set is
	 * saved as photo card back 12; with it clear, the crop replaces the current back's image. It
	 * is reset after the photo is stored.
	 */
	private boolean addPhoto = false;
	private View mRootView;

	/**
	 * Popup dialog that Utils held when this fragment was constructed, before onCreateView
	 * registers this dialog in its place; onDismiss hands it back.
	 */
	DialogFragment mSettingsFragment = Utils.getPopupDialog();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Kept in a field because deselectImages and updateBackgrounds look up their views from
		// it, so neither may run before this inflate.
		mRootView = inflater.inflate(R.layout.dialog_cardback, container);

		((TextView) mRootView.findViewById(R.id.title)).setTypeface(FontHelper.getHelveticaNeueBold());
		((TextView) mRootView.findViewById(R.id.add_photo)).setTypeface(FontHelper.getHelveticaNeueMedium());
		((TextView) mRootView.findViewById(R.id.done)).setTypeface(FontHelper.getHelveticaNeueMedium());
		((TextView) mRootView.findViewById(R.id.info)).setTypeface(FontHelper.getHelveticaNeueMedium());

		// View cardbackN stands for card back index N-1, so cardback7 is index 6. The switch and
		// the listeners below rely on this mapping.
		final View ivCardBack1 = mRootView.findViewById(R.id.cardback1);
		final View ivCardBack2 = mRootView.findViewById(R.id.cardback2);
		final View ivCardBack3 = mRootView.findViewById(R.id.cardback3);
		final View ivCardBack4 = mRootView.findViewById(R.id.cardback4);
		final View ivCardBack5 = mRootView.findViewById(R.id.cardback5);
		final View ivCardBack6 = mRootView.findViewById(R.id.cardback6);
		final View ivCardBack7 = mRootView.findViewById(R.id.cardback7);
		final View ivCardBack8 = mRootView.findViewById(R.id.cardback8);
		final View ivCardBack9 = mRootView.findViewById(R.id.cardback9);
		final View ivCardBack10 = mRootView.findViewById(R.id.cardback10);
		final View ivCardBack11 = mRootView.findViewById(R.id.cardback11);
		final View ivCardBack12 = mRootView.findViewById(R.id.cardback12);
		final View ivCardBack13 = mRootView.findViewById(R.id.cardback13);

		// Thumbnails are filled first, then all are dimmed to 0.4, then the stored choice is
		// raised to full opacity. A stored value outside 0 to 12 falls to default and leaves every
		// thumbnail dimmed.
		updateBackgrounds();
		deselectImages();
		switch (Preferences.getCardBack()) {
			case 0:
				ivCardBack1.setAlpha(1f);
				break;
			case 1:
				ivCardBack2.setAlpha(1f);
				break;
			case 2:
				ivCardBack3.setAlpha(1f);
				break;
			case 3:
				ivCardBack4.setAlpha(1f);
				break;
			case 4:
				ivCardBack5.setAlpha(1f);
				break;
			case 5:
				ivCardBack6.setAlpha(1f);
				break;
			case 6:
				ivCardBack7.setAlpha(1f);
				break;
			case 7:
				ivCardBack8.setAlpha(1f);
				break;
			case 8:
				ivCardBack9.setAlpha(1f);
				break;
			case 9:
				ivCardBack10.setAlpha(1f);
				break;
			case 10:
				ivCardBack11.setAlpha(1f);
				break;
			case 11:
				ivCardBack12.setAlpha(1f);
				break;
			case 12:
				ivCardBack13.setAlpha(1f);
				break;
			default:
				break;
		}

		// Plain back: dim all thumbnails, highlight this one, clear the back image BitmapHelper
		// holds, store index 0, then bounce the thumbnail as feedback.
		mRootView.findViewById(R.id.cardback1).setOnClickListener(v -> {
			deselectImages();
			ivCardBack1.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 0);
			Utils.bounceView(ivCardBack1);
		});
		mRootView.findViewById(R.id.cardback2).setOnClickListener(v -> {
			deselectImages();
			ivCardBack2.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 1);
			Utils.bounceView(ivCardBack2);
		});
		mRootView.findViewById(R.id.cardback3).setOnClickListener(v -> {
			deselectImages();
			ivCardBack3.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 2);
			Utils.bounceView(ivCardBack3);
		});
		mRootView.findViewById(R.id.cardback4).setOnClickListener(v -> {
			deselectImages();
			ivCardBack4.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 3);
			Utils.bounceView(ivCardBack4);
		});
		mRootView.findViewById(R.id.cardback5).setOnClickListener(v -> {
			deselectImages();
			ivCardBack5.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 4);
			Utils.bounceView(ivCardBack5);
		});
		mRootView.findViewById(R.id.cardback6).setOnClickListener(v -> {
			deselectImages();
			ivCardBack6.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 5);
			Utils.bounceView(ivCardBack6);
		});
		// Image backs act in two steps. The first tap selects, storing index 6 here. A tap while 6
		// is already stored opens the cropper on this back's drawable instead, and the crop is
		// written as cardback6.png.
		mRootView.findViewById(R.id.cardback7).setOnClickListener(v -> {
			if (Preferences.getCardBack() == 6) {
				doCropCardback(R.drawable.background_hillside);
			} else {
				deselectImages();
				ivCardBack7.setAlpha(1f);
				BitmapHelper.getInstance().clearBackImage();
				Preferences.notifyChange("prefCardBack", 6);
				Utils.bounceView(ivCardBack7);
			}
		});
		mRootView.findViewById(R.id.cardback8).setOnClickListener(v -> {
			if (Preferences.getCardBack() == 7) {
				doCropCardback(R.drawable.background_seagulls);
			} else {
				deselectImages();
				ivCardBack8.setAlpha(1f);
				BitmapHelper.getInstance().clearBackImage();
				Preferences.notifyChange("prefCardBack", 7);
				Utils.bounceView(ivCardBack8);
			}
		});
		mRootView.findViewById(R.id.cardback9).setOnClickListener(v -> {
			if (Preferences.getCardBack() == 8) {
				doCropCardback(R.drawable.background_butterflies);
			} else {
				deselectImages();
				ivCardBack9.setAlpha(1f);
				BitmapHelper.getInstance().clearBackImage();
				Preferences.notifyChange("prefCardBack", 8);
				Utils.bounceView(ivCardBack9);
			}
		});
		mRootView.findViewById(R.id.cardback10).setOnClickListener(v -> {
			if (Preferences.getCardBack() == 9) {
				doCropCardback(R.drawable.background_sunset);
			} else {
				deselectImages();
				ivCardBack10.setAlpha(1f);
				BitmapHelper.getInstance().clearBackImage();
				Preferences.notifyChange("prefCardBack", 9);
				Utils.bounceView(ivCardBack10);
			}
		});
		mRootView.findViewById(R.id.cardback11).setOnClickListener(v -> {
			if (Preferences.getCardBack() == 10) {
				doCropCardback(R.drawable.background_africa);
			} else {
				deselectImages();
				ivCardBack11.setAlpha(1f);
				BitmapHelper.getInstance().clearBackImage();
				Preferences.notifyChange("prefCardBack", 10);
				Utils.bounceView(ivCardBack11);
			}
		});
		mRootView.findViewById(R.id.cardback12).setOnClickListener(v -> {
			if (Preferences.getCardBack() == 11) {
				doCropCardback(R.drawable.background_space);
			} else {
				deselectImages();
				ivCardBack12.setAlpha(1f);
				BitmapHelper.getInstance().clearBackImage();
				Preferences.notifyChange("prefCardBack", 11);
				Utils.bounceView(ivCardBack12);
			}
		});
		// The photo back at index 12 only selects. Its image is replaced through the add photo
		// button, not by a second tap.
		mRootView.findViewById(R.id.cardback13).setOnClickListener(v -> {
			deselectImages();
			ivCardBack13.setAlpha(1f);
			BitmapHelper.getInstance().clearBackImage();
			Preferences.notifyChange("prefCardBack", 12);
			Utils.bounceView(ivCardBack13);
		});

		// Tint buttons store a color index from 0 to 5, clear the cached back and re-send the
		// current card back index through notifyChange, since the index itself does not change.
		// They then refresh the thumbnails, so color_2 turns the hearts on cards 3 and 4 purple.
		mRootView.findViewById(R.id.color_0).setOnClickListener(v -> {
                    Utils.setSimplePref("prefCardBackColorIndex",0);
                    BitmapHelper.getInstance().clearBackImage();
                    Preferences.notifyChange("prefCardBack", Preferences.getCardBack());
                    updateBackgrounds();
                });
		mRootView.findViewById(R.id.color_1).setOnClickListener(v -> {
                    Utils.setSimplePref("prefCardBackColorIndex",1);
                    BitmapHelper.getInstance().clearBackImage();
                    Preferences.notifyChange("prefCardBack", Preferences.getCardBack());
                    updateBackgrounds();
                });
		mRootView.findViewById(R.id.color_2).setOnClickListener(v -> {
                    Utils.setSimplePref("prefCardBackColorIndex",2);
                    BitmapHelper.getInstance().clearBackImage();
                    Preferences.notifyChange("prefCardBack", Preferences.getCardBack());
                    updateBackgrounds();
                });
		mRootView.findViewById(R.id.color_3).setOnClickListener(v -> {
                    Utils.setSimplePref("prefCardBackColorIndex",3);
                    BitmapHelper.getInstance().clearBackImage();
                    Preferences.notifyChange("prefCardBack", Preferences.getCardBack());
                    updateBackgrounds();
                });
		mRootView.findViewById(R.id.color_4).setOnClickListener(v -> {
                    Utils.setSimplePref("prefCardBackColorIndex",4);
                    BitmapHelper.getInstance().clearBackImage();
                    Preferences.notifyChange("prefCardBack", Preferences.getCardBack());
                    updateBackgrounds();
                });
		mRootView.findViewById(R.id.color_5).setOnClickListener(v -> {
                    Utils.setSimplePref("prefCardBackColorIndex", 5);
                    BitmapHelper.getInstance().clearBackImage();
                    Preferences.notifyChange("prefCardBack", Preferences.getCardBack());
                    updateBackgrounds();
                });

		// Done uses dismissAllowingStateLoss, so a tap after the activity has saved its state does
		// not throw.
		mRootView.findViewById(R.id.add_photo_button).setOnClickListener(v -> doChoosePhoto());
		mRootView.findViewById(R.id.done).setOnClickListener(v -> dismissAllowingStateLoss());
		mRootView.findViewById(R.id.info).setOnClickListener(v -> {

                    CardSelectorInfo info = new CardSelectorInfo();
                    info.show(requireActivity().getSupportFragmentManager(), "popup");
                });

		// Registers this dialog with Utils as the popup dialog; onDismiss restores the one saved
		// in mSettingsFragment.
		Utils.setPopupDialog(this);

		return mRootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Sets the fade style on the window attributes for the open and close animation.
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		//noinspection ConstantConditions
		dialog.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The phone size is 320 by 480 dip and the tablet layout uses 480 by 680. Both sizes pass
		// through Utils.getDIP before setLayout.
		int width = Utils.getDIP(320);
		int height = Utils.getDIP(480);
		if (Utils.isTabletLayout()) { // scale up when displayed in the tablet layout
			width = Utils.getDIP(480);
			height = Utils.getDIP(680);
		}
		//noinspection ConstantConditions
		getDialog().getWindow().setLayout(width, height);
		// A transparent window background leaves only the inflated layout visible. Tapping outside
		// the dialog or pressing back cancels it.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Restores the earlier popup dialog before the base dismissal runs.
		Utils.setPopupDialog(mSettingsFragment);
		super.onDismiss(dialog);
	}

	/**
	 * Dims all thirteen thumbnails to 0.4; callers then raise the chosen one to 1.
	 */
	private void deselectImages() {
		mRootView.findViewById(R.id.cardback1).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback2).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback3).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback4).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback5).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback6).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback7).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback8).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback9).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback10).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback11).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback12).setAlpha(0.4f);
		mRootView.findViewById(R.id.cardback13).setAlpha(0.4f);
	}

	/**
	 * Reloads every thumbnail image from Preferences. It is called at creation, after a tint
	 * change and after a photo is stored. Cards 3 and 4 are layered: an image view plus a heart
	 * whose colour follows the tint index.
	 */
	private void updateBackgrounds() {
		((ImageView) mRootView.findViewById(R.id.cardback1)).setImageResource(Preferences.getCardBack1());
		((ImageView) mRootView.findViewById(R.id.cardback2)).setImageResource(Preferences.getCardBack2());
		((ImageView) mRootView.findViewById(R.id.cardback3_iv)).setImageResource(Preferences.getCardBack3());
		// Index 0 to 5 maps to green, blue, purple, red, brown and charcoal hearts; any other
		// index leaves the heart image as it was. The same mapping repeats for card 4.
		ImageView iv = mRootView.findViewById(R.id.cardback3_heart);
		switch (Preferences.getCardBackColorIndex()) {
			case 0:
				iv.setImageResource(R.drawable.heart_green);
				break;
			case 1:
				iv.setImageResource(R.drawable.heart_blue);
				break;
			case 2:
				iv.setImageResource(R.drawable.heart_purple);
				break;
			case 3:
				iv.setImageResource(R.drawable.heart_red);
				break;
			case 4:
				iv.setImageResource(R.drawable.heart_brown);
				break;
			case 5:
				iv.setImageResource(R.drawable.heart_charcoal);
				break;
			default:
				break;
		}
		((ImageView) mRootView.findViewById(R.id.cardback4_iv)).setImageResource(Preferences.getCardBack4());
		iv = mRootView.findViewById(R.id.cardback4_heart);
		switch (Preferences.getCardBackColorIndex()) {
			case 0:
				iv.setImageResource(R.drawable.heart_green);
				break;
			case 1:
				iv.setImageResource(R.drawable.heart_blue);
				break;
			case 2:
				iv.setImageResource(R.drawable.heart_purple);
				break;
			case 3:
				iv.setImageResource(R.drawable.heart_red);
				break;
			case 4:
				iv.setImageResource(R.drawable.heart_brown);
				break;
			case 5:
				iv.setImageResource(R.drawable.heart_charcoal);
				break;
			default:
				break;
		}
		((ImageView) mRootView.findViewById(R.id.cardback5)).setImageResource(Preferences.getCardBack5());
		((ImageView) mRootView.findViewById(R.id.cardback6)).setImageResource(Preferences.getCardBack6());
		((RoundedImageView) mRootView.findViewById(R.id.cardback7)).setImageResource(Preferences.getCardBack7());
		((RoundedImageView) mRootView.findViewById(R.id.cardback8)).setImageResource(Preferences.getCardBack8());
		((RoundedImageView) mRootView.findViewById(R.id.cardback9)).setImageResource(Preferences.getCardBack9());
		((RoundedImageView) mRootView.findViewById(R.id.cardback10)).setImageResource(
				Preferences.getCardBack10());
		((RoundedImageView) mRootView.findViewById(R.id.cardback11)).setImageResource(
				Preferences.getCardBack11());
		((RoundedImageView) mRootView.findViewById(R.id.cardback12)).setImageResource(
				Preferences.getCardBack12());
		// Card 13 shows the stored photo with a white 1 dip border when BitmapHelper returns one
		// for index 12; otherwise it shows the default resource.
		RoundedImageView cardBackTwelve = mRootView.findViewById(R.id.cardback13);
		Bitmap bitmap = BitmapHelper.getPhotoCardBack(12);
		if (bitmap != null) {
			cardBackTwelve.setImageBitmap(bitmap);
			cardBackTwelve.setBorderColor(Color.WHITE);
			cardBackTwelve.setBorderWidth(Utils.getDIP(1));
		} else {
			cardBackTwelve.setImageResource(Preferences.getCardBack13());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored for both request codes.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICK_IMAGE) { // photo chosen
				// A pick with no returned intent is dropped without starting the crop.
				if (data == null)
					return;
				try {
					Uri selectedImage = data.getData(); // uri of the selected image
					// The crop opens in QuabetraActivity, with CropImageFragment named as the
					// class to host and the picked URI as the source. The output name is
					// cardback12.png, which matches photo slot 12.
					Intent intent = new Intent(getActivity(), QuabetraActivity.class);
					intent.putExtra("classname", CropImageFragment.class.getName());
					intent.putExtra("imageuri", selectedImage);
					intent.putExtra("filename", "cardback" + String.valueOf(12) + ".png");
					requireActivity().startActivityForResult(intent, CROP_IMAGE);
					addPhoto = true;
				} catch (Exception e) {
					Debugging.reportError(e);
				}
			} else
				try {
					// A crop result carries the written file's URI under "uri", and its path is
					// decoded to a bitmap. Any exception on the way, such as a missing extra, is
					// passed to Debugging.reportError instead of propagating.
					if (requestCode == CROP_IMAGE && data != null) { // photo cropped
						Uri imageUri = data.getParcelableExtra("uri"); // uri of the cropped image file
						File imageFile = new File(imageUri.getPath());
						BitmapFactory.Options options = new BitmapFactory.Options();
						Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
						// After a picked photo, slot 12 gets the bitmap and the thumbnails
						// refresh. The active back is re-notified only when it is 12 itself, so a
						// photo added while another back is chosen does not change the selection.
						if (addPhoto) {
							// set image as photo card
							BitmapHelper.setPhotoCardBack(12, bitmap);
							updateBackgrounds();
							addPhoto = false;
							int currentIndex = Preferences.getCardBack();
							if (currentIndex == 12) { // currently selected, so need to update
								BitmapHelper.getInstance().clearBackImage();
								Preferences.notifyChange("prefCardBack", 12);
							}
						} else { // modifying existing photo card
							// Otherwise the crop came from an image back's drawable, so the bitmap
							// is stored under the current index and that back is re-notified. For
							// example, a second tap on cardback10 stores it under index 9.
							int cardBackIndex = Preferences.getCardBack();
							BitmapHelper.setPhotoCardBack(cardBackIndex, bitmap);
							BitmapHelper.getInstance().clearBackImage();
							Preferences.notifyChange("prefCardBack", cardBackIndex);
						}
					}
				} catch (Exception e) {
					Debugging.reportError(e);
				}
		}
	}

	// select a photo from the photo library
	private void doChoosePhoto() {
		// Opens the system image picker on external media. If no app can handle ACTION_PICK, the
		// tap does nothing.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
			requireActivity().startActivityForResult(intent, PICK_IMAGE);
		}
	}

	// crop an existing card
	private void doCropCardback(int imageResourceId) {
		// Starts the cropper on a bundled drawable rather than a URI. The output name follows the
		// current index, so index 9 gives cardback9.png, the same index onActivityResult later
		// stores under.
		Intent intent = new Intent(requireActivity(), QuabetraActivity.class);
		intent.putExtra("classname", CropImageFragment.class.getName());
		intent.putExtra("imageresourceid", imageResourceId);
		intent.putExtra("filename", "cardback" + String.valueOf(Preferences.getCardBack()) + ".png");
		requireActivity().startActivityForResult(intent, CROP_IMAGE);
	}

}
