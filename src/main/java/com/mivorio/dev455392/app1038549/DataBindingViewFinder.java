/*
 * Gets the three item views from a list item binding. Each getter returns the matching field only
 * when the binding is a ListItemBinding, and returns null for any other binding type, including
 * null.
 */
package com.mivorio.dev455392.app1038549;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.mivorio.dev455392.app1038549.databinding.ListItemBinding;

public final class DataBindingViewFinder implements BindingViewProvider {

  @Override
  public final View getPrimaryView(final ViewDataBinding binding) {
    return binding instanceof ListItemBinding ? ((ListItemBinding) binding).primaryView : null;
  }

  @Override
  public final View getSecondaryView(final ViewDataBinding binding) {
    return binding instanceof ListItemBinding ? ((ListItemBinding) binding).secondaryView : null;
  }

  @Override
  public final View getTertiaryView(final ViewDataBinding binding) {
    return binding instanceof ListItemBinding ? ((ListItemBinding) binding).tertiaryView : null;
  }

}
