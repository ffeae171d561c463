/*
 * Runs the signed-in user's home screen. It reads the stored client id, name and balance from the
 * CYPHER_DATA preferences, sends a user with no stored id to Login, and wires the buttons, cards,
 * options menu and navigation drawer to other screens. Two main-thread Handler loops call the
 * server through Jawnie_Lib.AsyncAccessServer: one requests a product every six minutes and one
 * pings every ten seconds. Every reply comes back through processFinish, which branches on the
 * request tag to refill the product list or update the balance and subscription labels. onCreate
 * also schedules two repeating 30-second alarms when it finds no marker PendingIntent, and
 * onDestroy stops both Handler loops.
 */
package com.fenmetia.taphao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMainDashboard extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    /**
     * Holds whichever runnable onCreate built last; the handlers, not this field, keep the earlier
     * product runnable scheduled.
     */
    Runnable runnableCode;
    Handler productsHandler, pingHandler;
    private Button btnSubscribeMain;
    private Button btnTopupMain;
    TextView lblSubscriptioDashboard;
    ListView list;

    Jawnie_Lib lib;
    /**
     * Product ids from the latest get_products reply, in the same order as the rows of list, so a
     * tapped row's position is also the index of its id; cleared before each refill.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    CardView cdAddNewProduct,cdMyProductsDashboard,cdCustomerRequests,cdListProducts,cdLookingFor,cdKnowledgeBase;
    /**
     * balance, client_name and client_id are copied from preferences in onCreate; client_id is
     * "NONE" when no session is stored.
     */
    public String balance;
    public String client_name;
    public String client_id;
    public static Runnable runnable;

    TextView lblWelcome,lblBalanceMyDashboard,txtClientNameDashboard;

    /**
     * Sends limit 1 under the tag "get_products"; the reply goes to processFinish, which rebuilds
     * the list from whatever items the server returns.
     */
    public void getRandomProduct(){
        RequestParams params= new RequestParams();
        params.put("limit", 1);
        new Jawnie_Lib.AsyncAccessServer(MyMainDashboard.this, params,MyMainDashboard.this, "get_products", false).execute();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_main_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // lib must exist before the first request is posted below, because processFinish uses it
        // for dialogs and for the photo URL prefix.
        lib= new Jawnie_Lib(MyMainDashboard.this);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "For assistance, call us on 0700 00 00 00", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        btnSubscribeMain= (Button)findViewById(R.id.btnSubscribeMain);
        btnTopupMain= (Button)findViewById(R.id.btnTopupMain);
        lblSubscriptioDashboard=(TextView) findViewById(R.id.lblSubscriptioDashboard);
        btnSubscribeMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyMainDashboard.this, Subscription.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the launch goes through the
                // application context rather than this activity; the same holds for every
                // getApplicationContext().startActivity call in this class.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyMainDashboard.this.getApplicationContext().startActivity(i);
            }
        });
        btnTopupMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyMainDashboard.this, TopupAccount.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyMainDashboard.this.getApplicationContext().startActivity(i);
            }
        });
        list= (ListView)findViewById(R.id.list);
        productsHandler = new Handler();
        // This runnable reposts itself every 360000 ms (6 minutes) until onDestroy removes it.
        // runnableCode is reassigned further down, so the repost names this runnable directly.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                getRandomProduct();
                productsHandler.postDelayed(this, 360000);
            }
        };
        // Start the initial runnable task by posting through the handler
        productsHandler.post(runnableCode);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // A null tint list lets drawer menu icons keep their own colors instead of the default
        // tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        // The alarm is scheduled only once: a broadcast PendingIntent with request code 0 for this
        // class acts as a marker, and FLAG_NO_CREATE returns null instead of creating it, so null
        // means no marker exists yet.
        Intent intentSync = new Intent(getApplicationContext(), NotifyingDailyService.class);
        boolean isWorking = (PendingIntent.getBroadcast(getApplicationContext(), 0, intentSync, PendingIntent.FLAG_NO_CREATE) != null);
        if (isWorking) {
            Log.e("DEEE", "Exists");
        } else {
            Log.e("DEEE", "DOST NOT NOTS Exists");
            // Creating the marker here makes the check above find it on later launches, so the
            // alarm is not scheduled again.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSync, PendingIntent.FLAG_ONE_SHOT);
            Calendar calendar = Calendar.getInstance();
            Intent myIntent = new Intent(getApplicationContext(), NotifyingDailyService.class);
            PendingIntent pendingIntent0 = PendingIntent.getService(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Fires the service PendingIntent now, at the current Calendar time, and then every
            // 30000 ms (30 s), waking the device because of RTC_WAKEUP; FLAG_UPDATE_CURRENT reuses
            // a matching PendingIntent and refreshes its extras.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 30000, pendingIntent0);
        }
        // Same marker-and-alarm setup for SyncData; the intents name different classes, so both
        // markers can share request code 0 without matching each other.
        Intent intentSync1 = new Intent(getApplicationContext(), SyncData.class);
        boolean isWorking1 = (PendingIntent.getBroadcast(getApplicationContext(), 0, intentSync1, PendingIntent.FLAG_NO_CREATE) != null);
        if (isWorking1) {
            Log.e("DEEE", "SYNC Exists");
        } else {
            Log.e("DEEE", "DOST NOT SYNC Exists");
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(getApplicationContext(), 0, intentSync1, PendingIntent.FLAG_ONE_SHOT);
            Calendar calendar1 = Calendar.getInstance();
            Intent myIntent1 = new Intent(getApplicationContext(), SyncData.class);
            PendingIntent pendingIntent1a = PendingIntent.getService(getApplicationContext(), 0, myIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager1 = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager1.setRepeating(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), 30000, pendingIntent1a);
        }

        lblWelcome=(TextView)findViewById(R.id.lblWelcome);
        cdAddNewProduct=(CardView) findViewById(R.id.cdAddNewProduct);
        cdListProducts=(CardView)findViewById(R.id.cdListProducts);
        cdMyProductsDashboard =(CardView) findViewById(R.id.cdMyProductsDashboard);
        cdKnowledgeBase =(CardView) findViewById(R.id.cdKnowledgeBase);
        lblBalanceMyDashboard=(TextView) findViewById(R.id.lblBalanceMyDashboard);
        txtClientNameDashboard=(TextView)findViewById(R.id.txtClientNameDashboard);
        cdMyProductsDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyMainDashboard.this, MyProducts.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyMainDashboard.this.getApplicationContext().startActivity(i);
            }
        });
        cdListProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyMainDashboard.this, ListProducts.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyMainDashboard.this.getApplicationContext().startActivity(i);
            }
        });
        cdAddNewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyMainDashboard.this, AddHouse.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyMainDashboard.this.getApplicationContext().startActivity(i);
            }
        });
        cdKnowledgeBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyMainDashboard.this, KBCategories.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MyMainDashboard.this.getApplicationContext().startActivity(i);
            }
        });
        // The defaults decide the no-session case: client_id "NONE", an empty name and a balance
        // of "0.00".
        SharedPreferences prefs = this.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        this.client_id = prefs.getString("client_id", "NONE");
        this.client_name=prefs.getString("client_name", "");
        this.balance =prefs.getString("balance","0.00");
        lblBalanceMyDashboard.setText("My e-Wallet Balance : "+balance);
        // Without a stored id the user is sent to Login and this screen closes; finish() takes
        // effect only after onCreate returns, so the lines below still run.
        if(this.client_id.equals("NONE")){
            Intent i = new Intent(MyMainDashboard.this, Login.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(i);
            finish();
        }
        lblWelcome.setText("Karibu "+client_name);
        // This ping runs every 10000 ms (10 s) until onDestroy removes it.
        pingHandler = new Handler();
        // Reassigning runnableCode makes the repost inside this runnable refer to the ping itself,
        // while the product runnable stays scheduled because it reposts itself through this.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                // The client id is read fresh on every run, with "0" as its default, so clearing
                // preferences on logout changes what the next ping sends.
                SharedPreferences prefs = MyMainDashboard.this.getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                String LASTID = prefs.getString("lastid", "0");
                String CLIENT_ID = prefs.getString("client_id", "0");
                RequestParams params = new RequestParams();
                params.put("client_id", CLIENT_ID);
                Jawnie_Lib.AsyncAccessServer backgroundPing = new Jawnie_Lib.AsyncAccessServer(MyMainDashboard.this, params,MyMainDashboard.this, "get_ping", false);
                backgroundPing.execute();
                pingHandler.postDelayed(runnableCode, 10000);
            }
        };
        // Start the initial runnable task by posting through the handler
        pingHandler.post(runnableCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message of each handler, which ends both
        // self-reposting loops; without it they would keep calling the server for a destroyed
        // activity.
        productsHandler.removeCallbacksAndMessages(null);
        pingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first, so Back leaves the screen only when the drawer is
        // already shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_main_dashboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.mnuProfile) {
            Intent i = new Intent(MyMainDashboard.this, MyProfile.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(i);

            return true;
        }else if (id == R.id.mnuLibrary) {
            Intent i = new Intent(MyMainDashboard.this, MyLibrary.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(i);

            return true;
        }
        else if (id == R.id.mnuLogout) {

            // Clearing every CYPHER_DATA key removes client_id, so the next time this dashboard
            // opens it redirects to Login; commit() writes synchronously, so storage is empty
            // before the next screen starts.
            SharedPreferences prefs = this.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            Intent i = new Intent(MyMainDashboard.this, WelcomeDashboard.class);
            startActivity(i);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Same logout as in the options menu: clear all stored session values, open
        // WelcomeDashboard and close this screen.
        if (id == R.id.mnu_logout) {
            //reset everything
            SharedPreferences prefs = this.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            Intent i = new Intent(MyMainDashboard.this, WelcomeDashboard.class);
            startActivity(i);
            finish();
        } else if (id == R.id.mnu_my_profile) {
            Intent intent = new Intent(MyMainDashboard.this, MyProfile.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(intent);
        } else if (id == R.id.mnu_my_library) {
            Intent intent = new Intent(MyMainDashboard.this, MyLibrary.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(intent);
        } else if (id == R.id.mnu_topup) {
            Intent intent = new Intent(MyMainDashboard.this, TopupAccount.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(intent);
        } else if (id == R.id.mnuFeedback) {
            Intent intent = new Intent(MyMainDashboard.this, Feedback.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyMainDashboard.this.getApplicationContext().startActivity(intent);
        } else if (id == R.id.mnuShare) {
            // An implicit ACTION_SEND of plain text lets the user pick any installed app that
            // accepts shared text.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out TapHao at: https://play.google.com/store/apps/details?id=com.fenmetia.taphao&hl=en");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        }

        // The drawer is closed after every item, including logout and share, and returning true
        // marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void processFinish(final String output,final String tag_res) {
        // Posting to the main looper lets the body update views whatever thread calls
        // processFinish.
        Handler handler= new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every reply must carry status and message; if either is missing, getString
                    // throws JSONException, which is only printed, so nothing on screen changes.
                    JSONObject result = new JSONObject(output);
                    String status = result.getString("status");
                    String message = result.getString("message");
                    // Tags are compared with ==, so a branch runs only when tag_res is the same
                    // String object as the literal, as with the literal tags this class passes to
                    // AsyncAccessServer.
                    if (tag_res == "get_product") {
                        if (status.equals("ERR")) {

                        } else if (status.equals("SUCC")) {

                        }
                    }
                    if (tag_res == "get_products") {
                        // A status other than "ERR" or "SUCC" matches neither branch and changes
                        // nothing.
                        if (status.equals("ERR")) {

                            lib.showDiag("Failed to get products", message);
                        } else if (status.equals("SUCC")) {
                            message.replace("\\\"", "\"");

                            // The items are split into parallel lists indexed by position; a
                            // missing field in any item throws JSONException, and the adapter is
                            // then not replaced.
                            JSONArray jar = result.getJSONArray("data");
                            ArrayList<String> names = new ArrayList<String>();
                            ArrayList<String> photo_url = new ArrayList<String>();
                            ArrayList<String> prices = new ArrayList<String>();
                            ArrayList<String> categories = new ArrayList<String>();
                            ArrayList<String> locations = new ArrayList<String>();
                            ArrayList<String> times = new ArrayList<String>();
                            ArrayList<String> ratings = new ArrayList<String>();

                            product_ids.clear();
                            for (int i = 0; i < jar.length(); i++) {
                                JSONObject o = jar.getJSONObject(i);

                               Log.i("DATA : ",  o.getString("product_name")+" ID : "+i);
                                names.add(o.getString("product_name"));
                                // The photo field is URL-decoded and appended to lib.URLGEN, so
                                // "img%2Fa.jpg" becomes URLGEN followed by "img/a.jpg".
                                photo_url.add(lib.URLGEN + URLDecoder.decode(o.getString("photo"), "UTF-8"));
                                prices.add(o.getString("product_price"));
                                categories.add(o.getString("category"));
                                locations.add(o.getString("location"));
                                product_ids.add(o.getString("product_id"));
                                times.add(o.getString("time"));
                                ratings.add(o.getString("rating"));
                            }
                            CustomListAdapter adapter = new CustomListAdapter(MyMainDashboard.this, names, prices, categories, locations, photo_url,times,ratings);
                            list.setAdapter(adapter);

                            // The listener reads product_ids when a row is clicked, so it maps the
                            // row to the ids of the most recent reply.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent i = new Intent(MyMainDashboard.this, ViewHouse.class);
                                    i.putExtra("product_id",product_ids.get(position));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MyMainDashboard.this.getApplicationContext().startActivity(i);
                                }
                            });

                        }
                    }
                    if (tag_res == "get_ping") {
                        if (status.equals("ERR")) {

                            lib.showDiag("Ping Failed",message);
                        } else if (status.equals("SUCC")) {
                            // get(...).toString() accepts the balance and timeout as either
                            // numbers or strings; the label switches from the "My e-Wallet
                            // Balance" text set in onCreate to "eBalance : " followed by the
                            // value.
                            String acc_balance=result.get("account_balance").toString();
                            lblBalanceMyDashboard.setText("eBalance : "+acc_balance);
                            lblSubscriptioDashboard.setText(result.get("timeout").toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });

    }
}
