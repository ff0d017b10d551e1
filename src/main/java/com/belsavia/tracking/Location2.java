/*
 * Extends Location with an order number, which defaults to 0, and an RFID string, which defaults
 * to null; both are set through addOrder and addRFID after construction.
 */
package com.belsavia.tracking;

import android.location.Location;

class Location2 extends Location {
    public Location2(Location location) {
        super(location);
    }

    public Location2(String provider) {
        super(provider);
    }

    private long ORDER=0;
    private String RFID=null;

    public void addOrder(long order){
        this.ORDER=order;
    }
    public void addRFID(String rfid){
        this.RFID=rfid;
    }

    public long getORDER() {
        return ORDER;
    }

    public String getRFID() {
        return RFID;
    }


}
