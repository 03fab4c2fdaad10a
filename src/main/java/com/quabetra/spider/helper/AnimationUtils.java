/*
 * Static helpers that start animations on Android views, in two styles. Height, width and rotate
 * drive a ValueAnimator inside a 300 ms AnimatorSet and write the view's real layout size or
 * rotation on every frame. The other helpers start a view Animation (rotate, translate or alpha)
 * that only changes how the view is drawn, with the caller's duration in milliseconds. Slide-in
 * and fade-in helpers make the view VISIBLE and slide-out and fade-out helpers make it GONE, so
 * the visibility change happens at once and the motion is only drawn. Most helpers return silently
 * for a null view, and every helper swallows exceptions, leaving the view as it was.
 */
package com.quabetra.spider.helper;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils 
{
	/**
	 * The platform class has the same simple name as this class, so it is called by its fully
	 * qualified name.
	 */
	public static Animation loadAnimation(Context context, int id)
	{
		return android.view.animation.AnimationUtils.loadAnimation(context, id);
    }
    
	/**
	 * Animates the view's layout height from `from` to `to` pixels, slowing toward the end; for
	 * example 0 to 200 ends with a height of exactly 200. The listener is attached to the set, so
	 * it hears the set's start and end.
	 */
	public static void adjustHeight(final View view, int from, int to, Animator.AnimatorListener listener)
    {
    	try {
	    	ValueAnimator anim = ValueAnimator.ofInt(from, to);
	    	anim.setInterpolator(new DecelerateInterpolator());
	    	anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) 
				{
					// If one frame's update throws, for example because the view has no layout
					// params yet, only that frame is skipped and the animation keeps running.
					try 
					{
						Integer value = (Integer) valueAnimator.getAnimatedValue();
						// Writing the LayoutParams field alone does not resize the view; the
						// requestLayout call below is what makes the new height take effect.
						view.getLayoutParams().height = value.intValue();
						view.requestLayout();
					} catch (Exception e) {
						
					}
				}
			});	
	
			AnimatorSet as = new AnimatorSet();
		    // The set's duration is applied to its child animator, so every size and rotation
		    // change here lasts 300 ms no matter what the animator's own default is.
		    as.setDuration(300);
		    as.playTogether(anim);
		    if (listener != null) {
		    	as.addListener(listener);
		    }
		    as.start();			
		} catch (Exception e) {}
    }
    
	/**
	 * Same as adjustHeight, but it drives the layout width instead of the height.
	 */
	public static void adjustWidth(final View view, int from, int to, Animator.AnimatorListener listener)
    {
    	try {
	    	ValueAnimator anim = ValueAnimator.ofInt(from, to);
	    	anim.setInterpolator(new DecelerateInterpolator());
	    	anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) 
				{
					try 
					{
						Integer value = (Integer) valueAnimator.getAnimatedValue();
						view.getLayoutParams().width = value.intValue();
						view.requestLayout();
					} catch (Exception e) {
						
					}
				}
			});	
	
			AnimatorSet as = new AnimatorSet();
		    as.setDuration(300);
		    as.playTogether(anim);
		    if (listener != null) {
		    	as.addListener(listener);
		    }
		    as.start();			
		} catch (Exception e) {}
    }
    
	/**
	 * Turns the view a quarter turn about its centre: enlarge true goes from 0 to 90 degrees, and
	 * false goes from 90 back to 0. Only the drawing is rotated; the view's bounds and its
	 * rotation property stay the same.
	 */
	public static void rotate90(View view, Animation.AnimationListener listener, boolean enlarge, int duration)
	{
		if (view != null)
		{
			float from = 0, to = 90;
			if (!enlarge)
			{
				from = 90;
				to = 0;
			}
			
	        try {
		        // A pivot of 0.5 relative to the view on both axes puts the centre of rotation at
		        // the middle of the view.
		        RotateAnimation anim = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		        anim.setDuration(duration);
		        // Without fillAfter the view would snap back to its start angle when the animation
		        // ends.
		        anim.setFillAfter(true);
		        if (listener != null)
		        {
		        	anim.setAnimationListener(listener);
		        }
		        view.startAnimation(anim);
			} catch (Throwable e) {}
		}
	}

	/**
	 * Unlike rotate90, this sets the view's real rotation property on each frame, so the final
	 * angle stays with no fill setting. It takes 300 ms at a constant speed.
	 */
	public static void rotate(final View view, float from, float to, Animator.AnimatorListener listener) 
    {
    	if (view != null)
    	{
	    	try {
		    	ValueAnimator anim = ValueAnimator.ofFloat(from, to);
		    	anim.setInterpolator(new LinearInterpolator());
		    	anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) 
					{
						try 
						{
							Float value = (Float) valueAnimator.getAnimatedValue();
							view.setRotation(value.floatValue());
							view.requestLayout();
						} catch (Exception e) {
							
						}
					}
				});	
		
				AnimatorSet as = new AnimatorSet();
			    as.setDuration(300);
			    as.playTogether(anim);
			    if (listener != null) {
			    	as.addListener(listener);
			    }
			    as.start();			
			} catch (Exception e) {}

	    }
    }    
	
    /**
     * The four-float constructor takes absolute pixel deltas, so the view is drawn moving from
     * where it is now by x and y pixels. Because of fillAfter the view stays drawn at the offset,
     * but its layout position and touch area stay where they were.
     */
    public static void translateView(View view, Animation.AnimationListener listener, int x, int y, int duration)
    {
    	if (view != null)
    	{
	    	try {
		        TranslateAnimation anim = new TranslateAnimation(0.0f, x, 0.0f, y);
		        anim.setInterpolator(new DecelerateInterpolator());
		        anim.setDuration(duration);
		        anim.setFillAfter(true);
		        if (listener != null)
		        {
		        	anim.setAnimationListener(listener);
		        }
		        
		        view.startAnimation(anim);
	    	} catch (Exception e) {}
    	}
	}

	/**
	 * Slides X from 0 to minus one parent width, that is, fully off to the left. Y stays the same.
	 */
	public static void slideOutToLeft(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
				         -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				         TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				// GONE is set right after the start, so callers see the view as gone as soon as
				// this returns.
				view.setVisibility(View.GONE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Mirror of slideOutToLeft: X ends at plus one parent width.
	 */
	public static void slideOutToRight(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_PARENT,
				         1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				         TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.GONE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Y ends at minus the view's own height; X stays the same.
	 */
	public static void slideOutUp(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				         TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.GONE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Y ends at plus the view's own height.
	 */
	public static void slideOutDown(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				         TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.GONE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Starts one of its own heights below its place and settles there.
	 */
	public static void slideInUp(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				         TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.VISIBLE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Starts one of its own heights above its place.
	 */
	public static void slideInDown(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF,
				         0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
				         TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.VISIBLE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Starts one full parent width to the left.
	 */
	public static void slideInFromLeft(View view, Animation.AnimationListener listener, int duration)
	{
		slideInFromLeft(view, listener, -1.0f, duration);
	}
	
	/**
	 * fromX is a fraction of the parent's width; for example -0.5 starts the view half the
	 * parent's width to the left. It ends at an offset of 0.
	 */
	public static void slideInFromLeft(View view, Animation.AnimationListener listener, float fromX, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_PARENT,
				         fromX, TranslateAnimation.RELATIVE_TO_SELF,
						 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						 TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.VISIBLE);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Starts one full parent width to the right.
	 */
	public static void slideInFromRight(View view, Animation.AnimationListener listener, int duration)
	{
		if (view != null)
		{
			try {
				TranslateAnimation anim = new TranslateAnimation(
				         TranslateAnimation.RELATIVE_TO_PARENT,
				         1.0f, TranslateAnimation.RELATIVE_TO_SELF,
						 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
						 TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			    anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(duration);
				if (listener != null)
				{
					anim.setAnimationListener(listener);
				}
				view.startAnimation(anim);
				view.setVisibility(View.VISIBLE);
			} catch (Throwable e) {}
		}
	}
	    
	/**
	 * Alpha goes from 0 to 1. Unlike the slide-ins, VISIBLE is set before the start, so the view
	 * is shown for the whole fade.
	 */
	public static void fadeIn(View view, Animation.AnimationListener listener, int duration)
	{
	    if (view != null)
	    {
	  	   try {
	  	      AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
	  	      fadeIn.setDuration(duration);
	  	      if (listener != null)
	  	      {
	  	    	 fadeIn.setAnimationListener(listener);
	  	      }
	  	      view.setVisibility(View.VISIBLE);
	  	      view.startAnimation(fadeIn);
		 } catch (Throwable e) {}
	    }
    }
	
	/**
	 * Alpha goes from 1 to 0. There is no fillAfter, and the view is set to GONE straight after
	 * the start.
	 */
	public static void fadeOut(View view, Animation.AnimationListener listener, int duration)
	{
	    if (view != null)
	    {
	  	   try {
	  	      AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
	  	      out.setDuration(duration);
	  	      
	  	      if (listener != null)
	  	      {
	  	         out.setAnimationListener(listener);
	  	      }
	  	      view.startAnimation(out);
	  	      view.setVisibility(View.GONE);
		 } catch (Throwable e) {}
	    }
    }
}
