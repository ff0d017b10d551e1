/*
 * Keeps the signed-in user's state in the private preferences file "loginPerfs" and mirrors it
 * into static fields, so other code can read id, name, email and key directly. Constructing an
 * instance, or calling initialize, opens the preferences and loads them; the static checks throw
 * until that has happened. Login and logout write or remove keys with synchronous commits. The
 * tracking calls store the flag and the journey id under "IS_TRACKING" and "JEOURNEY_ID".
 */
package com.belsavia.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class BelsaviaUserManager {

    /**
     * Set by initialize; isUserIN and isTracking throw IllegalAccessException while it is false.
     */
    static boolean initialized=false;
    private static boolean IS_USER_IN=false;
    public static boolean IS_TRACKING=false;
    private static SharedPreferences loginPerfs;

    public static int id=-1;
    public static String email="";
    public static String name="";
    public static String key="";

    public BelsaviaUserManager(Context context) {
        initialize(context);
    }

    public static boolean isUserIN() throws IllegalAccessException{
        if(!initialized){

            throw new IllegalAccessException("Not initialized");
        }
        return  IS_USER_IN;
    }
    public static boolean isTracking() throws IllegalAccessException{
        if(!initialized){
            throw new IllegalAccessException("Not initialized");
        }
        return  IS_TRACKING;
    }


    public boolean initialize(Context context) {
        initialized=true;
        loginPerfs= context.getSharedPreferences("loginPerfs",Context.MODE_PRIVATE);
        readSettings();
        return true;

    }
    /**
     * Copies the stored values into the static fields; absent keys give "N/A" for the strings, -1
     * for id and false for both flags.
     */
    public void readSettings(){
        IS_TRACKING=loginPerfs.getBoolean("IS_TRACKING",false);
        IS_USER_IN=loginPerfs.getBoolean("logged_in",false);

        name=loginPerfs.getString("name","N/A");
        key=loginPerfs.getString("key","N/A");
        email=loginPerfs.getString("email","N/A");
        id=loginPerfs.getInt("id",-1);



    }

    /*
    Tracking opration
     */

    public void startTracking(int journey_id){
        // Only the preferences change here; the static IS_TRACKING keeps its old value until
        // readSettings runs again.
        SharedPreferences.Editor editor= loginPerfs.edit();
        editor.putBoolean("IS_TRACKING",true);
        editor.putInt("JEOURNEY_ID",journey_id);
        editor.commit();

    }

    public int getJourneyID(){
        return loginPerfs.getInt("JEOURNEY_ID",-1);
    }
    public int getUserID(){
        return loginPerfs.getInt("id",-1);
    }

    public void stopTracking(){
        SharedPreferences.Editor editor= loginPerfs.edit();

        editor.putBoolean("IS_TRACKING",false);
        editor.putInt("JEOURNEY_ID",-1);

        editor.commit();
    }

    public boolean loginUser(JSONObject json){
        try {
            // Only status 1 stores anything, and key is always saved as "N/A". A missing ID,
            // first_name or email throws before commit, so nothing is written and false is
            // returned.
            if(json.getInt("status")==1){
                SharedPreferences.Editor editor= loginPerfs.edit();

                editor.putBoolean("logged_in",true);
                editor.putInt("id",json.getInt("ID"));
                editor.putString("key","N/A");
                editor.putString("name",json.getString("first_name"));
                editor.putString("email",json.getString("email"));

                editor.commit();

            readSettings();

                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Removes every stored key but leaves the static fields at their last values, and always
     * returns false.
     */
    public boolean logoutUser() {
        SharedPreferences.Editor editor= loginPerfs.edit();
        editor.remove("logged_in");
        editor.remove("id");
        editor.remove("key");
        editor.remove("name");
        editor.remove("email");
        editor.remove("JEOURNEY_ID");
        editor.remove("IS_TRACKING");
        editor.commit();
        return false;
    }
}
