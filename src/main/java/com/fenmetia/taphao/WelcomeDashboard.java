/*
 * Landing screen for users without a stored client id: it offers register, login and product-list
 * entry points and shows a product list fetched from the server with limit 1. onCreate posts a
 * self-repeating runnable that calls getRandomProduct every six minutes, and each get_products
 * reply returns through processFinish, which rebuilds the list adapter and product_ids together so
 * a tapped row opens the matching product. When CYPHER_DATA holds a client id, the screen opens
 * MyMainDashboard and finishes, and onDestroy removes the pending runnable.
 */
package com.fenmetia.taphao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeDashboard extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    CardView cdSell;
    CardView  cdSearch;
    CardView  cdEkibanda;
    Button btnFeedback;
    CardView cdKnowledgeDashboard;
    Button btnLogin;
    Button btnRegWelcome;
    String client_id;

    Jawnie_Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_dashboard);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        cdEkibanda = (CardView)findViewById(R.id.cdEKibandaMain);

        btnLogin = (Button)findViewById(R.id.btnLoginMain);
        btnRegWelcome = (Button)findViewById(R.id.btnRegWelcome);

        btnRegWelcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(WelcomeDashboard.this, Register.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from this activity.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(myIntent);
            }
        });

        cdEkibanda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(WelcomeDashboard.this, ListProducts.class );
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(myIntent);
            }
        });

        list = (ListView)findViewById(R.id.list);

        handler = new Handler();
        // The runnable reposts itself, so it keeps firing every 360000 ms (6 minutes) until
        // removed from the handler, which onDestroy does.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                getRandomProduct();
                handler.postDelayed(runnableCode, 360000); //every 6 minutes
            }
        };

        // post only queues the first run, so getRandomProduct first runs after onCreate returns,
        // by which time lib exists for processFinish to use.
        handler.post(runnableCode);

        lib = new Jawnie_Lib(this);

        SharedPreferences settings = getApplication().getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // A missing key defaults to NONE, which this screen treats as signed out.
        String client_id = settings.getString("client_id", "NONE");

        // A stored id other than "NONE" means the user is signed in. This screen closes itself;
        // the handler started above is stopped in onDestroy.
        if (!client_id.equals("NONE")) {
            Intent mainPage = new Intent(this, MyMainDashboard.class);
            mainPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(mainPage);
            finish();
        }

        //Set Login Button clicks
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(WelcomeDashboard.this, Login.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(myIntent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnableCode);
    }


    ListView list;
    Handler handler;
    Runnable runnableCode;
    /**
     * Asks the server for products with limit 1; the reply arrives in processFinish under the
     * get_products tag.
     */
    public void getRandomProduct(){
        RequestParams params = new RequestParams();
        params.put("limit", 1);
        new Jawnie_Lib.AsyncAccessServer(this, params, this, "get_products", false).execute();
    }

    /**
     * Product ids in the same order as the adapter rows, read by the row click listener to pick
     * the product to open.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    @Override
    public void processFinish(final String output, final String tag_res) {
        // Replies are handled on the main looper because this code replaces the list adapter.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject serverResp = new JSONObject(output);
                    String status = serverResp.getString("status");
                    String message = serverResp.getString("message");

                    // Only get_products replies are handled; an ERR status leaves the current list
                    // untouched.
                    if(tag_res == "get_products"){
                        if (status.equals("ERR")) {

                            return;
                        }
                        if (status.equals("SUCC")) {
                            message.replace("\\\"","\"");

                            JSONArray arr = serverResp.getJSONArray("data");
                            ArrayList<String> produceNames = new ArrayList<String>();
                            ArrayList<String> produceImages = new ArrayList<String>();
                            ArrayList<String> producePrices = new ArrayList<String>();
                            ArrayList<String> produceCategories = new ArrayList<String>();
                            ArrayList<String> produceLocations = new ArrayList<String>();
                            ArrayList<String> produceTimes = new ArrayList<String>();
                            ArrayList<String> produceRatings = new ArrayList<String>();

                            // Cleared before refilling so that, after each refresh, row n maps to
                            // the n-th item of the newest reply; with one item returned, row 0
                            // opens data[0].product_id.
                            product_ids.clear();
                            for (int x = 0; x < arr.length(); x++)
                            {
                                JSONObject jRes = arr.getJSONObject(x);

                                Log.i("DATA : " , jRes.getString("product_name")+" ID : "+x);

                                produceNames.add(jRes.getString("product_name"));
                                // The image path is URL-decoded and appended to lib.URLGEN, the
                                // same way the book screen builds its photo URL.
                                produceImages.add(lib.URLGEN+ URLDecoder.decode(jRes.getString("photo"), "UTF-8"));
                                producePrices.add(jRes.getString("product_price"));
                                produceCategories.add(jRes.getString("category"));
                                produceLocations.add(jRes.getString("location"));

                                product_ids.add(jRes.getString("product_id"));
                                produceTimes.add(jRes.getString("time"));
                                produceRatings.add(jRes.getString("rating"));
                            }

                            // All seven lists are filled in the same loop, so index x in each one
                            // describes data[x].
                            CustomListAdapter adapter = new CustomListAdapter(WelcomeDashboard.this, produceNames, producePrices, produceCategories, produceLocations, produceImages, produceTimes, produceRatings);
                            list.setAdapter(adapter);

                            // The listener looks up product_ids at tap time, not when it is set,
                            // so it follows whatever the latest refresh loaded.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent myIntent = new Intent(WelcomeDashboard.this, ViewHouse.class);

                                    myIntent.putExtra("product_id", product_ids.get(position));
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplicationContext().startActivity(myIntent);
                                }
                            });
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A reply that fails to parse shows this dialog, and because the fetch repeats
                    // every six minutes the dialog can appear again on each failed refresh.
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
