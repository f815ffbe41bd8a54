/*
 * Lets callers stop a lookup without knowing which task type runs it.
 */
package com.mivorio.dev455392.app1038549;

/**
 * A track-info lookup that can be stopped; AsyncTask.cancel(boolean) implements it.
 */
interface CancellableTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
