// Replacement for the picture viewer library's exit callback (com.lib.scaleimage.PhotoViewListener).
package com.lib.scaleimage;

public interface PhotoViewListener {
    /** A tap on a picture: the viewer is left. */
    void onExit();
}
