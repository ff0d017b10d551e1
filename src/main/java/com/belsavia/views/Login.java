/*
 * Signs a driver in. The button reads the trimmed email and password and posts them to the login
 * endpoint on a background task. On status 1, the returned user object is handed to
 * BelsaviaUserManager.loginUser before the app moves to Splash. The progress indicator and the
 * disabled button cover the request, and onPostExecute resets both on every outcome, so a failed
 * attempt can be retried.
 */
package com.belsavia.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsavia.models.BelsaviaUserManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        final Button login_btn = findViewById(R.id.btn_login);

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are read at click time and passed to execute, arriving in doInBackground
                // as params[0] and params[1].
                final String log_email = ((EditText)findViewById(R.id.et_email)).getText().toString().trim();
                final String log_pw = ((EditText)findViewById(R.id.et_pw)).getText().toString().trim();
                new AsyncTask<String, Void, String>() {
                    JSONObject result = null;

                    @Override
                    protected String doInBackground(String... params) {
                        try {
                            Map<String, String> vals = new HashMap<>();
                            vals.put("email", params[0]);
                            vals.put("password", params[1]);
                            HttpRequest r = HttpRequest.post(getResources().getString(R.string.api_url) + "auth/driver_login");
                            // The result of created() is discarded; only ok() decides whether the
                            // body is parsed.
                            r.form(vals).created();

                            if (r.ok()) {
                                // A non-OK reply or any exception leaves result null, which is
                                // shown as a network error.
                                result = new JSONObject(r.body());
                            }

                        } catch (Exception ex) {

                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        findViewById(R.id.pg_loginprogress).setVisibility(View.VISIBLE);
                        // Disabling the button blocks a second request while one is in flight.
                        login_btn.setEnabled(false);

                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        if (result != null) {
                            try {
                                // A status other than 1 shows the server's msg. A JSON error, such
                                // as a missing field, is also reported as a network error.
                                if (result.getInt("status") == 1) {
                                    BelsaviaUserManager m = new BelsaviaUserManager(getBaseContext());
                                    // If loginUser returns false, the user stays on this screen
                                    // with a processing message.
                                    if (m.loginUser(result.getJSONObject("user"))) {
                                        startActivity(new Intent(Login.this, Splash.class));
                                        finish();
                                    }
                                    else {
                                        Toast.makeText(getBaseContext(), "Unable to process data", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getBaseContext(), result.getString("msg"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(), "Network error", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getBaseContext(), "Network error", Toast.LENGTH_LONG).show();
                        }
                        findViewById(R.id.pg_loginprogress).setVisibility(View.GONE);
                        login_btn.setEnabled(true);
                    }
                }.execute(log_email,log_pw);
            }


        });
    }
}
