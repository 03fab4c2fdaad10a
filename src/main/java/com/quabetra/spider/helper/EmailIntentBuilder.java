/*
 * Fluent builder for a mailto email draft. to, subject and body set fields that default to empty,
 * and start() builds an ACTION_SENDTO intent and launches it.
 */
package com.quabetra.spider.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailIntentBuilder {

    private final Context mContext;
    private String mTo = "";
    private String mSubject = "";
    private String mBody = "";

    private EmailIntentBuilder(Context context) {
        mContext = context;
    }

    public static EmailIntentBuilder from(Context context) {
        return new EmailIntentBuilder(context);
    }

    public EmailIntentBuilder to(String to) {
        mTo = to;
        return this;
    }

    public EmailIntentBuilder subject(String subject) {
        mSubject = subject;
        return this;
    }

    public EmailIntentBuilder body(String body) {
        mBody = body;
        return this;
    }

    public void start() {
        // Each part is percent-encoded, so "a&b" in the body becomes a%26b and cannot split the
        // query; subject and body are also added as extras.
        Uri uri = Uri.parse("mailto:" + Uri.encode(mTo) + "?subject=" + Uri.encode(mSubject) + "&body=" + Uri.encode(mBody));
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mBody);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no mail app
        }
    }
}
