package com.mivorio.dev455392.app1038549;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.request.Request;

import java.util.Set;

/**
 * View holder for a data-bound item layout, which also keeps the request attached to it.
 */
public final class BindingViewHolder extends RecyclerView.ViewHolder implements RequestHolder {

    public final ViewDataBinding binding;
    /**
     * Callbacks registered on this holder; each new holder starts with an empty set.
     */
    public Set<BindingCallback> callbacks = new android.support.v4.util.ArraySet<>();
    private Request request;

    /**
     * The binding's root becomes the item view, so a null binding throws here.
     */
    public BindingViewHolder(final ViewDataBinding binding) {
        super(binding.getRoot());
        // Save the binding.
        this.binding = binding;
        // Expose this holder to the layout as binding variable 49.
        binding.setVariable(49, this);
    }

    @Override
    public final Request getRequest() {
        // Stays null until setRequest is called.
        return request;
    }

    @Override
    public final void setRequest(Request request) {
        this.request = request;
    }
}
