package com.solbevo.horizon.client.android.rtav;

import java.nio.ByteBuffer;

/**
 * One YUV 4:2:0 camera frame as the native encoder reads it: the three planes with their strides.
 */
public class FlexYUVImage {
   public int width;
   public int height;
   public ByteBuffer yPlane;
   public ByteBuffer uPlane;
   public ByteBuffer vPlane;
   public int yRowStride;
   public int uvRowStride;
   public int uvPixelStride;
   public long timestamp;
}
