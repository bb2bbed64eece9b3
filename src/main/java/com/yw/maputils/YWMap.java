package com.yw.maputils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.yw.model.YWLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The map of the map screens, a fragment the screens put into R.id.content_frame. Listeners and
 * settings may be given before the fragment has its view; the map is created in onCreateView and
 * reports itself ready through OnMapCreateListener. Every map type (MapTypeInt 1, 2 and 3) is drawn
 * by the same Baidu MapView; the callers differ by type only in how they fill and answer the info
 * window, which OnInfoWindowClickListener serves. The person's own position comes from Android's
 * LocationManager while the fragment is resumed and my-location is on (the default).
 */
public class YWMap extends Fragment {
	/** Zoom level a camera move goes to when it asks for zoom. */
	private static final float CLOSE_ZOOM = 16f;
	/**
	 * Minimum time between location updates, in milliseconds; the minimum distance passed is 0.
	 */
	private static final int LOCATION_INTERVAL = 5000;

	public interface OnMapCreateListener {
		void onCreate();
	}

	/** Told of a marker tap with whether its info window is shown; returning true shows it. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(String id, boolean infoWindowShown);
	}

	public interface OnLocationListener {
		void onLocation(double lat, double lng);
	}

	public interface OnAddressListener {
		void onAddress(String address);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(String id);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(int id);
	}

	public interface OnMapClickListener {
		void onMapClick(double lat, double lng);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(double lat, double lng);
	}

	private MapView mapView;
	private BaiduMap baiduMap;
	private OnMapCreateListener mapCreateListener;
	private OnMarkerClickListener markerClickListener;
	private OnLocationListener locationListener;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnMapClickListener mapClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private boolean myLocationEnabled = true;
	private LocationManager locationManager;
	/**
	 * Markers kept by kind so they can be removed by id; view markers are never searched when
	 * showing an info window.
	 */
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Marker> viewMarkers = new ArrayList<Marker>();
	private Marker myLocationMarker;
	private Overlay line;
	/**
	 * Title of the marker whose info window is open; null when none is open.
	 */
	private String infoWindowId;

