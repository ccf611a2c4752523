/*
 * Stand-in for the device's video encoder (the hardware codec that records the processing
 * video), which this build cannot use: the interface the capture screen records through.
 */
package com.ralnevio.common.video;

public interface Encoder {
    /** Status 0 recorded, 1 cancelled, 2 nothing written; path of the video file. */
    interface EncoderCompletion {
        void onEncodeFinished(int status, String path);
    }

    void setFrameParams(int width, int height, int format, int orientation);

    void startEncode(EncoderCompletion completion);

    void addFrame(byte[] frame);

    void finishEncode(int status);

    void interruptEncode();
}
