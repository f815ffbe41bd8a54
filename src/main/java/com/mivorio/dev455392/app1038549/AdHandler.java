/*
 * An abstract policy that AdHelper asks whether a banner container should be visible. Subclasses
 * supply each decision and the default value of an ad setting.
 */
package com.mivorio.dev455392.app1038549;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Decides whether ads are shown: a view, a group's child, and the default value of an ad setting.
 */
public abstract class AdHandler {

  protected abstract boolean isEnabled();

  protected abstract boolean shouldShowView(Activity activity, View view);

  public abstract boolean shouldShowGroup(Activity activity, ViewGroup group, int childIndex);

  protected abstract int getDefaultValue();
}
