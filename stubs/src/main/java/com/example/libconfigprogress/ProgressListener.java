// Replacement for the progress ring library's listener (com.example.libconfigprogress.ProgressListener).
// Apps override the callbacks under either name, so each default hands on to its other name.
package com.example.libconfigprogress;

public abstract class ProgressListener<T extends ConfigProgress> {

    /** Called when the listener is set; by default the ring starts running. */
    public void onStart(T progress) {
        onProgressStart(progress);
    }

    public void onProgressStart(T progress) {
        progress.start();
    }

    public void onProgress(T progress, int percent) {
        onProgressChanged(progress, percent);
    }

    public void onProgressChanged(T progress, int percent) {
    }

    /** status 0: the ring ran out by itself; otherwise the status the app ended it with. */
    public void onFinish(T progress, int status) {
        onProgressEnd(progress, status);
        onComplete(progress);
    }

    public void onProgressEnd(T progress, int status) {
    }

    public void onComplete(T progress) {
    }
}
