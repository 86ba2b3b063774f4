/*
 * Turns a latitude/longitude into an altitude from zipped 1201x1201 height tiles kept in
 * srtm3_dir. getAltitude calls init when the point leaves the current one-degree window, which is
 * centred on the nearest half degree. init clears table and read_data copies one, two or four tile
 * parts into it via read_tile. A missing tile starts download_tile on a background thread, limited
 * per day by a counter file. Altitude comes from averaging two triangle interpolations of the
 * surrounding grid cell, and updateAltitude smooths successive results over eight slots.
 */
package com.cyratia.share.geo;

import android.location.Location;
import android.util.Log;

import com.cyratia.share.dialog.MyProgressDialog;
import com.cyratia.share.network.HttpClient;
import com.cyratia.share.network.XClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class to get altitude data and the closest point (grid point) from SRTM data
 * (3 arc sec = 90 meters resolution)
 */
public class srtm3Matrix {
    /**
     * download_tile appends the tile file name directly, so an HTTP root must end with a slash; a
     * value starting with "xs:" selects the XClient path instead.
     */
    String srtm3_url = "https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/"; // root of downloads
    /**
     * Used only for "xs:" URLs.
     */
    int xserver_port = 9668;

    final String srtm3_regions[] = {
            "Eurasia",
            "North_America",
            "South_America",
            "Africa",
            "Australia",
            "Islands"
    };

    /**
     * Samples per tile row and rows per tile; 1201 = 2 * 600 + 1, so a half tile spans indexes
     * 0..600 or 600..1200 and shares the middle line.
     */
    final int width = 1201;
    final int height = 1201;

    /**
     * Only successful downloads count towards this limit, through downloads.txt.
     */
    final int MAX_DOWNLOADS_PER_DAY = 16;

    File srtm3_dir;

    boolean auto_download = true;

    /**
     * Row-major window of width * height samples: row 0 is lat_max and column 0 is lon_min. -32768
     * marks a sample that no tile filled.
     */
    short table[] = null;

    /**
     * Bounds of the window held in table, always one degree wide once init has run.
     */
    double lat_min, lat_max, lon_min, lon_max;

    public static final double DISTANCE_UNDEFINED = -9999.0;

    /**
     * Ring buffer of the last altitudes for updateAltitude; alt_sum is the sum of all slots, and
     * unused slots hold 0.0.
     */
    double alt_values[] = new double[8];
    double alt_sum = 0.0;
    double alt_avg = DISTANCE_UNDEFINED;
    int alt_count = 0;

    protected void show_error(String msg) {
    }

    protected void write_log(String msg) {
        Log.v("SRTM3", msg);
    }

    String format(final String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * The sign of the 2D cross product tells which side of line p-q the point r lies on; collinear
     * points give 0, which getAltitude treats like a positive result.
     */
    private double orientation(double p_x, double p_y, double q_x, double q_y, double r_x, double r_y) {
        // returns -1 for clockwise and 1 for counter-clockwise orientations
        return Math.signum((p_x - q_x) * (p_y - r_y) - (p_y - q_y) * (p_x - r_x));
    }

    /**
     * The int cast truncates toward zero, so callers pass whole-degree values. For example, (47,
     * 10) gives "N47E010" and (-33, -70) gives "S33W070".
     */
    private String hgt_name(double lat, double lon) {
        String l = "";
        int lat_i = (int) lat;
        int lon_i = (int) lon;
        if (lat_i >= 0) {
            if (lon_i >= 0)
                l = format("N%02dE%03d", lat_i, lon_i);
            else
                l = format("N%02dW%03d", lat_i, -lon_i);
        } else {
            if (lon_i >= 0)
                l = format("S%02dE%03d", -lat_i, +lon_i);
            else
                l = format("S%02dW%03d", -lat_i, -lon_i);
        }
        return l;
    }

    /**
     * With a null location, table stays null and the bounds stay zero, so the first getAltitude
     * call runs init.
     */
    public srtm3Matrix(File dir, Location location, String url) {
        srtm3_dir = dir;
        if (url != null)
            srtm3_url = url;
        lat_min = lat_max = lon_min = lon_max = 0.0;
        table = null;
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            init(lat, lon);
        }
    }

    public void set_url(String url) {
        this.srtm3_url = url;
        write_log("set url = " + srtm3_url);
    }

    public void set_auto_download(boolean active) {
        auto_download = active;
    }

