package com.ralnevio.documentreader.api.internal.core;

import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

/**
 * A scenario with the settings the capture screen reads: face extraction, whether multipage is
 * off (1), and the frame orientation it fixes (0 free, 1 portrait, 2 landscape, 3 and 4 fixed
 * landscape sides).
 */
public class CoreDetailedScenario extends DocumentReaderScenarioFull {
    public boolean faceExt;
    public int multiPageOff;
    public int frameOrientation;
}
