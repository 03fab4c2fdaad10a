/*
 * Gates Android logging and crash reporting behind a global switch and a numeric level. Each
 * logging method, except e(String, String), asks isEnabled first. reportError sends the throwable
 * to Crashlytics only for non-EU users, asks for a garbage collection after an OutOfMemoryError,
 * and prints the stack trace when error logging is on.
 */
package com.quabetra.spider;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Debugging {
	public static boolean Enabled = false;
	/**
	 * The default level of 6 is above VERBOSE (5), so once Enabled is true every level check
	 * passes.
	 */
	public static int LogLevel = Debugging.DATA_USAGE;
	
	public static final int VERBOSE = 5;
	public static final int DEBUG = 4;
	public static final int INFO = 3;
	public static final int WARNING = 2;
	public static final int ERROR = 1;
	public static final int NONE = 0;
	
	public static final int DATA_USAGE = 6;
	public static final String dataUsage = "dataUsage";
	
	public static final String verbose = "verbose";
	public static final String debug = "debug";
	public static final String info = "info";
	public static final String warning = "warn";
	public static final String error = "error";
	
	public static void reportError(Throwable ex) {
		if ( QuabetraApp.isEuUser() == false ) {
			// Sent to Crashlytics only when the user is not flagged as EU, and that flag stays
			// false until the EU check has completed.
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
    	if ( ex instanceof OutOfMemoryError ) {
    		System.gc();
    	}
    	if (Debugging.isEnabled(Debugging.ERROR)) {
    		ex.printStackTrace();
    	}
    }
	
	public static void w(String tag, String msg) {
		if ( isEnabled( WARNING ) ) {
			Log.w(tag, msg);
		}
	}
	
	public static void w(String tag, Throwable throwable) {
		if ( isEnabled( WARNING ) ) {
			Log.w(tag, throwable);
		}
	}
	
	public static void w(String tag, VirtualMachineError throwable) {
		if ( isEnabled( WARNING ) ) {
			Log.w(tag, throwable);
		}
	}
	
	/**
	 * Unlike the other overloads, this one logs whatever Enabled and LogLevel are set to.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void e(String tag, VirtualMachineError throwable) {
		if ( isEnabled( ERROR ) ) {
			Log.e(tag, throwable.getMessage(), throwable);
		}
	}
	
	public static void d(String tag, String msg) {
		if ( isEnabled( DEBUG ) ) {
			Log.d(tag, msg);
		}
	}
	
	public static void i(String tag, String msg) {
		if ( isEnabled( INFO ) ) {
			Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if ( isEnabled( VERBOSE ) ) {
			Log.v(tag, msg);
		}
	}
	
	public static boolean isEnabled(int level) {
		// A message is logged only when Enabled is set and its level is at or below LogLevel. For
		// example, with LogLevel 3, INFO (3) passes but DEBUG (4) does not.
		return ( Enabled && LogLevel >= level);
	}
	
}
