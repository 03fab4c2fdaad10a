/*
 * Shows the second safeguard dialog, where the user enters a key for a pending email address and
 * sends it to the server for verification. onCreateView wires the done, cancel and connect
 * buttons. Connect checks the key locally, then queues a VerifyLink request whose listener updates
 * Preferences on success. The cancel confirmation and the success popup are Message dialogs that
 * target this fragment, so their answers come back through onButtonClicked, told apart by the two
 * request codes. A key passed in the arguments under linkId is filled in and submitted
 * automatically, and the keyboard is raised shortly after the view is built.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.RunnableHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.LinkEmail;
import com.quabetra.spider.server.ServerBase;
import com.quabetra.spider.server.VerifyLink;

public class SafeguardStep2 extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener
{
    /**
     * Request codes given to Message.newInstance. onButtonClicked switches on them to tell the
     * cancel confirmation from the success popup.
     */
    private static final int REQUEST_CANCEL_SAFEGUARD = 100;
    private static final int REQUEST_SAFEGUARD_COMPLETE = 101;

    /**
     * Kept so that delayed runnables and onButtonClicked can still reach the views after
     * onCreateView has returned.
     */
    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.activity_safeguard_step2, container);
        final EditText keyTextField = (EditText) mRootView.findViewById(R.id.search);
        TextView cancelButton = (TextView) mRootView.findViewById(R.id.cancel);
        TextView connectButton = (TextView) mRootView.findViewById(R.id.connect);
        TextView text = (TextView) mRootView.findViewById(R.id.title);
        text.setTypeface(FontHelper.getHelveticaNeueBold());
        text = (TextView) mRootView.findViewById(R.id.text1);
        text.setTypeface(FontHelper.getHelveticaNeueMedium());
        text = (TextView) mRootView.findViewById(R.id.text2);
        text.setTypeface(FontHelper.getHelveticaNeueMedium());

        TextView doneButton = (TextView) mRootView.findViewById(R.id.done);
        doneButton.setTypeface(FontHelper.getHelveticaNeueMedium());
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The keyboard is hidden before dismissing, so it is not left open for a field
                // that is going away.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyTextField.getWindowToken(), 0);

                dismissAllowingStateLoss();
            }
        });

        Bundle args = getArguments();
        if (args != null)
        {
            String linkId = args.getString("linkId");
            if (!TextUtils.isEmpty(linkId))
            {
                keyTextField.setText(linkId);

                // A key passed in from a link is submitted automatically
                QuabetraApp.postRunnable(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs 500 ms later, after onCreateView has attached the connect listener
                        // further down. The button is found again through mRootView because the
                        // local connectButton is not final.
                        mRootView.findViewById(R.id.connect).performClick();
                    }
                }, 500);
            }
        }

        // AllCaps upper-cases typed input, so keys entered by hand match the case of the server's
        // keys regardless of keyboard state.
        keyTextField.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        keyTextField.requestFocus(View.FOCUS_DOWN);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Worked case: a phone layout gets 240 dip and a tablet 280 dip. A phone with a
                // smallest width of 360 dp or more also ends at 240, the same as the default.
                int height = Utils.getDIP(240);
                if (Utils.isTabletLayout())
                    height = Utils.getDIP(280);
                else if (Utils.getSwDp() >= 360)
                    height = Utils.getDIP(240);

                Message message = Message.newInstance(REQUEST_CANCEL_SAFEGUARD);
                Bundle args = message.getArguments();
                // The confirmation is shown only when Message.newInstance supplies an arguments
                // bundle to fill.
                if (args != null)
                {
                    String emailAddress = Preferences.getPendingEmailAddress();
                    // The {email} placeholder in the string resource is replaced with the pending
                    // address, so the user sees which address cancelling abandons.
                    args.putString("message", getString(R.string.safeguard_step2_cancel_message).replace("{email}", emailAddress));
                    args.putString("title", getString(R.string.safeguard_step2_button1_text) + "?");
                    args.putString("button1-text", getString(R.string.yes));
                    args.putString("button2-text", getString(R.string.no));
                    args.putInt("height", height);

                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keyTextField.getWindowToken(), 0);

                    // Targeting this fragment routes the yes/no answer to onButtonClicked with
                    // REQUEST_CANCEL_SAFEGUARD.
                    message.setTargetFragment(SafeguardStep2.this, 0);
                    message.show(getActivity().getSupportFragmentManager(), "message");
                }
            }
        });
        connectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String key = keyTextField.getText().toString();
                boolean validKey = isValidSafeGuardKey(key);

                if (validKey)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keyTextField.getWindowToken(), 0);

                    VerifyLink verifyLink = new VerifyLink(key, new SimpleHttpListener()
                    {
                        @Override
                        public void onFinishedProgress(ServerBase request, int statusCode)
                        {
                            // The response can arrive after the dialog has been dismissed or
                            // detached. In that case getString and the fragment manager cannot be
                            // used, so the result is dropped.
                            if (getActivity() == null || !isAdded())
                                return;

                            if (request.isResponseError())
                            {
                                showRequestError(request, statusCode);
                            }
                            else
                            {
                                if (request instanceof VerifyLink)
                                {
                                    // On success the connect-safeguard flag is cleared and the
                                    // pending address is promoted to the match-play address. The
                                    // pending address is read before it is set to null, so this
                                    // order must be kept.
                                    Utils.setSimplePref("connect-safeguard", false);
                                    Preferences.setMatchPlayEmailAddress(Preferences.getPendingEmailAddress());
                                    Preferences.setPendingEmailAddress(null);
                                    Preferences.setEmailVerified(true);
                                }
                                else if (request instanceof LinkEmail)
                                {
                                    // Shown with REQUEST_SAFEGUARD_COMPLETE, so pressing its
                                    // button reaches onButtonClicked, which dismisses this dialog.
                                    Message success = Message.newInstance(REQUEST_SAFEGUARD_COMPLETE);
                                    Bundle args = success.getArguments();
                                    if (args != null)
                                    {
                                        int height = Utils.getDIP(240);
                                        if (Utils.isTabletLayout())
                                            height = Utils.getDIP(320);
                                        args.putInt("height", height);
                                        args.putString("title", "Success");
                                        args.putString("message", getString(R.string.safeguard_step2_verified_message));
                                        success.setTargetFragment(SafeguardStep2.this, 0);
                                        success.show(getActivity().getSupportFragmentManager(), "popup");
                                    }
                                }
                            }
                        }
                    });
                    // The request is queued with a descriptive tag. The listener above runs when
                    // it finishes.
                    RunnableHelper.getInstance().pushRequest(verifyLink, "SafeguardStep2.verifyLink");
                }
                else
                {
                    // The key is too short or empty. A plain error popup is shown with no target
                    // or request code, and this dialog stays open so the user can correct the key.
                    int height = Utils.getDIP(200);
                    if (Utils.isTabletLayout())
                        height = Utils.getDIP(240);

                    Bundle args = new Bundle();
                    args.putString("title", "Error");
                    args.putString("message", getString(R.string.safeguard_step2_safeguardkey_warning));
                    args.putInt("height", height);

                    Message message = new Message();
                    message.setArguments(args);
                    message.show(getActivity().getSupportFragmentManager(), "popup");
                }
            }
        });

        // Waits 300 ms so the dialog window and focused field exist before the keyboard is forced
        // open. It checks attachment first because the dialog may already be gone.
        QuabetraApp.postRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() == null || !isAdded())
                    return;

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(keyTextField, InputMethodManager.SHOW_FORCED);
            }
        }, 300);

        return mRootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Setting the slide animation on the window attributes makes the dialog slide in and out
        // instead of using the default dialog transition.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.windowAnimations = R.style.SlideDialogAnimation;

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The window is sized here because the dialog window exists by this point. Phone is
        // 320x500 dip and tablet is 480x750 dip.
        int width = Utils.getDIP(320);
        int height = Utils.getDIP(500);
        if (Utils.isTabletLayout())
        {
            width = Utils.getDIP(480);
            height = Utils.getDIP(750);
        }

        getDialog().getWindow().setLayout(width, height);
        // A transparent window background means only the inflated layout's own drawing is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Tapping outside or pressing back closes the dialog directly. This path skips the cancel
        // confirmation, so the pending email address is left unchanged.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
    }

    private boolean isValidSafeGuardKey(String key)
    {
        // Null or empty input is rejected before length is read. For example, "ABC12" (5 chars)
        // fails and "ABC123" (6 chars) passes.
        if (TextUtils.isEmpty(key))
            return false;

        return key.length() >= 6;
    }

    @Override
    public void onButtonClicked(int requestCode, int buttonType)
    {
        switch (requestCode)
        {
            case REQUEST_CANCEL_SAFEGUARD:
                // Button type 1 is the first button, labelled yes. Confirming drops the pending
                // address and closes the dialog.
                if (buttonType == 1)
                {
                    Preferences.setPendingEmailAddress(null);

                    dismissAllowingStateLoss();
                }
                else
                {
                    // Answering no returns the user to key entry. The field is found again through
                    // mRootView because the one from onCreateView is out of scope, and the 100 ms
                    // delay lets the popup close first.
                    QuabetraApp.postRunnable(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getActivity() == null || !isAdded())
                                return;

                            EditText keyTextField = (EditText) mRootView.findViewById(R.id.search);
                            keyTextField.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(keyTextField, InputMethodManager.SHOW_FORCED);
                        }
                    }, 100);
                }
                break;
            case REQUEST_SAFEGUARD_COMPLETE:
                // The user acknowledged the success popup, so the safeguard flow ends by closing
                // this dialog as well.
                dismissAllowingStateLoss();
                break;
        }
    }
}
