/*
 * Shows the coordinates of the current fix and, when the mark button is tapped, posts them to
 * drivermanage/mark_location on an AsyncTask, with the typed name, the driver's id and key and the
 * stored journey id. A progress dialog covers the request from onPreExecute until onPostExecute.
 * onPostExecute toasts the reply's msg and closes the screen when status is 1. A failed request, a
 * response that is not OK or a reply without msg toasts "Network error" and leaves the screen open
 * for another try.
 */
package com.belsavia.views;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavia.models.BelsaviaUserManager;
import com.belsavia.tracking.LocationUploader;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks the current fix as a named place on the journey. HomeScreen opens it only once
 * LocationUploader.loc holds a fix.
 */
public class MarkLoc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mark_loc);

        // The reference is taken once, so the coordinates shown here and the ones posted later
        // come from the same Location object even if LocationUploader.loc is replaced in between.
        final Location loc = LocationUploader.loc;
        ((TextView)findViewById(R.id.tv_latlng)).setText(loc.getLatitude() + ", " + loc.getLongitude());

        findViewById(R.id.btn_mark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is read at tap time and reaches doInBackground as strings[0]; an empty
                // field is posted as an empty name.
                String name = ((EditText)findViewById(R.id.et_locname)).getText().toString();
                new AsyncTask<String,Void,String>(){

                    // Carries the parsed reply from the background thread to onPostExecute; it
                    // stays null after any exception or a response that is not 200 OK.
                    JSONObject result=null;
                    ProgressDialog pd;

                    @Override
                    protected String doInBackground(String... strings) {
                        try{
                            Map<String,String> data=new HashMap<>();
                            data.put("user",""+BelsaviaUserManager.id);
                            data.put("key",BelsaviaUserManager.key);
                            data.put("ID_journey",""+new BelsaviaUserManager(MarkLoc.this).getJourneyID());
                            data.put("name",strings[0]);
                            data.put("latitude",""+loc.getLatitude());
                            data.put("longitude",""+loc.getLongitude());

                            HttpRequest http_request = HttpRequest
                                    .post(getResources().getString(R.string.api_url)+"drivermanage/mark_location");
                            // created() makes the request go out; its boolean is not used, and
                            // ok() below checks the same response for 200.
                            http_request.form(data).created();
                            if (http_request.ok()){
                                result=new JSONObject(http_request.body());
                            }
                        }catch (Exception e){
                            return null;
                        }

                        return null;
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        pd=new ProgressDialog(MarkLoc.this);
                        pd.setMessage("Marking location");
                        // Not cancelable, so back cannot dismiss it; it stays over the button
                        // until onPostExecute dismisses it.
                        pd.setCancelable(false);
                        pd.show();
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        pd.dismiss();
                        if (result!=null) {
                            // A reply with msg but no status toasts msg, then getInt throws and a
                            // second toast says "Network error", so {"msg":"x"} shows "x" and the
                            // screen stays open.
                            try {
                                Toast.makeText(getBaseContext(),result.getString("msg"),Toast.LENGTH_LONG).show();
                                if (result.getInt("status")==1)
                                    finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getBaseContext(),"Network error",Toast.LENGTH_LONG).show();
                            }
                        }else Toast.makeText(getBaseContext(),"Network error",Toast.LENGTH_LONG).show();

                    }
                }.execute(name);
            }
        });
    }
}
