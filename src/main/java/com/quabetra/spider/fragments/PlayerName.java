/*
 * Dialog for renaming the player. The field starts with the current username, and Save runs a
 * two-step server exchange: first CheckUsername, then SetUsername if the name is free. Both
 * requests run on new threads and report back to onFinishedProgress. That method reads the pending
 * name from mNewName and writes the outcomes into the message view. A SetUsername that succeeds
 * closes the dialog and tells the host the new name.
 */
package com.quabetra.spider.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.server.CheckUsername;
import com.quabetra.spider.server.HttpRequestListener;
import com.quabetra.spider.server.ServerBase;
import com.quabetra.spider.server.SetUsername;

public class PlayerName extends BaseDialogFragment<PlayerName.PlayerNameChangedListener> implements HttpRequestListener {

    private TextView mMessage;
    /**
     * Trimmed name from the latest Save. A later Save overwrites it, so replies still in flight
     * then act on the newer name.
     */
    private String mNewName;

    public interface PlayerNameChangedListener {
        void onNameChanged(String name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_message, container);

        TextView title = rootView.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        title.setText(R.string.playername_title);

        mMessage = rootView.findViewById(R.id.dialog_message);
        mMessage.setTypeface(FontHelper.getHelveticaNeueMedium());
        mMessage.setText(R.string.playername_message);

        final EditText name = rootView.findViewById(R.id.name);
        name.setTypeface(FontHelper.getHelveticaNeueRegular());
        name.setVisibility(View.VISIBLE);
        name.setText(Utils.getUsername());

        TextView cancel = rootView.findViewById(R.id.button1);
        cancel.setTypeface(FontHelper.getHelveticaNeueMedium());
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());

        TextView save = rootView.findViewById(R.id.button2);
        save.setTypeface(FontHelper.getHelveticaNeueMedium());
        save.setText(R.string.button_save);
        save.setOnClickListener(v -> {
            // Trimming means " ab " counts as "ab". A name equal to the current one just closes
            // the dialog, and an empty one does nothing.
            mNewName = name.getText().toString().trim();
            if (mNewName.equals(Utils.getUsername()))
                dismissAllowingStateLoss();
            else if (!mNewName.isEmpty())
                new Thread(new CheckUsername(mNewName, this)).start();
        });
        return rootView;
    }

    @Override
    public void onFinishedProgress(ServerBase server, int status) {
        // Replies that arrive after the dialog has been dismissed or detached are dropped.
        if (getActivity() == null || !isAdded())
            return;
        // Branch order matters. A SetUsername duplicate is reported as taken before its error flag
        // is checked, and a CheckUsername with an error falls through to showRequestError.
        if (server instanceof CheckUsername && !server.isResponseError()) {
            if (((CheckUsername) server).isAvailable()) {
                new Thread(new SetUsername(mNewName, this)).start();
            } else {
                mMessage.setText(R.string.playername_taken);
            }
        } else if (server instanceof SetUsername && ((SetUsername) server).isDuplicateUser()) {
            mMessage.setText(R.string.playername_taken);
        } else if (server.isResponseError()) {
            showRequestError(server, status);
        } else {
            // Closes first, then hands the saved name to the host.
            dismissAllowingStateLoss();
            if (dialogCallback != null)
                dialogCallback.onNameChanged(mNewName);
        }
    }

    /**
     * No progress indicator is shown while a request runs.
     */
    @Override
    public void onStartProgress(ServerBase server) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 300 by 240 dip on phones, 400 by 300 on tablet layouts.
        int w = Utils.getDIP(300);
        int h = Utils.getDIP(240);

        if (Utils.isTabletLayout()) {
            w = Utils.getDIP(400);
            h = Utils.getDIP(300);
        }

        getDialog().getWindow().setLayout(w, h);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside taps do not close this dialog, unlike the other dialogs here; the back key still
        // does.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);
    }
}
