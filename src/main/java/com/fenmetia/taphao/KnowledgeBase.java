/*
 * Shows the knowledge-base entries of the category named in the launching Intent as a
 * pull-to-refresh grid, and opens ViewKB for a tapped cell. onCreate first fills the grid from the
 * kb_cache preference. It then starts a Runnable that fetches get_kb from the server at once and
 * every three minutes, and swipe refresh and search submit fetch too. Each reply arrives in
 * processFinish, which saves the raw data array back to kb_cache and rebuilds the grid adapter and
 * product_ids together. onDestroy stops the timed fetch.
 */
package com.fenmetia.taphao;

import android.content.Context;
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
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AsyncResponse of every request it starts, so each get_kb reply comes back to
 * processFinish.
 */
public class KnowledgeBase extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Jawnie_Lib lib;
    ListView list;
    /**
     * cat_id comes from the Intent extra "id" and cat_name from the extra "cat_name". Fetches send
     * cat_name.
     */
    String cat_id, cat_name;
    SearchView listProductsFilter;
    TextView txtCategory;
    private String client_id;
    private SensorManager mSensorManager;
    private float x1, x2, x3;
    private static final float ERROR = 7.0f;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private boolean init;
    private Sensor mAccelerometer;
    GridView gridCategories;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    Runnable runnableCode;
    Handler handler;
    SwipeRefreshLayout swipeContainer;
    /**
     * Parallel to the grid cells: index i holds the product_id of cell i, and the click listeners
     * read it by position.
     */
    ArrayList<String> product_ids = new ArrayList<>();

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    boolean updating = false;
    int count = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_kb);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        lib = new Jawnie_Lib(this);
        txtCategory = (TextView) findViewById(R.id.txtCategory);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        client_id = getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString("client_id", "NONE");
        // The Intent must carry a string extra "id". Without it getStringExtra returns null and
        // toString throws NullPointerException.
        cat_id = getIntent().getStringExtra("id").toString();
        cat_name = getIntent().getStringExtra("cat_name");
        txtCategory.setText("Category : " + cat_name);
        list = (ListView) findViewById(R.id.list);
        gridCategories = (GridView) findViewById(R.id.gridCategories);
        listProductsFilter = (SearchView) findViewById(R.id.listProductsFilter);
        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search sends the query and client id but not the category. client is the
                // literal "NONE" when no id is stored.
                RequestParams rq = new RequestParams();
                rq.put("search", query);
                rq.put("client", client_id);
                swipeContainer.setRefreshing(true);
                new Jawnie_Lib.AsyncAccessServer(KnowledgeBase.this, rq, KnowledgeBase.this, "get_kb", false).execute();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // kb_cache is a single key for every category and search. The grid therefore first shows
        // whatever the last successful get_kb reply saved, or stays empty if none has.
        SharedPreferences session = getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        String data = session.getString("kb_cache", "NONE");
        if(!data.equals("NONE")){
            try {
                JSONArray array = new JSONArray(data);
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> photos = new ArrayList<>();
                ArrayList<String> prices = new ArrayList<>();
                ArrayList<String> cat = new ArrayList<>();
                ArrayList<String> loc = new ArrayList<>();
                ArrayList<String> time = new ArrayList<>();
                // Filled row by row, so if a cached row fails to parse, product_ids holds only the
                // rows before it and the grid gets no adapter. The error is only logged.
                product_ids.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Log.i("DATA : ", json.getString("product_name") + " ID : " + i);
                    names.add(json.getString("product_name"));
                    photos.add(lib.URLGEN + URLDecoder.decode(json.getString("photo"), "UTF-8"));
                    prices.add(json.getString("product_price"));
                    cat.add(json.getString("category"));
                    loc.add(json.getString("location"));
                    product_ids.add(json.getString("product_id"));
                    time.add(json.getString("time"));
                }
                KBListAdapter adapter = new KBListAdapter(KnowledgeBase.this, names, prices, cat, loc, photos, time);
                // Cached rows use the same six-list KBListAdapter as live replies, in the order
                // names, prices, category, location, photos, time.
                gridCategories.setAdapter(adapter);
                gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        Intent productIntent = new Intent(KnowledgeBase.this, ViewKB.class);
                        productIntent.putExtra("product_id", product_ids.get(position));
                        productIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK, which is set above.
                        getApplicationContext().startActivity(productIntent);
                    }
                });
            }catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        updating = true;
        // Bound to the main thread, which runs onCreate, so each timed getProducts call and its
        // spinner update run there.
        handler = new Handler();

        // Define the code block to be executed (every 3 minutes until onDestroy removes it)
        runnableCode = new Runnable() {
            @Override
            public void run()
            {
                getProducts();
                int delay = 180000; // delay of 3 minutes
                handler.postDelayed(runnableCode, delay);

            }
        };

        // Start the initial runnable task by posting through the handler
        handler.post(runnableCode);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // getProducts touches swipeContainer, so it runs on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getProducts();
                    }
                });

            }
        });
        gridCategories.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty grid counts as being at the top (0). Otherwise the first visible
                // child's top decides: -30 after scrolling 30 px disables the swipe, and 0 enables
                // it.
                int topRowVerticalPosition = (gridCategories == null || gridCategories.getChildCount() == 0) ?
                        0 : gridCategories.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending timed fetch so the handler stops reposting once the activity is
        // destroyed.
        handler.removeCallbacks(runnableCode);
    }

    public void getProducts(){
        // The spinner turns on for every fetch, timed or swiped, and processFinish turns it off.
        swipeContainer.setRefreshing(true);
        RequestParams rq = new RequestParams();
        // Sends the category name from the Intent under the key cat_id.
        rq.put("cat_id", cat_name);
        new Jawnie_Lib.AsyncAccessServer(KnowledgeBase.this, rq, KnowledgeBase.this, "get_kb", false).execute();
    }

    @Override
    public void processFinish(final String output, String tag_res) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Hidden before posting, on whichever thread delivered the reply. The parsing below runs
        // on the main looper.
        swipeContainer.setRefreshing(false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
        try {
            JSONObject jObject = new JSONObject(output);
            String status = jObject.getString("status");
            String message = jObject.getString("message");
            // Only get_kb replies are handled. ERR shows the message in an Error dialog, and SUCC
            // caches the data and rebuilds the grid.
            if(tag_res == "get_kb"){
                updating = false;
                if(status.equals("ERR")){
                    lib.showDiag("Error", message);
                }else if(status.equals("SUCC")){
                    message = message.replace("\\\"", "\"");
                    JSONArray data = jObject.getJSONArray("data");
                    SharedPreferences pref = getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // The raw data string is committed before parsing, so kb_cache changes even
                    // when a row later fails.
                    editor.putString("kb_cache", jObject.getString("data"));
                    editor.commit();
                    ArrayList<String> names = new ArrayList<>();
                    ArrayList<String> photos = new ArrayList<>();
                    ArrayList<String> prices = new ArrayList<>();
                    ArrayList<String> cat = new ArrayList<>();
                    ArrayList<String> loc = new ArrayList<>();
                    ArrayList<String> time = new ArrayList<>();
                    ArrayList<String> ids = new ArrayList<>();
                    // Every key read here must exist in every row. getString throws JSONException
                    // on the first missing one, and the Json Error dialog shows its message.
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject json = data.getJSONObject(i);
                        Log.i("DATA : ", json.getString("product_name") + " ID : " + i);
                        names.add(json.getString("product_name"));
                        photos.add(lib.URLGEN + URLDecoder.decode(json.getString("photo"), "UTF-8"));
                        prices.add(json.getString("product_price"));
                        cat.add(json.getString("category"));
                        loc.add(json.getString("location"));
                        ids.add(json.getString("product_id"));
                        time.add(json.getString("time"));
                    }
                    // product_ids changes only with the adapter, so a reply that fails half way
                    // keeps both.
                    product_ids.clear();
                    product_ids.addAll(ids);
                    KBListAdapter adapter = new KBListAdapter(KnowledgeBase.this, names, prices, cat, loc, photos, time);
                    gridCategories.setAdapter(adapter);
                    gridCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                            Intent productIntent = new Intent(KnowledgeBase.this, ViewKB.class);
                            // position indexes product_ids, which this method refilled in row
                            // order just before setting the adapter.
                            productIntent.putExtra("product_id", product_ids.get(position));
                            productIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(productIntent);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            lib.showDiag("Json Error : ", e.getMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only logs.
            e.printStackTrace();
        }
            }});

    }
}
