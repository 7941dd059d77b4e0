// Stand-in for the Google Maps add-on (com.google.android.maps): a plain linear projection around
// the map's centre, 256 pixels for the whole world at zoom 0, doubling with each level.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double pixelsPerMicrodegree = 256.0 * (1 << mapView.getZoomLevel()) / 360E6;
		GeoPoint center = mapView.getMapCenter();
		out.x = mapView.getWidth() / 2
				+ (int) ((point.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerMicrodegree);
		out.y = mapView.getHeight() / 2
				- (int) ((point.getLatitudeE6() - center.getLatitudeE6()) * pixelsPerMicrodegree);
		return out;
	}
}
