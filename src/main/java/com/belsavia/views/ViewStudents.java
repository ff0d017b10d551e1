/*
 * Shows the students on the current journey, each with name, stop and a status icon, loaded from
 * the server when the screen opens. onCreate builds the adapter over an empty JSONArray. An
 * AsyncTask then posts the user id, key and journey id in the background, stores the parsed reply
 * in a field, and on the UI thread swaps the "student_data" array into the adapter. Tapping a row
 * with status 0 or 1 asks for confirmation, then queues its rfid_no with LocationUploader and
 * raises the local status by one, so the icon changes without reloading the list.
 */
package com.belsavia.views;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsavia.models.BelsaviaUserManager;
import com.belsavia.tracking.LocationUploader;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewStudents extends AppCompatActivity {

    RecyclerView recyclerView;
    StudentAdapter studentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_students);


        // Starting with an empty array keeps getItemCount at zero until the download finishes, so
        // the list can be attached and drawn before any data exists.
        studentAdapter = new StudentAdapter(new JSONArray());
        recyclerView = findViewById(R.id.rvv3);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(studentAdapter);
        Log.e("wwwwwwww", ""+new BelsaviaUserManager(this).getJourneyID());
        new AsyncTask<String, Void, String>() {

            private ProgressDialog dialog;
            // Written in doInBackground and read in onPostExecute. The task's return value is
            // always null, so this field is what carries the parsed reply from the worker thread
            // to the UI thread.
            JSONObject result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(ViewStudents.this);
                dialog.setMessage("Loading Student list, please wait.");
                dialog.show();
            }

            @Override
            protected void onPostExecute(String jsonString) {
                super.onPostExecute(jsonString);

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // result stays null when the request is not OK or the body fails to parse. The
                // list then stays empty with an error shown, and the dialog above is dismissed in
                // every case.
                if(result!=null)
                {
                    try {
                        studentAdapter.update(result.getJSONArray("student_data"));
                        studentAdapter.notifyDataSetChanged();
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
            protected String doInBackground(String... strings) {

                try {

                    Map<String, String> map = new HashMap<>();

                    map.put("user", "" + BelsaviaUserManager.id);
                    map.put("key", BelsaviaUserManager.key);
                    map.put("ID_journey", ""+new BelsaviaUserManager(ViewStudents.this).getJourneyID());

                    HttpRequest request = HttpRequest.post(getResources().getString(R.string.api_url) + "drivermanage/get_all_students_tracking");
                    request.form(map);
                    request.created();
                    // Only an HTTP 200 reply is parsed. Any other code, or an exception from the
                    // request or from the JSON parse, is swallowed and leaves result null.
                    if (request.ok()) {
                        String raw = request.body();
                        Log.e("====", raw);
                        this.result = new JSONObject(raw);
                    }
                } catch (Exception e) {
                }
                return null;
            }
        }.execute();

    }

    public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.StudentHolder> {

        JSONArray myItems;

        public StudentAdapter(JSONArray data) {
            this.myItems = data;
        }

        /**
         * Replaces the backing array without notifying the RecyclerView, so callers must call
         * notifyDataSetChanged afterwards, as onPostExecute does. The return value is always true.
         */
        public boolean update(JSONArray items) {
            this.myItems = items;
            return true;
        }

        @NonNull
        @Override
        public StudentHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

            return new StudentHolder(LayoutInflater.from(ViewStudents.this).inflate(R.layout.studentlist, viewGroup, false));


        }

        @Override
        public void onBindViewHolder(@NonNull final StudentHolder viewHolder, final int position) {
            try {
                // If any of the four keys is missing or can't be converted, the JSONException
                // skips the rest of this binding. The recycled holder then keeps whatever text,
                // icon and click listener it showed before.
                final JSONObject jsonObject = myItems.getJSONObject(position);
                viewHolder.tv_name.setText(jsonObject.getString("student_name"));
                viewHolder.tv_stop.setText(jsonObject.getString("stop"));
                final String  rfid_no = jsonObject.getString("rfid_no");
                final int status = jsonObject.getInt("status");
                // Status 0 shows the waiting icon and 1 the checked icon. Any other value, such as
                // 2 after a check-out, shows the not-checked icon.
                if (status == 0) {
                    viewHolder.iv_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_wait_checked));
                } else if (status == 1) {
                    viewHolder.iv_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_checked));
                } else {
                    viewHolder.iv_status.setImageDrawable(getResources().getDrawable(R.drawable.ic_not_checked));
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Taps on rows with any other status do nothing. After two confirmed taps
                        // (0 to 1, then 1 to 2) the student can't be changed again from this list.
                        if(status==1 || status==0){

                        new AlertDialog.Builder(ViewStudents.this)
                                .setTitle(status == 1 ? "Check out ? " : "Check in ?")
                                .setMessage("Are you sure to set status to " + (status == 1 ? "Check out ? " : "Check in ?"))
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        LocationUploader.pushToQueue(rfid_no);
                                        Toast.makeText(ViewStudents.this,"Status will be updated shortly.",Toast.LENGTH_LONG).show();
                                        try {
                                            // Re-reads the row by the position captured at bind
                                            // time and raises its status in place. For example, 0
                                            // becomes 1, so the row's next dialog is titled "Check
                                            // out ?". The server learns of the change only through
                                            // the uploader's queue.
                                            JSONObject jsonObject = myItems.getJSONObject(position);
                                            jsonObject.put("status",jsonObject.getInt("status")+1);
                                            notifyDataSetChanged();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }})
                                .setNegativeButton(android.R.string.no, null).show();
                    }}
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Counts whatever array update last installed, so the row count follows the
            // "student_data" array from the server.
            return myItems.length();
        }

        public class StudentHolder extends RecyclerView.ViewHolder {

            TextView tv_name;
            TextView tv_stop;
            ImageView iv_status;

            /**
             * Looks up the row's three views once, when the row is inflated, so onBindViewHolder
             * only sets text and images on them.
             */
            public StudentHolder(View view) {
                super(view);
                tv_name = view.findViewById(R.id.textView11);
                tv_stop = view.findViewById(R.id.textView14);
                iv_status = view.findViewById(R.id.imageView2);
            }
        }
    }

}
