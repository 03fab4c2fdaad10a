/*
 * Declares one no-argument callback method for implementers to supply.
 */
package com.quabetra.spider.helper;

public interface AnimationCompleteListener {
	void onAnimationComplete();

}
