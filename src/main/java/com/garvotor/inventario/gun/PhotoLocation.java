/*
 * Finds a recent, accurate position for a photo and delivers it once as a 'latitude, longitude'
 * string, or else as an unavailable message. A fresh cached fix from GPS, then network, is used at
 * once; otherwise enabled providers are subscribed on the main looper with a seven-second timeout.
 * The returned Runnable cancels a pending request.
 */
package com.garvotor.inventario.gun;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

final class PhotoLocation {
    private static final String UNAVAILABLE = "Ubicación no disponible";

    interface Result {
        void accept(String value);
    }

    static Runnable obtain(Context context, Result result) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            result.accept(UNAVAILABLE);
            // The callback runs before obtain returns on this and the other immediate paths.
            return () -> {};
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            result.accept(UNAVAILABLE);
            return () -> {};
        }
        Handler handler = new Handler(Looper.getMainLooper());
        class Request implements LocationListener {
            /**
             * Lets only the first of a fix, the timeout, an error or cancellation report.
             */
            boolean complete;
            final Runnable timeout = () -> finish(null);

            void finish(Location location) {
                if (complete) return;
                complete = true;
                // The timer and listener are removed first so nothing calls back later.
                handler.removeCallbacks(timeout);
                manager.removeUpdates(this);
                result.accept(location == null ? UNAVAILABLE : format(location));
            }

            @Override
            public void onLocationChanged(Location location) {
                if (usable(location)) finish(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) { }

            @Override
            public void onProviderEnabled(String provider) { }

            @Override
            public void onProviderDisabled(String provider) { }
        }
        Request request = new Request();
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        try {
            // GPS is tried before network.
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (usable(last)) {
                        request.finish(last);
                        return () -> {};
                    }
                }
            }
            boolean requested = false;
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    // Zero minimum time and distance ask for every update; each one is filtered by
                    // usable.
                    manager.requestLocationUpdates(provider, 0, 0, request, Looper.getMainLooper());
                    requested = true;
                }
            }
            if (requested) {
                handler.postDelayed(request.timeout, 7000);
            } else {
                request.finish(null);
            }
        } catch (IllegalArgumentException | SecurityException exception) {
            request.finish(null);
        }
        return () -> request.finish(null);
    }

    private static boolean usable(Location location) {
        // Needs a reported accuracy of 100 m or better and an age of 0 to 15 s; e.g. a fix 12 s
        // old at 30 m passes, one 20 s old fails.
        if (location == null || !location.hasAccuracy() || location.getAccuracy() > 100) return false;
        long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        return age >= 0 && age <= 15_000_000_000L;
    }

    private static String format(Location location) {
        // Locale.US keeps a decimal point regardless of the device locale.
        return String.format(Locale.US, "%.6f, %.6f",
                location.getLatitude(), location.getLongitude());
    }
}
