// Stand-in for the native recognition core's certificate record (see NativeWrapper).
package com.ralnevio.core;

public class PKDCertificate {
    public byte[] binaryData;
    public int resourceType;
}
