/*
 * Signs in through the login form against the test server. An accepted driver must be stored and
 * Splash opened next. A refusal, an inactive user, a reply without status and a failed request
 * must each toast their message and store nothing.
 */
package com.belsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.belsavia.models.BelsaviaUserManager;
import com.belsavia.views.Login;
import com.belsavia.views.R;
import com.belsavia.views.Splash;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class LoginTest extends ServerTestBase {

    Login login;

    @Before
    public void open() {
        login = Robolectric.setupActivity(Login.class);
    }

    /**
     * Fills email and password, taps the login button and lets the post and its reply finish
     * before the caller checks.
     */
    private void signInAs(String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.et_pw)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        settle();
    }

    @Test
    public void driverIsStoredAndSplashIsNext() throws Exception {
        answer("auth/driver_login", "{\"status\":1,\"user\":{\"status\":1,\"ID\":7,\"first_name\":\"Maria\",\"email\":\"maria@school.test\"}}");
        signInAs(" maria@school.test ", "secret ");

        Map<String, String> form = sent("auth/driver_login").get(0);
        assertEquals("maria@school.test", form.get("email"));
        assertEquals("secret", form.get("password"));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        // The stored state comes from the user object in the reply: ID 7 and first_name Maria.
        assertTrue(BelsaviaUserManager.isUserIN());
        assertEquals(7, BelsaviaUserManager.id);
        assertEquals("Maria", BelsaviaUserManager.name);
    }

    @Test
    public void refusalsShowTheirMessageAndStoreNothing() throws Exception {
        answer("auth/driver_login", "{\"status\":0,\"msg\":\"Wrong email or password\"}");
        signInAs("maria@school.test", "wrong");
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());

        // A user object that is not active (status 0) is refused by loginUser.
        answer("auth/driver_login", "{\"status\":1,\"user\":{\"status\":0,\"ID\":7,\"first_name\":\"Maria\",\"email\":\"maria@school.test\"}}");
        signInAs("maria@school.test", "secret");
        assertEquals("Unable to process data", ShadowToast.getTextOfLatestToast());

        // A reply without status falls to the same "Network error" as the 404 below.
        answer("auth/driver_login", "{\"msg\":\"no status\"}");
        signInAs("maria@school.test", "secret");
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        // No JSON given, so the server answers 404.
        answer("auth/driver_login");
        signInAs("maria@school.test", "secret");
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        assertFalse(BelsaviaUserManager.isUserIN());
        // loginPerfs is the preferences file the base class clears before each test; no "id" key
        // means no driver was written.
        assertFalse(app.getSharedPreferences("loginPerfs", Context.MODE_PRIVATE).contains("id"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }
}
