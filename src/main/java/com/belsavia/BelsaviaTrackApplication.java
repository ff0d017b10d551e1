/*
 * On a low-memory callback, swaps the shared upload queue for a new empty one, dropping any points
 * not yet sent, then asks the VM to collect garbage.
 */
package com.belsavia;

import android.app.Application;

import com.belsavia.tracking.LocationUploader;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BelsaviaTrackApplication extends Application {
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        LocationUploader.my_queue=new ConcurrentLinkedQueue<>();




        System.gc();
    }

}
