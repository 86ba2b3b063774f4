/*
 * Talks to the Strava REST API with OAuth bearer tokens. Each public call builds a URL under
 * api_url and goes through refreshAndExec, which first renews the token when it is missing or
 * close to expiry and then runs executeRequest. The response body lands in the shared result
 * field, or in the file field when that is set, and failures land in errorText, so callers read
 * result straight after the call and every call overwrites it. Responses are never parsed into a
 * JSON tree: jsonValue and the stream parsers scan the raw text for keys. Only login and refresh
 * start their own thread; every other method blocks its caller.
 */
package com.cyratia.accounts;

import com.cyratia.gpx.TrkWriter;
import com.cyratia.share.network.HttpsClient;
import com.cyratia.share.network.MultipartUtility;
import com.cyratia.share.system.MyThread;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Strava {

	// Where Strava is reached (the app's settings may point these elsewhere): the token host with
	// its port and SSL, and the API base.
	public static String www = "www.strava.com";
	public static String port = "443";
	public static boolean ssl = true;
	public static String api_url = "https://www.strava.com/api/v3";

	/**
	 * Failure text from the last executeRequest or uploadActivity; an empty string means that call
	 * raised no exception.
	 */
	String errorText = "";
	/**
	 * Body of the last response; null before any request, after a failed one, or after a DELETE
	 * that got an error status.
	 */
	String result = null;
	/**
	 * When not null, executeRequest writes the response bytes to this file and leaves result null.
	 */
	File file = null;
	/**
	 * Filled by loadAthleteTotals from the all_ride_totals block; distance and ascent are
	 * truncated to whole numbers.
	 */
	int total_tracks = 0;
	int total_dist = 0;
	int total_ascent = 0;

	String access_token = "";
	String refresh_token = "";
	/**
	 * Expiry of the access token in Unix seconds; 0 makes remaining negative, so the next
	 * refreshAndExec always renews.
	 */
	long expiration = 0;

	public void setAccessToken(String token) { access_token = token; }
	public void setRefreshToken(String token) { refresh_token = token; }
	public void setExpiration(long expiration) { this.expiration = expiration; }

	public String getAccessToken() { return access_token; }
	public String getRefreshToken() { return refresh_token; }
	public long getExpiration() { return expiration; }
	public String getError() { return errorText; }
	public String getResult() { return result; }
	public int getTotalTracks() { return total_tracks; }
	public int getTotalDistance() { return total_dist; }
	public int getTotalAscent() { return total_ascent; }

	/**
	 * If encoding throws, the parameter is returned unchanged.
	 */
	String encodeURL(String parameter) {
		try {
			return URLEncoder.encode(parameter, "UTF-8");
		} catch (Exception e) {
			return parameter;
		}
	}

	String unescapeUnicode(String text) {
		if (text == null) return null;
		String new_text = "";
		int start = 0;
		int pos = text.indexOf ("\\u");
		while (pos > 0 && text.charAt(pos-1) == '\\')
			pos = text.indexOf ("\\u", pos+1);
		while (pos != -1) {
			new_text += text.substring (start, pos);
			int unicode = Integer.parseInt (text.substring (pos+2, pos+6), 16);
			new_text += (char) unicode;
			start = pos + 6;
			pos = text.indexOf ("\\u", start);
			while (pos > 0 && text.charAt(pos-1) == '\\')
				pos = text.indexOf ("\\u", pos+1);
		}
		new_text += text.substring (start);
		return new_text;
	}

	// write tmp file to sdcard
	void write_tmp_file (String file_name, String text) {
		// Writes to a fixed directory that must already exist; write errors are swallowed, and
		// getBytes uses the platform default charset.
		String file_path = "/sdcard/stracks/tmp/" + file_name;
		try {
			FileOutputStream out_stream = new FileOutputStream(file_path);
			out_stream.write(text.getBytes());
			out_stream.write('\n');
			out_stream.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads the first value of key found at or after start in result, so result must not be null.
	 * The +3 skips the two quotes and the colon, which assumes no space after the colon. For
	 * {"id":123,"name":"x"} and key "id", index moves from 1 to 6, the next comma is at 9, and
	 * "123" is returned. Quoted values are returned without quotes, with escapes left as they are.
	 * A JSON null comes back as the text "null".
	 */
	private String jsonValue (String key, int start) {
		int index = result.indexOf("\""+key+"\":", start);
		if (index == -1) return null;
		index += key.length()+3;
		if (result.charAt(index) == '\042') { // char = "
			index++;
			int quote = index;
			// A backslash advances two characters, so an escaped quote does not end the string.
			while (quote < result.length() && result.charAt(quote) != '\042')
				quote += result.charAt(quote) == '\\' ? 2 : 1;
			if (quote < result.length()) return result.substring(index, quote);
		}
		// Unquoted value: it runs up to the next comma, minus a closing brace and then a quote
		// directly before it.
		int comma = result.indexOf(",", index);
		if (comma == -1)
			comma = result.length(); // last element
		else {
			if (result.charAt(comma-1) == '}') // last element
				comma--;
			if (result.charAt(comma-1) == '\042') // char = "
				comma--;
		}
		return result.substring(index, comma);
	}

	/**
	 * Joins the lines without separators; on IOException the trace is printed and the text read so
	 * far is returned.
	 */
	String readStream (InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	//------------------------------------------------

	public void logout() {
		// With expiration at 0, the next refreshAndExec tries a refresh with an empty refresh
		// token.
		access_token = "";
		refresh_token = "";
		expiration = 0;
	}

	/**
	 * Exchanges an authorization code on a background thread; the new tokens reach the update hook
	 * with first_time true.
	 */
	public void login (final String code) {
		new MyThread() {
			@Override
			public void run() {
				refreshAndExec (code, null, null);
			}
		}.start();
	}

	public void refresh () {
		new MyThread() {
			@Override
			public void run() {
				refreshAndExec (null, null, null);
			}
		}.start();
	}

	//----------------------------------------------------

	private void refreshAndExec (String code, String https_request, String type) {

		writeLog ("");
		writeLog ("Strava: refreshAndExec");

		writeLog ("code = "+code);
		writeLog ("url = "+https_request);
		writeLog ("method = "+type);

		// Seconds left on the token; expiration is in seconds, so the clock is divided by 1000.
		long remaining =  (expiration-(System.currentTimeMillis()/1000));
		writeLog ("remaining: "+remaining+" sec");

		// A code always forces the authorization-code exchange; otherwise the token is renewed
		// once 300 seconds or fewer remain, including after it has expired.
		if (code != null || remaining <= 300) {  // time to refresh ?

			writeLog ("refreshing token");

			boolean first_time = code != null; // init or refresh?

			HttpsClient conn = new HttpsClient ();
			conn.setHost (www);
			conn.setPort (port);
			conn.setSSL (ssl);
			conn.setRequestType ("POST");

			// All parameters travel in the query string of the POST.
			String request = "api/v3/oauth/token";
			request += "?client_id=YOUR_CLIENT_ID";
			request += "&client_secret=YOUR_CLIENT_SECRET";

			if (first_time == true) {
				request += "&grant_type=authorization_code";
				request += "&code=" + code;
			} else {
				request += "&grant_type=refresh_token";
				request += "&refresh_token="+refresh_token;
			}

			// On failure, a login clears access_token while a refresh keeps the old tokens; result
			// is nulled and the pending request is dropped.
			HttpsClient.HttpsResult err = conn.loadString (request);
			if (err.hasError()) {
				writeLog("Strava: "+err.getErrorText());
				if (code != null) access_token = "";
				result = null;
				return;
			}
			String result_str = err.getString();
			// pos1+2 skips the colon and the opening quote, and pos2-1 drops the closing quote:
			// for "access_token":"abc", the substring is abc. This assumes no spaces around the
			// colon.
			int found = result_str.indexOf ("access_token");
			if (found != -1) {
				int pos1 = result_str.indexOf (":", found);
				int pos2 = result_str.indexOf (",", pos1);
				if (pos2 == -1) pos2 = result_str.indexOf ("}", pos1);
				access_token = result_str.substring (pos1+2,pos2-1);
			}
			found = result_str.indexOf ("refresh_token");
			if (found != -1) {
				int pos1 = result_str.indexOf (":", found);
				int pos2 = result_str.indexOf (",", pos1);
				if (pos2 == -1) pos2 = result_str.indexOf ("}", pos1);
				refresh_token = result_str.substring (pos1+2,pos2-1);
			}
			found = result_str.indexOf ("expires_at\":");
			if (found != -1) {
				int pos1 = result_str.indexOf (":", found);
				int pos2 = result_str.indexOf (",", pos1);
				if (pos2 == -1) pos2 = result_str.indexOf ("}", pos1);
				// expires_at is an unquoted number, so only the colon is skipped.
				expiration = Integer.parseInt (result_str.substring (pos1+1,pos2));
			}
			// Lets a subclass store the new tokens; this runs only after a successful exchange.
			update (access_token, refresh_token, expiration, first_time);
		}
		else
			writeLog ("no refresh necessary");

		// The request runs whether or not a refresh happened.
		if (https_request != null)
			executeRequest (https_request, type);
	}

	void executeRequest (final String request, final String type) {

		// Both fields are reset so a stale body or error from an earlier call cannot be read as
		// this call's outcome.
		result = null;
		errorText = "";

		FileOutputStream file_out_stream = null;
		HttpURLConnection http_conn = null;
		InputStream http_stream = null;

		String auth_str = "Bearer "+access_token;
		try {
			http_conn = (HttpURLConnection) new URL (request).openConnection ();
			http_conn.setRequestMethod(type);
			http_conn.setUseCaches(false);
			http_conn.setDoInput (true);
			http_conn.setRequestProperty("Authorization", auth_str);
			http_conn.setRequestProperty("Accept-Charset", "UTF-8");

			if (type.equals("GET")) {
			}
			if (type.equals("POST")) {
				http_conn.setDoOutput (true);
				http_conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			}
			if (type.equals("DELETE")) {
				// DELETE reads only the status code: below 400, result gets a fixed message;
				// otherwise result stays null and errorText stays empty.
				if (http_conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
					result = "Activity has been removed.";
				}
				http_conn.disconnect ();
				return;
			}

			// HttpURLConnection throws IOException here for error statuses, so a 4xx or 5xx reply
			// ends in the catch block with result null.
			http_stream = http_conn.getInputStream ();

			int bytes;
			byte [] buffer = new byte[1024];
			ByteArrayOutputStream str_buffer = new ByteArrayOutputStream();

			if (file != null)
				file_out_stream = new FileOutputStream (file);
			while ((bytes = http_stream.read (buffer)) != -1) {
				if (file_out_stream != null)
					file_out_stream.write (buffer, 0, bytes);
				else
					str_buffer.write (buffer, 0, bytes);
			}
			http_stream.close ();
			if (file_out_stream != null) {
				file_out_stream.close ();
			}
			else {
				result = str_buffer.toString("UTF-8");
				if (result != null)
					result = unescapeUnicode (result);
			}
			http_conn.disconnect ();

		} catch (Exception ex) {
			// Streams are closed and the connection dropped here too, because the normal path
			// never reached those steps.
			errorText = "Strava Request: "+ex.toString();
			try { if (file_out_stream != null) file_out_stream.close (); } catch (IOException e) { }
			try { if (http_stream != null) http_stream.close (); } catch (IOException e) { }
			if (http_conn != null) http_conn.disconnect ();
		}

		if (!errorText.isEmpty()) writeLog ("Strava Error: "+errorText);
	}

//----------------------------------------------------
//Athletes
//----------------------------------------------------

	public void getCurrentAthlete (String[] name_info) {

		// name_info needs at least three slots; an entry is null when its key is absent from the
		// athlete JSON.
		String request = api_url + "/athlete";
		refreshAndExec (null, request, "GET");

		if (result != null && name_info != null) {
			name_info[0] = jsonValue ("firstname", 0);
			name_info[1] = jsonValue ("lastname", 0);
			name_info[2] = jsonValue ("email", 0);
		}
	}

	public void loadAthleteTotals () {

		String request = api_url + "/athlete";
		refreshAndExec (null, request, "GET");
		if (result == null) return;

		// The first "id" in the athlete JSON is taken as the user id for the stats request.
		String userID = jsonValue ("id", 0);
		request = api_url + "/athletes/" + userID + "/stats";
		refreshAndExec (null, request, "GET");

		if (result == null) return;
		int found = result.indexOf ("\"all_ride_totals\"");
		if (found == -1) return;
		// Count, distance and elevation_gain are read after the all_ride_totals key. A parse
		// failure stops at that field, leaving earlier totals updated and later ones unchanged.
		try {
			total_tracks = Integer.parseInt (jsonValue ("count", found));
			total_dist = (int) Float.parseFloat (jsonValue ("distance", found));
			total_ascent = (int) Float.parseFloat (jsonValue ("elevation_gain", found));
		} catch (Exception ex) {
		}
	}

//----------------------------------------------------
//Activity Uploads
//----------------------------------------------------

	public void uploadActivity (String name, final File file,
								String data_type, String activity_type, String description) {
		// Unlike the other calls, this does not go through refreshAndExec, so it uses access_token
		// as it stands without renewing it. result is whatever MultipartUtility.connect returns.
		errorText = "";
		result = null;
		String auth_str = "Bearer "+access_token;
		try {
			String request = api_url + "/uploads";
			MultipartUtility multipart;
			multipart = new MultipartUtility (request, auth_str, "UTF-8");
			multipart.addField ("name", name);
			multipart.addField ("data_type", data_type);
			multipart.addField ("activity_type", activity_type);
			multipart.addField ("description", description);
			multipart.addFile ("file", file);
			result = multipart.connect ();
		} catch (Exception e) {
			errorText = e.toString();
		}
	}

	public void checkUploadStatus (String upload_id) {

		// The upload status JSON is left in result for the caller to read.
		String request = api_url + "/uploads/" + upload_id;
		refreshAndExec (null, request, "GET");
	}

//----------------------------------------------------
//Activities
//----------------------------------------------------

	public void retrieveActivity (final String activity_id) {

		// file is cleared so the activity JSON lands in result rather than on disk, then restored
		// so the decoded polyline can be written to it.
		File file_save = file;
		file = null;

		String request = api_url + "/activities/" + activity_id;
		refreshAndExec (null, request, "GET");
		file = file_save;
		if (result == null) return;

		String polyline_search = "\"polyline\":";

		int index1 = result.indexOf (polyline_search);
		if (index1 == -1) return;

		// skip key and opening quote
		index1 += polyline_search.length() + 1;
		// The value ends at the next quote.
		int index2 = result.indexOf ("\"", index1);
		String encoded_polyline = result.substring (index1, index2);

		// Doubled backslashes from the JSON escaping are collapsed before decoding.
		List<Polyline.Point> polyline_list =
				new Polyline (encoded_polyline.replace("\\\\","\\")).decode ();

		StringBuilder sb = new StringBuilder ();
		// The output is a "length = N" line followed by each point's toString, with nothing added
		// between points.
		sb.append (String.format ("length = %d\n", polyline_list.size ()));
		int i = 0;
		while (i < polyline_list.size ()) {
			Polyline.Point point = polyline_list.get (i++);
			sb.append (point.toString ());
		}
		String text = sb.toString ();

		// The point text is written only when file is set; IO errors are ignored.
		if (file != null) {
			try {
				FileOutputStream out_stream = new FileOutputStream (file);
				try {
					out_stream.write (text.getBytes ());
				} finally {
					out_stream.close ();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Finds the stream whose type matches, then the first data array after it, and parses its
	 * comma-separated numbers up to the first ']'. With array null it only counts them: "data":[0,
	 * 1, 3] gives 3. Otherwise array must hold at least that many entries. Values go through
	 * Float, and an unparsable value is stored as 0.
	 */
	private int parseStream (String content, String type, double array[]) {
		String search = "\"type\":\"" + type + "\"";
		int i = 0;
		int pos = content.indexOf (search, i);
		if (pos == -1) return 0;
		pos = content.indexOf ("\"data\"", pos);
		if (pos == -1) return 0;
		pos = content.indexOf ("[", pos);
		if (pos == -1) return 0;
		int start = pos + 1;
		int end = content.indexOf ("]", start);
		if (end == -1) return 0;
		i = 0;
		while (start < end) {
			while (Character.isWhitespace (content.charAt (start))) start++;
			pos = start;
			while (content.charAt (pos) != '\054' && content.charAt (pos) != '\135') pos++; // , and ]
			if (array != null) {
				try {
					array[i] = Float.parseFloat (content.substring (start, pos));
				}
				catch (Exception ex) {
					array[i] = 0;
				}
			}
			start = pos + 1;
			i++;
		}
		return i;
	}

	/**
	 * The latlng data is a list of [lat,lng] pairs. For [[48.1,11.5],[48.2,11.6]] each pass skips
	 * to '[', reads up to the comma as lat and up to ']' as lng, and stops when the character
	 * after ']' is not a comma, returning 2. Whitespace between pairs is not allowed. Both arrays
	 * must be large enough.
	 */
	private int parseStreamLatLng (String content, double lat[], double lng[]) {
		String search = "\"type\":\"latlng\"";
		int i = 0;
		int pos = content.indexOf (search, i);
		if (pos == -1) return 0;
		pos = content.indexOf ("\"data\"", pos);
		if (pos == -1) return 0;
		pos = content.indexOf ("[", pos);
		if (pos == -1) return 0;
		int start = pos + 1;
		int end = content.length()-1;
		i = 0;
		while (start < end) {
			while (content.charAt (start) != '[') start++;
			start++;
			pos = start;
			while (content.charAt (pos) != '\054') pos++; // ,
			lat[i] = Float.parseFloat (content.substring (start, pos));
			start = pos + 1;
			while (content.charAt (pos) != '\135') pos++; // ]
			lng[i] = Float.parseFloat (content.substring (start, pos));
			i++;
			start = pos + 1;
			if (content.charAt (start) != '\054') break; // ,
		}
		return i;
	}

	/**
	 * Builds a track file in three steps: the summary from getDescription, every stream of the
	 * activity in one request, and TrkWriter with one point per time sample.
	 */
	public void downloadActivity (final String activity_id, final File file) {

		String info_txt = getDescription (activity_id);
		if (info_txt != null)
			write_tmp_file ("strava_info.txt", "INFO = " + info_txt);
		else
			write_tmp_file ("strava_error.txt", "ERROR = " + errorText);
		int start_time = 0;
		// start= holds the start in Unix seconds, taken from the summary string built by
		// getDescription.
		int index = info_txt.indexOf ("start=");
		if (index != -1) {
			int end = info_txt.indexOf (";", index);
			start_time = Integer.parseInt (info_txt.substring (index+6, end)); // seconds
		}

		// The stream types are joined with commas into one path segment; resolution=high asks for
		// full detail.
		String request = api_url + "/activities/" + activity_id + "/streams/";
		request += "time";
		request += ",latlng";
		request += ",distance";
		request +=",altitude";
		request += ",velocity_smooth";
		request += ",heartrate";
		request += ",cadence";
		request += ",watts";
		request += ",temp";
		request += "?resolution=high";

		refreshAndExec (null, request, "GET");

		String txt = result;
		if (txt == null) {
			showToast ("downloadActivity: txt =  null");
			return;
		}

		// The number of time samples sizes every array. A stream that is missing leaves its array
		// at Java's default zeros.
		int nr_points = parseStream (txt, "time", null);
		write_tmp_file ("strava_stream.txt", txt);

		double lat[] = new double [nr_points];
		double lng[] = new double [nr_points];
		parseStreamLatLng (txt, lat, lng);
		double time[] = new double [nr_points];
		parseStream (txt, "time", time);
		double altitude[] = new double [nr_points];
		parseStream (txt, "altitude", altitude);
		double distance[] = new double [nr_points];
		parseStream (txt, "distance", distance);
		double speed[] = new double [nr_points];
		parseStream (txt, "velocity_smooth", speed);
		double heartrate[] = new double [nr_points];
		parseStream (txt, "heartrate", heartrate);
		double power[] = new double [nr_points];
		parseStream (txt, "watts", power);

		// The summary plus points=N becomes the track's extension text, and the name is the file
		// name without .trk.
		String track_name = file.getName().replace(".trk", "");
		String track_ext_start = info_txt + "points=" + nr_points + ";";
		TrkWriter trk_writer = new TrkWriter(file);
		trk_writer.begin_track (track_name, "", track_ext_start);
		for (int i = 0; i < nr_points; i++) {
			trk_writer.add_point(0,
					((int) time[i] + start_time) * 1000L, // millisecs
					lng[i], lat[i], altitude[i], 5.0, speed[i],
					distance[i], 0, (int) heartrate[i], (int) power[i], 0, 0);
		}
		trk_writer.finish_track ();
	}

	public void deleteActivity (final String activity_id) {

		String request = api_url + "/activities/" + activity_id;
		// result tells the outcome: a fixed message on success, null otherwise.
		refreshAndExec (null, request, "DELETE");
	}

	public void listActivityLaps (String activity_id) {

		String request = api_url + "/activities/" + activity_id + "/laps";
		refreshAndExec (null, request, "GET");
	}

	public void listActivityZones (String activity_id) {

		String request = api_url + "/activities/" + activity_id + "/zones";
		refreshAndExec (null, request, "GET");
	}

	public ArrayList<String> getTrackList (int offset, int per_page) {

		// offset is sent as the page number, not as an item offset.
		String request = api_url + "/athlete/activities?page=" + offset + "&per_page=" + per_page;
		refreshAndExec (null, request, "GET");

		ArrayList<String> track_info_list = new ArrayList<String>();
		String text = result;
		if (text == null) return track_info_list;

		// Each occurrence of the "name" key marks one activity, and the fields are read from the
		// first match after it. A nested object with a "name" key also produces an entry.
		int start_index = result.indexOf ("\"name\"");
		while (start_index != -1) {

			String workout_id = jsonValue ("id", start_index);
			if (workout_id == null) workout_id = null;

			String manual = jsonValue ("manual", start_index);
			if (manual == null) manual = "false";

			String start_time = jsonValue ("start_date_local", start_index);
			// The placeholder has exactly 16 characters, so the substring calls below still work.
			if (start_time == null) start_time = "yyyy-mm-dd hh:mm";

			float distance = 0;
			String value = jsonValue ("distance", start_index);
			if (value != null)
				distance = Float.parseFloat (value);

			float ascent = 0;
			value = jsonValue ("total_elevation_gain", start_index);
			if (value != null)
				ascent = Float.parseFloat (value);

			float average_speed = 0;
			value = jsonValue ("average_speed", start_index);
			if (value != null)
				average_speed = 3.6f * Float.parseFloat (value);

			int duration = 0;
			value = jsonValue ("moving_time", start_index);
			if (value != null)
				duration = Integer.parseInt (value);
			// Moving time is split into hours and minutes: 5400 s gives 1:30.
			int seconds = duration;
			int hours = seconds / 3600;
			seconds = seconds - hours * 3600;
			int minutes = seconds / 60;

			// From the ISO form YYYY-MM-DDTHH:MM:SSZ, the date and HH:MM are kept with a space in
			// place of the T.
			start_time = start_time.substring (0, 10) + " " + start_time.substring (11, 16);
			String track_info = start_time;
			track_info += String.format (Locale.US, " %5.1f km %2d:%02d h  %4.0f m  %4.1f km/h",
										 distance / 1000, hours, minutes, ascent, average_speed);
			track_info += " manual=" + manual;
			track_info += " id=" + workout_id;
			track_info_list.add (track_info);

			// Searching past the current key moves to the next activity.
			start_index = result.indexOf ("\"name\"", start_index + "\"name\"".length());
		}
		return track_info_list;
	}

	/**
	 * Returns key=value; pairs. It returns an empty string if the request fails, never null. name
	 * and description are skipped when they hold the JSON null.
	 */
	public String getDescription (String workout_id) {

		String request = api_url + "/activities/" + workout_id;
		refreshAndExec (null, request, "GET");

		String txt = result;
		if (txt == null) return "";

		String value;
		String info = "";

		value = jsonValue ("name", 0);
		if (value != null && !value.equals("null"))
			info += "name="+value + ";";

		value = jsonValue ("description", 0);
		if (value != null && !value.equals("null"))
			info += "description="+value+ ";";

		int time = 0;
		value = jsonValue ("moving_time", 0);
		if (value != null) {
			time = Integer.parseInt (value);
			info += "time="+value+ ";";
		}

		int elapsed_time = 0;
		value = jsonValue ("elapsed_time", 0);
		if (value != null) {
			elapsed_time = Integer.parseInt (value);
			info += "elapsed_time="+value+ ";";
			// Breaks are elapsed minus moving time: 4000 and 3600 give breaks=400.
			info += "breaks="+ (elapsed_time-time) + ";";  // entire elapsed time - moving time
		}

		value = jsonValue ("start_date_local", 0);
		if (value != null) {
			// The trailing Z is matched as a literal, so the local time is read in the device's
			// default time zone.
			SimpleDateFormat iso = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss'Z'");
			long start_time = iso.parse (value, new ParsePosition (0)).getTime () / 1000;
			info += "start="+start_time+ ";";
			// If elapsed_time was missing, it is 0 and end equals start.
			long end_time = start_time + elapsed_time;
			info += "end="+end_time+ ";";
		}

		value = jsonValue ("distance", 0);
		if (value != null)
			info += "dist="+value+ ";";

		value = jsonValue ("total_elevation_gain", 0);
		if (value != null)
			info += "ascent="+value+ ";";

		value = jsonValue ("average_speed", 0);
		if (value != null)
			info += "avgspeed="+value+ ";";

		value = jsonValue ("max_speed", 0);
		if (value != null)
			info += "maxspeed="+value+ ";";

		value = jsonValue ("average_heartrate", 0);
		if (value != null)
			info += "avghrate="+value+ ";";

		value = jsonValue ("max_heartrate", 0);
		if (value != null)
			info += "maxhrate="+value+ ";";

		value = jsonValue ("average_watts", 0);
		if (value != null)
			info += "avgpower="+value+ ";";

		value = jsonValue ("max_watts", 0);
		if (value != null)
			info += "maxpower="+value+ ";";

		// This runs another request, so result then holds the laps JSON.
		int laps = countLaps (workout_id);
		info += "laps="+laps+ ";";

		return info;
	}

	/**
	 * Counts occurrences of "lap_index" in the laps JSON; returns 0 when the request fails.
	 */
	int countLaps (String workout_id) {

		String request = api_url + "/activities/" + workout_id + "/laps";
		refreshAndExec (null, request, "GET");

		String txt = result;
		if (txt == null) return 0;

		int found = 0;
		int start = txt.indexOf ("lap_index");
		while (start != -1) {
			found++;
			start = result.indexOf ("lap_index", start+"lap_index".length());
		}
		return found;
	}

//---------------------------------------------------------------------------------

	public void ack (String code, String txt) { }

    /**
     * downloadActivity calls this when the streams request fails; the body is empty here.
     */
    public void showToast (String txt) { }

    /**
     * Called after each successful token exchange, with first_time true for a login and false for
     * a refresh; the body is empty here.
     */
    public void update (String access_token, String refresh_token, long expiration, boolean first_time) {  }

	/**
	 * Receives the refreshAndExec trace and executeRequest errors; the body is empty here.
	 */
	public void writeLog (String txt) { }
}
