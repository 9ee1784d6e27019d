/*
 * Lays a drawable over the strips of the view that system window insets cover. fitSystemWindows
 * stores the insets and enables drawing if a drawable was read. draw then paints the top and
 * bottom strips across the full width, and the left and right strips between them. The drawable's
 * callback is this view only between attach and detach.
 */
package cloud.torviria.elgamiditahfid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout
extends LinearLayout
{
	private Drawable	scrimDrawable;
	private Rect scrimBounds
		= new Rect();
	private Rect insets;
	private OnInsetsCallback insetsCallback;

public
	ScrimInsetsLinearLayout(
		Context    context
		,   AttributeSet attrs )
	{
		super( context, attrs );
		initAttributes( context, attrs, 0 );
	}// end constructor

public
	ScrimInsetsLinearLayout(
		Context    context
		,   AttributeSet attrs
		,   int defStyle )
	{
		super( context, attrs, defStyle );
		initAttributes( context, attrs, defStyle );
	}// end constructor

private
	void initAttributes(
		Context    context
		,   AttributeSet attrs
		,   int defStyle )
	{
		TypedArray a =
			context.obtainStyledAttributes
			(
				attrs
				,   R.styleable.ScrimInsetsFrameLayout
				,   defStyle
				,   0
			);

		if( a == null )
		{
			return ;
		}// end if()

		// This class reads the ScrimInsetsFrameLayout styleable, so the same layout attribute sets
		// its drawable; without it nothing is painted.
		scrimDrawable = a.getDrawable( 0 );
		a.recycle();
		// Stays off until insets arrive, so a view without insets skips drawing.
		setWillNotDraw( true );
	}// end method

@Override
public
	void draw(
		Canvas canvas )
	{
		super.draw( canvas );
		final int width = getWidth();
		final int height = getHeight();

		// Draw the scrim only once both the insets and the drawable are known
		if( insets != null && scrimDrawable != null )
		{
			final int sc = canvas.save();
			// The canvas moves by the scroll offset so the strips stay on the window edges while
			// content scrolls.
			canvas.translate( getScrollX(), getScrollY() );
			// Top
			scrimBounds.set( 0, 0, width, insets.top );
			// With width 720, height 1280 and insets top 48, bottom 96, left 0 and right 0, the
			// top strip is (0,0,720,48), the bottom one (0,1184,720,1280), and the left and right
			// strips span y 48 to 1184 with zero width.
			scrimDrawable.setBounds
				(
					scrimBounds
				);
			scrimDrawable.draw( canvas );
			// Bottom
			scrimBounds.set
				(
					0
					,   height -insets.bottom
					,   width
					,   height
				);
			scrimDrawable.setBounds
				(
					scrimBounds
				);
			scrimDrawable.draw( canvas );
			// Left
			scrimBounds.set
				(
					0
					,   insets.top
					,   insets.left
					,   height -insets.bottom
				);
			scrimDrawable.setBounds
				(
					scrimBounds
				);
			scrimDrawable.draw( canvas );
			// Right
			scrimBounds.set
				(
					width -insets.right
					,   insets.top
					,   width
					,   height -insets.bottom
				);
			scrimDrawable.setBounds
				(
					scrimBounds
				);
			scrimDrawable.draw( canvas );
			canvas.restoreToCount( sc );
		}// end if()
	}// end method

@Override
protected
	boolean fitSystemWindows(
		Rect insets )
	{
		// The stored copy is not changed by later edits to the caller's Rect; returning true marks
		// the insets as consumed by this view.
		this.insets = new Rect( insets );
		setWillNotDraw( scrimDrawable == null );
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation( this );
		return true;
	}// end method

@Override
protected
	void onAttachedToWindow ()
	{
		super.onAttachedToWindow();

		if( scrimDrawable != null )
		{
			// The drawable gets this view as its Drawable.Callback while attached;
			// onDetachedFromWindow clears it so the drawable keeps no reference to a detached
			// view.
			scrimDrawable.setCallback( this );
		}// end if()
	}// end method

@Override
protected
	void onDetachedFromWindow ()
	{
		super.onDetachedFromWindow();

		if( scrimDrawable != null )
		{
			scrimDrawable.setCallback( null );
		}// end if()
	}// end method

/**
 * OnInsetsCallback is the listener type accepted by
 * setOnInsetsCallback
 */
public
	interface OnInsetsCallback
{
}
public
	void setOnInsetsCallback(
		OnInsetsCallback listener )
	{
		this.insetsCallback = listener;
	}// end method
}// end class
