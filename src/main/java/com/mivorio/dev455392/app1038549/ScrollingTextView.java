/*
 * TextView that always reports itself focused and passes only focus gains to TextView, so
 * behaviour that depends on focus, such as marquee scrolling, keeps running.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
   public ScrollingTextView(Context context)
   {
      super (context);
   }
   
   public ScrollingTextView(Context context, AttributeSet attrs)
   {
      super (context, attrs);
   }
   
   public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }
   
   @Override
   public boolean isFocused()
   {
      // Always true, whatever the real focus state.
      return true;
   }
   
   @Override
   protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
   {
      // A loss of focus is never passed to TextView, so its focus-driven state is not stopped.
      if (focused)
      {
         super.onFocusChanged(focused, direction, previouslyFocusedRect);
      }
   }
   
   @Override
   public void onWindowFocusChanged(boolean focused)
   {
      // A loss of window focus is likewise dropped, and only gains reach TextView.
      if (focused)
      {
         super.onWindowFocusChanged(focused);
      }
   }
}
