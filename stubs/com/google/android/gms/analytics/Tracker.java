// Stand-in for the Google Analytics tracker (own code): sends and stores nothing.
package com.google.android.gms.analytics;

public final class Tracker {

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }
}
