/*
 * Declares native gain-control entry points from the AudioGainCtrl library, loaded in the static
 * block. A failed load is only printed, so later native calls throw UnsatisfiedLinkError.
 */
package com.dalravik.util;

public class AudioGainCtrl {


    /***JNI初始化***/
    public static native void init();

    public static native void reset();

    public static native void process(byte[] in, double gain, double compress);

    public static native void PlaybackAmplifyPcmData(byte[] in, double gain, double compress);


    static {
        try {
            System.loadLibrary("AudioGainCtrl");
        } catch (UnsatisfiedLinkError e) {
            System.out.println("loadLibrary AudioGainCtrl lib," + e.getMessage());
        }
    }
}
