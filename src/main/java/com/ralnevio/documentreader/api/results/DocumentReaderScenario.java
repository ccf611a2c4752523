package com.ralnevio.documentreader.api.results;

/**
 * A processing scenario the core offers, as shown to the app.
 */
public class DocumentReaderScenario {
    public String name;
    public String caption;
    public String description;
    public boolean uvTorch;
    public boolean seriesProcessMode;
}
