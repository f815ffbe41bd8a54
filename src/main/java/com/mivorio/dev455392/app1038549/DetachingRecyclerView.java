/*
 * RecyclerView that gives up its adapter as soon as it is detached from its window.
 */
package com.mivorio.dev455392.app1038549;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    // Required constructors
    public DetachingRecyclerView(Context context) { super(context); }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in a null adapter with removeAndRecycleExistingViews set to true clears and
        // recycles the current item views.
        swapAdapter(null, true);
    }
}
