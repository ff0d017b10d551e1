/*
 * Runs a tracking screen that starts and stops a journey through a server API and, while the
 * LocationUploader service runs, turns the screen into a card-swipe terminal. A tap on the starter
 * view either loads routes (LoadRoutes, then showList, then StartJourney(true, id)) or asks to
 * stop (tryStop, then StartJourney(false, 0)). On status 1 the service is started or stopped and
 * the activity relaunches itself, so onCreate and SetupRes rebuild the screen for the new state.
 * SetupRes copies the running state into is_running, which dispatchKeyEvent and onKeyDown then use
 * to capture digit keys and to handle Back. Each network task posts the stored user id and key as
 * a form and reads the JSON reply on the UI thread.
 */
package com.belsavia.views;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavia.models.BelsaviaUserManager;
import com.belsavia.tracking.LocationUploader;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreen extends AppCompatActivity {

    ImageView statimg;
    TextView stext;
    LinearLayout starter;
    /**
     * Set only by SetupRes from the service state. While true, key events are taken as card input
     * and Back opens the stop dialog.
     */
    boolean is_running = false;
    Animation pulse;
    ProgressBar progressBar;
    /**
     * Digits collected from key events since the last accepted Enter.
     */
    String rfid = "";
    /**
     * Created only in onCreate when the service is running, so it is null on a screen opened while
     * no journey runs.
     */
    protected PowerManager.WakeLock mWakeLock;
    Switch dir_switch;
    FloatingActionButton fab;
    Button viewStudentsButton;
    TextView swipeIndicator;
    BelsaviaUserManager userManager;

    // Filled by SetupRes's background task and read on the UI thread at each swipe.
    Map<String,String> students_lst = new ConcurrentHashMap<>();
    ToneGenerator toneG;

    /**
     * Checks the GPS and network providers in separate try blocks, so a provider that throws
     * counts as disabled without skipping the other check. Only when both are off does it show a
     * dialog, whose one button opens the system location settings.
     */
    private void LocEnabled(final Context context)
    {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}


        if(!gps_enabled && !network_enabled)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("Location Not enabled");
            dialog.setPositiveButton("Open Settings", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt)
                {
                    context.startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ));
                }
            });

            dialog.show();
        }
    }

    /**
     * Scans every running service the ActivityManager reports and matches on the full class name.
     * The screen uses this to decide whether a journey is in progress.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the thread that hides the swipe indicator 1.5 s after the latest swipe.
     */
    Thread swipeTimer = null;

    /**
     * While tracking, every key event is consumed here, so the reader's keystrokes never reach the
     * focused view. Enter, numpad Enter or D-pad centre ends a code, and digits build it. For
     * example, keys 1, 2, 3 and then Enter queue "123". When not tracking, events go to the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(is_running) {
            // Key-down events skip processing and fall through to return true, so each key is
            // counted once, on release.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // An Enter with no digits buffered is swallowed and does nothing.
                    if (rfid.length() > 0) {
                        Toast.makeText(getBaseContext(), rfid, Toast.LENGTH_LONG).show();
                        Log.e("RFID", "Read " + rfid);
                        // The code is queued whether or not it matches a known student.
                        LocationUploader.pushToQueue(rfid);
                        // A timer from an earlier swipe that is still running is interrupted
                        // before the new timer replaces swipeTimer.
                        if(swipeTimer != null && swipeTimer.isAlive()) {
                            swipeTimer.interrupt();
                        }
                        swipeTimer = new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    sleep(1500);
                                } catch (InterruptedException e) {
                                    // sleep clears the interrupt flag when it throws, so an
                                    // interrupted timer returns here and leaves the newer swipe shown.
                                    return;
                                }
                                // Covers an interrupt that arrives after sleep has returned but
                                // before the hide is posted.
                                if(Thread.currentThread().isInterrupted())
                                    return;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeIndicator.setVisibility(View.INVISIBLE);
                                        swipeIndicator.setText("");
                                    }
                                });
                            }
                        };
                        // With a map entry for "123", the text is the student name, a newline and
                        // " Swipe Successfull". An unknown code, or a swipe before SetupRes's task
                        // has filled the map, shows only the suffix.
                        swipeIndicator.setText((students_lst.containsKey(rfid)?(students_lst.get(rfid) + "\n") : "") + " Swipe Successfull");
                        swipeIndicator.setVisibility(View.VISIBLE);
                        // The tone plays at full volume for 250 ms.
                        // One generator serves every swipe and is released in onDestroy.
                        if (toneG == null)
                            toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        toneG.startTone(ToneGenerator.TONE_DTMF_S, 250);
                        // The thread starts only after the indicator is made visible, so its hide
                        // follows the show.
                        swipeTimer.start();

                        // Clearing the buffer here starts fresh for the next card.
                        rfid = "";
                    }
                    return true;
                }
                // getUnicodeChar gives 0 for keys that have no character, and any non-digit is
                // dropped, so only '0'-'9' reach rfid.
                char pressedKey = (char) event.getUnicodeChar(event.getMetaState());
                if (pressedKey <= '9' && pressedKey >= '0')
                    rfid += String.valueOf(pressedKey);
            }
            // Returning true for every key while tracking keeps all keys away from the views.
            return true;
        }
        else
            return super.dispatchKeyEvent(event);
    }

    /**
     * Refreshes is_running from the service state and sets the start/stop control to match. When
     * running, it shows the stop look with a pulse animation, shows the marker and student-list
     * buttons, hides the direction switch and logout, and fetches the journey's students into
     * students_lst. When stopped, it shows the start look and cancels any pulse. The stopped
     * branch does not touch the logout button.
     */
    void SetupRes()
    {
        is_running = isMyServiceRunning(LocationUploader.class);
        if(is_running)
        {
            statimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_stop_tracking));
            stext.setText("Stop Tracking");
            starter.setBackgroundResource(R.drawable.roundll2);
            pulse=AnimationUtils.loadAnimation(getBaseContext(), R.anim.pulseanim);
            starter.setAnimation(pulse);
            starter.getAnimation().start();
            fab.setVisibility(View.VISIBLE);
            dir_switch.setVisibility(View.GONE);
            viewStudentsButton.setVisibility(View.VISIBLE);
            // Logout is hidden while a journey runs.
            findViewById(R.id.button4).setVisibility(View.GONE);
            // The task has no onPostExecute; its only output is the entries it adds to
            // students_lst.
            new AsyncTask<String, Void, String>() {
                JSONObject result;

                @Override
                protected String doInBackground(String... params) {
                    try {
                        Map<String, String> vals = new HashMap<>();
                        vals.put("user", BelsaviaUserManager.id + "");
                        vals.put("key", BelsaviaUserManager.key);
                        // The journey id comes from a new BelsaviaUserManager on the activity, not
                        // from the userManager field.
                        vals.put("ID_journey",new BelsaviaUserManager(HomeScreen.this).getJourneyID()+"");
                        HttpRequest r = HttpRequest.post(getResources().getString(R.string.api_url) + "drivermanage/get_all_students_tracking");
                        // The result of created() is discarded; ok() below decides whether the
                        // body is read.
                        r.form(vals).created();

                        if (r.ok()) {
                            String t = r.body();
                            Log.e("====", t);
                            result = new JSONObject(t);
                            // Each entry maps rfid_no to student_name, and a later entry with the
                            // same rfid_no overwrites an earlier one. A bad entry throws and ends
                            // the loop, but entries already stored are kept, because the catch
                            // below swallows everything.
                            JSONArray studentData = result.getJSONArray("student_data");
                            for (int i = 0; i < studentData.length(); i++) {
                                JSONObject obj = studentData.optJSONObject(i);
                                students_lst.put(obj.getString("rfid_no"),obj.getString("student_name"));
                            }
                        }

                    } catch (Exception ex) {

                    }
                    return null;
                }



            }.execute();
        }
        else
        {
            statimg.setImageDrawable(getResources().getDrawable(R.drawable.ic_next));
            starter.setBackgroundResource(R.drawable.roundll);
            stext.setText("Start Tracking");
            fab.setVisibility(View.GONE);
            dir_switch.setVisibility(View.VISIBLE);
            viewStudentsButton.setVisibility(View.GONE);
            // pulse is set only by the running branch, so it is null on a screen opened while
            // stopped.
            if(pulse != null)
                pulse.cancel();
        }
    }

    /**
     * Sends a start request with a route and direction, or a stop request with the current journey
     * id. onPreExecute runs on the UI thread before the request, so dir is fixed before
     * doInBackground reads it: 2 when the switch is checked, otherwise 1. On status 1, a start
     * launches the service with the journey id, user and direction, while a stop ends the service
     * and tracking state and releases the wake lock. In both cases the activity then restarts
     * itself. Any other status shows the server's msg.
     */
    public void StartJourney(final boolean start,final int route)
    {
        new AsyncTask<String,Void,String>(){
            JSONObject result=null;
            int dir=1;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgress(true,start);
                if(start)
                {
                    // Reading the switch here keeps view access off the background thread.
                    dir = dir_switch.isChecked()?2:1;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                setProgress(false,start);
                // result stays null on a non-OK reply or any exception, so both cases show as a
                // network error.
                if(result != null)
                {
                    try {
                        if(result.getInt("status")==1)
                        {
                            if(start)
                            {
                                Intent svc = new Intent(getBaseContext(), LocationUploader.class);
                                svc.putExtra("journey",result.getInt("ID_journey"));
                                svc.putExtra("user",userManager.getUserID());
                                svc.putExtra("direction",dir);
                                Log.e("00000",dir+"");
                                // The journey id is stored before the service is started.
                                userManager.startTracking(result.getInt("ID_journey"));
                                startService(svc);
                            }
                            else
                            {
                                stopService(new Intent(getBaseContext(), LocationUploader.class));
                                userManager.stopTracking();
                                mWakeLock.release();
                            }
                            // Relaunching and finishing lets onCreate and SetupRes rebuild the
                            // screen from the service's state.
                            startActivity(new Intent(HomeScreen.this,HomeScreen.class));
                            finish();

                        }
                        else
                        {
                            Toast.makeText(getBaseContext(),result.getString("msg"),Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getBaseContext(),"Data error",Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(getBaseContext(),"Network error",Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    Map<String,String> vals=new HashMap<>();
                    vals.put("user",BelsaviaUserManager.id+"");
                    vals.put("key",BelsaviaUserManager.key);
                    if(!start)
                    {
                        vals.put("ID_journey",userManager.getJourneyID()+"");
                    }
                    else {
                        vals.put("ID_route",route+"");
                        vals.put("direction",dir+"");
                        Log.e("=====",dir+"direction");
                    }
                    // One form request serves both actions; only the endpoint and the fields
                    // differ.
                    HttpRequest r = HttpRequest.post(getResources().getString(R.string.api_url)+(start?"drivermanage/save_journey":"drivermanage/stop_journey"));
                    r.form(vals).created();

                    if(r.ok())
                    {
                    result = new JSONObject(r.body());

                    }
                }
                catch (Exception ex){ }
                return null;
            }
        }.execute();
    }

    /**
     * With en true, swaps the icon for the spinner and shows Starting or Stopping. With en false,
     * it only swaps the views back and leaves the label as it was set.
     */
    public void setProgress(boolean en,boolean start)
    {
        if(en)
        {
            progressBar.setVisibility(View.VISIBLE);
            statimg.setVisibility(View.GONE);
            stext.setText(start?"Starting":"Stopping");
        }
        else
        {
            progressBar.setVisibility(View.GONE);
            statimg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running check comes first because requestWindowFeature must be called before
     * setContentView. While tracking, the screen is kept awake, made fullscreen and hides the
     * system bars. The views are then bound, sign-in is checked, location is checked, and the
     * buttons are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(isMyServiceRunning(LocationUploader.class)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The screen-dim wake lock is acquired here and released once the server confirms the
            // stop, or in onDestroy, so the screen stays on for the whole journey.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Schoolrfid:wakelock");
            mWakeLock.acquire();

            // The immersive flags need KitKat or later; older devices get only the window flags
            // added below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                final View decorView = getWindow().getDecorView();
                decorView
                        .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // When the system bars come back (the fullscreen bit is cleared),
                                // the same flags are set again to hide them.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

                                    decorView.setSystemUiVisibility(
                                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                                }
                            }
                        });
            }
            // FLAG_KEEP_SCREEN_ON holds the display on while this window is visible, alongside the
            // wake lock.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        setContentView(R.layout.activity_home_screen);
        statimg = findViewById(R.id.imageView);
        stext = findViewById(R.id.textView);
        starter = findViewById(R.id.lll);
        progressBar=findViewById(R.id.mp);
        fab = findViewById(R.id.floatingActionButton);
        viewStudentsButton= findViewById(R.id.button5);
        dir_switch = findViewById(R.id.switch3);
        swipeIndicator = findViewById(R.id.swipe_ind);
        swipeIndicator.setVisibility(View.INVISIBLE);

        // userManager wraps the base context; other calls here create their own manager on the
        // activity.
        userManager = new BelsaviaUserManager(getBaseContext());

        try {
            // A user who is not signed in, or an IllegalAccessException from the check, is sent to
            // Login. The rest of onCreate still runs, because finish() does not return early.
            if(!BelsaviaUserManager.isUserIN())
            {
                startActivity(new Intent(getBaseContext(),Login.class));
                finish();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            startActivity(new Intent(getBaseContext(),Login.class));
            finish();
        }

        LocEnabled(HomeScreen.this);


        ((TextView)findViewById(R.id.textView5)).setText(BelsaviaUserManager.name);
        ((TextView)findViewById(R.id.textView7)).setText(BelsaviaUserManager.email);
        // While LocationUploader.loc is null, the user gets a calibrating message instead of the
        // marker screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LocationUploader.loc == null)
                    Toast.makeText(HomeScreen.this,"GPS Calibrating.. Please wait",Toast.LENGTH_SHORT).show();
                else
                    startActivity(new Intent(HomeScreen.this,MarkLoc.class));

            }
        });
        viewStudentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeScreen.this,ViewStudents.class));
            }
        });
        // SetupRes runs after every view is bound because it changes their visibility.
        SetupRes();
        starter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click checks the live service state rather than is_running, so it follows
                // the service even if it changed after SetupRes.
                if(!isMyServiceRunning(LocationUploader.class)) {
                    new LoadRoutes().execute();
                }
                else
                {
                    tryStop();
                }
            }
        });

        findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(),ChangePassword.class));
            }
        });

        // Logout asks for confirmation, and the dialog cannot be dismissed by tapping outside. Yes
        // logs the user out, opens Splash and closes this screen.
        findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HomeScreen.this);
                builder.setTitle("Logout");
                builder.setMessage("Are you sure you want logout?");

                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new BelsaviaUserManager(HomeScreen.this).logoutUser();
                        startActivity(new Intent(HomeScreen.this,Splash.class));
                        finish();



                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });


    }

    /**
     * Releases the resources this screen holds: the wake lock if it is still held, and the tone
     * generator.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen recreated during the journey acquires its own lock in onCreate.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        if (toneG != null)
            toneG.release();
    }

    /**
     * Asks before stopping; the dialog cannot be cancelled by tapping outside. Yes sends the stop
     * request, where the route argument 0 is not used.
     */
    public void tryStop()
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HomeScreen.this);
        builder.setTitle("Stop Journey");
        builder.setMessage("Are you sure you want stop?");

        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                StartJourney(false,0);


            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Routes from the last LoadRoutes reply, kept so the item handler can map a tapped index back
     * to a route ID.
     */
    JSONArray routes;
    /**
     * Builds one item per route name, in reply order, and turns the tapped index back into that
     * route's ID for StartJourney(true, id).
     */
    public void showList(final JSONArray result)
    {
        routes=result;
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(HomeScreen.this);
        builder.setTitle("Choose a route");
        ArrayList<String>routeNames=new ArrayList<>();
        for(int i=0;i<routes.length();i++)
        {
            try {
                routeNames.add(routes.getJSONObject(i).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        builder.setItems(routeNames.toArray(new String[routeNames.size()]),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, final int which) {
                try {
                    StartJourney(true,routes.getJSONObject(which).getInt("ID"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        builder.create().show();
    }

    /**
     * While tracking, Back opens the stop dialog instead of leaving, and every key returns false
     * here. Otherwise keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(is_running) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                tryStop();
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Fetches the driver's routes behind a progress dialog. Status 1 passes the routes array to
     * showList. Otherwise the server's msg, a data error or a network error is shown.
     */
    public class LoadRoutes extends AsyncTask<String, Void, String> {
        ProgressDialog pd;
        JSONObject result = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(HomeScreen.this);
            pd.setMessage("Please Wait");
            pd.setTitle("Loading.");
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before any outcome is handled, so it never stays up.
            pd.dismiss();
            if(result != null)
            {
                try {
                    if(result.getInt("status")==1)
                    {
                        showList(result.getJSONArray("routes"));
                    }
                    else
                    {
                        Toast.makeText(getBaseContext(),result.getString("msg"),Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(),"Data error",Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(getBaseContext(),"Network error",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                Map<String, String> vals = new HashMap<>();
                vals.put("user", BelsaviaUserManager.id + "");
                vals.put("key", BelsaviaUserManager.key);
                HttpRequest r = HttpRequest.post(getResources().getString(R.string.api_url) + "drivermanage/get_routes");
                r.form(vals).created();

                if (r.ok()) {
                    // result stays null on a non-OK reply or an exception, which onPostExecute
                    // reports as a network error.
                    result = new JSONObject(r.body());
                }

            } catch (Exception ex) {

            }
            return null;
        }
    }


}
