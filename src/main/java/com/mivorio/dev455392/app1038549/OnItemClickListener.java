package com.mivorio.dev455392.app1038549;

import android.view.View;

/**
 * OnItemClickListener is called with a View that is clicked, and the ViewHolder instance backing
 * the click.
 */
public interface OnItemClickListener {

    /**
     * The view is the one clicked; the holder carries its binding.
     */
    void onItemClick(View view, BindingViewHolder holder);

}
