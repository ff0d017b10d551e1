package com.belsavia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belsavia.views.Login;
import com.belsavia.views.R;
import com.belsavia.views.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Launcher, not a test (surefire's default run leaves it out): starts the app from Splash in
 * Robolectric, as a phone does, against the school's server at api_url (stubs/server.py), and
 * prints each screen that it reaches. With -Demail and -Dpassword it signs in on Login.
 * Run: mvn -q test -Dtest=StartApp [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The driver grants the location permission when Splash asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity screen = follow(Robolectric.setupActivity(Splash.class));
        String email = System.getProperty("email");
        if (email != null && screen instanceof Login) {
            ((EditText) screen.findViewById(R.id.et_email)).setText(email);
            ((EditText) screen.findViewById(R.id.et_pw)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.btn_login).performClick();
            ServerTestBase.settle();
            if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            follow(screen);
        }
    }

    private static Activity follow(Activity screen) {
        for (Intent next; ; screen = Robolectric.buildActivity(activityClass(next), next).setup().get()) {
            System.out.println("screen: " + screen.getClass().getSimpleName() + texts(screen.getWindow().getDecorView()));
            next = shadowOf(screen).getNextStartedActivity();
            if (next == null || next.getComponent() == null) return screen;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
