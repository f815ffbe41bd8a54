/*
 * Abstract ContentProvider base that declares a ThreadLocal Boolean, so each thread holds its own
 * value.
 */
package com.mivorio.dev455392.app1038549;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
   private final ThreadLocal<Boolean> inTransaction =
      new ThreadLocal<Boolean>();
}
