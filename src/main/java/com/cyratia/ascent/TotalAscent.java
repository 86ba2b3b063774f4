/*
 * Counts total climb and descent separately for three altitude sources that share one set of
 * per-slot arrays. Each update compares a new altitude with the last accepted reference point. The
 * change is counted only when the distance since that point reaches a minimum step, the height
 * change reaches the source's threshold, and the gradient stays below 0.5; the point then becomes
 * the new reference. update1 also tracks the running high or low since the last counted change,
 * and on a reversal adds that overshoot to the totals. The first defined altitude after reset only
 * seeds the reference.
 */
package com.cyratia.ascent;

public class TotalAscent {

	/**
	 * Slot count for every per-source array; the eps switch uses index 0 with GPS_EPS, 1 with
	 * SRTM3_EPS and 2 with BARO_EPS.
	 */
	public static final int ASCENT_NUM = 3;
	/**
	 * Base height thresholds, each scaled by ascent_eps; a larger value needs a bigger change
	 * before it counts.
	 */
	public static final float GPS_EPS=  11.5f;
	public static final float SRTM3_EPS=5.0f;
	public static final float BARO_EPS= 1.25f;
	/**
	 * Sentinel for "no value yet", used for altitudes and for the high and low marks; an altitude
	 * equal to it is ignored.
	 */
	static final double DISTANCE_UNDEFINED = -9999.0;
    
    double[] total_ascent = { 0, 0, 0 };
    /**
     * Reference altitude that every new sample is measured against; it moves only when a change is
     * counted.
     */
    double[] last_ascent_alt = { DISTANCE_UNDEFINED, DISTANCE_UNDEFINED, DISTANCE_UNDEFINED };
    double[] last_ascent_dist = { 0, 0, 0 };
    /**
     * Used by update1 only: the highest or lowest altitude seen since the last counted rise or
     * fall; the sentinel means that side is not being tracked.
     */
    double[] ascent_high =  { DISTANCE_UNDEFINED, DISTANCE_UNDEFINED, DISTANCE_UNDEFINED };
    double[] ascent_low =   { DISTANCE_UNDEFINED, DISTANCE_UNDEFINED, DISTANCE_UNDEFINED };
    /**
     * Overshoot that update1 has added to ascent (max) and to descent (min).
     */
    double[] ascent_max_corr =  { 0, 0, 0 };
    double[] ascent_min_corr =  { 0, 0, 0 };
    double[] total_descent =  { 0, 0, 0 };
    /**
     * Smoothed gradient, updated even when the height change is not counted.
     */
    double[] current_slope =  { 0, 0, 0 };
    
    /**
     * Global scale for all three thresholds; with 2.0 the barometer threshold becomes 2.5.
     */
    double ascent_eps = 1.0;
    /**
     * Lower bound on the distance between compared points when step_len is smaller.
     */
    double min_dist = 5.0;
    
    public void writeLog(String msg) { };

	public TotalAscent() {
		reset();
	}

	public void setAscentEps(double ascent_eps) {
		this.ascent_eps = ascent_eps;
	}
    
	public void setMinDist(double min_dist) {
		this.min_dist = min_dist;
	}
	
	/**
	 * Returns one slot to its constructor state, so the next defined altitude seeds a fresh
	 * reference.
	 */
	public void reset(int i) {
        last_ascent_alt[i] = DISTANCE_UNDEFINED;
        last_ascent_dist[i] = 0.0;

        ascent_high[i] = DISTANCE_UNDEFINED;
        ascent_low[i] = DISTANCE_UNDEFINED;
        ascent_max_corr[i] = 0.0;
        ascent_min_corr[i] = 0.0;

        total_ascent[i] = 0.0;
        total_descent[i] = 0.0;
        current_slope[i] = 0.0;
	}

	public void reset() {
		for (int i=0; i<ASCENT_NUM; i++) {
		   reset(i);
		}
	}

	public double getAscent(int i) {
		return total_ascent[i];
	}
    
	public double getDescent(int i) {
		return total_descent[i];
	}
	
	public double getSlope(int i) {
		return current_slope[i];
	}

	public double getMaxCorrection(int i) {
		return ascent_max_corr[i];
	}

	public double getMinCorrection(int i) {
		return ascent_min_corr[i];
	}

