package com.ralnevio.common.utils;

import com.ralnevio.common.RegCameraFragment;

import java.util.List;

public final class CameraZoomUtil {
    /**
     * The zoom index of the camera whose ratio (in hundredths) first reaches the factor; the last
     * index when none does, 0 when the camera has no ratios.
     */
    public static int getZoomFactor(RegCameraFragment fragment, float factor) {
        List<Integer> ratios = fragment.getZoomRatios();
        if (ratios == null || ratios.isEmpty()) return 0;
        for (int i = 0; i < ratios.size(); i++)
            if (ratios.get(i) >= factor * 100) return i;
        return ratios.size() - 1;
    }

    /** The zoom index after a pinch step: the current ratio times the scale factor, within 1..10. */
    public static int getZoomLevelByScaleFactor(RegCameraFragment fragment, float scaleFactor) {
        float factor = Math.max(1f, Math.min(10f, fragment.getZoomRatio() * scaleFactor));
        return Math.min(getZoomFactor(fragment, factor), fragment.getMaxZoom());
    }
}
