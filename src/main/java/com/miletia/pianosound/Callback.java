/*
 * A generic result hook; InfoLoadTask calls it from onPostExecute.
 */
package com.miletia.pianosound;

/**
 * Receives the result of a background job, such as a track info lookup, on the main thread.
 */
public interface Callback<T> {
    void onFinished(T result);
}
