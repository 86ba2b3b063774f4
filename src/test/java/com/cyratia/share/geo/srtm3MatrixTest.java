package com.cyratia.share.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyratia.stubs.STracksServer;
import com.cyratia.stubs.WebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class srtm3MatrixTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** An SRTM3 tile whose sample in row r (from the north) and column c (from the west) is base + r + 2 c. */
	static void write_hgt(File dir, String name, int base) throws Exception {
		ByteBuffer buf = ByteBuffer.allocate(1201 * 1201 * 2);
		for (int r = 0; r < 1201; r++)
			for (int c = 0; c < 1201; c++) buf.putShort((short) (base + r + 2 * c));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name + ".hgt.zip")))) {
			zip.putNextEntry(new ZipEntry(name + ".hgt"));
			zip.write(buf.array());
		}
	}

	@Test public void downloadsTilesAndLooksUpElevationNorthEastAndSouthWest() throws Exception {
		File www = tmp.newFolder("www"), srtm3 = new File(www, "srtm3");
		srtm3.mkdir();
		write_hgt(srtm3, "N47E011", 1000);
		write_hgt(srtm3, "S12W077", 2000);
		write_hgt(srtm3, "S13W077", 5000);
		WebServer server = new WebServer(0, www);
		File dir = tmp.newFolder("SRTM3");
		srtm3Matrix matrix = new srtm3Matrix(dir, null, "http://127.0.0.1:" + server.getPort() + "/srtm3/");
		for (String name : new String[] { "N47E011", "S12W077", "S13W077" })
			assertTrue(name, matrix.download_tile(new File(dir, name + ".hgt.zip"), null));
		server.stop();
		// 47.4 N 11.6 E: row 0.6 * 1200, column 0.6 * 1200 of N47E011
		assertEquals(1000 + 720 + 2 * 720, matrix.getAltitude(47.4, 11.6), 0.01);
		// 11.9 S 76.4 W: row 0.9 * 1200, column 0.6 * 1200 of S12W077
		assertEquals(2000 + 1080 + 2 * 720, matrix.getAltitude(-11.9, -76.4), 0.01);
	}

	/** "xs:host/data/SRTM3/all", as DataService makes it, fetches tiles from the X file server; a tile it lacks leaves no file. */
	@Test public void downloadsTileFromXFileServer() throws Exception {
		File data = tmp.newFolder("data"), xs = new File(data, "xs/data/SRTM3/all");
		xs.mkdirs();
		write_hgt(xs, "N47E011", 1000);
		STracksServer server = new STracksServer(data);
		server.start(0, 0, 0);
		File dir = tmp.newFolder("SRTM3");
		srtm3Matrix matrix = new srtm3Matrix(dir, null, "xs:127.0.0.1/data/SRTM3/all");
		matrix.xserver_port = server.x_port();
		assertTrue(matrix.download_tile(new File(dir, "N47E011.hgt.zip"), null));
		assertFalse(matrix.download_tile(new File(dir, "N48E011.hgt.zip"), null));
		server.stop();
		assertFalse(new File(dir, "N48E011.hgt.zip").exists());
		assertEquals(1000 + 720 + 2 * 720, matrix.getAltitude(47.4, 11.6), 0.01);
	}

	/** The tile's southern row (47.0 N) is read too, so points on or near it have an altitude. */
	@Test public void looksUpElevationAtTheTilesSouthernEdge() throws Exception {
		File dir = tmp.newFolder("SRTM3");
		write_hgt(dir, "N47E011", 1000);
		srtm3Matrix matrix = new srtm3Matrix(dir, null, "http://127.0.0.1:1/srtm3/");
		assertEquals(1000 + 720 + 2 * 720, matrix.getAltitude(47.4, 11.6), 0.01);
		// row 0.9995 * 1200 = 1199.4, between the last two rows
		assertEquals(1000 + 1199.4 + 2 * 720, matrix.getAltitude(47.0005, 11.6), 0.01);
		// row 1200, the last one
		assertEquals(1000 + 1200 + 2 * 720, matrix.getAltitude(47.0, 11.6), 0.01);
	}
}
