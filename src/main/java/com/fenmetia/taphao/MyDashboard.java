/*
 * Runs the signed-in client's dashboard: a welcome label, cards and buttons that each open another
 * screen, and a product list that a repeating server request keeps filling. onCreate wires the
 * views, posts a self-repeating runnable that calls getRandomProduct, and reads the session from
 * preferences, sending the user to Login when no client id is stored. Replies arrive in
 * processFinish, which parses the JSON on the main looper and builds parallel per-field lists for
 * CustomListAdapter. It also fills product_ids, so a tapped row's position finds its product id.
 * onDestroy removes the runnable so the loop ends with the activity.
 */
package com.fenmetia.taphao;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDashboard extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    ListView list;
    Jawnie_Lib lib;
    /**
     * Position i holds the id of the product in list row i. processFinish clears and refills it
     * from each successful get_products reply, and the row click listener reads it when the tap
     * happens.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    TextView lblWelcome;
    /**
     * Both are read from preferences in onCreate. client_id is "NONE" when no session is stored,
     * and client_name falls back to an empty string.
     */
    public String client_id, client_name;
    CardView cdAddNewProduct, cdListProducts, cdMyProductsDashboard;
    Button btnSubscribeMain, btnTopupMain;
    Runnable runnableCode;
    Handler handler;

    /**
     * Sends a get_products request with a limit of 1, with this activity as the response target.
     * processFinish handles the reply under the same tag and replaces the list with whatever the
     * server returns.
     */
    public void getRandomProduct(){
        RequestParams requestParams = new RequestParams();
        requestParams.put("limit", 1);
        new Jawnie_Lib.AsyncAccessServer(MyDashboard.this, requestParams, MyDashboard.this, "get_products", false).execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(MyDashboard.this);

        lblWelcome = (TextView) findViewById(R.id.lblWelcome);
        cdAddNewProduct = (CardView) findViewById(R.id.cdAddNewProduct);
        cdListProducts = (CardView) findViewById(R.id.cdListProducts);
        cdMyProductsDashboard = (CardView) findViewById(R.id.cdMyProductsDashboard);
        list = (ListView) findViewById(R.id.list);


        // The handler is created on the main thread inside onCreate, so runnableCode runs on the
        // main looper.
        handler = new Handler();
        // Re-posts itself after each fetch, so a request goes out right away and then every 360000
        // ms (6 minutes) until onDestroy removes it.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                getRandomProduct();
                handler.postDelayed(this, 360000);
            }
        };
        // The first fetch is queued rather than run, so it starts once onCreate has returned.
        handler.post(runnableCode);

        btnSubscribeMain = (Button) findViewById(R.id.btnSubscribeMain);
        btnTopupMain = (Button) findViewById(R.id.btnTopupMain);

        btnSubscribeMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyDashboard.this, Subscription.class);
                // The activity is started through the application context, which is not an
                // Activity, so FLAG_ACTIVITY_NEW_TASK is required; each navigation below follows
                // the same pattern.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
            }
        });

        btnTopupMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyDashboard.this, TopupAccount.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
            }
        });

        cdMyProductsDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyDashboard.this, MyProducts.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
            }
        });

        cdListProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyDashboard.this, ListProducts.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
            }
        });

        cdAddNewProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MyDashboard.this, AddHouse.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(i);
            }
        });

        // Preference file "CYPHER_DATA" in private mode holds the session. "NONE" is the
        // marker for no stored client id.
        SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        client_id = pref.getString("client_id", "NONE");
        client_name = pref.getString("client_name", "");

        // finish() does not end this method, so the lines below still run before the activity
        // closes.
        if(client_id.equals("NONE")){
            Toast.makeText(this, "You need to login", Toast.LENGTH_LONG).show();
            Intent i = new Intent(this, Login.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(i);
            finish();
        }

        // With no stored name this reads "Welcome " followed by nothing.
        lblWelcome.setText("Welcome " + client_name);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Contact us through 0700 00 00 00", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // A null tint list makes the drawer icons keep their own colors instead of a shared tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable. Without this the handler would keep re-posting it every
        // six minutes and sending requests after the screen is gone.
        handler.removeCallbacks(runnableCode);
    }



    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Every menu item closes the drawer the same way, and returning true marks the item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper keeps the view updates below on the main thread, whichever
        // thread calls processFinish.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //getting the whole json object from the response
                    JSONObject obj = new JSONObject(output);
                    // getString throws JSONException if "status" or "message" is absent, which
                    // lands in the catch below.
                    String status = obj.getString("status");
                    String message = obj.getString("message");


                    // Only replies tagged get_products are acted on; any other tag is parsed and
                    // then ignored.
                    if(tag_res == "get_products") {
                        // A status other than ERR or SUCC changes nothing on screen.
                        if(status.equals("ERR")){
                            lib.showDiag("Failed to get products", message);
                        }else if(status.equals("SUCC")){
                            message.replace("\\\"", "\"");
                            // Each entry of "data" must carry product_name, photo, product_price,
                            // category, location, product_id, time and rating. A missing key
                            // throws and stops the loop at that entry.
                            JSONArray data = obj.getJSONArray("data");
                            final ArrayList<String> prod_name = new ArrayList<>();
                            final ArrayList<String> prod_image_url = new ArrayList<>();
                            final ArrayList<String> prod_price = new ArrayList<>();
                            final ArrayList<String> prod_category = new ArrayList<>();
                            final ArrayList<String> prod_location = new ArrayList<>();
                            final ArrayList<String> prod_time = new ArrayList<>();
                            final ArrayList<String> prod_rating = new ArrayList<>();
                            product_ids.clear();
                            for(int i = 0; i < data.length(); i++){
                                JSONObject json = data.getJSONObject(i);
                                Log.i("DATA : ", json.getString("product_name") + " ID : " + i);
                                prod_name.add(json.getString("product_name"));
                                // The photo value is URL-decoded as UTF-8 and appended to
                                // lib.URLGEN, so a stored "img%2Fa.jpg" becomes lib.URLGEN +
                                // "img/a.jpg".
                                prod_image_url.add(lib.URLGEN + URLDecoder.decode(json.getString("photo"), "UTF-8"));
                                prod_price.add(json.getString("product_price"));
                                prod_category.add(json.getString("category"));
                                prod_location.add(json.getString("location"));
                                product_ids.add(json.getString("product_id"));
                                prod_time.add(json.getString("time"));
                                prod_rating.add(json.getString("rating"));

                            }

                            // The seven lists are filled in the same loop, so index i in each
                            // belongs to the same product and to row i of the adapter.
                            CustomListAdapter adapter = new CustomListAdapter(MyDashboard.this, prod_name, prod_price, prod_category, prod_location, prod_image_url, prod_time, prod_rating);
                            list.setAdapter(adapter);
                            // The listener is set again on every successful reply. It looks up
                            // product_ids by position at tap time, so it follows the latest data.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent i = new Intent(MyDashboard.this, ViewHouse.class);
                                    // ViewHouse receives the id under the extra key "product_id".
                                    i.putExtra("product_id", product_ids.get(position));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(i);
                                }
                            });
                        }
                    }




                } catch (JSONException e) {
                    //if an error occurs
                    lib.showDiag("Json Error : ", e.getMessage());
                    // JSON errors are shown through lib.showDiag and also logged.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // A decoding failure is only logged, and the adapter already on screen stays
                    // in place.
                    e.printStackTrace();
                }
            }
        });

    }
}
