/*
 * Shows knowledge-base categories in a grid, first from the JSON cached in shared preferences and
 * then from the server, which onCreate asks at once and every three minutes through a self-posting
 * Handler runnable. getProducts sends the request, and processFinish, the AsyncResponse callback,
 * receives the reply. On the main thread it parses the reply, rewrites the cache, builds a new
 * KBCatsAdapter and attaches the click listener. Both load paths fill product_ids, which must stay
 * index-aligned with the adapter's rows because a click reads the id at the clicked position.
 * onDestroy must remove the runnable to end the refresh cycle.
 */
package com.fenmetia.taphao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KBCategories extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    private String client_id;
    GridView gridview;
    ListView list ;
    SearchView listProductsFilter;
    Jawnie_Lib lib;
    Runnable runnableCode;
    Handler handler;
    /**
     * Category ids in grid order; a click at position n opens the category whose id is
     * product_ids.get(n).
     */
    ArrayList<String> product_ids=new ArrayList<String>();

    boolean updating=false;
    int count=1;

    /**
     * The toolbar up arrow closes this screen, and returning true tells the framework the
     * navigation was handled.
     */
    @Override
    public boolean onSupportNavigateUp(){
        finish();

        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kb_categories);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib=new Jawnie_Lib(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // CYPHER_DATA is the preference file that also holds cats_cache, which processFinish
        // writes and the code below reads.
        SharedPreferences preferences=getSharedPreferences("CYPHER_DATA",MODE_PRIVATE);
        client_id = preferences.getString("client_id", "NONE");

        gridview = (GridView) findViewById(R.id.gridview);

        // NONE marks a missing cache, as on a first launch, so the grid stays empty until the
        // server answers.
        String products_cache=preferences.getString("cats_cache", "NONE");
        if(!products_cache.equals("NONE")){
            //get data from cache

            try{
                JSONArray kbProducts=new JSONArray(products_cache);
                ArrayList<String> itemname = new ArrayList<String>();
                ArrayList<String> photos = new ArrayList<String>();
                ArrayList<String> description = new ArrayList<String>();
                ArrayList<String> ebooks = new ArrayList<String>();
                product_ids.clear();
                for(int i=0;i<kbProducts.length();i++){
                    JSONObject p=kbProducts.getJSONObject(i);
                    itemname.add(p.getString("name"));
                    // The stored photo path is URL-decoded with UTF-8 and prefixed with
                    // lib.URLGEN; for example a stored a%20b.png becomes URLGEN followed by a
                    // b.png.
                    photos.add(lib.URLGEN+ URLDecoder.decode(p.getString("photo"),"UTF-8"));
                    description.add(p.getString("description"));
                    product_ids.add(p.getString("id"));
                    // The "ebooks" count goes into the list the adapter uses for the count label.
                    ebooks.add(p.getString("ebooks"));
                }
                // The grid built from the cache gets no click listener; only a successful server
                // reply in processFinish attaches one.
                KBCatsAdapter adapter=new KBCatsAdapter(this, itemname, photos, description, ebooks);
                gridview.setAdapter(adapter);

            }
            catch(final JSONException e){
                e.printStackTrace();

                // A malformed cache stops the loop before the adapter is set, so the grid stays
                // empty until processFinish fills it.
                Toast.makeText(this,"Error : "+e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();

            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        }

        // processFinish clears this once the categories reply is handled.
        updating=true;

        // Refresh the categories from the server now and every three minutes
        handler = new Handler();
        // The runnable re-posts itself on every run, so the request repeats every 180000 ms (three
        // minutes) until onDestroy removes it.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                getProducts();
                handler.postDelayed(runnableCode, 180000L);
            }
        };


        // post queues the first request for the next loop pass instead of waiting three minutes.
        handler.post(runnableCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the pending runnable would keep calling getProducts and re-posting itself
        // after the screen is gone.
        handler.removeCallbacks(runnableCode);
    }

    public void getProducts(){
        // No parameters are sent; the tag string passed below comes back as tag_res, and
        // processFinish acts only on the reply tagged get_kb_categories.
        RequestParams params=new RequestParams();

        //Call connector
        Jawnie_Lib.AsyncAccessServer connector=new Jawnie_Lib.AsyncAccessServer(this,params,this,"get_kb_categories",false);
        connector.execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        final String ERROR="ERR";
        final String SUCCESS="SUCC";

        // Views may only be touched on the main thread, so parsing and grid updates are posted to
        // the main looper, whatever thread delivers the reply.
        Handler h=new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply must be a JSON object with status and message fields; if either is
                    // missing, a JSONException is raised and handled at the bottom.
                    JSONObject main=new JSONObject(output);
                    String status=main.getString("status");
                    String msg=main.getString("message");

                    if(tag_res=="get_kb_categories"){
                        updating=false;
                        // A status other than ERR or SUCC changes nothing, and the grid stays as
                        // it is.
                        if(status.equals(ERROR)){
                            //If there is error, Show error dialogue

                            lib.showDiag("Error",msg);

                        }else if(status.equals(SUCCESS)){
                            msg=msg.replace("\\\"","\"");

                            JSONArray kbCats=main.getJSONArray("data");
                            SharedPreferences.Editor editor=getSharedPreferences("CYPHER_DATA",MODE_PRIVATE).edit();
                            // getString on the array value yields its JSON text, which onCreate
                            // later parses with new JSONArray; commit writes synchronously before
                            // the list is rebuilt.
                            editor.putString("cats_cache",main.getString("data"));
                            editor.commit();

                            ArrayList<String> itemname = new ArrayList<String>();
                            ArrayList<String> photos = new ArrayList<String>();
                            ArrayList<String> description = new ArrayList<String>();
                            ArrayList<String> ebooks = new ArrayList<String>();

                            // The ids are rebuilt together with the new adapter so both keep the
                            // same order and length; a reply that fails half way keeps both.
                            ArrayList<String> ids = new ArrayList<String>();
                                for(int i=0;i<kbCats.length();i++){
                                    JSONObject p=kbCats.getJSONObject(i);
                                    itemname.add(p.getString("name"));
                                    photos.add(lib.URLGEN+URLDecoder.decode(p.getString("photo"), "UTF-8"));
                                    description.add(p.getString("description"));
                                    ids.add(p.getString("id"));
                                    ebooks.add(p.getString("ebooks"));
                                }
                                product_ids.clear();
                                product_ids.addAll(ids);
                                KBCatsAdapter adapter=new KBCatsAdapter(KBCategories.this, itemname, photos, description, ebooks);
                                gridview.setAdapter(adapter);
                                // The listener reads product_ids and this reply's itemname by grid
                                // position, so both must match the adapter's rows.
                                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        Intent p=new Intent(KBCategories.this,KnowledgeBase.class);
                                        p.putExtra("id",product_ids.get(position));
                                        p.putExtra("cat_name",itemname.get(position));
                                        // NEW_TASK is required because the activity is started
                                        // from the application context rather than from this
                                        // activity.
                                        p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplicationContext().startActivity(p);
                                    }
                                });

                        }
                    }

                }catch(JSONException e){
                    // A parse failure passes the exception message to lib.showDiag and leaves the
                    // previous adapter and product_ids in place.
                    lib.showDiag("Json Error : ",e.getMessage());
                    e.printStackTrace();
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }
        });

    }


    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;
    private static final float ERROR = 7.0f;
    private float x1, x2, x3;
    private boolean init;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
}
