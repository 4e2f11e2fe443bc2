/*
 * Holds one lead's samples with a label, and keeps the smallest and largest sample, which
 * setSamples recomputes on each assignment. split cuts the samples into consecutive slices, each a
 * new labelled lead with its own extremes.
 */
package com.calnenex.ecg.layout;

import java.util.ArrayList;

/**
 * lead of ecg data
 */
public final class EcgLead {

    /**
     * Largest sample, set only by setSamples; it stays 0 until a non-null array is assigned.
     */
    short max;
    private short getMax() {
        return this.max;
    }

    short min;

    /**
     * min ecg value
     */
    private short getMin() {
        return this.min;
    }

    public short[] samples;

    /**
     * ecg values array
     */
    private short[] getSamples() {
        return this.samples;
    }


    public String label = "";

    /**
     * lead label
     */
    private String getLabel() {
        return this.label;
    }

    /**
     * lead label
     */
    public final void setLabel(String label) {
        if (label == null) {
            return;
        }
        this.label = label;
    }

    /**
     * ecg range
     */
    private int getRange() {
        // Both shorts widen to int before subtracting, so a span such as 32767 - (-32768) = 65535
        // is kept whole.
        return this.max - this.min;
    }

    /**
     * The caller's array is stored by reference, so later writes to it show up here without
     * updating max and min.
     */
    public final void setSamples(short[] samples) {
        this.samples = samples;

        if (this.samples != null) {


            //*** calculate min/max
            int max = samples[0];
            // A non-null array must hold at least one sample, since both extremes start from
            // element 0.
            int min = samples[0];
            int val;
            for (int i = 0; i < samples.length; i++) {
                val = samples[i];
                max = Math.max(val, max);
                min = Math.min(val, min);
            }
            this.max = (short) max;
            this.min = (short) min;
        }
    }


    /**
     * split this lead data by samples number
     *
     * @param maxSamples samples per slice
     *
     * @return slices as new leads, or null if maxSamples is not positive
     */
    public final ArrayList split(int maxSamples) {
        // A zero or negative slice size gives null rather than an empty list.
        if (maxSamples <= 0) {
            return null;
        }

        ArrayList result = new ArrayList();
        short[] decomposedSamples = this.samples;
        int decomposedSampleSize = this.samples.length;


        int offset = 0;
        // Each pass takes up to maxSamples values starting at offset, so 12 samples with
        // maxSamples 5 give slices of 5, 5 and 2.
        while (offset < decomposedSampleSize) {

            //*** get current lead data
            int rest = decomposedSampleSize - offset;
            int len;
            if (rest > maxSamples) {
                len = maxSamples;
            } else {
                len = rest;
            }
            short[] tempSamples = new short[len];
            for (int i = 0; i < tempSamples.length; i++) {
                tempSamples[i] = decomposedSamples[offset];
                offset++;
            }


            EcgLead newEcgLead = new EcgLead();
            // Every slice keeps the source label, and setSamples then finds the slice's own min
            // and max.
            newEcgLead.setLabel(label);
            newEcgLead.setSamples(tempSamples);


            result.add(newEcgLead);
        }

        return result;
    }
}
