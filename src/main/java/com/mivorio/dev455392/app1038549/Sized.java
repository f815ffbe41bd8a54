package com.mivorio.dev455392.app1038549;

/**
 * An interface to signify that a list or other container has a 'size' or 'number of items/elements'.
 */
public interface Sized<T> {

  /**
   * Returns how many items or elements the container currently holds.
   */
  public int size();	
	
}
