// Stand-in for the native recognition core's certificate record (see NativeWrapper).
package com.ralnevio.core;

public class PKDCertificate {
}
