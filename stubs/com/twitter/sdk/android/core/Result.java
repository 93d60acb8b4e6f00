// Stand-in for Twitter Kit's Result (there is no HTTP response here).
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;
    public final Object response;

    public Result(T data, Object response) {
        this.data = data;
        this.response = response;
    }
}
