/*
 * Checks AspectRatioImageView when its ratioView attribute names a view that is not one of its
 * ancestors. The view then takes the full width of the content area, and its height is half that
 * width.
 */
package com.mivorio.dev455392.app1038549;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	@Test
	public void ratioViewThatIsNoAncestorLeavesTheSizeUncapped() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "width").addAttribute(R.attr.ratioView, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5").build());
		// The 200×100 bitmap gives the drawable a 2:1 shape of its own, but the measured size
		// comes from the attributes instead.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getWindow().getDecorView().findViewById(android.R.id.content).getWidth(), view.getMeasuredWidth());
		// Half the width is rounded up, so a width of 481 would give a height of 241.
		assertEquals((view.getMeasuredWidth() + 1) / 2, view.getMeasuredHeight());
	}
}
