/*
 * Writes a FIT activity file through the FIT SDK's FileEncoder. Calls must follow the order
 * constructor, then for each session begin_track, add_point and optional add_break or add_lap
 * calls, then finish_track, and finally close. Each sample becomes a RecordMesg and also feeds two
 * Lap accumulators, one for the current lap and one for the whole session; these turn into LapMesg
 * and SessionMesg summaries. Lap indices keep counting across sessions, and each session records
 * its first lap index and lap count. close writes the ActivityMesg and finishes the file.
 */
package com.cyratia.gpx;

import android.util.Log;

import com.garmin.fit.Activity;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileCreatorMesg;
import com.garmin.fit.FileEncoder;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Fit;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.LapMesg;
import com.garmin.fit.LapTrigger;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FitWriter {

	  /**
	   * activity_total_time sums the timer seconds of every finished session for the ActivityMesg.
	   */
	  File fit_file;
	  FileEncoder encoder;
	  long activity_total_time;

	  Lap current_lap;
	  Lap current_trk;
	  
	  /**
	   * lap_count is the next lap's message index across all sessions, trk_count is the next
	   * session's index, and current_first_lap is the lap index at which the current session
	   * began.
	   */
	  int lap_count;
	  int trk_count;
	  int current_first_lap;
	  
	  private String format(String s, Object ... params) {
			return String.format(Locale.US, s, params);
	  }

	  private void log(String message) {
		  Log.v("sTracksLog", message);
	  }

	  /**
	   * One accumulator type serves both a single lap and a whole session; all times are whole
	   * seconds in the FIT time base.
	   */
	  private class Lap {
		  long start_time;
		  long end_time;
		  long total_time;
		  long elapsed_time;
		  long total_breaks;
		  
		  float max_speed;
		  float total_dist;
		  float avg_hrate;
		  float max_hrate;
		  float avg_speed;
		  float avg_cadence;
		  float max_cadence;
		  float avg_power;
		  float max_power;

		  double begin_lon;
		  double begin_lat;
		  double end_lon;
		  double end_lat;
		  
		  int num_points;
		  int total_ascent;
		  int total_descent;
		  int calories;

		  public void add_stop_event() {
			  EventMesg eventMesg;
			  eventMesg = new EventMesg();
			  eventMesg.setTimestamp(new DateTime(end_time));
			  eventMesg.setEvent(Event.TIMER);
			  eventMesg.setEventType(EventType.STOP_ALL);
			  eventMesg.setEventGroup((short) 0);
			  encoder.write(eventMesg);
		  }
		  
		  /**
		   * Places the restart time_diff seconds after the lap's last point, so the gap between
		   * the two events equals the pause.
		   */
		  public void add_start_event(long time_diff) {
			  EventMesg eventMesg;
			  eventMesg = new EventMesg();
			  eventMesg.setTimestamp(new DateTime(end_time+time_diff));
			  eventMesg.setEvent(Event.TIMER);
			  eventMesg.setEventType(EventType.START);
			  eventMesg.setEventGroup((short) 0);
			  encoder.write(eventMesg);
		  }
		  
		  public void add_break(long break_time) {
			  total_breaks += break_time;		  
		  }

		  /**
		   * The first point fixes the start time and position, and every point overwrites the end
		   * values.
		   */
		  public void add_point(	
				  long time,
				  double 	gpx_lon, double 	gpx_lat, 
				  float			alt,
				  float dist, float speed, int ascent, int hr_hz,
				  int power, int cadence, int temperature)
		  {
			  if (num_points == 0) {
				  start_time = time;
				  begin_lon = gpx_lon;
				  begin_lat = gpx_lat;
			  }
			  end_lon = gpx_lon;
			  end_lat = gpx_lat;
			  end_time = time;

			  // Timer time excludes pauses: with a start of 1000, a point at 1600 and 120 s of
			  // breaks, elapsed is 600 and timer time is 480.
			  elapsed_time = time - start_time;
			  total_time = elapsed_time - total_breaks;
			  
			  // The last point's distance becomes the lap distance.
			  total_dist = dist;
			  total_ascent = ascent;
			  
			  if (speed > max_speed) {
				  max_speed = speed;
			  }
			  if (hr_hz > max_hrate) {
				  max_hrate = hr_hz;
			  }

			  if (power > max_power) {
				  max_power = power;
			  }
			  if (cadence > max_cadence) {
				  max_cadence = cadence;
			  }

			  // Divides the distance by the elapsed seconds, not by the timer time.
			  avg_speed = dist / (time - start_time);
			  
			  // Running mean with zeros included: an average of 100 over 3 points and a new value
			  // of 120 gives (300+120)/4 = 105.
			  avg_hrate = (avg_hrate*num_points+hr_hz) / (num_points+1);
			  avg_power = (avg_power*num_points+power) / (num_points+1);
			  avg_cadence = (avg_cadence*num_points+cadence) / (num_points+1);

			  num_points++;
		  }

		  LapMesg lap_message() {
			  LapMesg lapMesg = new LapMesg();

			  // Reads the outer lap_count, so it must run before add_lap increments it.
			  lapMesg.setMessageIndex(lap_count);

			  lapMesg.setStartTime(new DateTime(start_time));
			  lapMesg.setTimestamp(new DateTime(end_time));

			  lapMesg.setStartPositionLat(deg2semi(begin_lat));
			  lapMesg.setStartPositionLong(deg2semi(begin_lon));
			  lapMesg.setEndPositionLat(deg2semi(end_lat));
			  lapMesg.setEndPositionLong(deg2semi(end_lon));

			  lapMesg.setTotalTimerTime((float)total_time);
			  lapMesg.setTotalElapsedTime((float)elapsed_time);
			  lapMesg.setTotalDistance(total_dist);

			  lapMesg.setAvgSpeed(avg_speed);
			  lapMesg.setMaxSpeed(max_speed);
			  lapMesg.setAvgHeartRate((short)avg_hrate);
			  lapMesg.setMaxHeartRate((short)max_hrate);
			  lapMesg.setAvgCadence((short)avg_cadence);
			  lapMesg.setMaxCadence((short)max_cadence);
			  lapMesg.setAvgPower((int)avg_power);
			  lapMesg.setMaxPower((int)max_power);

			  lapMesg.setTotalAscent(total_ascent);
			  lapMesg.setTotalDescent(total_descent);
			  lapMesg.setTotalCalories(calories);

			  lapMesg.setEvent(Event.LAP);
			  lapMesg.setEventType(EventType.STOP);
			  lapMesg.setLapTrigger(LapTrigger.SESSION_END);
			  lapMesg.setSport(Sport.CYCLING);
			  return lapMesg;
		  }

		  /**
		   * Session summary built from the track accumulator; the casts below truncate the
		   * averages.
		   */
		  SessionMesg session_message() {
			  SessionMesg sessionMesg = new SessionMesg();

			  sessionMesg.setMessageIndex(trk_count);
			  sessionMesg.setStartTime(new DateTime(start_time));
			  sessionMesg.setTimestamp(new DateTime(end_time));

			  sessionMesg.setStartPositionLat(deg2semi(begin_lat));
			  sessionMesg.setStartPositionLong(deg2semi(begin_lon));

			  sessionMesg.setTotalTimerTime((float)total_time);
			  sessionMesg.setTotalElapsedTime((float)elapsed_time);
			  sessionMesg.setTotalDistance(total_dist);
			  sessionMesg.setAvgSpeed(avg_speed);
			  sessionMesg.setMaxSpeed(max_speed);
			  sessionMesg.setAvgHeartRate((short)avg_hrate);
			  sessionMesg.setMaxHeartRate((short)max_hrate);
			  sessionMesg.setAvgCadence((short)avg_cadence);
			  sessionMesg.setMaxCadence((short)max_cadence);
			  sessionMesg.setAvgPower((int)avg_power);
			  sessionMesg.setMaxPower((int)max_power);
			  sessionMesg.setTotalAscent(total_ascent);
			  sessionMesg.setTotalDescent(total_descent);

			  sessionMesg.setTotalCalories(calories);
			  // finish_track calls add_lap first, so the count includes the final lap: a first lap
			  // of 2 and a lap_count of 5 give 3 laps, with indices 2 to 4.
			  sessionMesg.setNumLaps(lap_count - current_first_lap);
			  sessionMesg.setFirstLapIndex(current_first_lap);
			  
			  sessionMesg.setTotalCycles((long)5000);
			  sessionMesg.setSport(Sport.CYCLING);
			  sessionMesg.setSubSport(SubSport.GENERIC);
			  
			  sessionMesg.setEvent(Event.LAP);
			  sessionMesg.setEventType(EventType.STOP);
			  return sessionMesg;
		  }
	  }
	  
	  /**
	   * If the SDK throws FitRuntimeException while opening the file, encoder is left null.
	   */
	  public FitWriter(File file) {
		  fit_file = file;

		  try {	  	  
			  encoder = new FileEncoder(fit_file, Fit.ProtocolVersion.V2_0);
		  } 
		  catch (FitRuntimeException e) {
			  encoder = null;
		  }

		  lap_count = 0;
		  trk_count = 0;
	  }
  
	  /**
	   * Starts a new session and lap and writes the file identity and creator messages.
	   */
	  public void begin_track(String time_str) {
		  current_trk = new Lap();
		  current_lap = new Lap();
		  current_first_lap = lap_count;
		  
		  // Expects the date in characters 0 to 9, the hour in 11 to 12 and the minute in 14 to
		  // 15; seconds are dropped, and a shorter string falls back to the current clock.
		  if (time_str.startsWith("20") && (time_str.length() >= 16)) {
			  String datetime = time_str.substring(0,10) + "T" +
					  time_str.substring(11,13) + ":" + time_str.substring(14,16) + "Z";
	
			  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
			  // The quoted Z is only matched as text; the time is read in the device's default
			  // zone.
			  sdf.setTimeZone(TimeZone.getDefault());
			  Date d = sdf.parse(datetime,new ParsePosition(0));
			  // The first add_point replaces this start time with the point's own time, so it
			  // stays in effect only if the session gets no points.
			  if (d != null) {
				  // convert to GARMIN time base
				  current_trk.start_time = (d.getTime() - 631065600000L) / 1000;
			  }
		  } else {
			  current_trk.start_time  = (new Date().getTime() - 631065600000L) / 1000;
		  }
			  
		  // The creation time always comes from the current clock, whatever time_str says.
		  long ut_time = (new Date().getTime() - 631065600000L) / 1000;

		  // Generate FileIdMessage
		  FileIdMesg fileIdMesg = new FileIdMesg();
		  fileIdMesg.setType(com.garmin.fit.File.ACTIVITY);
		  fileIdMesg.setManufacturer(1);
		  fileIdMesg.setProduct(1836);
		  fileIdMesg.setSerialNumber(12345L);
		  fileIdMesg.setTimeCreated(new DateTime(ut_time));
		  encoder.write(fileIdMesg);

		  FileCreatorMesg fileCreatorMesg = new FileCreatorMesg();
		  fileCreatorMesg.setSoftwareVersion(1440);
		  fileCreatorMesg.setHardwareVersion((short) 0xFF);
		  encoder.write(fileCreatorMesg);
	  }	  

	  /**
	   * The duration is cut to whole seconds (90500 ms becomes 90 s) and is subtracted from both
	   * the lap and the session timer time, while only the current lap's end time places the
	   * events.
	   */
	  public void add_break(long break_time) // in ms
	  {
		  long break_time_s = break_time / 1000;

		  current_lap.add_stop_event();
		  current_lap.add_start_event(break_time_s);  
		  current_lap.add_break(break_time_s);
		  current_trk.add_break(break_time_s);
	  };
  
	  // time: in ms seit 1.1.1970
	  public void add_point(	
			  long time,
			  double 	gpx_lon, double 	gpx_lat, 
			  float			alt,
			  float dist, float speed, int ascent, int hr_hz,
			  int power, int cadence, int temperature)
	  {
		  // Milliseconds become FIT-base seconds by integer division, so sub-second parts are
		  // dropped.
		  long fit_time = 	(time - 631065600000L) / 1000;
			  
		  // The first point sets the track start. Later points are clamped so they never come
		  // before it, which keeps elapsed_time non-negative.
		  if (current_trk.num_points > 0 && fit_time < current_trk.start_time) {
			  fit_time = current_trk.start_time;
		  }

		  // The lap and the session get the same clamped time, so their end times match.
		  current_lap.add_point(fit_time,gpx_lon,gpx_lat,alt,dist,speed,ascent,hr_hz,power,cadence,temperature);
		  current_trk.add_point(fit_time,gpx_lon,gpx_lat,alt,dist,speed,ascent,hr_hz,power,cadence,temperature);
		  
			  RecordMesg recordMesg = new RecordMesg();
			  recordMesg.setTimestamp(new DateTime(fit_time));
			  recordMesg.setPositionLong(deg2semi(gpx_lon));
			  recordMesg.setPositionLat(deg2semi(gpx_lat));
			  recordMesg.setAltitude(alt);
			  recordMesg.setDistance(dist);
			  recordMesg.setSpeed(speed);
			  recordMesg.setHeartRate((short)hr_hz);
			  recordMesg.setPower(power);
			  recordMesg.setCadence((short)cadence);
			  recordMesg.setTemperature((byte)temperature);
			  encoder.write(recordMesg);
	  }

	  /**
	   * The new Lap starts empty, so the next point sets the next lap's start.
	   */
	  public void add_lap() {
		  LapMesg lapMesg = current_lap.lap_message();
		  encoder.write(lapMesg);

		  current_lap = new Lap();
		  lap_count++;
	  }
	  
	  /**
	   * The next session's points must follow a begin_track call, since only begin_track replaces
	   * current_trk and sets current_first_lap.
	   */
	  public void finish_track() {
		  add_lap();
		  
		  activity_total_time += current_trk.total_time;
		  SessionMesg sessionMesg = current_trk.session_message();
		  encoder.write(sessionMesg);
		  
		  trk_count++;
	  }
  
	  /**
	   * Its timestamp is the write time, and trk_count gives the number of finished sessions.
	   */
	  public void close() {
		  long ut_time = (new Date().getTime() - 631065600000L) / 1000;

		  // The Activity message ends the fit file
		  ActivityMesg activityMesg = new ActivityMesg();
		  activityMesg.setTimestamp(new DateTime(ut_time));
		  activityMesg.setNumSessions(trk_count);
		  activityMesg.setTotalTimerTime((float)activity_total_time);
		  activityMesg.setType(Activity.MANUAL);
		  activityMesg.setEvent(Event.TIMER);
		  activityMesg.setEventType(EventType.STOP);
		  encoder.write(activityMesg);

		  // Close the connection to finish writing out the fit file!
		  encoder.close();
	  }
	  
	  /**
	   * Converts degrees to semicircles by multiplying by 2^31/180: 45.0 gives 536870912.
	   */
	  int deg2semi(double coord) {
		  return (int)((coord * 2147483648.0)/180.0); 		  
	  }
  

}
