/*
 * Per-tick tracking: timer_action takes the current time and decides whether to only refresh the
 * view, count break time, or record a new track point. The choice depends on the GPS fix and the
 * running flag. Recording writes through trk_writer, extends the map overlay and the elevation,
 * speed, heart-rate and power charts, and updates totals and averages kept in inherited fields. A
 * point is accepted only when the distance since the last point reaches the larger of
 * point_mindist and the GPS accuracy. Smaller movement is counted as break time.
 */
package com.cyratia.stracks;

import java.text.SimpleDateFormat;

abstract public class sTracksTimer extends sTracksLayout
{
	/*************************************************************************/
	/**
	 * Handles movement and recording of track data.
	 */

	void timer_action (long current_time)
	{
		// While view updates are disabled, nothing runs, not even time bookkeeping.
		if (! update_view_enabled) return;

		this.current_time = current_time;
		// If the clock reads earlier than the track start while running, the start is pulled back
		// so current_time - track_begin_time stays non-negative.
		if (running && current_time < track_begin_time)
		{	// Set track_begin_time corresponding to new current_time
			track_begin_time = current_time;
			log ("timer_action: set track_begin_time = " + new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss").format(current_time));
		}

		// Check for timeoute.
		if (! track_loading  &&  recording_mode == 0)
		{
			// display_timeout is compared in milliseconds, while interaction_timeout is in
			// minutes, e.g. 5 becomes 300000 ms. Resetting interaction_t restarts the idle count
			// so the dialog is not raised again on the next tick.
			long idle_time = this.current_time - interaction_t;
			if (started
			&&  display_timeout > 0  &&  idle_time > display_timeout)
			{
				turnScreenOff ("Display Timeout");
			}
			if ((started || ! track_name.equals("")) &&
			interaction_timeout > 0  &&  idle_time > interaction_timeout*60*1000)
	  	{
				interaction_t = this.current_time;
				interaction_timeout_dialog();
			}
		}

		// Check for uninitialized GPS
		if (gps_loc == null)
		{
			// Before any fix, while running, all time since the track start counts as the current
			// break.
			if (running  &&  current_loc == null)
				current_break = this.current_time - track_begin_time;
			update_view();
			return;
		}

		// Track start
		if (!running && map_overlay != null)
			map_overlay.setPoint (gps_loc, true);

		// Wait, if number of samples is too small, or until GPS has settled down.
		if (current_loc == null)
		{
			// On the first fix, last and stop locations are anchored and speed and distance reset.
			// The home location dialog opens when a barometer exists and no home is set.
			last_loc = gps_loc;
			stop_loc = gps_loc;
			last_time = this.current_time;
			current_speed = 0;
			current_dist = 0;

			if (home_loc == null  &&  barometer != null)
				home_location_dialog();
		}
		current_loc = gps_loc;

		// Live recording waits until gps_count reaches 5; loaded tracks skip this wait.
		if (! track_loading  &&  gps_count < 5)
		{
			update_view();
			return;
		}

		// Update time and stop location if not running.
		if (! running)
		{
			// While stopped, elapsed time counts as break only once a point exists. Moving more
			// than 100 m from stop_loc opens the movement dialog with the rounded distance, e.g.
			// 123.6 gives 124, and clears stop_loc so it fires once until stop_loc is set again.
			if (num_points > 0)
				break_time += (this.current_time - last_time);
			last_time = this.current_time;

			update_view();
			if (stop_loc != null)
			{
				double stop_dist = stop_loc.distanceTo (current_loc);
				if (stop_dist > 100)
				{
					stop_loc = null;
					movement_dialog ((int) (stop_dist + 0.5));
				}
			}
			return;
		}

		// last_time advances every tick, but total_dist changes only when a point is accepted, so
		// current_incr below is the distance since the last recorded point.
		long dt = this.current_time - last_time;
		last_time = this.current_time;

		// Distance since the last recorded track point.
		double current_incr = current_dist - total_dist;

		// Record first track points.
		if (num_points == 0)
		{
			// The first point is stamped with track_begin_time, and the sums are seeded with
			// current readings so later averages divide by num_points including it.
			num_points++;
			trk_writer.add_point (track_begin_time, current_loc, current_altitude(), current_speed, total_dist, total_ascent(), current_hrate, current_power, (int) (current_cadence + 0.5f), (int) (current_temperature + 0.5f));
			if (map_overlay != null)
				map_overlay.addTrackPoint (current_loc);
			for (int j=0; j<=2; j++)
				if (currentAltitude[j] != -9999)
					elevation_chart.addChartPoint (j, 0, currentAltitude[j]);
			speed_chart.addChartPoint (0, 0, 0);	// Speed chart
			speed_chart.addChartPoint (1, 0, 0);	// Average speed chart
			sum_hrate = current_hrate;
			sum_power = current_power;
			sum_cadence = current_cadence;
			first_altitude = current_altitude();
		}

		// Compare against GPS accuracy.
		double accuracy = gps_loc.getAccuracy();
		// With point_mindist 10 and accuracy 25, an increment of 20 m counts as standing still and
		// dt is added to current_break.
		if (current_incr < (accuracy < point_mindist ? point_mindist : accuracy))
		{
			current_break += dt;
			update_view();
			return;
		}

		// A break of at least break_limit goes into break_time. One of two minutes or more also
		// gets a toast, a map marker and a zero on the average-speed curve. Shorter pauses are
		// added to total_time instead.
		if (current_break >= break_limit)
		{	// Record longer break.
			trk_writer.add_break (this.current_time, current_loc, current_altitude(), current_speed, total_dist, total_ascent(), current_hrate, current_power, (int) (current_cadence + 0.5f), (int) (current_temperature + 0.5f));
			if (current_break >= 2*60*1000)
			{	// Create waypoint and note.
				String text = format (": %d sec", current_break/1000);
				show_toast (string_break + text);
				if (map_overlay != null)
					map_overlay.addBreak (current_loc);
				speed_chart.addChartPoint (1, total_dist/1000, 0);
			}
			break_time += current_break;
			current_break = 0;
		}
		else
		{	// Record current short break.
			total_time += current_break;
			current_break = 0;

			// Report if no track point for more than a kilometer.
			if (current_incr > 1000)
			{
				// A gap of more than 1000 m since the last point is logged and, for live tracks,
				// acknowledged.
				String msg1 = format ("Trackpoint %d", num_points);
				String msg2 = string_dist_last_point + format ("  %.1f km", current_incr/1000);
				log (msg1);
				log (msg2);
				if (! track_loading)
					acknowledge (msg1, msg2, -5000);
			}

			// Add track point.
			num_points++;
			trk_writer.add_point (this.current_time, current_loc, current_altitude(), current_speed, total_dist, total_ascent(), current_hrate, current_power, (int) (current_cadence + 0.5f), (int) (current_temperature + 0.5f));
			if (map_overlay != null)
				map_overlay.addTrackPoint (current_loc);

			// Extend chart curves
			double chart_dist = total_dist/1000;
			for (int j=0; j<=2; j++)
				if (currentAltitude[j] != -9999)
					elevation_chart.setCurrentPoint (j, chart_dist, currentAltitude[j]);
			speed_chart.addChartPoint (0, chart_dist, 3.6f*current_speed);	// Speed chart
			// Speeds are m/s times 3.6 for km/h; below 200 m total, the average curve uses current
			// speed instead of avg_speed.
			if (total_dist < 200)	// Use current speed for first 200m
				speed_chart.addChartPoint (1, chart_dist, 3.6f*current_speed);	// Average speed chart
			else
				speed_chart.addChartPoint (1, chart_dist, 3.6f*avg_speed);  		// Average speed chart
			if (current_hrate > 0)
			{
				sum_hrate += current_hrate;
				// The averages divide by num_points, which also counts points where this reading
				// was zero.
				avg_hrate = sum_hrate/num_points;
				hrate_chart.addChartPoint (0, chart_dist, current_hrate); // Heart rate chart
				hrate_chart.addChartPoint (1, chart_dist, avg_hrate);       // Average heart rate
			}
			if (current_power > 0)
			{
				sum_power += current_power;
				avg_power = sum_power/num_points;
				power_chart.addChartPoint (0, chart_dist, current_power);	// Power chart
				power_chart.addChartPoint (1, chart_dist, avg_power);
			}
			if (current_cadence > 0)
			{
				sum_cadence += current_cadence;
				avg_cadence = sum_cadence/num_points;
			}
		}

		total_time += dt;
		total_dist = current_dist;
		last_loc = current_loc;

		// Update statistical quantities.
		avg_speed = 0;
	  // avg_speed is m/s from meters and milliseconds, e.g. 5000 m over 1200000 ms gives about
	  // 4.17; within the first second current_speed is used.
	  if (total_time <= 1000)
	  	avg_speed = current_speed;
	  else if (total_time > 1000)
	  	avg_speed = 1000*total_dist/total_time;
	
	  if (current_speed > max_speed) max_speed = current_speed;
	  if (current_power > max_power) max_power = current_power;
	  if (current_hrate > max_hrate) max_hrate = current_hrate;
		// A min_hrate of 0 means unset, so the next reading replaces it.
		if (current_hrate < min_hrate  ||  min_hrate == 0)
			min_hrate = current_hrate;
		// Ascent channels 0 and 1 always update; channel 2 updates only with a barometer.
		totalAsc.update (0, currentAltitude[0], total_dist, accuracy);
		totalAsc.update (1, currentAltitude[1], total_dist, accuracy);
		if (barometer != null)
			totalAsc.update (2, currentAltitude[2], total_dist, accuracy);

		// Slope extremes are tracked only after 30 m of distance.
		if (total_dist > 30)
		{
			if (current_slope() > max_slope) max_slope = current_slope();
			if (current_slope() < min_slope) min_slope = current_slope();
		}

		// Extend chart curves
		double chart_dist = total_dist/1000;
		for (int j=0; j<=2; j++)
			if (currentAltitude[j] != -9999)
				elevation_chart.addChartPoint (j, chart_dist, currentAltitude[j]);

		// Update views.
		update_view();
	}
}
