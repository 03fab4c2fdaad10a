/*
 * Reads the picture from the "imageuri" argument, or from the "imageresourceid" resource when no
 * Uri is given, and shows it in a fitted frame. Save crops the centre of the full bitmap to the
 * frame's height-to-width ratio and writes it as a PNG under the "filename" argument. It then
 * returns the file Uri to the hosting activity with RESULT_OK before finishing. Cancel finishes
 * without a result.
 */
package com.quabetra.spider.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.FontHelper;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the picture inside a fixed, centred frame (card shaped for card backs, screen shaped
 * for the app background) and saves the framed part as PNG in the app's files folder.
 */
public class CropImageFragment extends Fragment {

    /**
     * Null when loading failed; save then does nothing and the screen stays open.
     */
    private Bitmap mBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_crop_image, container, false);
        Bundle args = requireArguments();
        try {
            Uri uri = args.getParcelable("imageuri");
            // The stream is opened only for a Uri; with a resource id the bitmap is decoded from
            // resources instead.
            InputStream in = uri != null ? requireActivity().getContentResolver().openInputStream(uri) : null;
            mBitmap = uri != null
                    ? BitmapFactory.decodeStream(in)
                    : BitmapFactory.decodeResource(getResources(), args.getInt("imageresourceid"));
            if (in != null) in.close();
        } catch (Exception e) {
            Debugging.reportError(e);
        }

        // frame: 2:3 like a card, or the screen's shape for the background
        float aspect = args.getString("filename").startsWith("cardback")
                ? 1.5f : (float) Utils.getScreenHeight() / Utils.getScreenWidth();
        // The frame starts at three quarters of the screen width and shrinks so its height stays
        // within 70% of the screen height. For example, on a 1080 by 1920 screen a card frame is
        // 810 by 1215. A background frame (ratio about 1.78) would be 1440 tall, so it shrinks to
        // about 756 by 1344.
        int width = Utils.getScreenWidth() * 3 / 4;
        if (width * aspect > Utils.getScreenHeight() * 0.7f)
            width = (int) (Utils.getScreenHeight() * 0.7f / aspect);
        ImageView image = rootView.findViewById(R.id.crop_image);
        image.getLayoutParams().width = width;
        // Aspect is height over width, so the frame's height follows from its width.
        image.getLayoutParams().height = (int) (width * aspect);
        image.setImageBitmap(mBitmap);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(Utils.getDIP(2), Color.WHITE);
        image.setBackground(frame);

        TextView cancel = rootView.findViewById(R.id.cancel);
        cancel.setTypeface(FontHelper.getHelveticaNeueMedium());
        cancel.setOnClickListener(v -> requireActivity().finish());

        TextView save = rootView.findViewById(R.id.save);
        save.setTypeface(FontHelper.getHelveticaNeueMedium());
        // "filename" must be present in the arguments, since both the frame ratio and the save
        // read it.
        save.setOnClickListener(v -> save(args.getString("filename"), aspect));
        return rootView;
    }

    // save the centred part of the picture that has the frame's shape
    private void save(String filename, float aspect) {
        if (mBitmap == null)
            return;
        // Takes the full width first and, if the height that gives is too tall, the full height
        // instead. For example, a 3000 by 2000 photo cropped for a card (1.5) needs 4500 rows, so
        // it becomes 1333 by 2000 starting 833 pixels from the left.
        int w = mBitmap.getWidth();
        int h = (int) (w * aspect);
        if (h > mBitmap.getHeight()) {
            h = mBitmap.getHeight();
            w = (int) (h / aspect);
        }
        Bitmap cropped = Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - w) / 2, (mBitmap.getHeight() - h) / 2, w, h);
        // Crops wider than the screen are scaled down to screen width at the same ratio; in that
        // example 1333 wide becomes 1080 by 1620 on a 1080-wide screen.
        if (w > Utils.getScreenWidth())
            cropped = Bitmap.createScaledBitmap(cropped, Utils.getScreenWidth(), (int) (Utils.getScreenWidth() * aspect), true);

        Activity activity = requireActivity();
        try (OutputStream out = activity.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            Intent data = new Intent();
            data.putExtra("uri", Uri.fromFile(activity.getFileStreamPath(filename)));
            // The result is set only after the PNG has been written; on a failure the activity
            // still finishes, and the caller sees a cancelled result.
            activity.setResult(Activity.RESULT_OK, data);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
        activity.finish();
    }
}
