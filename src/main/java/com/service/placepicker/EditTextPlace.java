package com.service.placepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.service.meetingschedule.R;

import util.ErrorHandler;

/**
 * A place field: the address is typed in, and the icon at its end asks a maps app to pick the
 * place (request REQUEST_PICK_PLACE, handed back to onPlacePicked). The place is kept under the
 * keys "Address", "Latitude" and "Longitude" (the columns of the locations table).
 * Stand-in: the map picker stands in for a maps place-picking service, which is not rebuilt here.
 * It sends ACTION_PICK with a geo: Uri to whatever app answers and reads the place from its
 * answer; without such an app the user is told and the address stays typed.
 */
public class EditTextPlace extends EditText {
	public static final int REQUEST_PICK_PLACE = 627;
	public static final String KEY_ADDRESS = "Address";
	public static final String KEY_LATITUDE = "Latitude";
	public static final String KEY_LONGITUDE = "Longitude";
	private static final String STATE_PREFIX = "place";
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;

	public EditTextPlace(Context context) {
		super(context);
		init();
	}

	public EditTextPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EditTextPlace(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_mylocation, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable icon = getCompoundDrawablesRelative()[2];
		if (icon != null && event.getAction() == MotionEvent.ACTION_UP && isOnIcon(event.getX())) {
			pickPlace();
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** The end padding holds the icon. */
	private boolean isOnIcon(float x) {
		int width = getCompoundPaddingEnd();
		return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? x <= width : x >= getWidth() - width;
	}

	/** Asks a maps app for a place near the typed address. */
	private void pickPlace() {
		String query = getText().toString().trim();
		Uri uri = Double.isNaN(latitude) ? Uri.parse("geo:0,0?q=" + Uri.encode(query))
				: Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query));
		try {
			((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_PICK, uri), REQUEST_PICK_PLACE);
		}
		catch (ActivityNotFoundException ex) {
			ErrorHandler.showMessage(getContext(), R.string.no_app_found);
		}
	}

	/**
	 * The picked place: a "geo:latitude,longitude?q=address" Uri, or the extras "latitude",
	 * "longitude" and "address". Nothing changes unless the result is OK.
	 */
	public void onPlacePicked(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) return;
		Uri uri = data.getData();
		String address = data.getStringExtra("address");
		if (uri != null && "geo".equals(uri.getScheme())) {
			// "latitude,longitude?q=address", decoded
			String place = uri.getSchemeSpecificPart();
			int query = place.indexOf("?q=");
			String[] position = (query < 0 ? place : place.substring(0, query)).split(",");
			try {
				latitude = Double.parseDouble(position[0]);
				longitude = Double.parseDouble(position[1]);
			}
			catch (RuntimeException ex) {
				ErrorHandler.logException(ex);
			}
			if (address == null && query >= 0) address = place.substring(query + 3);
		} else if (data.hasExtra("latitude")) {
			latitude = data.getDoubleExtra("latitude", Double.NaN);
			longitude = data.getDoubleExtra("longitude", Double.NaN);
		}
		if (address != null && address.length() > 0) setText(address);
	}

	/** Shows the place saved in the bundle (keys "Address", "Latitude", "Longitude"). */
	public void setText(Bundle values) {
		readFrom(values, "");
	}

	/** True when the place differs from the one in the bundle. */
	public boolean isChanged(Bundle original) {
		String address = original.getString(KEY_ADDRESS);
		return !getText().toString().equals(address == null ? "" : address)
				|| !same(latitude, readCoordinate(original, KEY_LATITUDE))
				|| !same(longitude, readCoordinate(original, KEY_LONGITUDE));
	}

	/** Writes the place under "Address", "Latitude" and "Longitude"; a missing part as NULL. */
	public void putValues(ContentValues values) {
		String address = getText().toString().trim();
		if (address.length() > 0) values.put(KEY_ADDRESS, address); else values.putNull(KEY_ADDRESS);
		if (Double.isNaN(latitude)) values.putNull(KEY_LATITUDE); else values.put(KEY_LATITUDE, latitude);
		if (Double.isNaN(longitude)) values.putNull(KEY_LONGITUDE); else values.put(KEY_LONGITUDE, longitude);
	}

	public void saveState(Bundle state) {
		state.putString(STATE_PREFIX + KEY_ADDRESS, getText().toString());
		state.putDouble(STATE_PREFIX + KEY_LATITUDE, latitude);
		state.putDouble(STATE_PREFIX + KEY_LONGITUDE, longitude);
	}

	public void restoreState(Bundle state) {
		readFrom(state, STATE_PREFIX);
	}

	private void readFrom(Bundle values, String prefix) {
		String address = values.getString(prefix + KEY_ADDRESS);
		setText(address == null ? "" : address);
		latitude = readCoordinate(values, prefix + KEY_LATITUDE);
		longitude = readCoordinate(values, prefix + KEY_LONGITUDE);
	}

	private static double readCoordinate(Bundle values, String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
	}

	private static boolean same(double a, double b) {
		return Double.isNaN(a) ? Double.isNaN(b) : a == b;
	}
}
