/*
 * Shows a bottom-anchored dialog that renders an HTML asset, named by the "filename" argument, in
 * a WebView, with an optional title from the "title" argument. The asset's {css-style} placeholder
 * is replaced with a stylesheet that is loaded once, has @WIDTH filled in according to device
 * size, and is kept in a static field for later dialogs. The dialog registers itself through
 * Utils.setPopupDialog when its view is created and clears that registration on dismiss.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.FontHelper;

import java.io.InputStream;

public class HtmlInfo extends BaseDialogFragment<BaseDialogFragment.NoInterface> {

    /**
     * Shared by every instance for the life of the process, so the width chosen on the first load
     * is reused by later dialogs.
     */
    private static String cssStyleSheet;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Width in the phone stylesheet unless the checks below change it.
        int screenWidth = 320;
        View view = inflater.inflate(R.layout.dialog_htmlinfo, container);
        // Any failure in this block, such as a missing argument or asset, is reported, and the
        // view is still returned and registered.
        try {
            // Customize all text elements
            String title = getArguments().getString("title");
            if (!Utils.isNullOrEmpty(title)) {
                TextView textTitle = (TextView) view.findViewById(R.id.title);
                textTitle.setTypeface(FontHelper.getHelveticaNeueBold());
                textTitle.setText(title);
            }

            TextView done = (TextView) view.findViewById(R.id.done);
            done.setTypeface(FontHelper.getHelveticaNeueMedium());
            TextView altButton = (TextView) view.findViewById(R.id.alt_button);
            altButton.setTypeface(FontHelper.getHelveticaNeueMedium());
            
            // Grab a handle on  web view and display help
            String fileName = getArguments().getString("filename");
            AssetManager assets = QuabetraApp.getAppContext().getAssets();
            InputStream source = assets.open(fileName);
            String html = Utils.convertStreamToString(source);
            source.close();
            
            if (Utils.isNullOrEmpty(cssStyleSheet)) {
                // Example: a smallest width of 340dp uses 276 with the phone stylesheet. A tablet
                // layout always uses 480 with the tablet stylesheet, whatever its width.
                if (Utils.getSwDp() < 360) {
                    screenWidth = 276;
                }
                InputStream styleSource = assets.open("html/rules/quabetra.css");
                if (Utils.isTabletLayout()) {
                    screenWidth = 480;
                    // The phone stylesheet stream opened just above is closed before the tablet
                    // one replaces it.
                    styleSource.close();
                    styleSource = assets.open("html/rules/quabetra-ipad.css");
                }
                
                String css = Utils.convertStreamToString(styleSource);
                styleSource.close();
                // Every "@WIDTH" token in the stylesheet is replaced by the chosen width.
                cssStyleSheet = css.replace("@WIDTH", Integer.toString(screenWidth));
            }

            // Render the html document
            String document = html.replace("{css-style}", cssStyleSheet);

            WebView webContent = (WebView) view.findViewById(R.id.web_content);
            // With this base URL, relative links in the HTML resolve to files inside the app's
            // assets.
            webContent.loadDataWithBaseURL("file:///android_asset/", document, "text/html", "UTF-8", "");
            webContent.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            
            // Close the dialog when done is clicked
            view.findViewById(R.id.done).setOnClickListener(v -> dismissAllowingStateLoss());
        } catch (Exception e) {
            Debugging.reportError(e);
        }
        
        // Register this dialog as the active popup
        Utils.setPopupDialog(this);
        return view;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Apply slide animation on windows to move 
        // it up/down from the bottom of the screen
        dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
        
        return dialog;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Compute the dialog size different for each device type and orientation
        int maxWidth = Utils.getDIP(320);
        int maxHeight = getScreenHeight();
        if (Utils.isPortrait())
            maxHeight -= Utils.getDIP(24);
        // Same sizing as the stats dialog: 320dp wide on phones and 480dp on tablets, with 24dp
        // taken off the height in portrait and another 24dp on xlarge tablets in portrait.
        // Touching outside closes this dialog.
        if (Utils.isTabletLayout()) {
            maxWidth = Utils.getDIP(480);
            if (Utils.isXLargeLayout() && Utils.isPortrait())
                maxHeight -= Utils.getDIP(24);
        }
        
        // Move the dialog to the bottom of the screen and set its width/height
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setLayout(maxWidth, maxHeight);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        // Close dialog when touched outside
        getDialog().setCanceledOnTouchOutside(true);
        
        // Implement the back key to close the dialog
        getDialog().setCancelable(true);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Undoes the registration made in onCreateView.
        Utils.setPopupDialog(null);
        super.onDismiss(dialog);
    }
    
}