    public double lat_min() {
        return lat_min;
    }

    public double lat_max() {
        return lat_max;
    }

    public double lon_min() {
        return lon_min;
    }

    public double lon_max() {
        return lon_max;
    }

    /**
     * Progress counts go to dlg when one is given. A failed request with a redirect URL that
     * differs from u is retried once per hop against that URL.
     */
    private boolean get_http(String u, File dst, final MyProgressDialog dlg) {
        write_log("get_http: " + u);
        HttpClient http = new HttpClient(u) {
            @Override
            public void showProgress(int count) {
                if (dlg != null)
                    dlg.setProgress(count);
            }
        };
        http.setReadTimeout(300000); // set timeout to 5 minutes
        if (http.getFile(dst))
            return true;
        else {
            String error_msg = http.getError();
            write_log("HTTP Client Error");
            write_log(error_msg);
            String redirect_url = http.getRedirectUrl();
            if (redirect_url != null) { // redirect required
                if (!redirect_url.equals(u)) { // no infinite loop
                    write_log("HTTP Redirect: " + redirect_url);
                    return get_http(redirect_url, dst, dlg);
                }
            }
        }
        return false;
    }

    /**
     * Synchronized so that background download threads started by read_tile read and rewrite the
     * counter file one at a time. The file holds the date on line one and the count on line two. A
     * count from an earlier date is ignored, so the limit restarts each day.
     */
    public synchronized boolean download_tile(File dst, final MyProgressDialog dlg) {
        int count = 0;
        Date today = new GregorianCalendar().getTime();
        String cur_date = new SimpleDateFormat("yyyy-MM-dd").format(today);
        File counter_f = new File(srtm3_dir, "downloads.txt");
        String last_date = null;
        String str_count = null;
        if (counter_f.exists()) {   // get download counter
            try {
                FileReader readfile = new FileReader(counter_f);
                BufferedReader reader = new BufferedReader(readfile);
                last_date = reader.readLine();
                str_count = reader.readLine();
                reader.close();
            } catch (Exception e) {
                write_log("srtm3: " + e.toString());
            }
        }
        if (last_date != null && str_count != null
                && last_date.equals(cur_date))
            count = Integer.parseInt(str_count);
        write_log("srtm3: downloads today = " + count);
        if (count >= MAX_DOWNLOADS_PER_DAY) {
            write_log("srtm3: MAX_DOWNLOADS_PER_DAY = " + MAX_DOWNLOADS_PER_DAY);
            return false;
        }
        String raw_name = dst.getName();
        write_log("srtm3: download " + raw_name + "  count = " + count);
        if (dlg != null) {
            dlg.setMax(1024);
            dlg.setProgress(0);
        }
        boolean success = false;
        // For example, "xs:myhost/srtm3" with N47E010.hgt.zip gives xhost "myhost" and xpath
        // "/srtm3/N47E010.hgt.zip".
        if (srtm3_url.startsWith("xs:")) {
            int slash = srtm3_url.indexOf("/");
            String xhost = srtm3_url.substring(3, slash);
            String xpath = srtm3_url.substring(slash) + "/" + raw_name;
            write_log("srtm3: xhost = " + xhost);
            write_log("srtm3: xpath = " + xpath);
            XClient client = new XClient();
            client.setHost(xhost);
            client.setPort(xserver_port);
            success = client.getFile(xpath, dst);
            client.disconnect();
        } else {
            String url = srtm3_url + raw_name;
            write_log("srtm3: download " + url);
            success = get_http(url, dst, dlg);
        }
        if (success) {
            count++;
            try { // save download counter
                FileWriter f_writer = new FileWriter(counter_f);
                BufferedWriter writer = new BufferedWriter(f_writer);
                writer.write(cur_date);
                writer.newLine();
                writer.write(format("%d", count));
                writer.newLine();
                writer.close();
            } catch (Exception e) {
                write_log("srtm3: " + e.toString());
            }
            return true;
        } else {
            write_log("srtm3: download failed.");
            write_log("srtm3: delete " + dst.getName() + "");
            write_log("");
            // A partial file is removed so that read_tile treats the tile as missing and can start
            // another download.
            if (dst.exists())
                dst.delete();
            return false;
        }
    }

    /**
     * Removes every file in srtm3_dir, including downloads.txt, which also resets the daily
     * counter.
     */
    public void deleteFiles() {
        File f[] = srtm3_dir.listFiles();
        for (int i = 0; i < f.length; i++)
            f[i].delete();
    }

