/*
 * Uploads products saved in the local SQLite database "mkulima_bora" to the server and turns
 * notification replies into system notifications. Each onStartCommand posts one pass that takes
 * the first my_products row of the stored client still marked uploaded = 'NO', gathers its photos
 * from product_pics, flags it uploading = 'YES' and sends it as "add_product". The uploading field
 * stops a pass from sending while a reply is pending; processFinish clears it and, for an
 * add_product reply, writes the outcome back to the flagged rows. Replies tagged get_nots save
 * lastid and, when counts is non-zero, post a notification that opens a screen chosen by category.
 */
package com.fenmetia.taphao;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the AsyncResponse of its own requests, so every reply arrives in processFinish.
 */
public class SyncData extends Service implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    public Context context = this;
    public Handler handler = null;
    /**
     * True from sending an add_product request until its reply arrives; while true, a pass still
     * queries but sends nothing.
     */
    public boolean uploading = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can be started but offers no binder.
        return null;
    }

    Runnable runnableCode;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new Handler per start command, bound to the calling thread's Looper, so the pass and
        // its database work run on that thread; the handler field stays null.
        final Handler handler = new Handler();
        runnableCode = new Runnable() {
            @Override
            public void run() {
                final SharedPreferences pref = SyncData.this.getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                // Rows are matched on client, with "0" when no client_id is stored.
                final String client_id = pref.getString("client_id", "0");
                SQLiteDatabase myDatabase;
                try {
                    myDatabase = SyncData.this.openOrCreateDatabase("mkulima_bora", MODE_PRIVATE, null);
                    myDatabase.execSQL("CREATE TABLE IF NOT EXISTS my_products (id INTEGER PRIMARY KEY AUTOINCREMENT, client text, product_name TEXT, category text, location text," +
                            " date_available text, product_price text, per text, size text, description text, external_id text, uploaded text, uploading text, contact text, lon text, lat text);");
                    myDatabase.execSQL("create table if not exists product_pics ( id integer primary key autoincrement, photo text, photo_tag text, product_id text,client text, uploaded text, uploading text);");
                    // limit 1 makes the loop below run at most once, so one product is sent per
                    // pass.
                    Cursor c = myDatabase.rawQuery("SELECT * from my_products where client = ? and uploaded = 'NO' limit 1", new String[]{client_id});
                    Log.e("SYNC_DATA","OPENED DATABASE : "+c.getCount());
                    if(!uploading) {
                        if (c.moveToFirst()) {
                            do {
                                RequestParams pms = new RequestParams();
                                pms.put("product_name", c.getString(c.getColumnIndex("product_name")));
                                pms.put("description", c.getString(c.getColumnIndex("description")));
                                pms.put("size", c.getString(c.getColumnIndex("size")));
                                pms.put("category", c.getString(c.getColumnIndex("category")));
                                pms.put("availability", c.getString(c.getColumnIndex("date_available")));
                                // my_products has the same columns wherever it is created
                                // (here, AddHouse, AddHouseAdmin), lon and lat included.
                                pms.put("lon", c.getString(c.getColumnIndex("lon")));
                                pms.put("lat", c.getString(c.getColumnIndex("lat")));
                                pms.put("address", c.getString(c.getColumnIndex("location")));
                                pms.put("client", c.getString(c.getColumnIndex("client")));
                                pms.put("per", c.getString(c.getColumnIndex("per")));
                                pms.put("product_price", c.getString(c.getColumnIndex("product_price")));
                                pms.put("contact", c.getString(c.getColumnIndex("contact")));
                                // Photos are linked by product_id holding the row's id, read from
                                // column 0, the first column of my_products.
                                Cursor c1 = myDatabase.rawQuery("select * from product_pics where product_id = '" + c.getInt(0) + "'", null);

                                if (c1.moveToFirst()) {
                                    // r numbers the multipart fields: two pictures give photos[0],
                                    // photo_tag[0], photos[1], photo_tag[1]; a missing file drops
                                    // its photos[r] but keeps its photo_tag[r], and r still
                                    // advances.
                                    int r = 0;
                                    do {
                                        File f = new File(c1.getString(c1.getColumnIndex("photo")));
                                        try {
                                            pms.put("photos[" + r + "]", f);
                                        } catch (FileNotFoundException e) {
                                            Log.e("File Not Found", e.getLocalizedMessage());
                                        }
                                        pms.put("photo_tag[" + r + "]", c1.getString(c1.getColumnIndex("photo_tag")));
                                        r++;
                                    } while (c1.moveToNext());
                                }
                                c1.close();
                                try {
                                    // The row is marked as in flight; processFinish marks it uploaded
                                    // once the server saved it, else the next pass sends it again.
                                    myDatabase.execSQL("update my_products set uploading = 'YES' where id = ?", new Object[]{c.getInt(0)});
                                } catch (Exception ex) {
                                }
                                uploading = true;
                                Log.e("TAG", String.valueOf(pms));
                                Jawnie_Lib.AsyncAccessServer asy = new Jawnie_Lib.AsyncAccessServer(SyncData.this, pms, SyncData.this, "add_product", false);
                                asy.execute();
                            } while (c.moveToNext());
                        }
                    }
                    // Also reached when nothing was sent; an exception anywhere in the pass skips
                    // these closes and is swallowed below.
                    c.close();
                    myDatabase.close();
                }catch(Exception exception){
                }
            }
        };
        handler.post(runnableCode);
        // Returns the default Service start mode; the pass itself runs once per start command, not
        // on a timer.
        return super.onStartCommand(intent, flags, startId);
    }
    public Exception ex;
    public static Runnable runnable;

    /**
     * Rebuilds the shared static runnable on every reply and runs it immediately, once.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        runnable = new Runnable() {
            // Notification.Builder.build() exists from API 16, the level named here.
            @Override
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void run() {
                // Cleared before parsing, so even an unreadable reply lets the next pass send
                // again.
                uploading = false;
                Log.e("TAG",output);
                try {
                    JSONObject jo = new JSONObject(output);
                    String status = jo.getString("status");
                    // message is read only to require it: without it a JSONException skips the
                    // update below, leaving the row uploaded = 'NO' so a later pass resends it.
                    jo.getString("message");
                    // This is a reference comparison, so only a tag String instance identical to
                    // the literal matches.
                    if (tag_res == "add_product") {
                        // The row in flight is uploaded only on SUCC; after a failure it is sent again.
                        SQLiteDatabase db = SyncData.this.openOrCreateDatabase("mkulima_bora", MODE_PRIVATE, null);
                        // Matches every row flagged uploading = 'YES', not one id; SUCC gives
                        // uploaded = 'YES', any other status 'NO', and both reset uploading to
                        // 'NO'.
                        db.execSQL("update my_products set uploaded = ?, uploading = 'NO' where uploading = 'YES'", new Object[]{status.equals("SUCC") ? "YES" : "NO"});
                        db.close();
                    }
                    if (tag_res == "get_nots") {
                        if (status.equals("SUCC")) {
                            SharedPreferences pref = SyncData.this.getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // lastid is saved as the server returned it.
                            editor.putString("lastid", jo.getString("lastid"));
                            editor.commit();
                            // Trimmed, so " 3 " becomes "3" and notifies, while an empty or "0"
                            // value posts nothing even though lastid is already saved.
                            String count = jo.getString("counts").trim();
                            if (!count.isEmpty() && !count.equals("0")) {
                                Intent intent = null;
                                String category = jo.getString("category");
                                // PROFILE opens MyProfile, PRODUCT opens ViewHouse for the
                                // external_id, and any other category opens MyMainDashboard.
                                if(category.equals("PROFILE")) {
                                    intent = new Intent(SyncData.this, MyProfile.class);
                                } else if(category.equals("PRODUCT")) {
                                    intent = new Intent(SyncData.this, ViewHouse.class);
                                    intent.putExtra("product_id",jo.getString("external_id"));
                                } else {
                                    intent = new Intent(SyncData.this, MyMainDashboard.class);
                                }
                                PendingIntent pIntent = PendingIntent.getActivity(SyncData.this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                                // build notification
                                String title = jo.getString("header");
                                String body = jo.getString("body");
                                Notification n = new Notification.Builder(SyncData.this)
                                        .setContentTitle(title)
                                        .setContentText(body)
                                        .setSmallIcon(R.drawable.logo)
                                        .setContentIntent(pIntent)
                                        .setAutoCancel(true).build();
                                NotificationManager notificationManager =
                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                // Fixed id 0, so each new notification replaces the one shown
                                // before.
                                notificationManager.notify(0, n);
                                // Sound failures are only logged; the notification is already
                                // posted.
                                try {
                                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                    r.play();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        runnable.run();
    }

}
