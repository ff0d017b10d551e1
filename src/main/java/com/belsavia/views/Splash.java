package com.belsavia.views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.belsavia.models.BelsaviaUserManager;

/**
 * The launcher. Asks for the location permission that LocationUploader needs when it is missing,
 * then, whatever the answer, opens HomeScreen for a signed-in driver and Login for anyone else.
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Constructing the manager loads the stored driver, so isUserIN can be read.
        new BelsaviaUserManager(getBaseContext());

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            goOn();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        goOn();
    }

    void goOn() {
        try {
            startActivity(new Intent(getBaseContext(), BelsaviaUserManager.isUserIN() ? HomeScreen.class : Login.class));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            startActivity(new Intent(getBaseContext(), Login.class));
        }
        finish();
    }
}
