/*
 * Produces animation progress values that either follow a drag offset or, after finish(), ease
 * toward 1 on their own and report the end to a listener. While not finished, each new time value
 * maps mOffset over mMax to a progress and a derived rotation value. After finish(), each new time
 * moves both values a fixed fraction of their remaining distance to 1. Callers set the offset via
 * setCurrentInterpolation, call finish() to release it, and call reset() to start over.
 */
package com.htc.photo.widgets.album;

import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ManipulateInterpolator implements Interpolator {
    private InterpolatorListener mInterpolatorListener;
    private boolean mFinish = false;
    private boolean mReverse = false;

    private float mMax = 375.0f;
    private float mOffset = 0;
    private float mCurrentInterpolator = 1;
    private boolean mInterpolatorEnd = false;
    private boolean mInterpolatorReverse = false;
    private float mRotateInterpolator = 1;
    private int rounds = 0;
    boolean mChanged = false;
    float mTimeInterpolator = -1;

    Scroller mScroller;
    long  mFinishTime;

    public ManipulateInterpolator(){}
    public ManipulateInterpolator(float max)
    {
        if(max <= 0)
        {
            throw new IllegalArgumentException(
                    "The max interpolation should be greater than 0");
        }
         mMax = max;
    }
    /**
     * set the max interpolation value of the interpolator
     * @param max
     */
    public void setMaxInterpolation(float max) {
    	if(max <= 0)
		{
			throw new IllegalArgumentException(
					"The max interpolation should be greater than 0");
		}
    	this.mMax = max;
    }
    /**
     * get the max interpolation value of the interpolator
     * @return the max interpolation value
     */
    public float getMaxInterpolation()
    {
    	return mMax;
    }

    /**
     * set the current offset the interpolation is computed from
     * @param offsetPixels negative values are treated as 0
     */
    public void setCurrentInterpolation(float offsetPixels)
    {
    	mChanged = true;
    	mOffset = offsetPixels < 0 ? 0 : offsetPixels;
    }

    public float  getCurrentInterpolation()
    {
    	return mOffset;
    }

    public float getCurrentInterpolator()
    {
    	return mCurrentInterpolator;
    }
    public void setCurrentInterpolator(float value)
    {
    	mCurrentInterpolator = value;
    }
    /**
     * Counts near-end frames in finish mode, cycling 1 through 5 to shrink the extra step.
     */
    int frames;

    @Override
	public float getInterpolation(float time) {
    	if(mFinish) {
	    	// Repeated calls with the same time do not recompute: they return the rotation value
	    	// for the first two calls and the progress value after that.
	    	if(time == mTimeInterpolator) {
	    		rounds ++;
	    		return rounds == 1 ? mRotateInterpolator:mCurrentInterpolator;
	    	}else{
	    		rounds = 0;
	    		mTimeInterpolator = time;
		    	// Each step closes 1/2.8 of the gap to 1, e.g. 0.5 becomes 0.679; rotation stays 0
		    	// while progress is under .45.
		    	mCurrentInterpolator =  ( mCurrentInterpolator * 1.8f +1)/2.8f;
		    	mRotateInterpolator =  mCurrentInterpolator < .45 ? 0 : (mRotateInterpolator * 1.4f + 1)/2.4f;

		    	if( !mInterpolatorEnd && mCurrentInterpolator > .96 )
		    	{
		    		frames ++ ;
		    		if(frames  > 5 || frames < 0) frames = 1;
		    		// The ternary binds looser than the subtraction, so the nudge is 0.02 when
		    		// reversed, otherwise 0.015 minus 0.002 per frame, from 0.013 at frame 1 to
		    		// 0.005 at frame 5.
		    		mCurrentInterpolator += mReverse ? 0.02: 0.015 - 0.002 * frames;
		    	}


		    	// mInterpolatorEnd makes the snap to 1 and the listener call happen once until
		    	// reset().
		    	if( !mInterpolatorEnd && mCurrentInterpolator >= .99f )
		    	{
		    		mRotateInterpolator = 1;
		    		mCurrentInterpolator = 1;
		    		mInterpolatorEnd = true;
			    	if(mInterpolatorListener != null)
			        {
		    			mInterpolatorListener.onInterpolatorEnd();
			        }
		    	}
		    	return mRotateInterpolator;
	    	}
    	}else {
    		if(time == mTimeInterpolator) {
	    		rounds ++;
	    		return rounds == 1 ? mRotateInterpolator:mCurrentInterpolator;
	    	}else{
		    	rounds = 0;
	    		mTimeInterpolator = time;

	    		mCurrentInterpolator = mOffset / mMax;
	    		// Rotation stays 0 up to 45% progress and then rises linearly to 1; e.g. offset
	    		// 300 of 375 gives progress 0.8 and rotation about 0.636.
	    		mRotateInterpolator = mCurrentInterpolator < .45 ? 0 : (mCurrentInterpolator-.45f)/.55f;
	    		if(mCurrentInterpolator >= 1) {
	    			mRotateInterpolator = 1;
	    			mCurrentInterpolator = 1;
	    		}
	    		return mRotateInterpolator;
	    	}
    	}
    }

    public void reset()
    {
    	mOffset = 0;
    	mCurrentInterpolator = 0;
    	mRotateInterpolator = 0;
    	mChanged = true;
    	mFinish = false;

    	mReverse = false;
    	mInterpolatorEnd = false;
    }

    public void reverse()
    {
    	mReverse = true;
    }

    public void finish()
    {
    	mFinish = true;
		mFinishTime = System.currentTimeMillis();
    }

    public class CallBackEndThread extends Thread
    {
    	@Override
    	public void run()
    	{
    		mInterpolatorEnd = true;
    		if(mInterpolatorListener != null)
            {
                mInterpolatorListener.onInterpolatorEnd();
            }
    	}
    }



    public void setOnInterpolatorListener(InterpolatorListener listener)
    {
         mInterpolatorListener = listener;
    }

    public static interface InterpolatorListener
    {
          public void onInterpolatorEnd();

          public void onInterpolatorReverse();
    }

}
