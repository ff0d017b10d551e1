/*
 * Drives the password change screen against the test server. A confirmation that differs from the
 * new password must toast the mismatch, post nothing and keep the screen open. A matching pair
 * must post the driver's id with the old and new password, toast the server's msg and close the
 * screen.
 */
package com.belsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.belsavia.views.ChangePassword;
import com.belsavia.views.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChangePasswordTest extends ServerTestBase {

    /**
     * Fills the old, new and confirm fields and taps the button; settle lets any post and the
     * reply it triggers finish before the caller checks.
     */
    private ChangePassword change(String old, String fresh, String confirmed) throws InterruptedException {
        ChangePassword screen = Robolectric.setupActivity(ChangePassword.class);
        ((EditText) screen.findViewById(R.id.editText)).setText(old);
        ((EditText) screen.findViewById(R.id.editText2)).setText(fresh);
        ((EditText) screen.findViewById(R.id.editText3)).setText(confirmed);
        screen.findViewById(R.id.button).performClick();
        settle();
        return screen;
    }

    @Test
    public void mismatchedConfirmationSendsNothing() throws Exception {
        ChangePassword screen = change("secret", "new1", "new2");
        assertEquals("Password and confirm password doesnot match", ShadowToast.getTextOfLatestToast());
        // sent gives an empty list for a path that was never called, so this proves no form went
        // out.
        assertTrue(sent("drivermanage/change_pass").isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void changedPasswordShowsTheMessageAndCloses() throws Exception {
        signIn();
        answer("drivermanage/change_pass", "{\"status\":1,\"msg\":\"Password changed\"}");
        ChangePassword screen = change("secret", "fresh", "fresh");

        // User "7" is the id that signIn stored.
        assertEquals("7", sent("drivermanage/change_pass").get(0).get("user"));
        assertEquals("secret", sent("drivermanage/change_pass").get(0).get("password"));
        assertEquals("fresh", sent("drivermanage/change_pass").get(0).get("newpassword"));
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
