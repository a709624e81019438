/*
 * Part of the camera stand-in (see CameraStandIn): the picture a camera sends, a plain picture
 * made by code (a colour gradient with a row of colour bars) and encoded with jcodec's H.264
 * encoder as one I-frame: Annex B NAL units with SPS and PPS in front, as the app's H264Codec
 * reads them.
 */
package camera;

import java.nio.ByteBuffer;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

final class Pictures {

    private static final int[] BARS = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};

    private Pictures() {
    }

    /** width and height are rounded down to whole 16-pixel macroblocks; color is 0xRRGGBB. */
    static byte[] iFrame(int width, int height, int color) {
        int w = Math.max(16, width / 16 * 16);
        int h = Math.max(16, height / 16 * 16);
        Picture rgb = Picture.create(w, h, ColorSpace.RGB);
        byte[] data = rgb.getPlaneData(0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int pixel;
                if (y >= h * 3 / 4) {
                    pixel = BARS[x * BARS.length / w];
                } else {
                    // the camera's colour, brighter towards the bottom right
                    int shade = 128 + 127 * (x + y) / (w + h);
                    pixel = scale(color, shade);
                }
                int i = (y * w + x) * 3;
                // jcodec keeps samples as signed bytes, value - 128
                data[i] = (byte) (((pixel >> 16) & 0xFF) - 128);
                data[i + 1] = (byte) (((pixel >> 8) & 0xFF) - 128);
                data[i + 2] = (byte) ((pixel & 0xFF) - 128);
            }
        }
        Picture yuv = Picture.create(w, h, ColorSpace.YUV420J);
        ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J).transform(rgb, yuv);
        H264Encoder encoder = H264Encoder.createH264Encoder();
        ByteBuffer out = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
        ByteBuffer frame = encoder.encodeFrame(yuv, out).getData();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        return bytes;
    }

    private static int scale(int color, int shade) {
        int r = ((color >> 16) & 0xFF) * shade / 255;
        int g = ((color >> 8) & 0xFF) * shade / 255;
        int b = (color & 0xFF) * shade / 255;
        return (r << 16) | (g << 8) | b;
    }
}
