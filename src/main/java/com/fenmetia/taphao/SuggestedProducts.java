/*
 * Shows a list of suggested products that refreshes itself and can be searched, with
 * profile-picture capture code alongside. onCreateView first fills the ListView from a JSON string
 * cached in the CYPHER_DATA preferences, then starts a Handler loop that calls getProducts, and a
 * submitted search sends the same "get_products_suggested" request with a search term. Every reply
 * comes back through processFinish, which runs on the main thread, caches suggestion results when
 * the search box is empty, rebuilds the adapter from parallel per-field lists and maps item clicks
 * to product_ids by position. The image methods route camera and gallery results through
 * onActivityResult into add_image, which stores the bitmap and sets change_profile.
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
import android.support.v4.app.FragmentActivity;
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
import android.widget.GridView;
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
 * Acts as the AsyncResponse of every request it starts, so all replies land in processFinish; the
 * periodic refresh and a search share one tag, so their replies are handled the same way.
 */
public class SuggestedProducts extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    /**
     * Set by add_image once a new picture is chosen; nothing in this class resets it.
     */
    boolean change_profile = false;
    ImageView profile_pic;
    private String userChoosenTask;
    /**
     * Request codes passed to startActivityForResult and read back in onActivityResult to tell a
     * camera result (0) from a gallery pick (1).
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    Bitmap profPicBTMP;
    RadioGroup rdGrGender;
    RadioButton rdFemale, rdMale;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private EditText txtFull_Name,txtInterests;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtPhone,txtCounty;
    private EditText txtDOB;
    private Sensor mAccelerometer;
    private SensorManager mSensorManager;

    private Button btnUpdateProfile;

    private float x1, x2, x3;
    private static final float ERROR = 7.0f;

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7f;

    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;
    private String Full_Name;
    private String Email;
    private String Password;
    private String Phone;
    private String Gender;
    private String DOB;
    private String Interests;
    private String County;
    Jawnie_Lib lib;
    /**
     * Read in onCreateView from CYPHER_DATA, and "NONE" when no client is stored; a search then
     * leaves the client field out, but getProducts sends the value as it is.
     */
    public String client_id;
    /**
     * Product ids in the same order as the adapter rows, so row position i maps to
     * product_ids.get(i).
     */
    ArrayList<String> product_ids = new ArrayList<String>();
    /**
     * True from onCreateView until the first reply tagged get_products_suggested; processFinish
     * clears it whatever the status.
     */
    boolean updating = false;
    int count = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private boolean init;
    TextView lblName, lblBalance, lblStatus;
    SwipeRefreshLayout swipeContainer;
    ListView list;
    SearchView listProductsFilter;
    String status_flag, client_name;
    Runnable runnableCode;
    Handler handler;
    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_suggested_products, container, false);
        // lib supplies URLGEN, the prefix put before each photo path, and showDiag, which
        // processFinish calls with error texts.
        lib = new Jawnie_Lib(getContext());

        client_id = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE)
                .getString("client_id", "NONE");
        list = (ListView) rootView.findViewById(R.id.list);
        listProductsFilter = (SearchView) rootView.findViewById(R.id.listProductsFilter);
        listProductsFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // A search sends the typed text as "search" and, when a client is known, its id as
                // "client"; the reply is handled exactly like a refresh reply.
                RequestParams pms = new RequestParams();
                pms.put("search", s);
                if (!client_id.equals("NONE")) {
                    pms.put("client", client_id);
                }
                Jawnie_Lib.AsyncAccessServer invokeServer = new Jawnie_Lib.AsyncAccessServer(SuggestedProducts.this, pms, getActivity(), "get_products_suggested", false);
                invokeServer.execute();
                // Returning false lets the SearchView also perform its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone sends nothing; only a submitted query reaches the server.
                return false;
            }
        });
        String products_loaded = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE)
                .getString("products_cache_suggested", "NONE");
        // The cache is parsed only when an earlier reply stored one; every entry needs all eight
        // keys, or a JSONException stops the parse before any adapter is set.
        if (!products_loaded.equals("NONE")) {
            try {
                JSONArray data = new JSONArray(products_loaded);
                ArrayList<String> product_names_array;
                ArrayList<String> product_price_array;
                ArrayList<String> product_category_array;
                ArrayList<String> product_time_array, product_rating_array;
                ArrayList<String> product_location_array;
                // Eight parallel lists, one per field: entry i of each list describes the same
                // product, and CustomListAdapter takes them in this order.
                ArrayList<String> product_photo_array = new ArrayList<String>();
                product_names_array = new ArrayList<String>();
                product_price_array = new ArrayList<String>();
                product_category_array = new ArrayList<String>();
                product_rating_array = new ArrayList<String>();
                product_time_array = new ArrayList<String>();
                product_location_array = new ArrayList<String>();
                // Cleared first so ids from an earlier view do not shift positions; the loop then
                // appends one id per cached entry.
                product_ids.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json_data = data.getJSONObject(i);
                    product_names_array.add(json_data.getString("product_name"));
                    // The photo becomes lib.URLGEN followed by the URL-decoded field, e.g. a
                    // stored "my%20house.jpg" becomes URLGEN + "my house.jpg".
                    product_photo_array.add(lib.URLGEN + URLDecoder.decode(json_data.getString("photo"), "UTF-8"));
                    product_price_array.add(json_data.getString("product_price"));
                    product_category_array.add(json_data.getString("category"));
                    product_location_array.add(json_data.getString("location"));
                    product_ids.add(json_data.getString("product_id"));
                    product_time_array.add(json_data.getString("time"));
                    product_rating_array.add(json_data.getString("rating"));
                }
                CustomListAdapter adapter = new CustomListAdapter(getActivity(), product_names_array, product_price_array, product_category_array, product_location_array, product_photo_array, product_time_array, product_rating_array);
                // Rows built from the cache have no item-click handler yet; processFinish sets one
                // when a reply is shown.
                list.setAdapter(adapter);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        updating = true;
        // new Handler() binds to the current thread's Looper; onCreateView runs on the main
        // thread, so every refresh run is posted there.
        handler = new Handler();
        // Each run reposts itself, so the first post below starts a chain that fetches every
        // 180000 ms (3 minutes) until onDestroyView removes it. The first fetch happens at once.
        runnableCode = new Runnable() {
            @Override
            public void run() {
                // Refresh the suggestions every three minutes
                getProducts();
                handler.postDelayed(runnableCode, 180000);
            }

        };
        handler.post(runnableCode);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
                                     @Override
                                     public void onScrollStateChanged(AbsListView absListView, int i) {

                                     }

                                     @Override
                                     public void onScroll(AbsListView view, int first, int visible, int total) {
                                     }
                                 }
        );
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes only pending runs; a request already sent still calls processFinish later.
        handler.removeCallbacks(runnableCode);
    }

    /**
     * Asks for suggestions for client_id under the client_suggested key; the refresh chain calls
     * it, and the reply is handled in processFinish.
     */
    public void getProducts() {
        RequestParams pms = new RequestParams();
        pms.put("client_suggested", client_id);
        Jawnie_Lib.AsyncAccessServer invokeServer = new Jawnie_Lib.AsyncAccessServer(SuggestedProducts.this, pms, getContext(), "get_products_suggested", false);
        invokeServer.execute();
    }

    private void onCaptureImageResult(Intent data) {
        // With ACTION_IMAGE_CAPTURE and no output target set, the camera returns a small thumbnail
        // as the "data" extra, and that thumbnail is the bitmap used here.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Compressed to JPEG at quality 90 in memory, then written to the external storage root
        // under a name made of the current time in milliseconds.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            // finally closes the stream even if write throws; create or write failures are only
            // logged, and the thumbnail is shown either way.
            try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        add_image(thumbnail);
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {

        // bm stays null when no Intent came back or the image can't be read, and add_image is
        // still called with it.
        Bitmap bm = null;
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
        // Cancelled or failed pickers are ignored; only RESULT_OK results are dispatched by
        // request code.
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
                // The check runs for every item, Cancel included; when it returns false no picker
                // starts here, and onRequestPermissionsResult uses the userChoosenTask saved below
                // to start it later.
                boolean result = Utility.checkPermission(getContext());
                if (items[item].equals("Take Photo")) {
                    userChoosenTask = "Take Photo";
                    if (result)
                        cameraIntent();
                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask = "Choose from Library";
                    if (result)
                        galleryIntent();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void cameraIntent() {
        // No output target is set, so onCaptureImageResult receives only the thumbnail extra.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void add_image(Bitmap photo) {
        // Holds the latest choice, which is null after a failed gallery read.
        profPicBTMP = photo;
        change_profile = true;
        profile_pic.setImageBitmap(photo);
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lists apps able to return an image; the pick comes back under SELECT_FILE.
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A grant under request code 123 resumes the choice saved by selectImage; an empty or
            // denied result does nothing.
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if (userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
            }
        }
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Replies can arrive off the main thread while views may only be touched on it, so all
        // handling is posted to the main Looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            public void run() {
                if (getActivity() == null) return; // the screen was left before the reply
                try {
                    JSONObject jo = new JSONObject(output);
                    // Both status and message are required; a missing key throws and shows the
                    // "Json Error" text instead.
                    String status = jo.getString("status");
                    String message = jo.getString("message");
                    if (tag_res == "get_products_suggested") {
                        // Cleared for ERR, SUCC and any other status alike; a status other than
                        // ERR or SUCC changes nothing else.
                        updating = false;
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!!", message);
                        } else if (status.equals("SUCC")) {
                            message = message.replace("\\\"", "\"");
                            // data must be a JSON array whose elements carry the same eight keys
                            // as the cached form.
                            JSONArray data = jo.getJSONArray("data");
                            SharedPreferences pref = getActivity().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // The raw "data" array is cached as a string, which onCreateView
                            // parses on the next start. It is written before parsing, so a
                            // malformed entry is still cached. A search's reply (the search box
                            // holds text) is not the suggestions: not cached.
                            if(listProductsFilter.getQuery().length() == 0) editor.putString("products_cache_suggested", jo.getString("data"));
                            // commit writes synchronously, so the stored cache is in place before
                            // the list is rebuilt.
                            editor.commit();
                            ArrayList<String> product_names_array;
                            ArrayList<String> product_price_array;
                            ArrayList<String> product_category_array;
                            ArrayList<String> product_time_array, product_rating_array;
                            ArrayList<String> product_location_array;
                            ArrayList<String> product_photo_array;
                            product_names_array = new ArrayList<String>();
                            product_photo_array = new ArrayList<String>();
                            product_price_array = new ArrayList<String>();
                            product_category_array = new ArrayList<String>();
                            product_rating_array = new ArrayList<String>();
                            product_time_array = new ArrayList<String>();
                            product_location_array = new ArrayList<String>();
                            // The ids are rebuilt together with the adapter rows and replace
                            // product_ids only with them, which keeps click position i lined up.
                            ArrayList<String> ids = new ArrayList<String>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json_data = data.getJSONObject(i);
                                // Logs each name with its row position, which is also its index in
                                // product_ids.
                                Log.i("DATA : ", json_data.getString("product_name") + " ID : " + i);
                                product_names_array.add(json_data.getString("product_name"));
                                product_photo_array.add(lib.URLGEN + URLDecoder.decode(json_data.getString("photo"), "UTF-8"));
                                product_price_array.add(json_data.getString("product_price"));
                                product_category_array.add(json_data.getString("category"));
                                product_location_array.add(json_data.getString("location"));
                                ids.add(json_data.getString("product_id"));
                                product_time_array.add(json_data.getString("time"));
                                product_rating_array.add(json_data.getString("rating"));
                            }
                            CustomListAdapter adapter = new CustomListAdapter(getActivity(), product_names_array, product_price_array, product_category_array, product_location_array, product_photo_array, product_time_array, product_rating_array);
                            // The adapter and product_ids are swapped in the same main-thread run,
                            // so a click never sees one without the other.
                            list.setAdapter(adapter);
                            product_ids = ids;
                            // Set again on every successful reply; the listener reads the field
                            // product_ids at click time, so it uses the latest list.
                            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    Intent showProductDetails = new Intent(getActivity(), ViewHouse.class);
                                    showProductDetails.putExtra("product_id", product_ids.get(i));
                                    // Opens ViewHouse for the clicked row, passing its id as the
                                    // product_id extra.
                                    showProductDetails.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getContext().startActivity(showProductDetails);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // Any malformed reply, including one product missing a key, ends here and the
                    // list keeps its previous adapter.
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
