/*
 * Callback interface taking an int error code and a path string.
 */
package com.CalteLor;

public interface OnPictureSavedListener {
    void OnPictureSaved(int errCode,String path);
}