    boolean initializing = false;
    boolean data_available = false;

    /**
     * table is allocated once, as 1201 * 1201 shorts, and then reused. If allocation fails, the
     * method returns with the bounds and data_available unchanged. The initializing flag skips a
     * second init while read_data of an earlier call has not finished.
     */
    void init(double lat, double lon) {
        write_log(format("srtm3: init %.6f  %.6f", lat, lon));
        if (table == null) {
            write_log("srtm3: allocate table");
            try {
                table = new short[width * height];
            } catch (OutOfMemoryError e) {
            }
            if (table == null) {
                write_log("srtm3: out of memory");
                return;
            }
        }
        if (initializing) {
            write_log("srtm3: init still in progress");
            return;
        } else {
            initializing = true;
            data_available = false;
            // Rounds to the nearest half degree and builds a one-degree window around it. For
            // example, lon 10.8 gives floor(22.1) / 2 = 11.0, so the window is 10.5..11.5; lat
            // 47.2 gives 47.0, so 46.5..47.5.
            double ln = Math.floor((lon * 2 + 0.5)) / 2;
            double lt = Math.floor((lat * 2 + 0.5)) / 2;
            lon_min = ln - 0.5;
            lon_max = ln + 0.5;
            lat_min = lt - 0.5;
            lat_max = lt + 0.5;
            // Every sample is marked void first, so cells a failed read_tile leaves untouched make
            // getAltitude return DISTANCE_UNDEFINED.
            for (int i = 0; i < table.length; i++)
                table[i] = -32768;
            read_data();
        }
    }

    void read_data() {
        write_log("srtm3: read_data download = " + auto_download);
        write_log(format("Bounds: %.2f %.2f %.2f %.2f",
                lat_min, lat_max, lon_min, lon_max));
        String name;
        // Picks one of four layouts by the fraction of lat_min/lon_min. A whole-degree window
        // reads one tile, a half-degree offset in one axis reads halves of two tiles, and an
        // offset in both axes reads quarters of four. For example, window lat 47..48, lon
        // 10.5..11.5 copies columns 600..1200 of N47E010 into table columns 0..600, and columns
        // 0..600 of N47E011 into 600..1200.
        double lat_frac = Math.abs(lat_min) % 1.0;
        double lon_frac = Math.abs(lon_min) % 1.0;
        // Starts true, and any failed read_tile below clears it.
        data_available = true;
        if (lat_frac == 0.0 && lon_frac == 0.0) {
            name = hgt_name(lat_min, lon_min);
            write_log("");
            write_log(format("srtm3: %s(%d,%d,%d,%d)",
                    name, 0, 0, 1201, 1201));
            write_log("");
            boolean ok = read_tile(name, 0, 0, 1201, 1201, 0, 0);
            if (!ok)
                data_available = false;
        }
        if (lat_frac == 0.5 && lon_frac == 0.0) {
            // dx turns a half-degree bound into the tile's whole-degree corner. For window lat
            // 47.5..48.5, N48 supplies its rows from 600 on to table rows 0..600, and N47 supplies
            // its rows 0..600 to table rows from 600 on.
            double dx = -0.5;
            String name1 = hgt_name(lat_max + dx, lon_min);
            String name2 = hgt_name(lat_min + dx, lon_min);
            write_log("");
            write_log(format("srtm3: %s(%d,%d,%d,%d)",
                    name1, 0, 600, 1201, 601));
            write_log(format("srtm3: %s(%d,%d,%d,%d)",
                    name2, 0, 0, 1201, 601));
            write_log("");
            boolean ok = read_tile(name1, 0, 600, 1201, 601, 0, 0);
            if (!ok)
                data_available = false;
            ok = read_tile(name2, 0, 0, 1201, 601, 0, 600);
            if (!ok)
                data_available = false;
        }
        // For window lon 10.5..11.5, name1 is the western tile N..E010: its columns 600..1200 go
        // to table columns 0..600, and the eastern tile's columns 0..600 go to columns 600..1200.
        // The shared column is written twice and the second write remains.
        if (lat_frac == 0.0 && lon_frac == 0.5) {
            double dx = -0.5;
            String name1 = hgt_name(lat_min, lon_min + dx);
            String name2 = hgt_name(lat_min, lon_max + dx);
            write_log("");
            write_log(format("srtm3: %s(%d,%d,%d,%d)",
                    name1, 600, 0, 601, 1201));
            write_log(format("srtm3: %s(%d,%d,%d,%d)",
                    name2, 0, 0, 601, 1201));
            write_log("");
            boolean ok = read_tile(name1, 600, 0, 601, 1201, 0, 0);
            if (!ok)
                data_available = false;
            ok = read_tile(name2, 0, 0, 601, 1201, 600, 0);
            if (!ok)
                data_available = false;
        }
        // For window lat 46.5..47.5, lon 10.5..11.5, name1 is N47E010 and gives its south-east
        // quarter to the table's top-left. name4 is N46E011 and gives its north-west quarter to
        // the bottom-right.
        if (lat_frac == 0.5 && lon_frac == 0.5) {
            double dx = -0.5;
            double dy = -0.5;
            String name1 = hgt_name(lat_max + dy, lon_min + dx);
            String name2 = hgt_name(lat_max + dy, lon_max + dx);
            String name3 = hgt_name(lat_min + dy, lon_min + dx);
            String name4 = hgt_name(lat_min + dy, lon_max + dx);
            write_log("");
            write_log(format("srtm3: %s(%3d,%3d)", name1, 600, 600, 601, 601));
            write_log(format("srtm3: %s(%3d,%3d)", name2, 0, 600, 601, 601));
            write_log(format("srtm3: %s(%3d,%3d)", name3, 600, 0, 601, 601));
            write_log(format("srtm3: %s(%3d,%3d)", name4, 0, 0, 601, 601));
            write_log("");
            boolean ok = read_tile(name1, 600, 600, 601, 601, 0, 0);
            if (!ok)
                data_available = false;
            ok = read_tile(name2, 0, 600, 601, 601, 600, 0);
            if (!ok)
                data_available = false;
            ok = read_tile(name3, 600, 0, 601, 601, 0, 600);
            if (!ok)
                data_available = false;
            ok = read_tile(name4, 0, 0, 601, 601, 600, 600);
            if (!ok)
                data_available = false;
        }
        if (!data_available)
            write_log("srtm3: data not available (read errors)");
        initializing = false;
    }

