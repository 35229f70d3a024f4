package com.lanvitor.android.himekaidou;

/**
 * Stand-in for the maker's object-storage client callback (see Himekaidou).
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Exception exception);
}
