/*
 * A Binder that holds only a weak reference to the service object, so the binder does not keep
 * that object reachable.
 */
package com.mivorio.dev455392.app1038549;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class WeakBinder<S> extends Binder {

	WeakReference<S> reference;
  
  public WeakBinder(final S serviceObject) {
    this.reference = new WeakReference<S>(serviceObject);
  }
  
}
