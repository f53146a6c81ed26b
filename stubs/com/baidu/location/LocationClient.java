package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client: a small replacement that takes its fixes from
 * Android's LocationManager (GPS when the option opens it, and the network provider) and the
 * address from Android's Geocoder. Listeners hear on the main thread; a request with no fix
 * known yet answers with an empty {@link BDLocation}.
 */
public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final LocationListener updates = this::deliver;
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** Starts the client; with a scan span of a second or more, fixes then come at that span. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        if (option.scanSpan >= 1000) {
            for (String provider : providers()) {
                try {
                    manager().requestLocationUpdates(provider, option.scanSpan, 0, updates, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // No permission or no such provider: this one gives no fixes.
                }
            }
        }
    }

    public void stop() {
        started = false;
        manager().removeUpdates(updates);
    }

    /** Answers once, with the newest fix the providers know, if the client is started. */
    public void requestLocation() {
        if (!started) {
            return;
        }
        Location newest = null;
        for (String provider : providers()) {
            try {
                Location fix = manager().getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: nothing known from this one.
            }
        }
        Location fix = newest;
        handler.post(() -> deliver(fix));
    }

    private void deliver(Location fix) {
        BDLocation location = new BDLocation(0, 0, null, null);
        if (fix != null) {
            String address = null;
            String city = null;
            if (option.needAddress && Geocoder.isPresent()) {
                try {
                    List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                    if (found != null && !found.isEmpty()) {
                        address = found.get(0).getAddressLine(0);
                        city = found.get(0).getLocality();
                    }
                } catch (IOException e) {
                    // The address stays unknown.
                }
            }
            location = new BDLocation(fix.getLatitude(), fix.getLongitude(), address, city);
        }
        for (BDLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (option.openGps) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        return providers;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
