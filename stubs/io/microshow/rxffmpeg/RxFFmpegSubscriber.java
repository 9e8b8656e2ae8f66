// Stand-in for RxFFmpeg (com.github.microshow:RxFFmpeg), which no registry here serves.
package io.microshow.rxffmpeg;

public abstract class RxFFmpegSubscriber {
    public abstract void onFinish();

    // progress: percent done, 0 when unknown; progressTime: output time reached, in microseconds
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);
}
