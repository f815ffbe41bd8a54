/*
 * Lets a view keep the Glide image request that currently loads into it.
 */
package com.mivorio.dev455392.app1038549;

import com.bumptech.glide.request.Request;

/**
 * Holds the image request attached to a view.
 */
public interface RequestHolder {

    Request getRequest();

    void setRequest(Request request);
}
