/*
 * Converts between PCM amplitudes and decibels, and estimates the loudness of a 16-bit
 * little-endian PCM buffer as the decibel value of its average local peak.
 */
package com.dalravik.util;

public class AudioTool {
    /***** 分贝和pcm之间的转换 ***/
    static double pcm2db(int pcmvalue) {
        double db;

        // Uses 20·log10, so an amplitude of 100 gives 40 dB; zero or negative amplitudes give 0
        // instead of negative infinity or NaN.
        if (pcmvalue > 0)
            db = 20 * Math.log10(pcmvalue);
        else
            db = 0;

        return db;
    }

    static double db2pcm(double dbvalue) {
        double pcm;

        // Inverse of pcm2db: 40 dB gives 10^2 = 100; zero or negative dB values map to 0.
        if (dbvalue > 0)
            pcm = Math.pow(10, dbvalue / 20);
        else
            pcm = 0;

        return pcm;
    }

    /***** 16-bit little-endian PCM: average of local peak values, in dB ***/
    public static double get_pcm_vloume_avg(byte[] pcm) {
        int[] pcmvalues;
        int val1, val2, val3;
        int v_avg, v_max, v_sum, v_valid_cnt;
        int v, i, n;
        double db;

        pcmvalues = new int[pcm.length >> 1];

        for (i = 1, n = 0; i < pcm.length; i += 2) {
            // Low byte is masked, high byte is sign-extended, so each value is a signed sample
            // from -32768 to 32767; an odd trailing byte is ignored.
            v = (pcm[i - 1] & 0xff) | (pcm[i] << 8);
            pcmvalues[n++] = v;
        }


        v_sum = 0;
        v_avg = 0;
        v_max = 0;
        v_valid_cnt = 0;
        for (i = 2; i < pcmvalues.length; i++) {
            val1 = pcmvalues[i - 2];
            val2 = pcmvalues[i - 1];
            val3 = pcmvalues[i];

            v = 0;
            // A peak is a positive sample higher than the one before and after it; for samples
            // 100, 300, 200 the smoothed peak is (100+300+200)/3 = 200.
            if ((val2 > 0) && ((val2 - val1) > 0)
                    && ((val3 - val2) < 0)) {
                v = (val1 + val2 + val3) / 3;
                if (v > 0) {
                    v_sum += v;
                    v_valid_cnt++;
                    if (v > v_max)
                        v_max = v;
                }
            }
        }
        if (v_valid_cnt > 0)
            v_avg = v_sum / v_valid_cnt;

        // With no peaks, v_avg stays 0 and the result is 0 dB; otherwise 200 gives about 46.0 dB.
        db = pcm2db(v_avg);

        return db;
    }

}
