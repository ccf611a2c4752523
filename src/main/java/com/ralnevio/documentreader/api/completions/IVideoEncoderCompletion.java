package com.ralnevio.documentreader.api.completions;

import java.io.File;

/**
 * Receives the processing video once the capture screen has recorded it, with the id of the
 * capture session it belongs to.
 */
public interface IVideoEncoderCompletion {
    void onVideoRecorded(String sessionId, File videoFile);
}
