/*
 * Runs as a started service for one journey. onStartCommand reads the user and journey ids from
 * the intent extras, goes foreground with an ongoing notification, starts the upload thread and
 * subscribes to GPS. Each new fix, and each pushToQueue call, becomes a CompactLocation stamped
 * with the next order number in the static queue. The thread sends points head-first and removes
 * each one only after the server answers status 1. onDestroy clears running, so the thread drains
 * what remains and then stops the service.
 */
package com.belsavia.tracking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.belsavia.views.HomeScreen;
import com.belsavia.views.R;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Foreground service that records GPS locations into a queue and uploads
 * them to the server from a background thread every 5 seconds.
 */
public class LocationUploader extends Service implements LocationListener {

    /**
     * The same id is used for notify, startForeground and cancel, so the cancel in the upload loop
     * removes the notification shown here.
     */
    int NOTIFICATION_ID = 10001;
    String CHANNEL_ID = "Tracking_going_on";
    /**
     * Stamped into every queued point; reset to -1 by onDestroy.
     */
    public static int journey_id =-1;

    /**
     * True from onStartCommand until onDestroy; the upload loop keeps going while it is true or
     * the queue still holds points.
     */
    static boolean running =false;
    /**
     * Last accepted fix: onLocationChanged compares new fixes against it, and pushToQueue stamps
     * its position onto RFID reads.
     */
    public static Location loc =null;
    public static Queue<CompactLocation> my_queue;
    /** The upload thread; a thread still sending the last run's points goes on with the next run. */
    static Thread uploader;
    Map<String,String> data;
    /**
     * Incremented once per queued point and reset to 0 at start and destroy, so three fixes
     * followed by one RFID read get orders 0, 1, 2 and 3.
     */
    static long nextOrder =0;

    String userId;

    NotificationManagerCompat notificationManager;

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Tracking";
            String description = "Driver tracking is active Now.";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Tapping the notification opens HomeScreen in a fresh task, because CLEAR_TASK drops any
     * activities already in that task.
     */
    public void showNotification() {



        createNotificationChannel();
        // Create an explicit intent for an Activity in your app
        Intent intent = new Intent(this, HomeScreen.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent=PendingIntent.getActivity(this,0,intent,0);


        String msg="Driver tracking is active Now";
        String title="Tracking";
        
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_smallicon)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("School "+msg))

                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();


        notificationManager = NotificationManagerCompat.from(this);

// notificationId is a unique int for each notification that you must define
        notificationManager.notify(NOTIFICATION_ID, notification);


