/*
 * Shows a bottom-anchored dialog for an account already linked to an email address, offering to
 * switch accounts, replace the address or remove it. Switch and replace each slide the same
 * replace-email layout in over the initial content, and the active mode is known only from which
 * of mSwitchAccountView or mReplaceEmailView is non-null. Done reads those same fields to slide
 * the panel back out, or dismisses the dialog when neither is set. Send runs CheckEmail, then
 * either warns through a Message popup or runs VerifyEmail, whose success opens SafeguardStep2;
 * removal asks a yes/no Message whose answer arrives in onButtonClicked.
 */
package com.quabetra.spider.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quabetra.spider.R;
import com.quabetra.spider.Utils;
import com.quabetra.spider.data.GameListCache;
import com.quabetra.spider.data.Preferences;
import com.quabetra.spider.helper.AnimationUtils;
import com.quabetra.spider.helper.FontHelper;
import com.quabetra.spider.helper.RunnableHelper;
import com.quabetra.spider.helper.SimpleAnimationListener;
import com.quabetra.spider.helper.SimpleHttpListener;
import com.quabetra.spider.server.CheckEmail;
import com.quabetra.spider.server.RemoveEmail;
import com.quabetra.spider.server.ServerBase;
import com.quabetra.spider.server.VerifyEmail;

import java.net.HttpURLConnection;

public class SafeguardConnected extends BaseDialogFragment<BaseDialogFragment.NoInterface> implements Message.MessageButtonListener{

	/**
	 * Passed to Message.newInstance and matched in onButtonClicked to recognise the answer to the
	 * remove-email confirmation.
	 */
	private static final int REQUEST_REMOVE_EMAIL = 100;
	
