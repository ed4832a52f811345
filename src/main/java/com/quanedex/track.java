package com.quanedex;

import java.util.Date;

/**
 * One track of the log: the date of its first point and the distance between its consecutive
 * points.
 */
public class track {
    private static final double EARTH_RADIUS_KM = 6371.0;

    private Date startDate;
    private double distance = 0;
    private double lastLatitude;
    private double lastLongitude;

    /**
     * Starts a track at its first point, given in degrees.
     */
    public track(Date startDate, double latitude, double longitude) {
        this.startDate = startDate;
        lastLatitude = latitude;
        lastLongitude = longitude;
    }

    /**
     * Adds the distance from the previous point. CLDC has no asin or atan2, so the distance is
     * the equirectangular one, which is close enough between consecutive log points.
     */
    public void addPoint(double latitude, double longitude) {
        double x = Math.toRadians(longitude - lastLongitude)
                * Math.cos(Math.toRadians((latitude + lastLatitude) / 2));
        double y = Math.toRadians(latitude - lastLatitude);
        // One step of 0.001 degrees of latitude adds about 0.1112 km.
        distance += EARTH_RADIUS_KM * Math.sqrt(x * x + y * y);
        lastLatitude = latitude;
        lastLongitude = longitude;
    }

    /**
     * @return the distance in km
     */
    public double getDistance() {
        return distance;
    }

    public Date getStartDate() {
        return startDate;
    }
}
