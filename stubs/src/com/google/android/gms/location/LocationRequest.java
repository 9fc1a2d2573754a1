// Stand-in for Play services location's LocationRequest (Play services location is not available here): interval, priority and minimum distance.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long intervalMillis;
    private final int priority;
    private final float minUpdateDistanceMeters;

    private LocationRequest(long intervalMillis, int priority, float minUpdateDistanceMeters) {
        this.intervalMillis = intervalMillis;
        this.priority = priority;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public float getMinUpdateDistanceMeters() {
        return minUpdateDistanceMeters;
    }

    public static final class Builder {
        private final long intervalMillis;
        private int priority = Priority.PRIORITY_HIGH_ACCURACY;
        private float minUpdateDistanceMeters;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            this.minUpdateDistanceMeters = meters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(intervalMillis, priority, minUpdateDistanceMeters);
        }
    }
}
