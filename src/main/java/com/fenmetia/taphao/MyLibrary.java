/*
 * Shows the client's library as a list, first from a cached JSON copy in preferences and then from
 * the server. Requests tagged get_my_library go out from three places: a runnable that repeats
 * every three minutes, the pull-to-refresh gesture, and a submitted search, which adds a search
 * term. Every reply goes through processFinish, which works on the main looper. It stores the
 * unfiltered data array as the new cache, builds parallel per-field lists for KBListAdapter, and
 * replaces product_ids so a tapped row's position leads to its id in ViewKB. onDestroy removes the
 * runnable to end the repeats.
 */
package com.fenmetia.taphao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLibrary extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private float x1,x2,x3;
    private static final float ERROR = 7.0f;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private boolean init;

    ListView list;
    SearchView listProductsFilter;
    Jawnie_Lib lib;
    private String client_id;
    /**
     * Row i of the list maps to product_ids[i]. It is filled from the cache in onCreate and
     * replaced after each fully parsed SUCC reply.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    SwipeRefreshLayout swipeContainer;
    Runnable runnableCode;
    Handler handler;
    boolean updating = false;
    int count = 1;


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow, enabled in onCreate, closes this screen rather than navigating
        // to a parent activity.
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_kb);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(MyLibrary.this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Initialize the SharedPreference
        SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // "NONE" is the value when no client id is stored. It is sent unchanged as the client
        // parameter, and this screen does not redirect to Login.
        client_id = pref.getString("client_id", "NONE");
        list = (ListView) findViewById(R.id.list);
        listProductsFilter = (SearchView) findViewById(R.id.listProductsFilter);

        // Only a submitted query reaches the server. Its reply shares the get_my_library tag, so
        // processFinish handles it like a full refresh but skips caching while the box holds text.
        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                RequestParams requestParams = new RequestParams();
                requestParams.put("search", query);
                requestParams.put("client", client_id);
                // swipeContainer is assigned later in onCreate, but a query can only be submitted
                // after onCreate returns, so it is set by then.
                swipeContainer.setRefreshing(true);
                new Jawnie_Lib.AsyncAccessServer(MyLibrary.this, requestParams, MyLibrary.this, "get_my_library", false).execute();
                // Returning false lets the SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newTxt) {
                // Typing alone sends nothing; results change only on submit.
                return false;
            }
        });


        pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // "my_kb_cache" holds the last unfiltered data array as a JSON string. "NONE" means
        // nothing has been cached yet, so the list stays empty until the first reply.
        String products = pref.getString("my_kb_cache", "NONE");

        if(!products.equals("NONE")){
            try {
                JSONArray data = new JSONArray(products);
                ArrayList<String> prod_name = new ArrayList<>();
                ArrayList<String> prod_image_url = new ArrayList<>();
                ArrayList<String> prod_price = new ArrayList<>();
                ArrayList<String> prod_category = new ArrayList<>();
                ArrayList<String> prod_location = new ArrayList<>();
                ArrayList<String> prod_date_added = new ArrayList<>();
                product_ids.clear();
                // Cached entries must hold the same keys as a live reply. A missing key throws and
                // skips setting the adapter, leaving the list empty.
                for(int i = 0; i < data.length(); i++){
                    JSONObject json = data.getJSONObject(i);
                    Log.i("DATA : ", json.getString("product_name") + " ID : " + i);
                    prod_name.add(json.getString("product_name"));
                    prod_image_url.add(lib.URLGEN + URLDecoder.decode(json.getString("photo"), "UTF-8"));
                    prod_price.add(json.getString("product_price"));
                    prod_category.add(json.getString("category"));
                    prod_location.add(json.getString("location"));
                    product_ids.add(json.getString("product_id"));
                    prod_date_added.add(json.getString("time"));
                }

                // No item click listener is set here; rows start opening ViewKB once processFinish
                // has attached one after a SUCC reply.
                KBListAdapter adapter = new KBListAdapter(this, prod_name, prod_price, prod_category, prod_location, prod_image_url, prod_date_added);
                list.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        // Assigned before the first getProducts runs, since both getProducts and processFinish
        // call setRefreshing on it.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        updating = true;
        handler = new Handler();
        // Fetches at once, then every 180000 ms (3 minutes), on the thread that created the
        // handler, until onDestroy removes it.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                getProducts();
                handler.postDelayed(this, 180000);
            }
        };

        // The first run is queued, so it starts after onCreate returns and the cached list is
        // already on screen.
        handler.post(runnableCode);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh request is started on the main thread, as getProducts touches
                // swipeContainer. Its reply is handled through processFinish, which posts the view
                // updates to the main looper.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getProducts();
                    }
                });
            }

        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Child 0 is the first visible row. Its top is 0 when the list sits at the very
                // top and negative once scrolled; for example, it is -40 after scrolling 40 pixels
                // into that row.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ?
                                0 : list.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only at the top, so a downward drag mid-list scrolls
                // instead of refreshing. An empty list counts as the top.
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable; without it the three-minute requests would continue after
        // the screen is gone.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Sends only the client id, with no search term, so the server returns the whole library. The
     * spinner turns on here and is turned off in processFinish.
     */
    public void getProducts(){
        swipeContainer.setRefreshing(true);
        RequestParams requestParams = new RequestParams();
        requestParams.put("client", client_id);
        new Jawnie_Lib.AsyncAccessServer(this, requestParams, this, "get_my_library", false).execute();
    }


    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler h = new Handler(Looper.getMainLooper());
        // The spinner stops as soon as any reply arrives, before its JSON, tag or status is
        // checked.
        swipeContainer.setRefreshing(false);
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    //getting the whole json object from the response
                    JSONObject obj = new JSONObject(output);
                    String status = obj.getString("status");
                    String message = obj.getString("message");


                    // Only get_my_library replies are handled, and updating drops back to false
                    // for each of them whatever the status.
                    if(tag_res == "get_my_library") {
                        updating = false;
                        if(status.equals("ERR")){
                            // A status other than ERR or SUCC leaves the list, the cache and
                            // product_ids unchanged.
                            lib.showDiag("Error", message);
                        }else if(status.equals("SUCC")){
                            message.replace("\\\"", "\"");
                            JSONArray data = obj.getJSONArray("data");

                            // The raw "data" array is saved before it is parsed, so a later parse
                            // failure still leaves it cached for the next onCreate. A search's
                            // reply (the search box holds text) is not the whole library: not cached.
                            SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();
                            if(listProductsFilter.getQuery().length() == 0) edit.putString("my_kb_cache", obj.getString("data"));
                            // commit writes the preference file synchronously before parsing
                            // continues.
                            edit.commit();

                            final ArrayList<String> prod_name = new ArrayList<>();
                            final ArrayList<String> prod_image_url = new ArrayList<>();
                            final ArrayList<String> prod_price = new ArrayList<>();
                            final ArrayList<String> prod_category = new ArrayList<>();
                            final ArrayList<String> prod_location = new ArrayList<>();
                            final ArrayList<String> prod_date_added = new ArrayList<>();

                            final ArrayList<String> ids = new ArrayList<>();
                            // If any key is missing, the loop stops early. The old adapter stays
                            // in place, and so does product_ids, which is replaced only after it.
                            for(int i = 0; i < data.length(); i++){
                                JSONObject json = data.getJSONObject(i);
                                Log.i("DATA : ", json.getString("product_name") + " ID : " + i);
                                prod_name.add(json.getString("product_name"));
                                // The photo value is URL-decoded and prefixed, so "img%2Fa.jpg"
                                // becomes lib.URLGEN + "img/a.jpg".
                                prod_image_url.add(lib.URLGEN + URLDecoder.decode(json.getString("photo"), "UTF-8"));
                                prod_price.add(json.getString("product_price"));
                                prod_category.add(json.getString("category"));
                                prod_location.add(json.getString("location"));
                                ids.add(json.getString("product_id"));
                                prod_date_added.add(json.getString("time"));

                            }
                            product_ids.clear();
                            product_ids.addAll(ids);

                            // The six lists are filled together, so index i in each belongs to the
                            // same item and to row i.
                            KBListAdapter adapter = new KBListAdapter(MyLibrary.this, prod_name, prod_price, prod_category, prod_location, prod_image_url, prod_date_added);
                            list.setAdapter(adapter);
                            // The listener reads product_ids at tap time, so it follows whichever
                            // reply last replaced it.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent i = new Intent(MyLibrary.this, ViewKB.class);
                                    // ViewKB receives the id under the extra key "product_id".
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
                    // JSON errors are shown through lib.showDiag and logged, while a decoding
                    // failure below is only logged.
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
