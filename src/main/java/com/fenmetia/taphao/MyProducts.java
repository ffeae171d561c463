/*
 * Lists the signed-in client's own products and opens EditProduct for the one tapped. onCreate
 * reads the client id from the CYPHER_DATA preferences and sends a get_products request carrying
 * it. The reply arrives in processFinish, which builds the adapter on the main thread and keeps
 * product_ids in step with the rows, so a row's position picks its id.
 */
package com.fenmetia.taphao;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProducts extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse  {
    Jawnie_Lib lib;
    Button btnAddNew;String client_id;
    CustomListAdapter adapter;
    ListView list;
    EditText txtSearchMyProducts;
    /**
     * Kept as a field because the click listener reads it after processFinish has returned.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_products);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib= new Jawnie_Lib(MyProducts.this);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Shows the Up arrow; onSupportNavigateUp handles it by closing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Click on product to edit", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        btnAddNew=(Button)findViewById(R.id.btnAddProductMyProducts);
        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyProducts.this, AddHouse.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        SharedPreferences prefs = this.getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        // With no stored session the id is "NONE", and that value is still sent to the server.
        client_id = prefs.getString("client_id", "NONE");
        RequestParams params = new RequestParams();
        params.put("client_id", client_id);
        // "get_products" is the literal matched in processFinish; the request runs asynchronously,
        // so the list stays empty until the reply arrives.
        new Jawnie_Lib.AsyncAccessServer(MyProducts.this, params, MyProducts.this, "get_products", true).execute();

    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper lets the body create the adapter and touch the ListView
        // whatever thread delivers the reply.
        Handler handler= new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(output);
                    String status = result.getString("status");
                    String message = result.getString("message");
                    // == compares references, so this branch relies on tag_res being the same
                    // literal string passed with the request in onCreate.
                    if (tag_res == "get_products") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Error Occurred", message);
                        } else if (status.equals("SUCC")) {
                            message.replace("\\\"", "\"");

                            JSONArray jar = result.getJSONArray("data");
                            ArrayList<String> names = new ArrayList<String>();
                            ArrayList<String> photo_url = new ArrayList<String>();
                            ArrayList<String> prices = new ArrayList<String>();
                            ArrayList<String> categories = new ArrayList<String>();
                            ArrayList<String> locations = new ArrayList<String>();
                            ArrayList<String> times = new ArrayList<String>();
                            ArrayList<String> ratings = new ArrayList<String>();
                            for (int i = 0; i < jar.length(); i++) {
                                JSONObject o = jar.getJSONObject(i);

                                Log.i("DATA : ",  o.getString("product_name")+" ID : "+i);
                                names.add(o.getString("product_name"));
                                // The photo path is URL-decoded and prefixed with lib.URLGEN, so
                                // "img%2Fa.jpg" becomes URLGEN followed by "img/a.jpg".
                                photo_url.add(lib.URLGEN + URLDecoder.decode(o.getString("photo"), "UTF-8"));
                                prices.add(o.getString("product_price"));
                                categories.add(o.getString("category"));
                                locations.add(o.getString("location"));
                                product_ids.add(o.getString("product_id"));
                                times.add(o.getString("time"));
                                ratings.add(o.getString("rating"));
                            }
                            adapter = new CustomListAdapter(MyProducts.this, names, prices, categories, locations, photo_url,times,ratings);
                            // The ListView is looked up only here, so list stays null until a
                            // successful reply has been handled.
                            list = (ListView) findViewById(R.id.list);
                            list.setAdapter(adapter);
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent i = new Intent(MyProducts.this, EditProduct.class);
                                    i.putExtra("product_id",product_ids.get(position));
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    MyProducts.this.getApplicationContext().startActivity(i);
                                }
                            });
                        }
                    }

                } catch (JSONException e) {
                    // A malformed reply or a missing field is shown to the user in a dialog that
                    // includes the parser's message.
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        });

    }
    @Override
    public boolean onSupportNavigateUp(){
        // Closing the activity returns to the screen that started it; returning true marks the Up
        // event as handled.
        finish();
        return true;
    }
}
