/*
 * Generic message popup driven entirely by its arguments: optional title, message text, one or two
 * buttons with optional labels and a fixed second-button width, and optional pixel width and
 * height. A button press reports the request code and button number (1 or 2) to the callback, then
 * dismisses. Popups can nest: each one remembers the popup registered in Utils when its view is
 * created and restores it on dismiss. popup_closed is broadcast only when no earlier popup
 * remains.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.helper.FontHelper;

public class Message extends BaseDialogFragment<Message.MessageButtonListener> {

    /**
     * The popup that was registered when this one's view was created; restored on dismiss so an
     * outer popup stays registered.
     */
    private DialogFragment mPrevPopup;

    public interface MessageButtonListener {
        void onButtonClicked(int requestCode, int button);
    }

    /**
     * Only the request code is set here; callers add title, message and button arguments to the
     * returned bundle before showing.
     */
    public static Message newInstance(int requestCode) {
        Bundle args = new Bundle();
        args.putInt("request-code", requestCode);
        Message message = new Message();
        message.setArguments(args);
        return message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_message, container);
        Bundle args = getArguments();

        TextView title = rootView.findViewById(R.id.dialog_title);
        title.setTypeface(FontHelper.getHelveticaNeueBold());
        if (args.getString("title") == null) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(args.getString("title"));
        }

        TextView message = rootView.findViewById(R.id.dialog_message);
        message.setTypeface(FontHelper.getHelveticaNeueMedium());
        message.setText(args.getString("message"));

        TextView button1 = rootView.findViewById(R.id.button1);
        button1.setTypeface(FontHelper.getHelveticaNeueMedium());
        // Without "button1-text" the first button shows the app's OK string.
        button1.setText(args.getString("button1-text", getString(R.string.message_ok)));
        button1.setOnClickListener(v -> onButton(1));

        TextView button2 = rootView.findViewById(R.id.button2);
        button2.setTypeface(FontHelper.getHelveticaNeueMedium());
        // No "button2-text" means a single-button popup; the hidden button gets no click listener.
        if (args.getString("button2-text") == null) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setText(args.getString("button2-text"));
            button2.setOnClickListener(v -> onButton(2));
        }
        // A positive width fixes the second button's size in pixels and drops its weight, so it no
        // longer shares leftover space.
        if (args.getInt("button2-width") > 0) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) button2.getLayoutParams();
            lp.width = args.getInt("button2-width");
            lp.weight = 0;
        }

        mPrevPopup = Utils.getPopupDialog(); // the popup open when this one shows, not when it was made
        Utils.setPopupDialog(this);
        return rootView;
    }

    private void onButton(int button) {
        // answer before the dismiss's popup_closed resumes the game (an ended game would be replayed)
        if (dialogCallback != null)
            dialogCallback.onButtonClicked(getArguments().getInt("request-code"), button);
        dismissAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogAnimation;
        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Restoring the previous popup rather than clearing it keeps isPopupOpen true while an
        // outer popup is still showing.
        Utils.setPopupDialog(mPrevPopup);
        if (mPrevPopup == null && getActivity() != null)
            getActivity().sendBroadcast(new Intent("com.quabetra.spider.popup_closed"));
        super.onDismiss(dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Defaults are 300 dp wide (400 dp on tablets) and 200 dp tall; the "width" and "height"
        // arguments, in pixels, override them.
        int width = Utils.getDIP(Utils.isTabletLayout() ? 400 : 300);
        getDialog().getWindow().setLayout(getArguments().getInt("width", width),
                getArguments().getInt("height", Utils.getDIP(200)));

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside do not close it, so the callback always receives a button number.
        getDialog().setCanceledOnTouchOutside(false);

        // Block back button: every close goes through a button
        getDialog().setCancelable(false);
    }
}
