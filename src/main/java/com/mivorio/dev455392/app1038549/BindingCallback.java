/*
 * Declares an empty marker interface with no methods.
 */
package com.mivorio.dev455392.app1038549;

public interface BindingCallback {

}
