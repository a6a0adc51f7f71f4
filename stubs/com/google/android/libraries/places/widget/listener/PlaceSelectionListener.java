// Stand-in for the Places SDK's PlaceSelectionListener (Places is a Google server, not served
// here): told which place the autocomplete widget found, or why it found none.
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