        startForeground(NOTIFICATION_ID,notification);
    }
    /**
     * If no fix has arrived yet, an empty network-provider Location is stored in loc and used, so
     * the point carries latitude 0, longitude 0 and time 0. Always returns true.
     */
    public static boolean pushToQueue(String rfid){

        if (loc==null) {
             loc=new Location(LocationManager.NETWORK_PROVIDER);

        }
        CompactLocation entry=new CompactLocation(loc);
        entry.addOrder(nextOrder++);
        entry.addJourney(journey_id);
        entry.addRFID(rfid);

        my_queue.add(entry);

        return true;

    }



    public LocationUploader() {
        super();
    }



    /**
     * Binding is refused, so the service can work only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    LocationManager locationManager;

    /**
     * Checked on each pass of the upload loop; true only when an active network exists and reports
     * itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroy() {
        running =false;

        journey_id=-1;
        nextOrder=0;

        // GPS stops at once, while the upload thread, seeing running false, keeps sending until
        // the queue is empty.
        locationManager.removeUpdates(this);
        // Cleared so that the next run's first fix is always accepted and pushToQueue falls back
        // to an empty Location until then.
        loc=null;
        Toast.makeText(this, "stopping", Toast.LENGTH_LONG).show();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The extras must hold the "user" and "journey" ints; getInt returns 0 for a missing key,
        // so the user id 42 becomes the string "42" and a missing one becomes "0".
        Bundle bundle = intent.getExtras();
        userId=""+bundle.getInt("user");
        running=true;

        journey_id=bundle.getInt("journey");
        showNotification();
        nextOrder=0;

                // The GPS callbacks and pushToQueue add from the main thread while the upload
                // thread takes from the head, so the queue is a concurrent one. Points left over
                // from the previous run stay in it.
                if (my_queue == null)
                my_queue=new ConcurrentLinkedQueue<>();



        locationManager= (LocationManager) getSystemService(LOCATION_SERVICE);

        // With neither location permission granted, neither the upload thread nor GPS updates are
        // started.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return super.onStartCommand(intent,flags,startId);
        }
        // Upload loop: every pass, it uploads when a network is connected and the queue is
        // non-empty. After a stop it goes on until the queue is empty.
        Thread bg_thread=new Thread(){
            @Override
            public void run() {
                super.run();
                    while (running || my_queue.size() > 0) {
                        try {
                            if (isNetworkAvailable() && my_queue.size() > 0)
                                peekAndSend();
                            else {
                                // Once stopped, the pass that finds the queue empty stops the
                                // service, and the loop ends.
                                if (my_queue.size()==0 && !running){
                                    stopForeground(true);
                                    stopSelf();
                                    notificationManager.cancel(NOTIFICATION_ID);
                                    Log.e("Service","Stopped");

                                    // Calls Service's own onDestroy, not the override in this
                                    // class, so the counter resets and GPS removal there do not
                                    // run again from here.
                                    LocationUploader.super.onDestroy();
                                }
                            }
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
            }
        };
        // An earlier thread that is still alive reads the same static running flag and queue, so
        // the new thread object is dropped without being started.
        if (uploader == null || !uploader.isAlive()) {
            uploader = bg_thread;
            bg_thread.start();
        }
        // Fixes arrive at most every 2000 ms and only after at least 1 m of movement.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,1,this);
        return START_NOT_STICKY;
    }

    /**
     * The queue size is read once, so points added during a pass wait for the next one. Each point
     * is peeked, posted and removed only on success; the first failure ends the pass and leaves
     * that point at the head, which keeps the order. With 5 queued and the third failing, two are
     * removed, false is returned and the third is retried 5 s later.
     */
    private boolean peekAndSend() {
        boolean send=true;
        boolean errorSending;
        int length =my_queue.size();
        for (int i = 0; i <length ; i++) {
            CompactLocation loc=my_queue.peek();
            errorSending=true;
            data = new HashMap<>();
            data.put("ID_driver",userId);
            data.put("longitude",""+loc.getLongitude());
            data.put("latitude",""+loc.getLatitude());
            data.put("order",""+loc.getORDER());
            data.put("time",""+loc.getTime());
            data.put("accuracy",""+loc.getAccuracy());
            data.put("ID_journey",""+loc.getJourney());

            if (loc.getRFID()!=null)
                data.put("rfid",loc.getRFID());
            try{
                HttpRequest http_request = HttpRequest
                        .post(getResources().getString(R.string.api_url)+"drivermanage/save_inst_location");

                // Calling created() sends the form; its result is ignored and only a 200 response
                // is parsed.
                http_request.form(data).created();
                if (http_request.ok()){

                JSONObject json=new JSONObject(http_request.body());
                if (json.getInt("status")==1)
                    errorSending=false;
                }


            }
            catch (Exception e){
            e.printStackTrace();
            }

            if(errorSending) {
                send=false;
                break;
            }
            else {
                my_queue.remove();
            }
        }

        return send;
    }

    /**
     * Fixes are matched on exact latitude and longitude, so a newer fix at the same coordinates is
     * not queued. GPS points carry no RFID.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (LocationUploader.loc == null || (LocationUploader.loc.getLatitude() != location.getLatitude() ||
                LocationUploader.loc.getLongitude() != location.getLongitude())) {

            LocationUploader.loc  = location;
            CompactLocation point=new CompactLocation(LocationUploader.loc);
            point.addOrder(nextOrder++);
            point.addJourney(journey_id);
            my_queue.add(point);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