	private View mRootView;
	/**
	 * Non-null only while the switch-account panel is attached; the Send callback and Done both
	 * use it as the mode flag, and Done clears it once its slide-out ends.
	 */
	private View mSwitchAccountView;
	/**
	 * Same role as mSwitchAccountView for the replace-email panel; when both are null the dialog
	 * shows its initial content.
	 */
	private View mReplaceEmailView;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.activity_safeguard_connected, container);
		
		TextView title = (TextView) mRootView.findViewById(R.id.title);
		title.setTypeface(FontHelper.getHelveticaNeueBold());
		
		TextView message = (TextView) mRootView.findViewById(R.id.message);
		message.setTypeface(FontHelper.getHelveticaNeueMedium());
		// The "{email}" placeholder in the string resource is filled with the stored match-play
		// address.
		message.setText(getString(R.string.safeguard_connected_message).replace("{email}", Preferences.getMatchPlayEmailAddress()));
		
		TextView switchAccounts = (TextView) mRootView.findViewById(R.id.switch_accounts);
		switchAccounts.setTypeface(FontHelper.getHelveticaNeueMedium());
		switchAccounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FrameLayout frameContainer = (FrameLayout) mRootView.findViewById(R.id.frame_container);
				
				mSwitchAccountView = LayoutInflater.from(getContext()).inflate(R.layout.view_replace_email, null);
				TextView message = (TextView) mSwitchAccountView.findViewById(R.id.message);
				// The switch panel reuses the replace-email layout and differs only in this
				// message text and in how the Send result is judged.
				message.setText(R.string.safeguard_switch_account_message);
				frameContainer.addView(mSwitchAccountView);
				
				// The initial content slides out over 500 ms while the new panel slides in over
				// 300 ms.
				AnimationUtils.slideOutToLeft(mRootView.findViewById(R.id.initial_content), null, 500);
				
				initializeViewController(mSwitchAccountView);
				
				AnimationUtils.slideInFromRight(mSwitchAccountView, new SimpleAnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						// The keyboard is forced up only once the slide-in has finished.
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				}, 300);
			}
		});
		
		TextView replaceEmail = (TextView) mRootView.findViewById(R.id.replace_email);
		replaceEmail.setTypeface(FontHelper.getHelveticaNeueMedium());
		replaceEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FrameLayout frameContainer = (FrameLayout) mRootView.findViewById(R.id.frame_container);
				
				mReplaceEmailView = LayoutInflater.from(getContext()).inflate(R.layout.view_replace_email, null);
				frameContainer.addView(mReplaceEmailView);
				
				AnimationUtils.slideOutToLeft(mRootView.findViewById(R.id.initial_content), null, 500);
				
				initializeViewController(mReplaceEmailView);
				
				AnimationUtils.slideInFromRight(mReplaceEmailView, new SimpleAnimationListener(){

					@Override
					public void onAnimationEnd(Animation animation) {
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					}
				}, 300);
			}
		});
		
		TextView removeEmail = (TextView) mRootView.findViewById(R.id.remove_email);
		removeEmail.setTypeface(FontHelper.getHelveticaNeueMedium());
		removeEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation popup is 260 dip tall, or 320 dip on a tablet layout.
				int height = Utils.getDIP(260);
				if (Utils.isTabletLayout()) height = Utils.getDIP(320);
				
				Message message = Message.newInstance(REQUEST_REMOVE_EMAIL);
				Bundle args = message.getArguments();
				if (args != null) {
					args.putString("message", getString(R.string.safeguard_remove_email_message).replace("{email}", Preferences.getMatchPlayEmailAddress()));
					args.putString("title", getString(R.string.safeguard_remove_email_title));
					args.putString("button1-text", getString(R.string.yes));
					args.putString("button2-text", getString(R.string.no));
					args.putInt("height", height);
					
					// The target fragment lets the Message report the pressed button back to
					// onButtonClicked with REQUEST_REMOVE_EMAIL.
					message.setTargetFragment(SafeguardConnected.this, 0);
					message.show(getActivity().getSupportFragmentManager(), "message");
				}
			}
		});
		
		TextView done = (TextView) mRootView.findViewById(R.id.done);
		done.setTypeface(FontHelper.getHelveticaNeueMedium());
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final FrameLayout frameContainer = (FrameLayout) mRootView.findViewById(R.id.frame_container);
				final View content = mRootView.findViewById(R.id.initial_content);
				
				// A GONE initial content means a panel is showing. The search field is looked up
				// from the root, which finds it inside that panel, so its keyboard can be hidden.
				if (content.getVisibility() == View.GONE){
					EditText search = (EditText) mRootView.findViewById(R.id.search);
					
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
				}
				
				// With a panel open, Done slides the initial content back and removes the panel
				// only after its 300 ms slide-out. Clearing the field at that point returns Done
				// to its dismiss behaviour.
				if (mSwitchAccountView != null){
					AnimationUtils.slideInFromLeft(content, null, -0.6f, 300);
					AnimationUtils.slideOutToRight(mSwitchAccountView, new SimpleAnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							frameContainer.removeView(mSwitchAccountView);
							mSwitchAccountView = null;
						}
					}, 300);
				} else if (mReplaceEmailView != null){
					AnimationUtils.slideInFromLeft(content, null, -0.6f, 300);
					AnimationUtils.slideOutToRight(mReplaceEmailView, new SimpleAnimationListener(){

						@Override
						public void onAnimationEnd(Animation animation) {
							frameContainer.removeView(mReplaceEmailView);
							mReplaceEmailView = null;
						}
					}, 300);
				} else {
					// No panel is open, so Done closes the whole dialog; the state-loss variant
					// still dismisses after state has been saved.
					dismissAllowingStateLoss();
				}
			}
		});
		return mRootView;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Window enter and exit use the SlideDialogAnimation style.
		dialog.getWindow().getAttributes().windowAnimations = R.style.SlideDialogAnimation;
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Width is 320 dip and height is the screen height less 24 dip. A tablet layout widens
		// this to 480 dip and takes off a further 24 dip, 48 dip in all.
		int w = Utils.getDIP(320);
		int h = getScreenHeight() - Utils.getDIP(24);
		if (Utils.isTabletLayout()) {
			w = Utils.getDIP(480);
			h = h - Utils.getDIP(24);
		}

		getDialog().getWindow().setGravity(Gravity.BOTTOM);
		getDialog().getWindow().setLayout(w, h);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0)); // transparent background
		// Touching outside leaves the dialog open, but Back still cancels it.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setCancelable(true);
	}
	
	/**
	 * Prepares a freshly inflated panel: it prefills the stored address and wires Send to validate
	 * the text before asking the server about it.
	 */
	private void initializeViewController(View view){
		final EditText search = (EditText) view.findViewById(R.id.search);
		search.setText(Preferences.getMatchPlayEmailAddress());
		
		TextView message = (TextView) view.findViewById(R.id.message);
		message.setTypeface(FontHelper.getHelveticaNeueMedium());
		
		TextView send = (TextView) view.findViewById(R.id.send);
		send.setTypeface(FontHelper.getHelveticaNeueMedium());
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = search.getText().toString();
				
				// An address that fails Utils.isValidEmail sends no request and only shows a
				// warning popup, 200 dip tall or 240 dip on a tablet layout.
				if (Utils.isValidEmail(email)){
					RunnableHelper.getInstance().pushRequest(new CheckEmail(email, new SimpleHttpListener(){
						@Override
						public void onFinishedProgress(ServerBase request, int statusCode) {
							// The reply can arrive after the fragment has left its activity.
							// Returning early avoids getString and getActivity calls on a detached
							// fragment.
							if (getActivity() == null || !isAdded()){
								return;
							}
							
							CheckEmail checkEmail = (CheckEmail)request;
							if (request.isResponseError()){
								showRequestError(request, statusCode);	
							} else {
								// Replace mode warns when the new address already has an account.
								// Switch mode warns when it has none. The remaining outcome in
								// either mode sends the verification email.
								if (mReplaceEmailView != null){
									if (checkEmail.emailHasAccount()){
										// The warning is 300 by 300 dip, or 340 by 340 dip on a
										// tablet layout.
										int h = Utils.getDIP(300);
										int w = Utils.getDIP(300);
										if (Utils.isTabletLayout()) {
											w = Utils.getDIP(340);
											h = Utils.getDIP(340);
										}
										
										Bundle args = new Bundle();
										args.putString("message", getString(R.string.safeguard_replace_email_warning));
										args.putInt("width", w);
										args.putInt("height", h);

										Message message = new Message();
										message.setArguments(args);
										message.show(getActivity().getSupportFragmentManager(), "popup");
									} else {
										sendVerificationEmail(email);
									}
								} else if (mSwitchAccountView != null){
									if (!checkEmail.emailHasAccount()){
										// The warning is 300 dip wide by 320 dip tall, or 340 wide
										// by 300 tall on a tablet layout.
										int h = Utils.getDIP(320);
										int w = Utils.getDIP(300);
										if (Utils.isTabletLayout()) {
											w = Utils.getDIP(340);
											h = Utils.getDIP(300);
										}

										Bundle args = new Bundle();
										args.putString("message", getString(R.string.safeguard_switch_account_warning));
										args.putInt("width", w);
										args.putInt("height", h);

										Message message = new Message();
										message.setArguments(args);
										message.show(getActivity().getSupportFragmentManager(), "popup");
									} else {
										sendVerificationEmail(email);
									}
								}
							}
						}
					}));
				} else {
					int h = Utils.getDIP(200);
					if (Utils.isTabletLayout()) h = Utils.getDIP(240);
					
					Bundle args = new Bundle();
					args.putString("message", getString(R.string.safeguard_step1_email_warning));					
					args.putInt("height", h);
					
					Message message = new Message();
					message.setArguments(args);
					message.show(getActivity().getSupportFragmentManager(), "popup");
				}
			}
		});
		
		search.requestFocus(View.FOCUS_DOWN);
	}
	
	private void sendVerificationEmail(final String email){
		RunnableHelper.getInstance().pushRequest(new VerifyEmail(email, new SimpleHttpListener(){
			@Override
			public void onFinishedProgress(ServerBase request, int statusCode) {
				if (request.isResponseError()){
					// With no response body, the message is built from the status code: 500
					// becomes "500: Internal server error", while 404 becomes just "404: ".
					String responseString = request.getResponeString();
					if (TextUtils.isEmpty(responseString)){
						responseString = statusCode + ": ";
						if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) responseString += "Internal server error";
					}
					
					int h = Utils.getDIP(200);
					if (Utils.isTabletLayout()) h = Utils.getDIP(240);
					
					Bundle args = new Bundle();
					args.putString("title", "Error");
					args.putString("message", responseString);					
					args.putInt("height", h);
					
					// The popup arguments are built first, but nothing is shown once the fragment
					// is detached.
					if (getActivity() == null || !isAdded()){
						return;
					}
					Message message = new Message();
					message.setArguments(args);
					message.show(getActivity().getSupportFragmentManager(), "popup");
				} else {
					// The pending address and unverified flag are stored before the attachment
					// check, so they persist even if the dialog is already gone.
					Preferences.setPendingEmailAddress(email);
					Preferences.setEmailVerified(false);
					if (getActivity() == null || !isAdded()){
						return;
					}
					
					dismissAllowingStateLoss();
					
					// This dialog is dismissed first and then replaced by SafeguardStep2 on the
					// same fragment manager.
					new SafeguardStep2().show(getActivity().getSupportFragmentManager(), "popup");
				}
			}
		}));
	}

	@Override
	public void onButtonClicked(int requestCode, int buttonIndex) {
		switch (requestCode){
			case REQUEST_REMOVE_EMAIL:
				// Only buttonIndex 1 starts the removal; any other button does nothing.
				if (buttonIndex == 1){
					// RemoveEmail runs on its own new Thread rather than through the
					// RunnableHelper queue used by the other requests.
					new Thread(new RemoveEmail(new SimpleHttpListener(){

						@Override
						public void onFinishedProgress(ServerBase request, int statusCode) {
							if (request.isResponseError()){
								String responseString = request.getResponeString();
								if (TextUtils.isEmpty(responseString)){
									responseString = statusCode + ": ";
									if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) responseString += "Internal server error";
								}
								
								int h = Utils.getDIP(200);
								if (Utils.isTabletLayout()) h = Utils.getDIP(240);
								
								Bundle args = new Bundle();
								args.putString("title", "Error");
								args.putString("message", responseString);					
								args.putInt("height", h);
								
								if (getActivity() == null || !isAdded()){
									return;
								}
								Message message = new Message();
								message.setArguments(args);
								message.show(getActivity().getSupportFragmentManager(), "popup");
							} else {
								// After stats are cleared, a programmatic click on Done dismisses
								// the dialog when no panel is open.
								GameListCache.getInstance().clearAllStats(); // clear all stats
								
								mRootView.findViewById(R.id.done).performClick();
							}							
						}
						
					})).start();
				}
				break;
		}
	}
	
}
