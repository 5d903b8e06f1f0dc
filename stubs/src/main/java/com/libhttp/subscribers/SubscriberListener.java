// Stand-in for the vendor's cloud client library: the callback of every cloud call. onStart() comes
// at once, then onNext(result) or onError(code, e) on the main looper.
package com.libhttp.subscribers;

public interface SubscriberListener<T> {

    void onStart();

    void onNext(T result);

    void onError(String errorCode, Throwable e);
}
