/*
 * Handles the first step of linking an email address to the account: the user types an address and
 * presses Send. CheckEmail runs first. If the address belongs to a different existing account, a
 * yes/no Message asks whether to replace it, and the answer returns through onButtonClicked.
 * Otherwise, or after yes, VerifyEmail runs; on success it stores the pending address as
 * unverified, dismisses and opens SafeguardStep2. The keyboard is hidden before popups or
 * dismissal and shown again through a delayed post.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quabetra.spider.Debugging;
import com.quabetra.spider.R;
import com.quabetra.spider.QuabetraApp;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.RunnableHelper;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.CheckEmail;
import com.quabetra.spider.server.ServerBase;
import com.quabetra.spider.server.VerifyEmail;

import java.net.HttpURLConnection;

public class SafeguardStep1 extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener{

	/**
	 * Request code given to the replace-account Message and matched in onButtonClicked.
	 */
	private static final int REQUEST_REPLACE_ACCOUNT = 100;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_safeguard_step1, container);
		final EditText search = (EditText) view.findViewById(R.id.search);
		TextView send = (TextView) view.findViewById(R.id.send);
		
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setTypeface(FontHelper.getHelveticaNeueBold());
		
		TextView text1 = (TextView) view.findViewById(R.id.text1);
		text1.setTypeface(FontHelper.getHelveticaNeueMedium());
		// On screens where Utils.getSwDp() is below 360, the intro text shrinks to 14 sp.
		if (Utils.getSwDp() < 360) text1.setTextSize(14);
		
		TextView done = (TextView) view.findViewById(R.id.done);
		done.setTypeface(FontHelper.getHelveticaNeueMedium());
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(search);
				dismissAllowingStateLoss();
			}
		});
		
		send.setTypeface(FontHelper.getHelveticaNeueMedium());
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = search.getText().toString();
				
				if (Utils.isValidEmail(email)){
					RunnableHelper.getInstance().pushRequest(new CheckEmail(email, new SimpleHttpListener(){
						@Override
						public void onFinishedProgress(ServerBase request, int statusCode) {
							if (getActivity() == null || !isAdded()){
								return;
							}
							
							CheckEmail checkEmail = (CheckEmail) request;
							if (request.isResponseError()){
								showRequestError(request, statusCode);
							} else {
								// The replace prompt appears only for an address that has an
								// account which is not the current one. A new address or the same
								// account goes straight to verification.
								if (checkEmail.emailHasAccount() && !checkEmail.isSameAccount()){
									int h = Utils.getDIP(320);
									if (Utils.isTabletLayout()) h = Utils.getDIP(380);
									
									Message message = Message.newInstance(REQUEST_REPLACE_ACCOUNT);
									Bundle args = message.getArguments();
									if (args != null) {
										// The placeholder is filled with the typed address, not
										// the stored one.
										args.putString("message", getString(R.string.safeguard_replace_account_message).replace("{email}", email)); 
										args.putString("title", getString(R.string.safeguard_replace_account_title));
										args.putString("button1-text", getString(R.string.yes));
										args.putString("button2-text", getString(R.string.no));
										args.putInt("height", h);
										
										message.setTargetFragment(SafeguardStep1.this, 0);
										message.show(getActivity().getSupportFragmentManager(), "message");
										hideSoftKeyboard(search);
									}
								} else {
									sendVerificationEmail(email);
								}
							}
						}
					}));
				} else {
					int h = Utils.getDIP(200);
					// The invalid-address popup is 200 dip tall, or 280 dip on a tablet layout.
					if (Utils.isTabletLayout()) h = Utils.getDIP(280);
					
					Bundle args = new Bundle();
					args.putString("title", "Error");
					args.putString("message", getString(R.string.safeguard_step1_email_warning));					
					args.putInt("height", h);
					
					Message message = new Message();
					message.setArguments(args);
					message.show(getActivity().getSupportFragmentManager(), "popup");
				}
			}
		});
		
		search.requestFocus(View.FOCUS_DOWN);
		// The keyboard is shown after a 300 ms delay, following requestFocus on the search field.
		showSoftKeyboard(search);
		return view;
	}
	
	private void sendVerificationEmail(final String email){
		// getView() must still return the layout here; both callers reach this only after an
		// attachment check or inside a try block. The keyboard comes back because the replace
		// prompt hid it.
		View search = getView().findViewById(R.id.search);
		showSoftKeyboard(search);
		
		RunnableHelper.getInstance().pushRequest(new VerifyEmail(email, new SimpleHttpListener(){
			@Override
			public void onFinishedProgress(ServerBase request, int statusCode) {
				// Checking attachment before anything else keeps getString and getActivity from
				// running on a detached fragment.
				if (getActivity() == null || !isAdded()){
					return;
				}
				
				if (request.isResponseError()){
					String responseString = request.getResponeString();
					if (TextUtils.isEmpty(responseString)){
						responseString = statusCode + ": ";
						if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) responseString += "Internal server error";
					}
					
					// The error popup is 200 dip tall, with no tablet variant.
					int h = Utils.getDIP(200);
					
					Bundle args = new Bundle();
					args.putString("title", "Error");
					args.putString("message", responseString);					
					args.putInt("height", h);
					
					Message message = new Message();
					message.setArguments(args);
					message.show(getActivity().getSupportFragmentManager(), "popup");
				} else {
					Preferences.setPendingEmailAddress(email);
					Preferences.setEmailVerified(false);
					
					dismissAllowingStateLoss();
					
					new SafeguardStep2().show(getActivity().getSupportFragmentManager(), "popup");
				}
			}
		}));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fixed size of 320 by 500 dip, or 480 by 750 dip on a tablet layout.
		int w = Utils.getDIP(320);
		int h = Utils.getDIP(500);
		if (Utils.isTabletLayout()) {
			w = Utils.getDIP(480);
			h = Utils.getDIP(750);
		}
		
		getDialog().getWindow().setLayout(w, h);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0)); // transparent background
		// Unlike SafeguardConnected, a touch outside cancels this dialog.
		getDialog().setCanceledOnTouchOutside(true);
		getDialog().setCancelable(true);
	}

	/**
	 * The delay runs through QuabetraApp.postRunnable. If the fragment has detached by then,
	 * getActivity() returns null; the resulting exception is reported, not thrown.
	 */
	private void showSoftKeyboard(final View view){
		QuabetraApp.postRunnable(new Runnable(){
			public void run(){
				try {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
				} catch (Exception e){
					Debugging.reportError(e);
				}
	        }
		}, 300);
	}
	
	/**
	 * Hides the keyboard using the given view's window token, and reports any failure, such as a
	 * missing activity.
	 */
	private void hideSoftKeyboard(View view){
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e){
			Debugging.reportError(e);
		}
	}

	@Override
	public void onButtonClicked(int requestCode, int buttonIndex) {
		switch (requestCode){
			case REQUEST_REPLACE_ACCOUNT:
				// If the fragment view is gone, getView() returns null and findViewById throws.
				// The try block reports that exception instead of crashing.
				try {
					EditText search = (EditText) getView().findViewById(R.id.search);
					// Yes (index 1) sends verification for the field's current text; any other
					// button brings the keyboard back so the user can edit the address.
					if (buttonIndex == 1){
						sendVerificationEmail(search.getText().toString());
					} else {
						showSoftKeyboard(search);
					}
				} catch (Exception e){
					Debugging.reportError(e);
				}
				break;
		}
	}
	
}
