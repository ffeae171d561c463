/*
 * Shows one knowledge-base book fetched from the server and lets the user buy it, add it to a
 * library or share its title. onCreate reads the stored client id and the product_id extra, then
 * get_book sends a get_kbs request. Every server reply comes back through processFinish, which
 * switches to the main thread and branches on the request tag and the reply's status field. A
 * get_kbs reply either fills the image, title and WebView body or, with status PURCHASE, offers a
 * purchase whose success triggers a fresh get_kbs. The proceed flag, set once the content loads or
 * a purchase succeeds, gates the add-to-library button.
 */
package com.fenmetia.taphao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Acts as the AsyncResponse handed to each AsyncAccessServer request it starts, so every reply for
 * this screen arrives in processFinish.
 */
public class ViewKB extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    ImageView topView;
    // === UPLOAD ===========
    private Button btnSelect;
    private Button btnRateProductView;
    Button btnCallSeller;
    private ImageView ivImage ;
    private String userChoosenTask ;
    private String client_id;
    private int REQUEST_CAMERA = 0;
    private int SELECT_FILE = 1 ;

    //SCroll
    LinearLayout l_scroll ;
    ArrayList<String> cList = new ArrayList<>();

    /**
     * Photo list whose indexes the long-press handlers in addImagesToLayout use for editing and
     * deleting; those handlers read this field, not the list passed in, so the two must be the
     * same list for positions to line up.
     */
    private ArrayList<HousePhotos> houses ;
    HousePhotos currentPhoto;
    private Button btnShareBook;
    private Button btnAddToMyLibrary;
    private String prompt;
    TextView txtTitle;
    WebView wbBody;
    TextView txtBody;
    String product_id;

    @Override
    public boolean onSupportNavigateUp(){
        // Finishing here makes the toolbar's up arrow close this screen and return to whatever
        // started it.
        finish();
        return true;
    }

    Jawnie_Lib lib;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_kb);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lib = new Jawnie_Lib(this);
        //Initialize view
        topView = (ImageView)findViewById(R.id.imgViewProduct);
        txtTitle = (TextView) findViewById(R.id.txtTitleView);
        txtBody = (TextView)findViewById(R.id.txtBody);

        btnShareBook = (Button)findViewById(R.id.btnShareBook);
        btnAddToMyLibrary = (Button)findViewById(R.id.btnAddToMyLibrary);

        // Same CYPHER_DATA preferences the dashboard reads; when no client id is stored the
        // fallback NONE is used and is sent as-is in every later request.
        SharedPreferences settings = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        client_id = settings.getString("client_id", "NONE");

        btnShareBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is built from whatever title is on screen at tap time, so before
                // get_kbs succeeds it carries the layout's initial text.
                String sharemsg =  txtTitle.getText().toString()+" - eBooks on Farm Hub. Download to read : https://play.google.com/store/apps/details?id=com.example.farmhub" ;
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Farm Hub eBooks");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharemsg);

                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }

             });

        wbBody = (WebView)findViewById(R.id.wbBody);


        // The caller must pass a product_id extra; without it getStringExtra returns null and
        // toString throws a NullPointerException inside onCreate.
        product_id = getIntent().getStringExtra("product_id").toString();

        btnAddToMyLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // proceed stays false until a get_kbs or buy_book reply with status SUCC arrives,
                // so a tap before the book loads or while it is unpaid only shows a dialog.
                if(!proceed){
                    lib.showDiag("Oops!", "The book is not yours yet :-)");
                } else {
                    RequestParams params = new RequestParams();
                    params.put("product_id", product_id);
                    params.put("client", client_id);
                    // The reply returns through processFinish under the add_library tag.
                    new Jawnie_Lib.AsyncAccessServer(ViewKB.this, params, ViewKB.this, "add_library", true).execute();
                }
            }
        });

        // The first fetch is sent only after product_id and client_id are read, because get_book
        // puts both into the request.
        get_book();

        // startService on a service that is already running does not create a second instance; it
        // delivers another start command, so reopening this screen is harmless to the service.
        Intent service = new Intent(this, NotifyingDailyService.class);
        getApplicationContext().startService(service);

    }

    /**
     * Requests the book under the get_kbs tag; it runs on create and again after a successful
     * purchase so the content is fetched once the book is owned.
     */
    public void get_book(){
        RequestParams params = new RequestParams();
        params.put("product_id", product_id);
        params.put("client", client_id);

        new Jawnie_Lib.AsyncAccessServer(this, params, this, "get_kbs", true).execute();
    }


    /**
     * One callback for every request this screen makes; the work is posted to the main looper
     * because it updates views and shows dialogs. status and message are read before any
     * branching, so a reply missing either key ends in the JSON error dialog whatever its tag.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject serverResp = new JSONObject(output);
                    String status = serverResp.getString("status");
                    String message = serverResp.getString("message");
                    // Each branch is chosen by the tag given when the request was sent; a status
                    // other than ERR or SUCC falls through to the later tag checks, which do not
                    // match, so nothing happens.
                    if(tag_res == "add_library"){
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed to add the book", message);
                            return;
                        }if (status.equals("SUCC")) {
                            lib.showDiag("Book Added", message);
                            return;
                        }
                    }

                    if(tag_res == "buy_book"){
                        if (status.equals("ERR")) {
                            lib.showDiag("Oops!!", message);
                            return;
                        }if (status.equals("SUCC")) {
                            lib.showDiag("Book Purchased", message);
                            // get_book reloads the book, while proceed is set here at once so
                            // add-to-library works even before that reload's reply arrives.
                            get_book();
                            proceed = true;
                            return;
                        }
                    }

                    if(tag_res == "get_kbs"){
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed To Save Product", message);
                            return;
                        }

                        // A PURCHASE reply carries a prompt text; Yes sends buy_book with the id
                        // under the key product, No only shows a toast, and the content stays
                        // unloaded either way until a later get_kbs returns SUCC.
                        if(status.equals("PURCHASE")){
                            prompt = serverResp.getString("prompt");
                            new AlertDialog.Builder(ViewKB.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                                    .setTitle("Buy Book?")
                                    .setMessage(prompt)

                                    // Specifying a listener allows you to take an action before dismissing the dialog.
                                    // The dialog is automatically dismissed when a dialog button is clicked.
                                    .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            RequestParams params = new RequestParams();
                                            params.put("product", product_id);
                                            params.put("client", client_id);
                                            new Jawnie_Lib.AsyncAccessServer(ViewKB.this, params, ViewKB.this, "buy_book", true).execute();
                                        }
                                    })

                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Toast.makeText(ViewKB.this, "Not Proceeding" , Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }

                        if (status.equals("SUCC")) {
                            // Glide is bound to the application context, so this load follows the
                            // application lifecycle rather than this activity's. The photo field
                            // is URL-decoded and appended to lib.URLGEN, for example a value
                            // a%2Fb.jpg becomes URLGEN followed by a/b.jpg.
                            Glide.with(getApplicationContext())
                                    .load(lib.URLGEN + URLDecoder.decode(serverResp.getString("photo"), "UTF-8"))
                                    .placeholder(R.drawable.market_stand)
                                    .into(topView);
                            txtTitle.setText(serverResp.getString("product_name"));

                            // The body HTML is first filtered through Jsoup's relaxed whitelist,
                            // then parsed again and reshaped by WebHelper before it is displayed.
                            String body_html = Jsoup.clean(serverResp.getString("body"), Whitelist.relaxed());
                            String html_feed = WebHelper.docToBetterHTML(Jsoup.parse(body_html),getApplicationContext());
                            wbBody.getSettings().setJavaScriptEnabled(true);

                            // Both the base URL and the history URL are empty; the trimmed markup
                            // is given as UTF-8 text/html.
                            wbBody.loadDataWithBaseURL("", html_feed.trim(), "text/html",  "UTF-8", "");
                            wbBody.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                            proceed = true;
                            RequestParams params = new RequestParams();
                            params.put("article", product_id);
                            params.put("client", client_id);
                            // Records a view of the article; its reply reaches processFinish under
                            // add_kb_view, which no branch handles, so only a reply that fails to
                            // parse has any visible effect.
                            new Jawnie_Lib.AsyncAccessServer(ViewKB.this, params, ViewKB.this, "add_kb_view", false).execute();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply or a missing key in any branch ends here and is shown to
                    // the user as a dialog.
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // URLDecoder.decode declares this exception, but UTF-8 is always supported, so
                    // only the stack trace is printed.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears l_scroll and adds one card per photo, each holding an image 290 pixels high above a
     * centred label inside a 300 by 350 pixel CardView with 10 pixel margins. A photo held as a
     * Bitmap is shown directly; otherwise Glide loads its URL, using the placeholder drawable as
     * the error image as well.
     */
    private void addImagesToLayout(ArrayList<HousePhotos> houseList) {
        //Empty the layout
        l_scroll.removeAllViews();
        //Repopulate the layout
        for (int x = 0; x < houseList.size(); x++){
            HousePhotos hp = houseList.get(x);
            if(hp.getFlag() == "DELETE"){ } else {
            TextView photo_label = new TextView(this);

            photo_label.setText(hp.getHouseTag());
            final CardView photo_card = new CardView(this);
            ImageView iv = new ImageView(this);
            if(hp.getHousePhoto() != null){
                iv.setImageBitmap(hp.getHousePhoto());
            } else {
                Glide.with(this)
                        .load(hp.getImgURL())
                        .placeholder(R.drawable.market_stand)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.market_stand)
                        .dontTransform()
                        .into(iv);
            }

            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 290);
            iv.setLayoutParams(llp);

            ViewGroup.LayoutParams lytparam = new ViewGroup.LayoutParams(300, 350);

            LinearLayout lvl = new LinearLayout(this);
            lvl.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams frame_param = new FrameLayout.LayoutParams(300, 350);
            frame_param.setMargins(10, 10, 10, 10);
            photo_card.setLayoutParams(frame_param);
            photo_card.setRadius(2.0f);
            photo_card.setPadding(5, 5, 5, 5);

            photo_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            photo_label.setTextColor(Color.BLACK);
            photo_label.setPadding(5, 5, 5, 5);
            photo_label.setGravity(Gravity.CENTER);

            //Add image to view

            lvl.addView(iv);
            lvl.addView(photo_label);

            photo_card.addView(lvl);

            // Final copy of x, which the anonymous listeners need; it indexes the houses field
            // rather than houseList.
            final int position = x;
            photo_card.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Toast.makeText(ViewKB.this, "You clicked on me : "+houses.get(position).getHouseTag(),  Toast.LENGTH_SHORT).show();
                    final PopupMenu popup = new PopupMenu(ViewKB.this, v);
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Toast.makeText(ViewKB.this, "You Clicked : " + item.getTitle()+" ID : "+position , Toast.LENGTH_SHORT).show();
                            // Menu items are matched by their title text, so these strings must
                            // equal the titles defined in popup_menu.
                            if(item.getTitle().equals("Edit Title")){
                                // Set up the input
                                final EditText txtTag = new EditText(ViewKB.this);
                                txtTag.setHint("e.g Balcony, Kitchen");

                                txtTag.setText(houses.get(position).getHouseTag());

                                new AlertDialog.Builder(ViewKB.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                                        .setTitle("Edit Picture Title")
                                        .setMessage("Which part of the house is this omera?")
                                        .setView(txtTag)
                                        .setPositiveButton("Set Name", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            //Edit the item
                                            String newTag = txtTag.getText().toString();
                                            // The tag is changed locally first; the server is told
                                            // only when the photo has a database id, and the cards
                                            // are rebuilt either way so the new label shows.
                                            houses.get(position).setHouseTag(newTag);

                                            if(houses.get(position).getDBID() != null){
                                                RequestParams params = new RequestParams();
                                                params.put("photo_id", houses.get(position).getDBID());
                                                params.put("photo_name", newTag);
                                                new Jawnie_Lib.AsyncAccessServer(ViewKB.this, params, ViewKB.this, "edit_photo", true).execute();
                                            }
                                            addImagesToLayout(houses);
                                            }
                                        }).show();
                            }

                            if(item.getTitle().equals("Delete Photo")){
                                // Removing shifts every later photo down one index; rebuilding the
                                // cards right after gives each card a position that matches its
                                // new index.
                                HousePhotos removed = houses.remove(position);

                                if(removed.getDBID() != null){
                                    RequestParams rParams = new RequestParams();
                                    rParams.put("photo_id", removed.getDBID());
                                    new Jawnie_Lib.AsyncAccessServer(ViewKB.this, rParams, ViewKB.this, "delete_photo", true).execute();
                                }

                                addImagesToLayout(houses);
                            }

                            return true;
                        }
                    });
                    popup.show();
                    Log.i("KbView", "We have removed all");
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });

            // The card's view id comes from the house id, or from the database id when the house
            // id is null; whichever is used must be a decimal integer string or parseInt throws
            // NumberFormatException.
            if(hp.getHouseID() == null){
                photo_card.setId(Integer.parseInt(hp.getDBID()));
            } else {
                photo_card.setId(Integer.parseInt(hp.getHouseID()));
            }

            //Add view to layout
            l_scroll.addView(photo_card);
            }
        }
    }

    Intent callIntent;
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 1 is answered here: when the permission is granted, the stored callIntent
        // is started, and a denied or cancelled request, with empty grantResults, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ViewKB.this.startActivity(callIntent);

                } else {
                    return;
                }
                return;
            }
        }
    }

/**
 * Whether the user may add the book to a library; it starts false and is only ever set to true.
 */
private boolean proceed = false;
}
