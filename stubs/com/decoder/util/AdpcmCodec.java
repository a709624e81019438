/*
 * A stand-in for the vendor's native ADPCM decoder (com.decoder.util.AdpcmCodec), written from
 * its caller (P2PDev's audio player). It decodes 4-bit IMA ADPCM, two samples per byte with the
 * first sample in the low nibble, to 16-bit little-endian mono PCM. resetDecoder sets the
 * predictor and step index from the first audio frame's header; the state runs on from call to
 * call, so a 160-byte block gives 640 PCM bytes. The tables are ImaAdpcmCodec's.
 */
package com.decoder.util;

public class AdpcmCodec {

    private static int predictor;
    private static int index;

    public static synchronized void resetDecoder(int preSample, int stepIndex) {
        predictor = (short) preSample;
        index = Math.max(0, Math.min(88, stepIndex));
    }

    /** Decodes the first inLen bytes of in into out and returns the PCM bytes written (4 * inLen). */
    public static synchronized int decode(byte[] in, int inLen, byte[] out) {
        int outLen = 0;
        for (int i = 0; i < inLen; i++) {
            int sample = decodeNibble(in[i] & 0x0F);
            out[outLen++] = (byte) sample;
            out[outLen++] = (byte) (sample >> 8);
            sample = decodeNibble((in[i] >> 4) & 0x0F);
            out[outLen++] = (byte) sample;
            out[outLen++] = (byte) (sample >> 8);
        }
        return outLen;
    }

    private static int decodeNibble(int code) {
        int step = ImaAdpcmCodec.STEP_TABLE[index];
        int delta = step >> 3;
        if ((code & 4) != 0) {
            delta += step;
        }
        if ((code & 2) != 0) {
            delta += step >> 1;
        }
        if ((code & 1) != 0) {
            delta += step >> 2;
        }
        predictor += (code & 8) != 0 ? -delta : delta;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(88, index + ImaAdpcmCodec.INDEX_TABLE[code]));
        return predictor;
    }
}