    /**
     * tile_x and tile_y are the first column and row read from the tile, w and h are how many are
     * copied, and x_shift and y_shift are where they land in table. A missing or empty file only
     * starts a background download and returns false, so the downloaded tile is read by a later
     * init.
     */
    boolean read_tile(String name, int tile_x, int tile_y, int w, int h, int x_shift, int y_shift) {
        // 0xFF, used to turn each signed byte into its unsigned value.
        int mask = (1 << 8) - 1;
        File file = new File(srtm3_dir, name + ".hgt.zip");
        // Lets the anonymous Thread call download_tile on this instance.
        final srtm3Matrix base = this;
        if (!file.exists() || file.length() == 0) {
            if (auto_download) {
                Thread t = new Thread() {
                    public void run() {
                        base.download_tile(file, null);
                    }
                };
                t.start();
            }
            return false;
        }
        InputStream is = null;
        ZipFile zf = null;
        if (file.length() == 0) {
            write_log("srtm3: " + file.getName() + " is empty.");
        } else {
            write_log("srtm3: open: " + file.getName());
            write_log("srtm3: size: " + file.length());
            try {
                // Only the first entry of the zip is read as the height data.
                zf = new ZipFile(file.getPath());
                is = zf.getInputStream((ZipEntry) zf.entries().nextElement());
            } catch (IOException e) {
                write_log(e.toString());
            }
        }
        if (is == null) {
            write_log("srtm3: delete corrupted zip file.");
            file.delete();
            return false;
        }
        int bad_points = 0;
        // The zip stream is read front to back, so rows before tile_y are read and discarded; each
        // row is 1201 two-byte samples.
        for (int row = 0; row < (tile_y + h); row++) {
            byte buff[] = new byte[1201 * 2];
            int count = 0;
            // read may return fewer bytes than asked for, so the loop repeats until the row is
            // full or the stream ends.
            while (count < buff.length) {
                int cnt = buff.length - count;
                int read_cnt = -1;
                try {
                    read_cnt = is.read(buff, count, cnt);
                } catch (IOException e) {
                    write_log(e.toString());
                }
                if (read_cnt < 0)
                    break;
                count += read_cnt;
            }
            // Rows already copied before a short read stay in table, but the false result clears
            // data_available.
            if (count != buff.length) {
                write_log("srtm3: read_tile: count = " + count);
                try {
                    is.close();
                    zf.close();
                } catch (IOException e) {
                    write_log(e.toString());
                }
                return false;
            }
            if (row >= tile_y) {
                int p0 = (y_shift + row - tile_y) * width + x_shift;
                short last_val = 0;
                for (int col = 0; col < w; col++) {
                    int p = (tile_x + col) * 2;
                    // Samples are big-endian signed 16-bit values. For example, bytes 0x01 0xF4
                    // give 500, and 0x80 0x00 give 32768, which the short cast turns into -32768.
                    short action = (short) ((((buff[p] & mask) << 8)
                            + (((short) (buff[p + 1] & mask)))));
                    // A void sample takes the previous value in the same copied row, or 0 at the
                    // first column, so the table never holds -32768 from a successfully read row.
                    if (action == -32768) {
                        action = last_val;
                        bad_points++; /// benötigt Inpterpolation
                    }
                    table[p0 + col] = action;
                    last_val = action;
                }
            }
        }
        write_log("srtm3: bad points = " + bad_points);
        try {
            if (is != null) is.close();
            if (zf != null) zf.close();
        } catch (IOException e) {
            write_log(e.toString());
        }
        return true;
    }

