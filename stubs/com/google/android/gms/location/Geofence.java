// Stand-in for Google Play Services' Geofence and its builder, which no registry here serves: a
// circular region with an id, a lifetime and the transitions it reports.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitions;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitions = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null || transitions == 0 || radius <= 0) {
                throw new IllegalArgumentException("Request id, transitions and a positive radius are required.");
            }
            return new CircularGeofence(requestId, latitude, longitude, radius, transitions);
        }
    }

    /** A built geofence: its circle and the transitions it reports. */
    final class CircularGeofence implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitions;

        CircularGeofence(String requestId, double latitude, double longitude, float radius, int transitions) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitions = transitions;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
