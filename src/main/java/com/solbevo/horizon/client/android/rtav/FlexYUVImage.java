package com.solbevo.horizon.client.android.rtav;

import java.nio.ByteBuffer;

/**
 * A camera frame in YUV handed to the session engine's video encoder (Native.nativeSetEncoderInputImage):
 * its size and its planes, each with its row stride.
 */
public final class FlexYUVImage {
    public int width;
    public int height;
    public ByteBuffer[] planes;
    public int[] rowStrides;
}
