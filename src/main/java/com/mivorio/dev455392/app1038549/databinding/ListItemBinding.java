/*
 * Holds the three TextViews of an inflated list_item row so callers reach them through fields.
 * inflate() inflates the layout with the given parent and attach flag, and the constructor then
 * looks up each view once by its id.
 */
package com.mivorio.dev455392.app1038549.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev455392.app1038549.R;

/**
 * Binding of the list_item layout: its three text views.
 */
public class ListItemBinding extends ViewDataBinding {

    public final TextView primaryView;
    public final TextView secondaryView;
    public final TextView tertiaryView;

    public ListItemBinding(View root) {
        super(root);
        // If the layout lacks one of these ids, findViewById gives null and the field stays null
        // instead of failing here.
        primaryView = (TextView) root.findViewById(R.id.primary_view);
        secondaryView = (TextView) root.findViewById(R.id.secondary_view);
        tertiaryView = (TextView) root.findViewById(R.id.tertiary_view);
    }

    public static ListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new ListItemBinding(inflater.inflate(R.layout.list_item, parent, attachToParent));
    }
}
