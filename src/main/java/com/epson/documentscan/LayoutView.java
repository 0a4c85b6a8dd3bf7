/*
 * Custom view that passes every touch to a GestureDetector and reports a double tap by sending an
 * empty message with a chosen id to a Handler set by its owner. Registration and reset can happen
 * at any time; a double tap with no handler or a negative id sends nothing.
 */
package com.epson.documentscan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class LayoutView extends View
{  
	private GestureDetector mGestureDetector = null;
	private Handler mEvent_DoubleTap_MsgHandler  =  null;
	/**
	 * Together with the handler this forms the registration; -1 means no message id is set.
	 */
	private int mEvent_DoubleTap_MsgId  =  -1;
	
	public void resetNotificationEvent_DoubleTap()
	{
		mEvent_DoubleTap_MsgHandler = null;
		mEvent_DoubleTap_MsgId = -1;
	}
	
	public void setNotificationEvent_DoubleTap(Handler	parentHandler,int msgId)
	{
		mEvent_DoubleTap_MsgHandler = parentHandler;
		mEvent_DoubleTap_MsgId = msgId;
	}
	
	/**
	 * Only onDoubleTap adds behaviour; the other callbacks return the SimpleOnGestureListener
	 * defaults, which are false.
	 */
	private final GestureDetector.SimpleOnGestureListener onGestureDetectorListener = new GestureDetector.SimpleOnGestureListener()
	{

		public boolean onDoubleTap(MotionEvent e)
		{
			if(null != mEvent_DoubleTap_MsgHandler && -1 < mEvent_DoubleTap_MsgId )
			{
				// sendEmptyMessage queues the message on the handler's thread, so the owner
				// handles the tap after this touch event has returned.
				mEvent_DoubleTap_MsgHandler.sendEmptyMessage(mEvent_DoubleTap_MsgId);
			}
			return super.onDoubleTap(e);
		}

		public boolean onDoubleTapEvent(MotionEvent e)
		{
			boolean ret = false;
			return ret || super.onDoubleTapEvent(e);
		}
		
		public boolean onDown(MotionEvent e)
		{
			boolean ret = false;
			return ret || super.onDown(e);
		}
		
		public void onLongPress(MotionEvent e)
		{
			super.onLongPress(e);
		}
		
		public void onShowPress(MotionEvent e)
		{
			super.onShowPress(e);
		}
		
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean ret = false;
			return ret || super.onSingleTapConfirmed(e);
		}
		
		public boolean onSingleTapUp(MotionEvent e)
		{
			boolean ret = false;
			return ret || super.onSingleTapUp(e);
		}
		
		public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY)
		{
			boolean ret = false;
			return ret || super.onFling(e1, e2, velocityX, velocityY);
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY)
		{
			boolean ret = false;
			return ret || super.onScroll(e1, e2, distanceX, distanceY);
		}		
	};
	
	public LayoutView( Context context, AttributeSet attrs, int defStyle ) 
	{
		super(context, attrs, defStyle);
		Init(context);
	}
	
	public LayoutView( Context context, AttributeSet attrs ) 
	{
		super(context, attrs);
		Init(context);
	}

	public LayoutView( Context context ) 
	{
		super(context);
		Init(context);
	}

	private void Init( Context context )
	{
        DisplayMetrics metrics = new DisplayMetrics(); 
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mGestureDetector = new GestureDetector(context,onGestureDetectorListener);
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		super.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Returning true keeps this view receiving the rest of each gesture, which the detector
		// needs in order to recognise the second tap of a double tap.
		return true;
	}
}