    private static final double DEGREE_IN_RAD = (2 * Math.PI / 360);

    /**
     * Uses the spherical law of cosines. Rounding can push cos_delta slightly past ±1, where acos
     * would return NaN, hence the clamps. For example, two points on the equator one degree apart
     * give acos(cos 1°) = 0.01745 rad, about 111195 m.
     */
    static double polar_dist(double long_A, double lat_A, double long_B, double lat_B) {
        double cos_delta = java.lang.Math.sin(lat_A * DEGREE_IN_RAD) * java.lang.Math.sin(lat_B * DEGREE_IN_RAD);
        cos_delta += java.lang.Math.cos(lat_A * DEGREE_IN_RAD) * java.lang.Math.cos(lat_B * DEGREE_IN_RAD)
                * java.lang.Math.cos(long_A * DEGREE_IN_RAD - long_B * DEGREE_IN_RAD);
        if (cos_delta > 1.0)
            cos_delta = 1.0;
        if (cos_delta < -1.0)
            cos_delta = -1.0;
        double dis = java.lang.Math.acos(cos_delta) * 6371000; // earth's radius in meters
        return dis;
    }

    public double getAltitude(Location location) {
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        return getAltitude(lat, lon);
    }

    /**
     * dx and dy are the fractional column and row in table. For example, in window lat 46.5..47.5,
     * lon 10.5..11.5, the point (47.0, 11.0) gives dx = dy = 600. The clamp to width - 2 keeps
     * col1 and row1 inside the table when the point lies on lon_max or lat_min. A, B, C and D are
     * the cell's top-left, top-right, bottom-right and bottom-left corners.
     */
    public double getAltitude(double lat, double lon) {
        if (table == null || lon < lon_min || lon > lon_max
                || lat < lat_min || lat > lat_max)
            init(lat, lon);
        double result = 0.0;
        if (!data_available) {
            write_log("srtm3: data not available");
            return DISTANCE_UNDEFINED;
        }
        double dx = (lon - lon_min) * (width - 1); // col
        double dy = (lat_max - lat) * (height - 1); // row
        int col0 = Math.min((int) dx, width - 2);
        int row0 = Math.min((int) dy, height - 2);
        int col1 = col0 + 1;
        int row1 = row0 + 1;
        double A_x = col0;
        double A_y = row0;
        double A_z = table[row0 * width + col0];
        double B_x = col1;
        double B_y = row0;
        double B_z = table[row0 * width + col1];
        double C_x = col1;
        double C_y = row1;
        double C_z = table[row1 * width + col1];
        double D_x = col0;
        double D_y = row1;
        double D_z = table[row1 * width + col0];
        // A corner still at the fill value, such as one from a tile that was not read, makes the
        // result undefined rather than interpolated.
        if (A_z == -32768.0 || B_z == -32768.0
                || C_z == -32768.0 || D_z == -32768.0) {
            write_log("srtm3: result = undefined");
            return DISTANCE_UNDEFINED;
        }
        double alt1, alt2;
        // Splitting the cell along diagonal AC picks triangle ABC or ACD, and splitting along BD
        // picks BCD or BDA. Averaging the two planes keeps the result from depending on a single
        // diagonal.
        if (orientation(A_x, A_y, C_x, C_y, dx, dy) < 0) {
            alt1 = interpolate_plane(A_x, A_y, A_z, B_x, B_y, B_z, C_x, C_y, C_z, dx, dy);
        } else {
            alt1 = interpolate_plane(A_x, A_y, A_z, C_x, C_y, C_z, D_x, D_y, D_z, dx, dy);
        }
        if (orientation(B_x, B_y, D_x, D_y, dx, dy) < 0) {
            alt2 = interpolate_plane(B_x, B_y, B_z, C_x, C_y, C_z, D_x, D_y, D_z, dx, dy);
        } else {
            alt2 = interpolate_plane(B_x, B_y, B_z, D_x, D_y, D_z, A_x, A_y, A_z, dx, dy);
        }
        result = (alt1 + alt2) / 2.0;
        return result;
    }

