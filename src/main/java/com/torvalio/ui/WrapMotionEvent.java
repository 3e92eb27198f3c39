package com.torvalio.ui;

import android.view.MotionEvent;

/**
 * Hands ZoomImageView's reads of a touch on to the wrapped event; getX(int) and getY(int) read
 * the pointer at that index.
 */
public class WrapMotionEvent
{
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event)
	{
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event)
	{
		return new WrapMotionEvent(event);
	}

	public int getAction()
	{
		return event.getAction();
	}

	public float getX()
	{
		return event.getX();
	}

	public float getX(int pointerIndex)
	{
		return event.getX(pointerIndex);
	}

	public float getY()
	{
		return event.getY();
	}

	public float getY(int pointerIndex)
	{
		return event.getY(pointerIndex);
	}
}
