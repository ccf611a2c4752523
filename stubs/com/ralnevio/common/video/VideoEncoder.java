/*
 * Stand-in for the device's video encoder (hardware codec). It takes the frames and writes no
 * file: finishing or interrupting reports status 2 (nothing written) with the path it was given.
 */
package com.ralnevio.common.video;

import android.content.Context;

public class VideoEncoder implements Encoder {
    private final String path;
    private EncoderCompletion completion;

    public VideoEncoder(Context context, boolean withAudio, String path) {
        this.path = path;
    }

    @Override public void setFrameParams(int width, int height, int format, int orientation) { }

    @Override public void startEncode(EncoderCompletion completion) { this.completion = completion; }

    @Override public void addFrame(byte[] frame) { }

    @Override public void finishEncode(int status) {
        EncoderCompletion done = completion;
        completion = null;
        if (done != null) done.onEncodeFinished(2, path);
    }

    @Override public void interruptEncode() { finishEncode(1); }
}
