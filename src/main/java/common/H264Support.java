package common;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Whether the device's H.264 decoders can take a given frame size.
 */
public final class H264Support {
   private H264Support() {
   }

   /** True when the device has H.264 decoders and none of them supports width x height. */
   public static boolean exceedsLimit(int width, int height) {
      boolean found = false;
      for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
         if (info.isEncoder()) {
            continue;
         }
         for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
               found = true;
               if (info.getCapabilitiesForType(type).getVideoCapabilities().isSizeSupported(width, height)) {
                  return false;
               }
            }
         }
      }
      return found;
   }
}
