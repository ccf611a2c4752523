// Stand-in for the native recognition core's image record (see NativeWrapper).
package com.ralnevio.core;

public class ImageResult {
    public byte[] imgBytes;
    public int width;
    public int height;
    public int type;
    public int light;
    public int pageIndex;
    public int exposure;
    public int iso;
    public double exposureTime;
}
