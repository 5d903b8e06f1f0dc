package com.landalia.listener;

/**
 * Answers of a third-party (Facebook) sign-in or bind request.
 */
public interface ThirdPartyLoginListener<T> {
    void onStart();

    void onError(String code, Throwable t);

    void onSuccess(T result);
}
