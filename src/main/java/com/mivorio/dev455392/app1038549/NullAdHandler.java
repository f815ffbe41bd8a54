/*
 * An AdHandler that switches everything off: it reports itself disabled, refuses to show any view
 * or group whatever the arguments, and returns 0 as its default value.
 */
package com.mivorio.dev455392.app1038549;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdHandler extends AdHandler {

  @Override
  protected final boolean isEnabled() {
    return false;
  }

  @Override
  protected final boolean shouldShowView(final Activity activity, final View view) {
    return false;
  }

  @Override
  public final boolean shouldShowGroup(final Activity activity, final ViewGroup group, final int childIndex) {
    return false;
  }

	@Override
	protected final int getDefaultValue() {
		return 0;
	}

}