	private final LocationListener phoneLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (locationListener != null) {
				locationListener.onLocation(location.getLatitude(), location.getLongitude());
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		baiduMap = mapView.getMap();
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			// Fires when the map has loaded, not when the view is created, so the screens wait for
			// this before drawing.
			@Override
			public void onMapLoaded() {
				if (mapCreateListener != null) {
					mapCreateListener.onCreate();
				}
			}
		});
		baiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				String id = marker.getTitle();
				// The phone's own marker has no id: its tap shows its title and goes no further.
				if (marker == myLocationMarker) {
					Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
				} else if (markerClickListener != null) {
					// The title must not be null here. The second argument tells whether this
					// marker's window is already open, so the listener can toggle it.
					if (markerClickListener.onMarkerClick(id, id.equals(infoWindowId))) {
						showInfoWindow(marker);
					} else {
						hideInfoWindow(id);
					}
				}
				// Always consumed, so the map does not add its own reaction to a marker tap.
				return true;
			}
		});
		baiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				if (mapClickListener != null) {
					mapClickListener.onMapClick(point.latitude, point.longitude);
				}
			}
		});
		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MapStatus status) {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(status.target.latitude, status.target.longitude);
				}
			}
		});
		return mapView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (myLocationEnabled) {
			startLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Location stops on every pause, so no updates arrive while the fragment is not resumed.
		stopLocation();
	}

	private void startLocation() {
		Context context = getActivity();
		// Without fine location permission, nothing is requested and locationManager stays null.
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Listens to both GPS and network, each only if the device has it, so fixes from both
		// reach the listener.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.getAllProviders().contains(provider)) {
				// The main looper puts the callbacks on the UI thread.
				locationManager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0, phoneLocationListener,
						Looper.getMainLooper());
			}
		}
	}

	private void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(phoneLocationListener);
			// Null marks that nothing is registered, so a second stop does nothing.
			locationManager = null;
		}
	}

	public void setOnMapCreateListener(OnMapCreateListener listener) {
		mapCreateListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnLocationListener(OnLocationListener listener) {
		locationListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setYWMapOnClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		// When not resumed, only the flag is kept; onResume applies it.
		if (!isResumed()) {
			return;
		}
		// Restarting also picks up a permission granted since the last start.
		stopLocation();
		if (enabled) {
			startLocation();
		}
	}

	public void setCompassEnabled(boolean enabled) {
		// The setting calls below need the map, which exists only after onCreateView.
		baiduMap.getUiSettings().setCompassEnabled(enabled);
	}

	public void setControlsEnabled(boolean enabled) {
		mapView.showZoomControls(enabled);
	}

	public void setGesturesEnabled(boolean enabled) {
		baiduMap.getUiSettings().setAllGesturesEnabled(enabled);
	}

	public void setSatelliteMode(boolean satellite) {
		baiduMap.setMapType(satellite ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
	}

	// Markers. The id is the marker's title, handed back to the marker and info-window listeners;
	// centred puts the icon's centre on the point instead of its bottom.

	private Marker addMarker(double lat, double lng, Bitmap icon, String id, boolean centred) {
		// An anchor of (0.5, 1) puts the bottom centre of the icon on the point; (0.5, 0.5) puts
		// its centre there.
		return (Marker) baiduMap.addOverlay(new MarkerOptions().position(new LatLng(lat, lng)).icon(icon)
				.title(id).anchor(0.5f, centred ? 0.5f : 1f));
	}

	public void addDeviceMarker(double lat, double lng, int icon, String id, boolean centred) {
		markers.add(addMarker(lat, lng, BitmapFactory.decodeResource(getResources(), icon), id, centred));
	}

	public void addViewMarker(double lat, double lng, View view, String id, boolean centred) {
		// A view that was never laid out has to be measured and laid out before it can draw.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		// Bitmap.createBitmap rejects a zero width or height, hence the minimum of 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()),
				Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		viewMarkers.add(addMarker(lat, lng, bitmap, id, centred));
	}

	/** The phone's marker: one at a time, replaced by the next. */
	public void addMyLocationMarker(double lat, double lng, int icon, String title, boolean centred) {
		removeMyLocationMarker();
		myLocationMarker = addMarker(lat, lng, BitmapFactory.decodeResource(getResources(), icon), title, centred);
	}

	public void removeMyLocationMarker() {
		if (myLocationMarker != null) {
			myLocationMarker.remove();
			myLocationMarker = null;
		}
	}

	private static void removeMarkers(List<Marker> list, int id) {
		// Walks backwards so removing an entry does not skip the next one; every marker with that
		// id goes, from the list and from the map.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i).getTitle().equals(String.valueOf(id))) {
				list.remove(i).remove();
			}
		}
	}

	public void removeDeviceMarker(int id) {
		removeMarkers(markers, id);
	}

	public void removeViewMarker(int id) {
		removeMarkers(viewMarkers, id);
	}

	/** Removes every marker, line and the info window. */
	public void clearOverlays() {
		// clear() removes every overlay, the phone's marker and the info window too, so the fields
		// are reset to match.
		baiduMap.clear();
		markers.clear();
		viewMarkers.clear();
		myLocationMarker = null;
		line = null;
		infoWindowId = null;
	}

	// Info window

	private void showInfoWindow(final Marker marker) {
		View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker.getTitle());
		if (view == null) {
			return;
		}
		if (infoWindowClickListener != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marker ids must be numeric for this listener, or parseInt throws.
					infoWindowClickListener.onInfoWindowClick(Integer.parseInt(marker.getTitle()));
				}
			});
		}
		// The negative offset of the icon's height lifts the window above a bottom-anchored icon.
		baiduMap.showInfoWindow(new InfoWindow(view, marker.getPosition(), -marker.getIcon().getHeight()));
		infoWindowId = marker.getTitle();
	}

	/** Shows the info window of the device marker with this id. */
	public void showInfoWindow(int id) {
		for (Marker marker : markers) {
			if (marker.getTitle().equals(String.valueOf(id))) {
				showInfoWindow(marker);
				return;
			}
		}
	}

	public void hideInfoWindow(int id) {
		hideInfoWindow(String.valueOf(id));
	}

	private void hideInfoWindow(String id) {
		// Only the window of this id is hidden; another marker's open window stays.
		if (id.equals(infoWindowId)) {
			baiduMap.hideInfoWindow();
			infoWindowId = null;
		}
	}

	// Camera

	/** Centres the map on the point; zoom also brings it to a close zoom level. */
	public void moveCamera(double lat, double lng, boolean zoom) {
		baiduMap.setMapStatus(new MapStatus(new LatLng(lat, lng), zoom ? CLOSE_ZOOM : getZoomLevel()));
	}

	public float getZoomLevel() {
		return baiduMap.getMapStatus().zoom;
	}

	public void setZoomLevel(float zoom) {
		baiduMap.setMapStatus(new MapStatus(baiduMap.getMapStatus().target, zoom));
	}

	public void zoomIn() {
		setZoomLevel(getZoomLevel() + 1);
	}

	public void zoomOut() {
		setZoomLevel(getZoomLevel() - 1);
	}

	public double getCenterLatitude() {
		return baiduMap.getMapStatus().target.latitude;
	}

	public double getCenterLongitude() {
		return baiduMap.getMapStatus().target.longitude;
	}

	/** The length in screen pixels of this many metres at the camera's centre and zoom. */
	public double metersToPixels(int metres, View container) {
		LatLng centre = baiduMap.getMapStatus().target;
		Point a = baiduMap.getProjection().toScreenLocation(centre);
		// About 111320 metres per degree of latitude, so 1000 m is about 0.00898 degrees north;
		// the result is the vertical screen distance.
		Point b = baiduMap.getProjection().toScreenLocation(
				new LatLng(centre.latitude + metres / 111320.0, centre.longitude));
		return Math.abs(a.y - b.y);
	}

	/** The zoom level at which a circle of this radius fills half the map's smaller side. */
	public float getZoomForRadius(int radius) {
		// Each zoom level doubles the scale, so log2(wanted / pixels) levels are added: a 200 px
		// diameter wanted at 400 px adds one level.
		double pixels = metersToPixels(radius * 2, mapView);
		double wanted = Math.min(mapView.getWidth(), mapView.getHeight()) / 2.0;
		return (float) (getZoomLevel() + Math.log(wanted / pixels) / Math.log(2));
	}

	/** Centres the map on the points and zooms so that all of them show. */
	public void zoomToPoints(List<YWLatLng> points) {
		// The bounds start inverted so that the first point sets all four.
		double north = -90, south = 90, east = -180, west = 180;
		for (YWLatLng p : points) {
			north = Math.max(north, p.latitude);
			south = Math.min(south, p.latitude);
			east = Math.max(east, p.longitude);
			west = Math.min(west, p.longitude);
		}
		baiduMap.setMapStatus(new MapStatus(new LatLng((north + south) / 2, (east + west) / 2), getZoomLevel()));
		Point ne = baiduMap.getProjection().toScreenLocation(new LatLng(north, east));
		Point sw = baiduMap.getProjection().toScreenLocation(new LatLng(south, west));
		// 0.8 leaves a tenth of the map free on each side; the minimum of 1 keeps a single point
		// from dividing by zero. A box 400 px wide in a 1000 px map gives 2, one level closer.
		double scale = Math.min(mapView.getWidth() * 0.8 / Math.max(1, ne.x - sw.x),
				mapView.getHeight() * 0.8 / Math.max(1, sw.y - ne.y));
		setZoomLevel((float) (getZoomLevel() + Math.log(scale) / Math.log(2)));
	}

	/** Whether the point lies inside the given view's area of the map. */
	public boolean isInView(double lat, double lng, View view) {
		Point p = baiduMap.getProjection().toScreenLocation(new LatLng(lat, lng));
		// Screen coordinates count from the map view's top-left; the edges count as inside.
		return p.x >= 0 && p.y >= 0 && p.x <= view.getWidth() && p.y <= view.getHeight();
	}

	// Lines and distance

	private Overlay addPolyline(List<YWLatLng> points, int color) {
		List<LatLng> latLngs = new ArrayList<LatLng>();
		for (YWLatLng p : points) {
			latLngs.add(new LatLng(p.latitude, p.longitude));
		}
		return baiduMap.addOverlay(new PolylineOptions().points(latLngs).color(color));
	}

	/** A line through the points, in the given colour or blue when null. */
	public void drawPolyline(List<YWLatLng> points, Integer color) {
		addPolyline(points, color == null ? Color.BLUE : color);
	}

	public void addLine(double lat1, double lng1, double lat2, double lng2) {
		drawPolyline(Arrays.asList(new YWLatLng(lat1, lng1), new YWLatLng(lat2, lng2)), null);
	}

	/** The one line between two points (phone and device), replacing the previous one. */
	public void showLine(YWLatLng from, YWLatLng to) {
		clearLine();
		// Only this line is tracked; lines from drawPolyline and addLine go only with
		// clearOverlays.
		line = addPolyline(Arrays.asList(from, to), Color.RED);
	}

	public void clearLine() {
		if (line != null) {
			line.remove();
			line = null;
		}
	}

	/** Distance in metres. */
	public double distanceBetween(YWLatLng from, YWLatLng to) {
		float[] result = new float[1];
		// Android's distance on the WGS84 ellipsoid, written into result[0].
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result);
		return result[0];
	}

	/**
	 * Looks the address of a point up with Android's geocoder in the given locale ("en_US"), on a
	 * worker thread; the listener hears the first address line, or "" when there is none.
	 */
	public void reverseGeocode(final double lat, final double lng, String locale, final OnAddressListener listener) {
		// "en_US" gives language "en" and country "US"; "en" alone gives an empty country.
		String[] parts = locale.split("_");
		final Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(),
				new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
		// getFromLocation may block on the network, so it runs off the main thread; the listener
		// is called on this worker thread, with "" after an IOException.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = "";
				try {
					List<Address> found = geocoder.getFromLocation(lat, lng, 1);
					if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null) {
						address = found.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				listener.onAddress(address);
			}
		}).start();
	}
}
