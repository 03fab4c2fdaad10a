/*
 * Popup for choosing the game background: one thumbnail per built-in background plus a last tile
 * for a user photo. Choosing writes the index to Preferences, dims the other tiles and broadcasts
 * update_bkgnd_color so the game redraws. The photo tile starts a pick, then a crop in
 * QuabetraActivity hosting CropImageFragment. When that result arrives, the cropped file becomes
 * the photo background. While shown the dialog is registered as Utils' popup, and dismissing it
 * clears that and broadcasts popup_closed.
 */
package com.quabetra.spider.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.activity.QuabetraActivity;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.BitmapHelper;
import com.quabetra.spider.helper.FontHelper;

public class BackgroundColor extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    private static final int PICK_IMAGE = 101;
    private static final int CROP_IMAGE = 102;
    /**
     * Position of the photo tile, the last entry of BACKGROUNDS; the child views are added in
     * array order, so it is also the photo's child index.
     */
    private static final int PHOTO_INDEX = 12;

    // in the order of Preferences.getBackgroundColorIndex()
    private static final int[] BACKGROUNDS = {
            R.drawable.background_green, R.drawable.background_blue, R.drawable.background_purple,
            R.drawable.background_red, R.drawable.background_brown, R.drawable.background_gray,
            R.drawable.background_hillside, R.drawable.background_seagulls, R.drawable.background_butterflies,
            R.drawable.background_sunset, R.drawable.background_africa, R.drawable.background_space,
            R.drawable.photo_blank};

    /**
     * Holds the tiles in BACKGROUNDS order, so a child index equals a background index.
     */
    private ViewGroup mBackgrounds;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_background, container);

        ((TextView) rootView.findViewById(R.id.dialog_title)).setTypeface(FontHelper.getHelveticaNeueBold());

        mBackgrounds = rootView.findViewById(R.id.backgrounds);
        for (int i = 0; i < BACKGROUNDS.length; i++) {
            final int index = i;
            ImageView iv = new ImageView(getActivity());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(BACKGROUNDS[i]);
            iv.setOnClickListener(v -> onBackgroundClicked(index));
            // Each tile is 48 by 72 dp, in the same 2:3 shape as a card.
            mBackgrounds.addView(iv, Utils.getDIP(48), Utils.getDIP(72));
        }
        // Replaces the blank placeholder with the saved photo when one exists.
        if (BitmapHelper.getPhotoAppBackground() != null) {
            ((ImageView) mBackgrounds.getChildAt(PHOTO_INDEX)).setImageBitmap(BitmapHelper.getPhotoAppBackground());
        }
        updateSelection();

        CheckBox darken = rootView.findViewById(R.id.darken);
        darken.setTypeface(FontHelper.getHelveticaNeueMedium());
        darken.setChecked(Utils.getSimplePref("darken-background", false));
        // Toggling darkening stores the preference and triggers the same redraw broadcast as
        // choosing a background.
        darken.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.setSimplePref("darken-background", isChecked);
            requireActivity().sendBroadcast(new Intent("com.quabetra.spider.update_bkgnd_color"));
        });

        TextView done = rootView.findViewById(R.id.done);
        done.setTypeface(FontHelper.getHelveticaNeueMedium());
        done.setOnClickListener(v -> dismissAllowingStateLoss());

        Utils.setPopupDialog(this);
        return rootView;
    }

    /**
     * For example, with a photo already saved and green selected, the first tap on the photo tile
     * only selects it, and a second tap opens the picker to replace it.
     */
    private void onBackgroundClicked(int index) {
        // the photo is chosen when there is none yet or when it is tapped again
        if (index == PHOTO_INDEX && (BitmapHelper.getPhotoAppBackground() == null
                || Preferences.getBackgroundColorIndex() == PHOTO_INDEX)) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // When no app can handle picking an image the tap does nothing.
            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                requireActivity().startActivityForResult(intent, PICK_IMAGE);
            }
        } else {
            setBackground(index);
        }
    }

    private void setBackground(int index) {
        // The stored index is saved before the dimming and the broadcast, because both read the
        // selection back from Preferences.
        Preferences.setBackgroundColorIndex(index);
        updateSelection();
        requireActivity().sendBroadcast(new Intent("com.quabetra.spider.update_bkgnd_color"));
    }

    private void updateSelection() {
        for (int i = 0; i < mBackgrounds.getChildCount(); i++) {
            // The selected tile shows at full opacity and every other tile at 40%.
            mBackgrounds.getChildAt(i).setAlpha(i == Preferences.getBackgroundColorIndex() ? 1f : 0.4f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or empty results are ignored at either step.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == PICK_IMAGE) { // photo chosen
            // The crop screen saves to "app_background.png" in the app's files folder; its
            // filename not starting with "cardback" makes it frame to the screen's shape.
            Intent intent = new Intent(getActivity(), QuabetraActivity.class);
            intent.putExtra("classname", CropImageFragment.class.getName());
            intent.putExtra("imageuri", data.getData());
            intent.putExtra("filename", "app_background.png");
            requireActivity().startActivityForResult(intent, CROP_IMAGE);
        } else if (requestCode == CROP_IMAGE) { // photo cropped
            // The crop step returns a file Uri, so its path can be decoded directly.
            Uri imageUri = data.getParcelableExtra("uri");
            BitmapHelper.setPhotoAppBackground(BitmapFactory.decodeFile(imageUri.getPath()));
            ((ImageView) mBackgrounds.getChildAt(PHOTO_INDEX)).setImageBitmap(BitmapHelper.getPhotoAppBackground());
            setBackground(PHOTO_INDEX);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the registration set in onCreateView and tells the game the popup is gone;
        // without an activity there is no one to notify.
        Utils.setPopupDialog(null);
        if (getActivity() != null)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fixed size of 320 by 420 dp, or 400 by 460 dp on tablet layouts.
        int width = Utils.getDIP(320.0);
        int height = Utils.getDIP(420.0);
        if (Utils.isTabletLayout()) {
            width = Utils.getDIP(400.0);
            height = Utils.getDIP(460.0);
        }
        getDialog().getWindow().setLayout(width, height);

        // Transparent window background so only the layout's own drawing shows; tapping outside or
        // back closes it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }
}
