package com.mivorio.dev455392.app1038549;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Interface for classes that know how to retrieve the image View from a list item layout.
 *
 */
public interface ItemImageViewProvider {

    /** Return the item image View from a list item layout binding */
    public View getItemImageViewFromBinding(
            ViewDataBinding binding);

}
