/*
 * Callback interface with one no-argument method, held by PanoSDK.
 */
package com.CalteLor;

public interface OnFrameIsReadyListener {
    void OnFrameIsReady();
}
