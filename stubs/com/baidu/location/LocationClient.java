// Stand-in for the Baidu location SDK: asks Android's LocationManager for GPS fixes (every scan span
// ms, on the main looper) and hands each one as a BDLocation to every registered listener.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	private final LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location fix) {
			String city = null;
			String addr = null;
			if (option.isNeedAddress && Geocoder.isPresent()) {
				try {
					List<Address> found = new Geocoder(context).getFromLocation(
							fix.getLatitude(), fix.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						city = found.get(0).getLocality();
						addr = found.get(0).getAddressLine(0);
					}
				} catch (IOException e) {
					// no address for this fix
				}
			}
			BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), city, addr);
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** Without the location permission no fix ever comes. */
	public void start() {
		try {
			locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER,
					option.scanSpan, 0, gpsListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// not permitted: no fixes
		}
	}

	public void stop() {
		locationManager().removeUpdates(gpsListener);
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
