/*
 * Offers a share menu for the app and sends the chosen share through an Android intent. shareApp
 * first asks isFacebookInstalled whether any plain-text ACTION_SEND handler belongs to the
 * Facebook app. It then builds a four- or five-row dialog from that answer and maps the tapped row
 * to one of the private shareTo methods. Each of those methods builds and starts its own intent
 * from string resources. The Facebook and Twitter paths pick a store link by
 * QuabetraApp.isAmazon(), and failures reach Debugging.reportError either inside the method or
 * through the dialog's click handler.
 */
package com.quabetra.spider.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;

import java.util.List;

public class ShareHelper {

    /**
     * Needs a live Activity, since it is used for the dialog, the package queries and starting the
     * share intent; any exception while building or showing the dialog is reported and no dialog
     * appears.
     */
    public static void shareApp(final Activity activity) {
        try{
            boolean isFBInstalled = isFacebookInstalled(activity);
            CharSequence[] items = null;
            if (isFBInstalled) {
                items = new CharSequence[] {"Facebook", "Twitter", "Email", "SMS", "All Share Options"};
            } else {
                items = new CharSequence[] {"Twitter", "Email", "SMS", "All Share Options"};
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.share_title);
            // Copied into a final local so the anonymous click listener can read the Facebook
            // check made when the menu was built.
            final boolean fbInstalled = isFBInstalled;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    try{
                        // Without Facebook the list starts at Twitter
                        if (!fbInstalled) {
                            // Shifting by one lets both lists share the same case numbers; for
                            // example, without Facebook the user taps Email at row 1, the index
                            // becomes 2 and case 2 sends the email.
                            index++;
                        }
                        switch(index) {
                            case 0:
                                shareToFacebook(activity, R.string.share_subject, R.string.share_body);
                                break;
                            case 1:
                                shareToTwitter(activity, R.string.share_subject, R.string.share_body, R.string.share_body_no_url);
                                break;
                            case 2:
                                shareToEmail(activity, R.string.share_subject, R.string.share_body);
                                break;
                            case 3:
                                shareToSMS(activity, R.string.share_subject, R.string.share_body);
                                break;
                            case 4:
                                shareToOther(activity, R.string.share_subject, R.string.share_body);
                                break;
                        }
                        // Reached only when the chosen share method returns normally; the Twitter,
                        // email, SMS and chooser methods have no catch of their own, so an
                        // exception from their startActivity rises to the catch below, which
                        // reports it and skips this call.
                        dialog.dismiss();
                    }
                    catch(Exception e){
                        Debugging.reportError(e);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch(Exception e){
            Debugging.reportError(e);
        }
    }

    /**
     * Queries every activity that accepts a plain-text ACTION_SEND and returns true as soon as one
     * package name, lowercased, starts with the Facebook app's package prefix; an empty query
     * result gives false.
     */
    public static boolean isFacebookInstalled(Activity activity) {
        boolean facebookInstalled = false;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo app : activityList) {
            if(app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
                shareIntent.setPackage(app.activityInfo.packageName);
                facebookInstalled = true;
                break;
            }
        }
        return facebookInstalled;
    }

    private static void shareToFacebook(Activity activity, int subjectId, int bodyId) {
        try {
            // Defaults to the Play Store listing; the Amazon store link replaces it when
            // QuabetraApp.isAmazon() is true, and this link is the text that gets shared.
            String url = "https://play.google.com/store/apps/details?id=com.quabetra.spider";
            if (QuabetraApp.isAmazon()){
                url = "http://www.amazon.com/gp/mas/dl/android?p=com.quabetra.spider";
            }

            Intent facebookIntent = new Intent(Intent.ACTION_SEND);
            facebookIntent.setType("text/plain");
            facebookIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

            // Repeats the Facebook lookup against this intent so that, when the app is found,
            // setPackage sends the intent straight to it instead of to a chooser.
            boolean facebookInstalled = false;
            PackageManager pm=activity.getPackageManager();
            List<ResolveInfo> activityList = pm.queryIntentActivities(facebookIntent, 0);
            for (final ResolveInfo app : activityList) {
                if ((app.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana"))) {
                    facebookIntent.setPackage(app.activityInfo.packageName);
                    facebookInstalled = true;
                    break;
                }
            }

            // Without the app, falls back to a VIEW intent on Facebook's web sharer page with the
            // store link as its u parameter, opened by whatever handles web links.
            if (!facebookInstalled) {
                String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u="+url;
                facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
            }
            activity.startActivity(facebookIntent);
        }
        catch(Exception e){
            Debugging.reportError(e);
        }
    }

    private static void shareToTwitter(Activity activity, int subjectId, int bodyId, int bodyNoUrlId) {
        String body = activity.getString(bodyId);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectId));
        i.putExtra(Intent.EXTRA_TEXT, body);
        try {
            // getPackageInfo throws when the Twitter package is not installed, which sends control
            // to the catch; otherwise the intent is pinned to the Twitter composer activity and
            // carries the subject and body as extras.
            activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
            i.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
        }
        catch(Exception e) {
            // If Twitter app not found, revert to using the twitter site
            String url = "http://www.twitter.com/intent/tweet?url={url}&text="+Uri.encode(activity.getString(bodyNoUrlId));
            // The {url} placeholder is replaced with the store link matching isAmazon(), while the
            // text parameter carries the no-URL body encoded with Uri.encode.
            if (QuabetraApp.isAmazon()) {
                url = url.replace("{url}", "http://www.amazon.com/gp/mas/dl/android?p=com.quabetra.spider");
            }
            else {
                url = url.replace("{url}", "https://play.google.com/store/apps/details?id=com.quabetra.spider");
            }
            i.setData(Uri.parse(url));
        }
        // Started outside the try, so a missing composer or browser raises to shareApp's click
        // handler rather than being caught here.
        activity.startActivity(i);
    }

    private static void shareToEmail(Activity activity, int subjectId, int bodyId) {
        // Of all the share paths only email logs the sharedApp event, and it logs before the email
        // is built, so it counts attempts rather than completed sends.
        QuabetraApp.logEvent("sharedApp", null);
        String body = activity.getString(bodyId);
        EmailIntentBuilder.from(activity).
                             subject(activity.getString(subjectId)).
                             body(body).start();
    }

    private static void shareToSMS(Activity activity, int subjectId, int bodyId) {
        String body = activity.getString(bodyId);
        Intent smsIntent = new Intent(Intent.ACTION_SEND);
        try {
            // getDefaultSmsPackage may return null when no default SMS app is set; the intent then
            // stays unpinned and any plain-text handler can receive it.
            String defaultApp = Telephony.Sms.getDefaultSmsPackage(activity);
            if (defaultApp != null) {
                smsIntent.setPackage(defaultApp);
            }
        }
        catch(Exception ignored) {
            // in case SMS is not supported
        }

        smsIntent.setType("text/plain");
        // The body goes in the sms_body extra rather than EXTRA_TEXT.
        smsIntent.putExtra("sms_body", body);
        activity.startActivity(Intent.createChooser(smsIntent, activity.getString(R.string.share_title)));
    }

    /**
     * Used for the last menu row: a generic plain-text send with subject and body, shown through
     * the system chooser titled with share_title so the user can pick any installed app.
     */
    private static void shareToOther(Activity activity, int subjectId, int bodyId) {
        String body = activity.getString(bodyId);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, activity.getString(subjectId));
        i.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share_title)));
    }

}
