package location;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.yw.acsh2.R;
import com.yw.model.YWLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import widget.ToastUtils;

/**
 * Turns an address text into places, and gives address suggestions while the person types,
 * through the platform's Geocoder. The lookups run on a worker thread; the listeners are called on
 * the activity's main thread.
 */
public class AddressSearcher {

	public interface LatLngListener {
		void onLatLngList(ArrayList<YWLatLng> list);
	}

	public interface SuggestionListener {
		void onSuggestionList(List<String> suggestions);
	}

	/**
	 * Upper bound passed to Geocoder on the number of addresses per lookup.
	 */
	private static final int MAX_RESULTS = 10;

	private final Activity activity;
	private final Geocoder geocoder;

	public AddressSearcher(Activity activity) {
		this.activity = activity;
		this.geocoder = new Geocoder(activity);
	}

	/**
	 * Gives the places found for the text; when there are none the person is told so and the
	 * listener is not called.
	 */
	public void searchLatLng(final String query, final LatLngListener listener) {
		// Each call starts its own thread with no cancelling, so replies to overlapping calls can
		// reach the listener in any order.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<YWLatLng> places = new ArrayList<YWLatLng>();
				for (Address address : lookUp(query)) {
					// Addresses without both coordinates are dropped, since a place needs a point.
					if (address.hasLatitude() && address.hasLongitude()) {
						YWLatLng place = new YWLatLng(address.getLatitude(), address.getLongitude());
						place.name = describe(address);
						places.add(place);
					}
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (places.isEmpty()) {
							ToastUtils.makeText(R.string.no_result).show();
						} else {
							listener.onLatLngList(places);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Gives the addresses matching the text, or null when there are none.
	 */
	public void searchSuggestions(final String text, final SuggestionListener listener) {
		// Empty or null text returns without calling the listener at all, while no matches calls
		// it with null.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<String> names = new ArrayList<String>();
				for (Address address : lookUp(text)) {
					names.add(describe(address));
				}
				// Null rather than an empty list when nothing matched; listeners must allow for
				// it.
				final List<String> suggestions = names.isEmpty() ? null : names;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onSuggestionList(suggestions);
					}
				});
			}
		}).start();
	}

	private List<Address> lookUp(String text) {
		try {
			List<Address> found = geocoder.getFromLocationName(text, MAX_RESULTS);
			// A null result, a failed lookup and bad input all count as no addresses. The person
			// then sees the no-result message.
			return found == null ? new ArrayList<Address>() : found;
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			return new ArrayList<Address>();
		}
	}

	/** The address's lines joined, or its feature name when it has no lines. */
	private static String describe(Address address) {
		// The index is -1 when the address has no lines. The feature name returned then may itself
		// be null.
		if (address.getMaxAddressLineIndex() < 0) {
			return address.getFeatureName();
		}
		// For example, lines "1 Main St" and "Springfield" give "1 Main St, Springfield".
		StringBuilder text = new StringBuilder(address.getAddressLine(0));
		for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
			text.append(", ").append(address.getAddressLine(i));
		}
		return text.toString();
	}
}
