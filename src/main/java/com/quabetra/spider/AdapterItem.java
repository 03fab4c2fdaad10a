/*
 * Defines the contract for a list item that can build its own row view.
 */
package com.quabetra.spider;

import android.view.View;
import android.view.ViewGroup;

public interface AdapterItem {

	public abstract View getView(View inflatedView, ViewGroup parent);
	
}
