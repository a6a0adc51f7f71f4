/*
 * Gives Google Maps a custom info window for markers: a new window layout for each marker shown,
 * filled with the marker's title and snippet.
 */
package com.selvolor.bonanzaclientes.modelos;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvolor.bonanzaclientes.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class InfoAdapter implements GoogleMap.InfoWindowAdapter {
    LayoutInflater inflater=null;
    private TextView textViewTitle, textViewSnippet;

    public InfoAdapter(LayoutInflater inflater) {
        this.inflater=inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Inflated with no parent, because Maps draws the returned view itself rather than adding
        // it to a view hierarchy.
        View  v = inflater.inflate(R.layout.mapinfowindow,null);

        // A null marker gets the layout back with its texts unset.
        if (marker != null) {
            textViewTitle = v.findViewById(R.id.businfo);

            textViewTitle.setText(marker.getTitle());

            textViewSnippet = v.findViewById(R.id.arrivalinfo);
            textViewSnippet.setText(marker.getSnippet());
        }

        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // Maps only asks for contents when getInfoWindow returns null, and here it always returns
        // a view, so this is never used.
        return null;
    }


}
