/*
 * Copies the coordinates, accuracy and fix time of an Android Location into plain fields, so a
 * queued point holds no reference to the Location itself. Order, journey and an optional RFID tag
 * are set afterwards through the add methods.
 */
package com.belsavia.tracking;

import android.location.Location;

public class CompactLocation {


    private double latitude;
    private double longitude;
    /**
     * Held as a double, although Location reports accuracy as a float.
     */
    private double accuracy;
    private long time;
    /**
     * order and journey stay 0 until addOrder and addJourney are called; rfid stays null for plain
     * GPS points.
     */
    private long order;
    private long journey;
    private String rfid;

    public CompactLocation(Location location) {
        this.latitude=location.getLatitude();
        this.longitude=location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
        this.rfid=null;
    }

    public void addOrder(long order){
        this.order=order;
    }

    public void addRFID(String rfid){
        this.rfid=rfid;
    }
    public void addJourney(long journey){
        this.journey=journey;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public long getORDER() {
        return this.order;
    }
    public String getRFID() {
        return this.rfid;
    }

    public long getTime() {
        return time;
    }

    public long getJourney() {
        return journey;
    }
}