	/**
	 * Worked case for index 2 with ascent_eps 1.0, so eps is 1.25: the reference is 100 at dist 0,
	 * and a new sample of 102 at dist 10 with step_len 3 gives d 10 and h 2. That yields dh 0.2,
	 * so the slope is averaged, ascent grows by 2 and the reference moves to (102, 10).
	 */
	public void update(int i, double altitude, double dist, double step_len) {
		
		double eps = 0.0;
		switch (i) {
			case 0: eps = ascent_eps * GPS_EPS; break;		
			case 1: eps = ascent_eps * SRTM3_EPS; break;		
			case 2: eps = ascent_eps * BARO_EPS; break;		
		 	default: eps = 1.0; break;
		}

        if (altitude == DISTANCE_UNDEFINED) {
        	return;
        }

        if (last_ascent_alt[i] == DISTANCE_UNDEFINED) {
            last_ascent_alt[i] = altitude;
            ascent_low[i] = altitude;
            ascent_high[i] = altitude;
			last_ascent_dist[i] = dist;
			return;
		}

        // A sample closer than this to the reference returns early, with no slope update and no
        // counting.
        double min_step = (step_len < min_dist ? min_dist: step_len);
        double d =  dist - last_ascent_dist[i];
        if (d < min_step) {
			return;
		}
		double h = altitude - last_ascent_alt[i];
        double dh = h / d;

        // Halves toward each new gradient under 0.25: slope 0.1 followed by dh 0.2 gives 0.15.
        if (Math.abs(dh) < 0.25) {
			current_slope[i] = (current_slope[i] + dh) / 2;
		}

        // Because the reference stays put, small steps add up: with eps 1.25, going 100, 100.8,
        // 101.5 skips 100.8 and then counts 1.5 from 100.
        if ((Math.abs(h) >= eps) && (Math.abs(dh) < 0.5)) {
            if (h > 0.0) {
                total_ascent[i] += h;
			}
            if (h < 0.0) {
                total_descent[i] -= h;
			}
            last_ascent_alt[i] = altitude;
			last_ascent_dist[i] = dist;
		}
	}

	/**
	 * Same acceptance rules as update, plus reversal handling through ascent_high and ascent_low.
	 */
	public void update1(int i, double altitude, double dist, double step_len) {
		
		double eps = 0.0;
		switch (i) {
			case 0: eps = ascent_eps * GPS_EPS; break;		
			case 1: eps = ascent_eps * SRTM3_EPS; break;		
			case 2: eps = ascent_eps * BARO_EPS; break;		
		 	default: eps = 1.0; break;
		}

        if (altitude == DISTANCE_UNDEFINED) {
        	return;
        }

        if (last_ascent_alt[i] == DISTANCE_UNDEFINED) {
            last_ascent_alt[i] = altitude;
            ascent_low[i] = altitude;
            ascent_high[i] = altitude;
			last_ascent_dist[i] = dist;
			return;
		}

        double min_step = (step_len < min_dist ? min_dist: step_len);
        double d =  dist - last_ascent_dist[i];
        if (d < min_step) {
			return;
		}
		double h = altitude - last_ascent_alt[i];
        double dh = h / d;

        if (Math.abs(dh) < 0.25) {
			current_slope[i] = (current_slope[i] + dh) / 2;
		}

        if ((Math.abs(h) >= eps) && (Math.abs(dh) < 0.5)) {
            if (h > 0.0) {
                total_ascent[i] += h;

                ascent_high[i] = altitude;
                if (ascent_low[i] != DISTANCE_UNDEFINED) {
                	// The low is at or below the reference, so corr is zero or negative: a
                	// reference of 95 with a low of 93 adds 2 to descent and to ascent_min_corr.
                	double corr = ascent_low[i] - last_ascent_alt[i];
                	ascent_min_corr[i] -= corr;
                	total_descent[i] -= corr;
                	ascent_low[i] = DISTANCE_UNDEFINED;
                }
			}
            if (h < 0.0) {
                total_descent[i] -= h;

                ascent_low[i] = altitude;
                if (ascent_high[i] != DISTANCE_UNDEFINED) {
                	double corr = ascent_high[i] - last_ascent_alt[i];
                	ascent_max_corr[i] += corr;
                	total_ascent[i] += corr;
                	ascent_high[i] = DISTANCE_UNDEFINED;
                }
			}
            last_ascent_alt[i] = altitude;
			last_ascent_dist[i] = dist;
		}

        // Runs on every defined sample past the distance check, including uncounted ones, so an
        // unaccepted dip or peak can later become a correction.
        if ((ascent_high[i] != DISTANCE_UNDEFINED) && (altitude > ascent_high[i])) {
        	ascent_high[i] = altitude;
        }
        if ((ascent_low[i] != DISTANCE_UNDEFINED) && (altitude < ascent_low[i])) {
        	ascent_low[i] = altitude;
        }
	}

}