    public void clearBuffer() {
        alt_count = 0;
        alt_sum = 0.0;
        alt_avg = DISTANCE_UNDEFINED;
        for (int i = 0; i < alt_values.length; i++)
            alt_values[i] = 0.0;
    }

    /**
     * Returns the running average, which is unchanged (or DISTANCE_UNDEFINED before any valid
     * value) when the altitude is undefined.
     */
    public double updateAltitude(Location location) {
        double lon = location.getLongitude();
        double lat = location.getLatitude();
        return updateAltitude(lat, lon);
    }

    public double updateAltitude(double lat, double lon) {
        double alt = getAltitude(lat, lon);
        if (alt != DISTANCE_UNDEFINED) {
            // The slot is overwritten in ring order, and its old value, 0.0 if never used, is
            // taken out of the sum. For example, after 100, 110 and 120 the average is 330 / 3 =
            // 110; from the eighth value on, the sum is divided by 8.
            int idx = alt_count % alt_values.length;
            alt_sum = alt_sum - alt_values[idx] + alt;
            alt_values[idx] = alt;
            alt_count++;
            if (alt_count < alt_values.length)
                alt_avg = alt_sum / alt_count;
            else
                alt_avg = alt_sum / alt_values.length;
        }
        return alt_avg;
    }

    /**
     * Distance in metres from location to the nearest 1/1200-degree grid point, computed by
     * Location.distanceTo.
     */
    public static double getDistance(Location location) {
        Location closest_point = closestPoint(location);
        return location.distanceTo(closest_point);
    }

    /**
     * Needs no loaded table. Rounding to the nearest 1/1200 degree (3 arc seconds) means lat
     * 47.0004 gives floor(56400.48 + 0.5) / 1200 = 47.0.
     */
    public static Location closestPoint(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // next lines: compute closest data point
        double lon1 = Math.floor(lon * 1200.0 + 0.5) / 1200.0;
        double lat1 = Math.floor(lat * 1200.0 + 0.5) / 1200.0;
        Location closest_point = new Location("gps");
        closest_point.setLatitude(lat1);
        closest_point.setLongitude(lon1);
        return closest_point;
    }

    /**
     * Builds the plane through A, B and C from the normal n = AB x AC and solves n·(x, y, z) + d =
     * 0 for z. Callers pass three corners of a unit cell, so n_z is never zero. For example,
     * A(0,0,100), B(1,0,110) and C(1,1,120) give n = (-10, -10, 1) and d = -100, so (0.5, 0.25)
     * yields 107.5.
     */
    private double interpolate_plane(
            double A_x, double A_y, double A_z,
            double B_x, double B_y, double B_z,
            double C_x, double C_y, double C_z,
            double x, double y) // computes interpolated altitude at x/y
    {
        double AB_x = B_x - A_x;
        double AB_y = B_y - A_y;
        double AB_z = B_z - A_z;
        double AC_x = C_x - A_x;
        double AC_y = C_y - A_y;
        double AC_z = C_z - A_z;
        double n_x = AB_y * AC_z - AB_z * AC_y;  // n is AB x AC
        double n_y = AB_z * AC_x - AB_x * AC_z;
        double n_z = AB_x * AC_y - AB_y * AC_x;
        double d = -(n_x * A_x + n_y * A_y + n_z * A_z);
        double result = -(n_x * x + n_y * y + d) / n_z;
        return result;
    }
}
