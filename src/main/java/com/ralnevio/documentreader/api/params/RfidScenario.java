package com.ralnevio.documentreader.api.params;

/**
 * Settings of the chip reading.
 */
public class RfidScenario {
}
