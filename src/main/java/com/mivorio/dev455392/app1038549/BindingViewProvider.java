package com.mivorio.dev455392.app1038549;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Interface for classes that know how to retrieve View instances from a ViewDataBinding instance.
 */
public interface BindingViewProvider {

	/** Return the primary item View from a list item layout binding (or null if not present) */
    public View getPrimaryView(ViewDataBinding binding);

	/** Return a secondary item View from a list item layout binding (or null if not present) */
    public View getSecondaryView(ViewDataBinding binding);

	/** Return a tertiary item View from a list item layout binding (or null if not present) */
    public View getTertiaryView(ViewDataBinding binding);
	
}
