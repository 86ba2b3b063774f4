/*
 * Converts between longitude/latitude and pixel or tile coordinates of a square world map whose
 * side is tile_size · 2^zoom pixels. setZoomLevel and setTileSize both change mapSize, which every
 * conversion reads, so values computed before such a change don't match those computed after it.
 */
package com.cyratia.share.maps;

/**
 * Web Mercator in the OSM tile scheme. Pixel coordinates scale with tile_size * 2^zoom, with y
 * pointing south. tileSize() is the number of tiles per axis, setTileSize the tile size in pixels.
 */
class MercatorProjection {
	static final double MAX_LATITUDE = 85.05112878;
	static final double EARTH_CIRCUMFERENCE = 2 * Math.PI * 6378137;

	int tile_size;
	int zoom = 0;

	MercatorProjection(int tileSizePx) {
		tile_size = tileSizePx;
	}

	void setTileSize(int px) {
		tile_size = px;
	}

	void setZoomLevel(int z) {
		zoom = z;
	}

	long tileSize() {
		return 1L << zoom;
	}

	/**
	 * Side of the whole map in pixels: 256 px tiles at zoom 2 give 4 tiles per axis and 1024 px.
	 */
	double mapSize() {
		return (double) tile_size * tileSize();
	}

	double longitudeToPixelX(double lon) {
		return (lon + 180) / 360 * mapSize();
	}

	double latitudeToPixelY(double lat) {
		// The clamp keeps s away from ±1, where the log would be infinite; lat 0 gives s = 0 and y
		// = 0.5 · mapSize, the map's middle.
		if (lat > MAX_LATITUDE) lat = MAX_LATITUDE;
		if (lat < -MAX_LATITUDE) lat = -MAX_LATITUDE;
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mapSize();
	}

	double pixelXToLongitude(double x) {
		return x / mapSize() * 360 - 180;
	}

	double pixelYToLatitude(double y) {
		// Inverse of latitudeToPixelY, without a clamp: y = mapSize / 2 gives exp(0) = 1, atan 1 =
		// π/4, 360/π · π/4 = 90 and a latitude of 0.
		return 90 - 360 / Math.PI * Math.atan(Math.exp(-(0.5 - y / mapSize()) * 2 * Math.PI));
	}

	long longitudeToTileX(double lon) {
		// floor keeps negative pixel positions in negative tiles instead of rounding them into
		// tile 0.
		return (long) Math.floor(longitudeToPixelX(lon) / tile_size);
	}

	long latitudeToTileY(double lat) {
		return (long) Math.floor(latitudeToPixelY(lat) / tile_size);
	}

	double tileXToLongitude(long x) {
		return pixelXToLongitude((double) x * tile_size);
	}

	double tileYToLatitude(long y) {
		return pixelYToLatitude((double) y * tile_size);
	}

	double lonSpanToPixels(double deg, int z) {
		return deg / 360 * tile_size * (1L << z);
	}

	double latSpanToPixels(double deg, int z) {
		return deg / 360 * tile_size * (1L << z);
	}

	float meterToPixels(float m) {
		return (float) (m / EARTH_CIRCUMFERENCE * mapSize());
	}
}
