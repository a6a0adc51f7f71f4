// Stand-in for the Places SDK's PlacesClient (Places is a Google server, not served here): the
// app only creates it.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
