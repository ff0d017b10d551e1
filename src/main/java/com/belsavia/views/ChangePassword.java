/*
 * Changes the driver's password. On a button tap it checks that the new password matches its
 * confirmation, then an AsyncTask posts the user id, the stored key and both passwords to the
 * change_pass endpoint while a progress dialog that cannot be cancelled is shown. The server's msg
 * is toasted, and status 1 also closes the screen; a missing or unreadable reply shows "Network
 * error".
 */
package com.belsavia.views;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belsavia.models.BelsaviaUserManager;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);


        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String old_pass=  ((EditText)findViewById(R.id.editText)).getText().toString();
                String new_pass=  ((EditText)findViewById(R.id.editText2)).getText().toString();
                String confirmed_pass=  ((EditText)findViewById(R.id.editText3)).getText().toString();

                // The comparison is exact and case-sensitive; an empty new password matches an
                // empty confirmation and is sent.
                if (!new_pass.equals(confirmed_pass)){
                    Toast.makeText(getBaseContext(),"Password and confirm password doesnot match",Toast.LENGTH_LONG).show();
                    return;
                }

// The old and new passwords reach doInBackground as strings[0] and strings[1].
new AsyncTask<String,Void,String>(){

    // Filled on the background thread and read in onPostExecute, which runs after it; it stays
    // null unless a 200 response parsed as JSON.
    JSONObject result=null;
    ProgressDialog pd;

    @Override
    protected String doInBackground(String... strings) {
        try{
            Map<String,String> data=new HashMap<>();
            // Reads the static user fields. If BelsaviaUserManager never loaded them, these are -1
            // and "".
            data.put("user",""+BelsaviaUserManager.id);
            data.put("key",BelsaviaUserManager.key);
            data.put("password",strings[0]);
            data.put("newpassword",strings[1]);

            HttpRequest http_request = HttpRequest
                    .post(getResources().getString(R.string.api_url)+"drivermanage/change_pass");
            // Calling created() sends the request; its result is ignored and only a 200 response
            // is parsed.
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
        pd=new ProgressDialog(ChangePassword.this);
        pd.setMessage("Starting journey");
        pd.setCancelable(false);
        pd.show();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        pd.dismiss();
        if (result!=null) {
            try {
                // A reply without status or msg throws JSONException and falls to the "Network
                // error" toast.
                if (result.getInt("status")==1){
                    Toast.makeText(getBaseContext(),result.getString("msg"),Toast.LENGTH_LONG).show();
finish();
                } else
                    Toast.makeText(getBaseContext(),result.getString("msg"),Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(),"Network error",Toast.LENGTH_LONG).show();

            }
        }else Toast.makeText(getBaseContext(),"Network error",Toast.LENGTH_LONG).show();

    }
}.execute(old_pass,new_pass);

            }
        });
    }
}
