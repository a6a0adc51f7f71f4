// Stand-in for the Google Maps SDK's UiSettings (the SDK needs Google Play services on the
// device): the map draws no my-location button, so the setting has nothing to change.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
