// Stand-in for the Google Maps add-on (com.google.android.maps), a renderer that can't be had: a
// view that keeps zoom, centre and map type, paints a plain background for the type, draws its
// overlays and shows zoom controls when they are switched on.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends RelativeLayout {
	private static final int MAX_ZOOM = 21;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final ZoomControls zoomControls;
	private int zoomLevel = 1;
	private GeoPoint center = new GeoPoint(0, 0);
	private boolean satellite;
	private boolean streetView;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.zoomOut();
			}
		});
		zoomControls.setVisibility(View.GONE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_HORIZONTAL);
		params.addRule(ALIGN_PARENT_BOTTOM);
		addView(zoomControls, params);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	int setZoom(int zoom) {
		zoomLevel = Math.max(1, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return zoomLevel;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public void setStreetView(boolean on) {
		streetView = on;
		invalidate();
	}

	public boolean isStreetView() {
		return streetView;
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Map: pale green; satellite: dark green; hybrid: dark green with a grey tint.
		canvas.drawColor(!satellite ? Color.rgb(0xDD, 0xEE, 0xCC)
				: streetView ? Color.rgb(0x44, 0x55, 0x44) : Color.rgb(0x22, 0x44, 0x22));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}
}
