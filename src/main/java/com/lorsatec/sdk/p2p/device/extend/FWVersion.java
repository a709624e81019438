package com.lorsatec.sdk.p2p.device.extend;

/**
 * Class-Name: FWVersion
 * <p>
 * used to compare two versions <br/>
 *
 */

public class FWVersion implements Comparable<FWVersion> {
    public final static int COMPARE_SAME = 0;

    /**
     * Shares the value 0 with COMPARE_SAME, so callers cannot tell a length mismatch from equal
     * versions.
     */
    public final static int COMPARE_INCONSISTENT_FORMAT = 0;
    public final static int COMPARE_NEW = 1;
    public final static int COMPARE_OLD = -1;

    private byte[] data;

    /**
     * Returns null for null or empty data, so toString can rely on there being at least one byte.
     */
    public static FWVersion create(boolean revertWhenCreate, byte[] data) {
        if (data != null && data.length > 0) {
            return new FWVersion(revertWhenCreate, data);
        }
        return null;
    }

    private FWVersion(boolean revertWhenCreate, byte[] data) {
        // The array is cloned so that reversing never changes the caller's array. Reversal swaps
        // the ends inward: {1,2,3} becomes {3,2,1}.
        this.data = data.clone();

        if (revertWhenCreate) {
            int nLen = this.data.length / 2;
            for (int i = 0; i < nLen; i++) {
                byte tmp = this.data[i];
                this.data[i] = this.data[this.data.length - 1 - i];
                this.data[this.data.length - 1 - i] = tmp;
            }
        }
    }

    /**
     * Returns the COMPARE_ codes, which sort older versions first. equals is Object identity here,
     * so two versions with equal contents still run the loop. Bytes compare as signed values: 0x80
     * counts below 0x01.
     */
    @Override
    public int compareTo(FWVersion rhs) {
        // the same
        if (this.equals(rhs))
            return COMPARE_SAME;

        // data must be the same length
        if (this.data.length != rhs.data.length)
            return 0;

        for (int i = 0; i < this.data.length; i++) {
            if (this.data[i] > rhs.data[i])
                return COMPARE_NEW;
            if (this.data[i] < rhs.data[i])
                return COMPARE_OLD;
        }

        // currently return same
        return COMPARE_SAME;
    }

    @Override
    public String toString() {
        String result = " data[" + String.valueOf(data[0]);
        for (int i = 1; i < data.length; i++)
            result += (", " + data[i]);

        result += "]";

        return this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()) + (result);
    }
}
