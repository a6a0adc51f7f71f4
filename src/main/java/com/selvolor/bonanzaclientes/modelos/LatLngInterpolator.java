/*
 * Gives three ways to compute the point at a given fraction between two coordinates. Linear blends
 * degrees directly. LinearFixed does the same but crosses the ±180° longitude line the short way.
 * Spherical follows the great circle. All three return a at fraction 0 and b at fraction 1.
 */
package com.selvolor.bonanzaclientes.modelos;

import com.google.android.gms.maps.model.LatLng;

public interface  LatLngInterpolator {

    /**
     * Fraction 0 yields a and 1 yields b. The linear variants extrapolate for values outside 0..1.
     */
    LatLng interpolate (float fraccion, LatLng a, LatLng b);

     class Linear implements LatLngInterpolator{

        @Override
        public LatLng interpolate(float fraccion, LatLng a, LatLng b) {
            // Example: latitudes 10 and 20 at fraccion 0.25 give (20 − 10) × 0.25 + 10 = 12.5.
            double lat= (b.latitude -a.latitude) * fraccion + a.latitude;
            double lng= (b.longitude -a.longitude) * fraccion + a.longitude;
            return new LatLng(lat,lng);
        }
    }

    class LinearFixed implements LatLngInterpolator{

        @Override
        public LatLng interpolate(float fraccion, LatLng a, LatLng b) {
            double lat= (b.latitude -a.latitude) * fraccion + a.latitude;
            double lng= b.longitude - a.longitude;
            //Fix para línea más corta
            if (Math.abs(lng)>180){
                lng-=Math.signum(lng)*360;
            }
            lng=lng*fraccion+a.longitude;
            return new LatLng(lat,lng);
        }
    }

    public class Spherical implements LatLngInterpolator{

        @Override
        public LatLng interpolate(float fraccion, LatLng a, LatLng b) {
            // The trigonometry below works in radians, so the result is converted back to degrees
            // at the end.
            double fromLat =Math.toRadians(a.latitude);
            double fromLng = Math.toRadians(a.longitude);
            double toLat = Math.toRadians(b.latitude);
            double toLng = Math.toRadians(b.longitude);

            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            // Central angle between the two points, in radians.
            double angle= computeAngleBetween(fromLat, fromLng, toLat,toLng);

            double sinAngle=Math.sin(angle);

            // A sine near zero means the points coincide or are antipodal (angle π). In both cases
            // the weights below would divide by almost zero, so a is returned.
            if (sinAngle < 1E-6) {
                return a;

            }
            // Spherical linear interpolation weights. Fraction 0 gives a1 = 1 and b2 = 0, and
            // fraction 1 gives the reverse.
            double a1 = Math.sin((1 - fraccion) * angle)/ sinAngle;
            double b2 = Math.sin(fraccion * angle)/ sinAngle;

            // Each endpoint is turned into a 3D unit vector, and the weighted sum gives a point on
            // the great circle.
            double x = a1 * cosFromLat * Math.cos(fromLng) + b2 * cosToLat * Math.cos(toLng);
            double y = a1 * cosFromLat * Math.sin(fromLng) + b2 * cosToLat * Math.sin(toLng);
            double z = a1  * Math.sin(fromLat) + b2 * Math.sin(toLat);


            // Converts the vector back to latitude and longitude. Its length does not matter to
            // atan2.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * Haversine formula. Example: two equator points 90° apart give dLng = π/2 and sin²(π/4) =
         * 0.5. Then √0.5 ≈ 0.7071, asin gives π/4, and doubling gives π/2.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            double dLat = fromLat -toLat;
            double dLng = fromLng - toLng;
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
                    Math.cos(fromLat) * Math.cos(toLat) *
                            Math.pow(Math.sin(dLng / 2), 2)));
        }
    }
}
