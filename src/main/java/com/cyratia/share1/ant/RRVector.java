package com.cyratia.share1.ant;

import java.util.Arrays;

/**
 * The latest RR intervals (ms from one heart beat to the next) and their heart-rate variability.
 * RRVector(length, max_rr, window) keeps up to length intervals. An interval is an artefact (a missed or
 * extra beat, a sensor glitch) when it is not within 1..max_rr ms, or when it differs by more than 20 % from
 * the median of the window intervals before it. SDNN, RMSSD and pNN50 use the normal intervals only; RMSSD
 * and pNN50 use the differences of neighbouring normal intervals. A value that can't be computed yet is -1.
 */
public class RRVector {
    int[] rr;
    boolean[] artefact;
    int first = 0, count = 0, max_rr, window;
    long sum = 0;

    public RRVector(int length, int max_rr, int window) {
        rr = new int[length];
        artefact = new boolean[length];
        this.max_rr = max_rr;
        this.window = window;
    }

    int index(int k) {
        return (first + k) % rr.length;
    }

    // median of the last window intervals
    double median() {
        int n = Math.min(window, count);
        int[] a = new int[n];
        for (int j = 0; j < n; j++) a[j] = rr[index(count - n + j)];
        Arrays.sort(a);
        return n % 2 == 1 ? a[n / 2] : (a[n / 2 - 1] + a[n / 2]) / 2.0;
    }

    public void add(int ms) {
        if (count == rr.length) shift();
        int i = index(count);
        artefact[i] = ms <= 0 || ms > max_rr || (count > 0 && Math.abs(ms - median()) > 0.2 * median());
        rr[i] = ms;
        count++;
        sum += ms;
    }

    // drops the oldest interval
    public void shift() {
        if (count == 0) return;
        sum -= rr[first];
        first = index(1);
        count--;
    }

    public int size() {
        return count;
    }

    public int length() {
        return rr.length;
    }

    // ms, all intervals
    public long getSum() {
        return sum;
    }

    public int getArtefacts() {
        int n = 0;
        for (int k = 0; k < count; k++) if (artefact[index(k)]) n++;
        return n;
    }

    // standard deviation of the normal intervals (ms)
    public float getSDNN() {
        int n = 0;
        double s = 0, s2 = 0;
        for (int k = 0; k < count; k++) {
            if (artefact[index(k)]) continue;
            n++;
            s += rr[index(k)];
        }
        if (n < 2) return -1;
        double mean = s / n;
        for (int k = 0; k < count; k++) {
            if (!artefact[index(k)]) s2 += (rr[index(k)] - mean) * (rr[index(k)] - mean);
        }
        return (float) Math.sqrt(s2 / (n - 1));
    }

    // differences of neighbouring normal intervals (ms)
    int[] differences() {
        int[] d = new int[count];
        int m = 0;
        for (int k = 1; k < count; k++) {
            if (!artefact[index(k - 1)] && !artefact[index(k)]) d[m++] = rr[index(k)] - rr[index(k - 1)];
        }
        return Arrays.copyOf(d, m);
    }

    // root mean square of the successive differences (ms)
    public float getRMSSD() {
        int[] d = differences();
        if (d.length == 0) return -1;
        double s2 = 0;
        for (int x : d) s2 += (double) x * x;
        return (float) Math.sqrt(s2 / d.length);
    }

    // share of successive differences over 50 ms (%)
    public float getPNN50() {
        int[] d = differences();
        if (d.length == 0) return -1;
        int n = 0;
        for (int x : d) if (Math.abs(x) > 50) n++;
        return 100.0f * n / d.length;
    }
}
