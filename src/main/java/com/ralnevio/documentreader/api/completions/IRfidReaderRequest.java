package com.ralnevio.documentreader.api.completions;

/**
 * The caller's handler for requests the chip reading makes while it runs.
 */
public interface IRfidReaderRequest {
}
