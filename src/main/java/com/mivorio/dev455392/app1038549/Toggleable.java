/*
 * Declares a single query for whether an implementing object is currently toggled.
 */
package com.mivorio.dev455392.app1038549;

public interface Toggleable {

    public boolean isToggled();

}
