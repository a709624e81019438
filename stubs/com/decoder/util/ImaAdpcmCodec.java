/*
 * A stand-in for the vendor's native IMA ADPCM encoder (com.decoder.util.ImaAdpcmCodec), written
 * from its caller (P2PDev's intercom thread). It encodes 16-bit little-endian mono PCM to 4-bit
 * IMA ADPCM, two samples per byte, the first sample in the low nibble. The predictor and step
 * index run on from call to call; initEncoder starts them at 0 and 0, so the device decodes the
 * talk stream from that state.
 */
package com.decoder.util;

public class ImaAdpcmCodec {

    static final int[] INDEX_TABLE = {
        -1, -1, -1, -1, 2, 4, 6, 8,
        -1, -1, -1, -1, 2, 4, 6, 8
    };

    static final int[] STEP_TABLE = {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17,
        19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
        50, 55, 60, 66, 73, 80, 88, 97, 107, 118,
        130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
        337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
        2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358,
        5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
        15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private static int predictor;
    private static int index;
    /** PCM bytes short of a full output byte (two samples), kept for the next call. */
    private static final byte[] carry = new byte[3];
    private static int carryLen;

    public static synchronized void initEncoder() {
        predictor = 0;
        index = 0;
        carryLen = 0;
    }

    public static synchronized void deinitEncoder() {
        predictor = 0;
        index = 0;
        carryLen = 0;
    }

    /**
     * Encodes the first pcmLen bytes of pcm into out. result[0] = ADPCM bytes written (also the
     * return value), result[1] = PCM bytes left over for the caller (always 0: a tail shorter than
     * two samples is kept here and encoded in front of the next call's PCM).
     */
    public static synchronized int encode(byte[] pcm, int pcmLen, byte[] out, int[] result) {
        byte[] input = pcm;
        int inputLen = pcmLen;
        if (carryLen > 0) {
            input = new byte[carryLen + pcmLen];
            System.arraycopy(carry, 0, input, 0, carryLen);
            System.arraycopy(pcm, 0, input, carryLen, pcmLen);
            inputLen = carryLen + pcmLen;
        }
        int outLen = 0;
        int pos = 0;
        while (pos + 4 <= inputLen) {
            int low = encodeSample((short) ((input[pos] & 0xFF) | (input[pos + 1] << 8)));
            int high = encodeSample((short) ((input[pos + 2] & 0xFF) | (input[pos + 3] << 8)));
            out[outLen++] = (byte) (low | (high << 4));
            pos += 4;
        }
        carryLen = inputLen - pos;
        System.arraycopy(input, pos, carry, 0, carryLen);
        result[0] = outLen;
        result[1] = 0;
        return outLen;
    }

    private static int encodeSample(int sample) {
        int step = STEP_TABLE[index];
        int diff = sample - predictor;
        int code = 0;
        if (diff < 0) {
            code = 8;
            diff = -diff;
        }
        int delta = step >> 3;
        if (diff >= step) {
            code |= 4;
            diff -= step;
            delta += step;
        }
        step >>= 1;
        if (diff >= step) {
            code |= 2;
            diff -= step;
            delta += step;
        }
        step >>= 1;
        if (diff >= step) {
            code |= 1;
            delta += step;
        }
        predictor += (code & 8) != 0 ? -delta : delta;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
        return code;
    }
}
