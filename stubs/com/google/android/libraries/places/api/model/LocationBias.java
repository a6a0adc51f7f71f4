// Stand-in for the Places SDK's LocationBias (Places is a Google server, not served here): an
// area results are biased toward.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
