/*
 * Polls the server for new notifications for the stored client and turns a positive reply into a
 * system notification. Each start command reads the last seen notification id and the client id
 * from the CYPHER_DATA preferences and sends a get_nots request. The reply arrives in
 * processFinish, which saves the returned lastid so the next poll continues from there. It then
 * picks a target screen by category and posts a notification that opens it. The preferences file
 * is the only state shared with the rest of the app, and OTP stores the client id there after
 * login.
 */
package com.fenmetia.taphao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyingDailyService extends Service implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    public Context context = this;
    public Handler handler = null;
    /**
     * Static and replaced on every reply, so it holds only the most recent reply handler.
     */
    public static Runnable runnable = null;
    /**
     * Rebuilt on every start command, so only the latest start's request block is kept.
     */
    Runnable runnableCode;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("BACKGROUND_CHECK","NotifyingDailyService");
        final Handler handler = new Handler();

        // Define the code block to be executed
        runnableCode = new Runnable() {
            @Override
            public void run() {

                SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                // Both values default to "0" when nothing has been stored yet, such as before the
                // first login, so the server still receives both fields.
                String lastid = pref.getString("lastid", "0");
                String client_id = pref.getString("client_id", "0");

                RequestParams params = new RequestParams();
                params.put("lastid", lastid);
                params.put("client_id", client_id);


                Jawnie_Lib.AsyncAccessServer asyncServer =new Jawnie_Lib.AsyncAccessServer(NotifyingDailyService.this,
                        params,
                        NotifyingDailyService.this,
                        "get_nots", false);

                asyncServer.execute();


            }
        };

        // Run the task once right away
        runnableCode.run();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and so issues another poll.
        return Service.START_STICKY;
    }

    @Override
    public void processFinish(final String output, final String tag_res) {

        final Handler handler = new Handler();
        runnable = new Runnable() {
            public void run() {

                Log.i("RESPONSE ; ", output);
                try {

                    // status and message must both be present; getString throws JSONException for
                    // a missing key, which is caught below and only printed, so no notification is
                    // shown.
                    JSONObject json_object = new JSONObject(output);
                    String status = json_object.getString("status");
                    String message = json_object.getString("message");

                    if (tag_res == "get_nots") {
                        if (status.equals("ERR")) {
                            return;

                        }

                        if (status.equals("SUCC")) {
                            SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // The cursor is saved before counts is checked, so a reply with zero
                            // new items still advances lastid; if the reply has no lastid, the
                            // exception skips everything after this.
                            editor.putString("lastid", json_object.getString("lastid"));
                            editor.commit();


                            String counts = json_object.getString("counts");
                            counts = counts.trim();
                            // Trimming first means a value such as " 0 " counts as zero; a blank
                            // or zero count ends here without a notification.
                            if ((counts.isEmpty())||(counts.equals("0"))){

                                return;
                            }

                            else {

                                Intent intent;

                                // The category chooses the screen; any value other than PROFILE,
                                // PRODUCT, KB or ORDER falls back to the main dashboard.
                                String category = json_object.getString("category");

                                if (category.equals("PROFILE")){

                                    intent = new Intent(NotifyingDailyService.this, MyProfile.class);

                                }
                                else if (category.equals("PRODUCT")){

                                    intent = new Intent(NotifyingDailyService.this, ViewHouse.class);
                                    intent.putExtra("product_id",  json_object.getString("external_id"));

                                }

                                else if (category.equals("KB")){

                                    intent = new Intent(NotifyingDailyService.this, ViewKB.class);
                                    intent.putExtra("product_id",  json_object.getString("external_id"));

                                }

                                else if (category.equals("ORDER")){

                                    // ORDER replies must carry all six extra fields; a single
                                    // missing key throws and drops the notification.
                                    intent = new Intent(NotifyingDailyService.this, ViewSearch.class);
                                    intent.putExtra("product_id",  json_object.getString("external_id"));
                                    intent.putExtra("looking_for",  json_object.getString("looking_for"));
                                    intent.putExtra("quantity",  json_object.getString("quantity"));
                                    intent.putExtra("location",  json_object.getString("location"));
                                    intent.putExtra("price",  json_object.getString("price"));
                                    intent.putExtra("phone",  json_object.getString("phone"));

                                }
                                else {

                                    intent = new Intent(NotifyingDailyService.this, MyMainDashboard.class);

                                }

                                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
                                // pending intent from this service, so a tap carries the extras of
                                // the newest reply.
                                PendingIntent pIntent = PendingIntent.getActivity(NotifyingDailyService.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                                Notification n  = null;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    n = new Notification.Builder(NotifyingDailyService.this)
                                            .setContentTitle(json_object.getString("header"))
                                            .setContentText(json_object.getString("body"))
                                            .setSmallIcon(R.drawable.logo)
                                            .setContentIntent(pIntent)
                                            .setAutoCancel(true).build();
                                }

                                NotificationManager notificationManager = (NotificationManager)  getSystemService(NOTIFICATION_SERVICE);
                                // Using id 0 every time makes each new notification replace the
                                // previous one rather than stacking.
                                notificationManager.notify(0, n);

                                // The sound is played in its own try block, so a failure there is
                                // only printed and does not affect the notification already
                                // posted.
                                try {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                    r.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                            }





                            return;
                        }

                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }




            }
        };

        // Runs the block directly on the calling thread; it is not posted to a handler.
        runnable.run();

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        // Broadcasts a fixed restart action as the service is destroyed.
        Intent broadcastIntent = new Intent("uk.ac.shef.oak.ActivityRecognition.RestartSensor");
        sendBroadcast(broadcastIntent);



    }



    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; they can only start the service.
        return null;
    }

}
