// Stand-in for the Google Maps SDK's MapView (the SDK needs Google Play services on the device;
// the map is a renderer): only the type is used, as a plain FrameLayout.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    public MapView(Context context) {
        super(context);
    }
}
