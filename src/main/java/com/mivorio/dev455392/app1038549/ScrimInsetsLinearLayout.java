/*
 * LinearLayout that stores the system window insets it receives and paints the insetForeground
 * drawable over the four inset bands, on top of its children. The constructors load the drawable
 * and turn self-drawing off. fitSystemWindows keeps a copy of the insets, turns drawing on only if
 * a drawable exists and schedules a redraw. draw then paints the top, bottom, left and right
 * strips after the normal drawing. Attaching and detaching connect and disconnect the drawable's
 * callback.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
   private Drawable scrimDrawable;
   /**
    * Stays null until fitSystemWindows runs, and draw paints nothing while it is null.
    */
   private Rect insetsRect;
   private Rect scrimBounds = new Rect();
   private InsetsCallback insetsCallback;
   
   public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      initAttributes(context, attrs, 0);
   }
   
   public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      initAttributes(context, attrs, defStyle);
   }
   
   private void initAttributes(Context context, AttributeSet attrs, int defStyle)
   {
      // Reads the same styleable as ScrimInsetsFrameLayout, so the same attribute sets this scrim.
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      
      if (a == null)
      {
         return;
      }

      scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
      
      a.recycle();

      // Self-drawing stays off until insets arrive; fitSystemWindows turns it back on only when a
      // drawable was found.
      setWillNotDraw(true);
   }
   
   @Override
   public void draw(Canvas canvas)
   {
      super.draw(canvas);
      
      int width = getWidth();
      int height = getHeight();
      
      if (insetsRect != null && scrimDrawable != null)
      {
         // Translating by the scroll offset keeps the strips on the visible edges; restoreToCount
         // removes the translation afterward.
         int sc = canvas.save();
         canvas.translate(getScrollX(), getScrollY());
         
         // Top
         scrimBounds.set(0, 0, width, insetsRect.top);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         // Bottom
         scrimBounds.set(0, height - insetsRect.bottom, width, height);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         // Left
         scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         // Right
         scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
         scrimDrawable.setBounds(scrimBounds);
         scrimDrawable.draw(canvas);
         
         canvas.restoreToCount(sc);
      }
   }
   
   @Override
   protected boolean fitSystemWindows(Rect insets)
   {
      // A new Rect holds the inset values for later draw calls.
      insetsRect = new Rect(insets);
      setWillNotDraw(scrimDrawable == null);

      android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

      // True tells the framework the insets were consumed here.
      return true;
   }
   
   @Override
   protected void onAttachedToWindow()
   {
      super.onAttachedToWindow();
      if (scrimDrawable != null)
      {
         // The drawable can then ask this view to redraw itself; detaching removes the link again.
         scrimDrawable.setCallback(this);
      }
   }
   
   @Override
   protected void onDetachedFromWindow()
   {
      super.onDetachedFromWindow();
      if (scrimDrawable != null)
      {
         scrimDrawable.setCallback(null);
      }
   }
   
   public void setOnInsetsCallback(InsetsCallback insetsCallback)
   {
      this.insetsCallback = insetsCallback;
   }

   public static interface InsetsCallback
   {
   }
}
