/*
 * Checks where the launcher goes. With location permission granted, it opens Login when no driver
 * is stored and HomeScreen when one is. Without permission, it first asks for it and goes on only
 * once the answer arrives.
 */
package com.belsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.belsavia.views.HomeScreen;
import com.belsavia.views.Login;
import com.belsavia.views.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class SplashTest extends ServerTestBase {

    @Test
    public void signedInDriverGoesToHomeScreenAndOthersToLogin() throws Exception {
        // Granting fine location makes the permission check pass, so Splash goes on at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Splash splash = Robolectric.setupActivity(Splash.class);
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // Splash finishes itself after starting the next screen.
        assertTrue(splash.isFinishing());

        signIn();
        splash = Robolectric.setupActivity(Splash.class);
        assertEquals(HomeScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingLocationPermissionIsAskedForThenTheAppGoesOn() {
        Splash splash = Robolectric.setupActivity(Splash.class);
        ShadowActivity shadow = shadowOf(splash);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The permission request is the one activity started so far; no Login or HomeScreen
        // follows until the result comes back.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // Both permissions are denied, yet Splash still goes on, and with no stored driver it
        // opens Login.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(Login.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
