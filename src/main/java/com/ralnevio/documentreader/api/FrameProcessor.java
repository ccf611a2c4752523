package com.ralnevio.documentreader.api;

/**
 * The frame state the capture screen shares between the camera thread, the recognition threads
 * and the Bluetooth torch callbacks: the stored frames, the torch and infrared image set, and the
 * flags that keep one recognition in flight.
 */
class FrameProcessor {
    /** Newest frame, waiting for the running recognition to finish. */
    volatile ImageData mLastReceivedFrame;
    /** Frame inside the reader now. */
    volatile ImageData mInProcessFrame;
    volatile ImageData mWhiteL1Image, mWhiteL2Image, mUvL1Image, mUvL2Image, mIrFImage, mIrLImage, mIrRImage;
    volatile boolean isReadyDetectUvL1Image, isReadyDetectUvL2Image, isReadyDetectWhiteL2Image;
    /** True while no recognition is running, so the next frame may start one. */
    volatile boolean recognitionTaskFinishedWithoutFrame = true;
    /** False while a photo waits, so no further frame goes to the reader. */
    volatile boolean isSendFramesToCore = true;
    /** Movement and focus checks may drop frames; off while the torch flashes. */
    volatile boolean isFramesValidation = true;
    volatile boolean isProcessingSerialImages;
    volatile boolean mIsImgCapture;
    volatile boolean isSkipFrames;
    volatile int mSkippedFrames;
}
