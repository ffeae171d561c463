/*
 * Lists the products matching the "product" argument in a pull-to-refresh ListView and opens
 * ViewHouse for a tapped row. Rows come from the server through Jawnie_Lib.AsyncAccessServer under
 * the tag get_kibanda_products. A self-reposting Runnable requests them when the view is built and
 * then every three minutes, and each swipe refresh and each search submit also sends a request.
 * Every reply lands in processFinish, which caches the raw data array, rebuilds the adapter and
 * swaps in product_ids. Separate methods obtain a picture from the camera or the gallery, and
 * onActivityResult and onRequestPermissionsResult pass the resulting bitmap to add_image.
 */
package com.fenmetia.taphao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AsyncResponse of every request it starts, so each server reply comes back to
 * processFinish with the tag the request was made under.
 */
public class KibandaProducts extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Set together by add_image: the latest picked bitmap, and a flag that a picture was picked.
     */
    Bitmap profPicBTMP;
    boolean change_profile = false;
    Jawnie_Lib lib;
    ListView list;
    String status_flag;
    private EditText txtFull_Name, txtCounty, txtPassword, txtPhone, txtEmail, txtInterests, txtDOB;
    private RadioGroup rdGrGender;
    private RadioButton rdMale, rdFemale;
    private Button btnUpdateProfile;
    private String userChoosenTask;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult: 0 for the
     * camera, 1 for the gallery.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Parallel to the adapter rows: index i holds the id of row i, so on every successful load it
     * is replaced, with the new rows, by the ids gathered in the loop that builds the row lists.
     */
    ArrayList<String> product_ids = new ArrayList<>();
    private String Full_Name,Gender,County,Phone,Email,Interests,Password,DOB;
    private SensorManager mSensorManager;
    private float x1, x2, x3;
    private static final float ERROR = 7f;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private boolean init;
    SearchView listProductsFilter;
    TextView lblName, lblBalance, lblStatus;
    public String client_id;
    private Sensor mAccelerometer;
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    Runnable runnableCode;
    Handler handler;
    SwipeRefreshLayout swipeContainer;
    String client_name;
    ImageView profile_pic;
    /**
     * True from view creation until a get_kibanda_products reply is handled.
     */
    boolean updating = false;
    /**
     * Value of the "product" fragment argument, or null when there are no arguments. It is sent
     * with timed and swipe fetches, and with searches only when a client id is stored.
     */
    String product;
    public KibandaProducts() {
        // Required empty public constructor
    }
    int count = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trending_products, container, false);
        if (getArguments() != null) {
            product = getArguments().getString("product");
        }

        lib = new Jawnie_Lib(getContext());
        // Falls back to the literal "NONE" when no client id is stored, and the search listener
        // tests for exactly that value.
        client_id = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString("client_id", "NONE");
        list = (ListView) view.findViewById(R.id.list);
        listProductsFilter = (SearchView) view.findViewById(R.id.listProductsFilter);
        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search sends the query, plus client and product only when a client id is
                // stored. Its reply replaces the list like any fetch, until the next timed fetch,
                // which carries no search term, replaces it again.
                RequestParams rq = new RequestParams();
                rq.put("search", query);
                if(!client_id.equals("NONE")){
                    rq.put("client", client_id);
                    rq.put("product", product);
                }
                // The spinner starts here, and processFinish hides it when the reply arrives.
                swipeContainer.setRefreshing(true);
                new Jawnie_Lib.AsyncAccessServer(KibandaProducts.this, rq, getActivity(), "get_kibanda_products", false).execute();
                // Returning false leaves the SearchView to run its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        String data = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE).getString("products_cache", "NONE");
        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        updating = true;
        // Created in onCreateView, which runs on the main thread, so the Runnable below and each
        // fetch it starts run there.
        handler = new Handler();
        // Reposts itself after each fetch, so one post keeps a fetch running every 180000 ms (3 x
        // 60 x 1000) on this handler's thread until onDestroyView removes it.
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
                // Here getProducts runs on a new background thread. The spinner started by the
                // swipe gesture stays on until processFinish turns it off.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getProducts();
                    }
                }).start();
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is allowed only when row 0 is visible and its top edge sits at
                // 0, so a downward drag further down the list scrolls it instead of refreshing.
                if (firstVisibleItem == 0 && listIsAtTop()) {
                    swipeContainer.setEnabled(true);
                } else {
                    swipeContainer.setEnabled(false);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timed fetch. A reply already in flight can still reach processFinish after
        // this, which is why that method checks getActivity.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * True for an empty list. Otherwise it is true only when the first child's top is exactly 0; a
     * first row scrolled 12 px up has top -12 and gives false.
     */
    private boolean listIsAtTop()   {
        if(list.getChildCount() == 0) return true;
        return list.getChildAt(0).getTop() == 0;
    }
    /**
     * Asks for the products of product with no search term or client. The reply returns to
     * processFinish under the same tag.
     */
    public void getProducts(){
        RequestParams rq = new RequestParams();
        rq.put("product", product);
        new Jawnie_Lib.AsyncAccessServer(KibandaProducts.this, rq, getContext(), "get_kibanda_products", false).execute();
    }

    private void onCaptureImageResult(Intent data) {
        // The camera result carries only a small thumbnail in the data extra. It is
        // JPEG-compressed at quality 90 and written to the external storage root, named by
        // System.currentTimeMillis() plus ".jpg".
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            // The inner finally closes the stream even when write fails. Any failure is only
            // logged, and the thumbnail is still passed to add_image.
            try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        add_image(thumbnail);
    }
    private void onSelectFromGalleryResult(Intent data) {
        // bm stays null when the result has no Intent or the image cannot be read, and add_image
        // still receives it.
        Bitmap bm=null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        add_image(bm);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are ignored; otherwise the request code picks the
        // handler.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Change profile picture");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The permission check runs on every choice. When it returns false, only
                // userChoosenTask is recorded, so onRequestPermissionsResult can start that task
                // once permission is granted.
                boolean result= Utility.checkPermission(getContext());

                if (items[item].equals("Take Photo")) {
                    userChoosenTask ="Take Photo";
                    if(result)
                        cameraIntent();

                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask ="Choose from Library";
                    if(result)
                        galleryIntent();

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Stores the bitmap and marks the picture changed before showing it in profile_pic. Nothing in
     * this class sets change_profile back to false.
     */
    private void add_image(Bitmap bm){
        profPicBTMP = bm;
        change_profile = true;
        profile_pic.setImageBitmap(bm);
    }

    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Acts only on request code 123, and only when the first permission in the result was
        // granted. It then starts whichever task the dialog recorded.
        if (requestCode == 123) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (userChoosenTask.equals("Take Photo"))
                    cameraIntent();
                else if(userChoosenTask.equals("Choose from Library"))
                    galleryIntent();
            }
        }
    }
    @Override
    public void processFinish(final String output, String tag_res) {
        // The list work is posted to the main looper so it runs on the UI thread whichever thread
        // calls processFinish. The spinner is hidden before that post, on the calling thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        swipeContainer.setRefreshing(false);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return; // the screen was left before the reply
                try {
                    JSONObject jObject = new JSONObject(output);
                    String status = jObject.getString("status");
                    String message = jObject.getString("message");
                    // Only replies carrying the get_kibanda_products tag are handled. ERR shows
                    // the server message in a dialog, SUCC rebuilds the list, and any other status
                    // changes nothing but updating.
                    if(tag_res == "get_kibanda_products"){
                        updating = false;
                        if(status.equals("ERR")){
                            lib.showDiag("Failed to get products", message);
                        }else if(status.equals("SUCC")){
                            message = message.replace("\\\"", "\"");
                            JSONArray data = jObject.getJSONArray("data");
                            // The raw data array string is committed to products_cache before any
                            // row is parsed, so the cache is updated even if a later row fails.
                            SharedPreferences pref = getActivity().getApplication().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("products_cache", jObject.getString("data"));
                            editor.commit();
                            ArrayList<String> names = new ArrayList<>();
                            ArrayList<String> photos = new ArrayList<>();
                            ArrayList<String> prices = new ArrayList<>();
                            ArrayList<String> cat = new ArrayList<>();
                            ArrayList<String> loc = new ArrayList<>();
                            ArrayList<String> time = new ArrayList<>();
                            ArrayList<String> rating = new ArrayList<>();
                            ArrayList<String> ids = new ArrayList<>();
                            // Every row must hold every key read below. getString throws
                            // JSONException on the first missing key, which abandons the loop,
                            // keeps the old adapter and shows the Json Error dialog.
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json = data.getJSONObject(i);
                                Log.i("DATA : ", json.getString("product_name") + " ID : " + i);
                                names.add(json.getString("product_name"));
                                // A photo URL is lib.URLGEN followed by the URL-decoded photo
                                // field; for example "img%2Fa%20b.jpg" becomes URLGEN + "img/a
                                // b.jpg".
                                photos.add(lib.URLGEN + URLDecoder.decode(json.getString("photo"), "UTF-8"));
                                prices.add(json.getString("product_price"));
                                cat.add(json.getString("category"));
                                loc.add(json.getString("location"));
                                ids.add(json.getString("product_id"));
                                time.add(json.getString("time"));
                                rating.add(json.getString("rating"));
                            }
                            // The lists go to CustomListAdapter in the order names, prices,
                            // category, location, photos, time, rating. All have the same length,
                            // so index i is one row in each.
                            CustomListAdapter adapter = new CustomListAdapter(getActivity(), names, prices, cat, loc, photos, time, rating);
                            list.setAdapter(adapter);
                            product_ids = ids;
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                    Intent productIntent = new Intent(getActivity(), ViewHouse.class);
                                    // position indexes product_ids, which holds the ids gathered
                                    // in the same loop and order as the adapter rows.
                                    productIntent.putExtra("product_id", product_ids.get(position));
                                    productIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getContext().startActivity(productIntent);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // Any JSON failure, from the reply itself or from a row, is shown to the user
                    // with the parser's message.
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch only logs.
                    e.printStackTrace();
                }
            }
        });

    }
}
