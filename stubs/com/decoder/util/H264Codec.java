/*
 * A stand-in for the vendor's native H.264 decoder (com.decoder.util.H264Codec), written from its
 * caller (P2PDev's video player and snapshot decoder). It hands the decoding on to jcodec's
 * H264Decoder and writes each picture as RGB565, the layout P2PDev copies into an RGB_565 Bitmap
 * with copyPixelsFromBuffer: width x height pixels, rows top to bottom, 2 bytes per pixel in
 * Android's native little-endian order (low byte first) of rrrrrggg gggbbbbb.
 *
 * The input is one frame's Annex B NAL units (start codes 00 00 01 / 00 00 00 01), SPS and PPS in
 * front of each I-frame. One decoder is shared by all callers, as with the native library.
 */
package com.decoder.util;

import java.nio.ByteBuffer;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class H264Codec {

    private static H264Decoder decoder;
    /** Planes jcodec decodes into, sized from the last SPS seen. */
    private static byte[][] yuvPlanes;
    private static int planeWidth;
    private static int planeHeight;
    private static Picture rgb;

    /** Starts a new decoder (the argument is not used by this stand-in); returns 0. */
    public static synchronized int InitCodec(byte codecType) {
        decoder = new H264Decoder();
        return 0;
    }

    public static synchronized void UninitCodec() {
        decoder = null;
        H264CleanAllBuf();
    }

    /** Drops the picture buffers; the next I-frame's SPS sizes them again. */
    public static synchronized void H264CleanAllBuf() {
        yuvPlanes = null;
        planeWidth = 0;
        planeHeight = 0;
        rgb = null;
    }

    /**
     * Decodes the first size bytes of frame. Returns the bytes consumed (all of them), or -1 when
     * no decoder is set up or the data does not decode. info[0] = 1 when a picture was written to
     * rgb565 (0 otherwise), info[2] and info[3] = its width and height; info[1] is not used.
     */
    public static synchronized int H264Decode(byte[] rgb565, byte[] frame, int size, int[] info) {
        info[0] = 0;
        if (decoder == null) {
            return -1;
        }
        ByteBuffer data = ByteBuffer.wrap(frame, 0, size);
        Picture picture;
        try {
            if (hasSps(frame, size)) {
                VideoCodecMeta meta = decoder.getCodecMeta(data.duplicate());
                if (meta != null) {
                    sizePlanes(meta.getSize());
                }
            }
            if (yuvPlanes == null) {
                return -1;
            }
            picture = decoder.decodeFrame(data.duplicate(), yuvPlanes);
        } catch (RuntimeException e) {
            return -1;
        }
        if (picture == null) {
            return size;
        }
        int width = picture.getCroppedWidth();
        int height = picture.getCroppedHeight();
        if (rgb == null || rgb.getWidth() != picture.getWidth() || rgb.getHeight() != picture.getHeight()) {
            rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        }
        Transform transform = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
        transform.transform(picture, rgb);
        // jcodec keeps 8-bit samples as value - 128
        byte[] pixels = rgb.getPlaneData(0);
        int stride = rgb.getWidth() * 3;
        int startX = picture.getStartX();
        int startY = picture.getStartY();
        int o = 0;
        for (int y = 0; y < height; y++) {
            int p = (startY + y) * stride + startX * 3;
            for (int x = 0; x < width; x++) {
                int r = pixels[p++] + 128;
                int g = pixels[p++] + 128;
                int b = pixels[p++] + 128;
                int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                rgb565[o++] = (byte) v;
                rgb565[o++] = (byte) (v >> 8);
            }
        }
        info[0] = 1;
        info[2] = width;
        info[3] = height;
        return size;
    }

    private static void sizePlanes(Size size) {
        int width = (size.getWidth() + 15) & ~15;
        int height = (size.getHeight() + 15) & ~15;
        if (yuvPlanes == null || width != planeWidth || height != planeHeight) {
            yuvPlanes = Picture.create(width, height, ColorSpace.YUV420).getData();
            planeWidth = width;
            planeHeight = height;
        }
    }

    /** True when a NAL unit of type 7 (sequence parameter set) follows a start code. */
    private static boolean hasSps(byte[] frame, int size) {
        for (int i = 0; i + 3 < size; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == 7) {
                return true;
            }
        }
        return false;
    }
}
