/*
 * Lets a signed-in client enter a house listing with a name, price, category, availability,
 * location, contact and up to three photos, then stores it in a local SQLite database as a pending
 * row for a background sync service. onCreate first requires a location permission. Once it is
 * held, onCreate reads the client id from the "CYPHER_DATA" preferences, wires the views, fills
 * the category spinner from a cached JSON array and asks the server for a fresh list, whose reply
 * arrives in processFinish. Photos come from the camera or gallery through onActivityResult and
 * are kept in the houses list. addImagesToLayout redraws that list as cards, where a long press
 * edits a photo's tag or removes it. Saving inserts the listing and one product_pics row per
 * photo, clears the form and starts SyncData.
 */
package com.fenmetia.taphao;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddHouse extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    private Button btnSelect;
    private ImageView ivImage;
    /**
     * Helper created in onCreate after the permission check, and used here for dialogs (showDiag),
     * server calls (AsyncAccessServer) and bitmap encoding (getStringImage).
     */
    Jawnie_Lib lib;
    CardView crdAddPhoto;
    /**
     * Remembers which photo source the user last picked in selectImage, so the request-code 123
     * branch of onRequestPermissionsResult can resume that action after a grant.
     */
    private String userChoosenTask;
    LinearLayout l_scroll;
    /**
     * Photos chosen for the listing being entered, in display order. The add-photo card stops at 3
     * entries, each item's HouseID is the list size at the moment it was added, and clearControls
     * empties it after a save.
     */
    private ArrayList<HousePhotos>houses;
    /**
     * The photo most recently built by add_image; the same object is also the last item appended
     * to houses.
     */
    HousePhotos currentPhoto;
    Button btnSaveHouse;
    public EditText txtProductName, txtPrice, txtPer, txtDescription,
    txtSize ,txtCategory, txtAvailability, txtLocation, txtContact;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the place
     * picker result uses the literal 100 instead.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Set by setImageUri to the absolute path of the file it names.
     */
    private String imgPath;
    /**
     * Form values are copied from the views when Save is pressed; longitude and latitude are also
     * written by the place picker result, and client_id comes from preferences in onCreate.
     */
    public String product_name, category, availability, address, contact,
    product_price, per, size, description, latitude, longitude, client_id;


    /**
     * Its first entry is always the "SELECT CATEGORY" placeholder, so real categories start at
     * position 1.
     */
    Spinner spinCategory;
    /**
     * The toolbar's Up arrow simply closes this screen, returning to whatever activity lies below
     * it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both the thread and VM policies detect every check StrictMode offers, but the only
        // penalty is a log entry, so violations never crash the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_add_house);

        // The toolbar must be installed as the action bar before getSupportActionBar below, which
        // reads the bar set here.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //check for permissions
        LocationManager locProvider = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The rest of onCreate (views, listeners, categories, login check) only runs when fine or
        // coarse location is already granted. If neither is granted, this launch only asks for the
        // permission, and a grant recreates the screen (see onRequestPermissionsResult).
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ContextCompat.checkSelfPermission(AddHouse.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // True when the user has turned the request down before, so an explanation dialog
                // comes first and the request is only sent from its Yes button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(AddHouse.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Show an explanation to the user before requesting the permission again.



                    AlertDialog.Builder builder = new AlertDialog.Builder(AddHouse.this);
                    builder.setCancelable(true);
                    builder.setTitle("Permission necessary");
                    builder.setMessage("External storage permission is necessary");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 101 is handled in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(AddHouse.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    101);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(AddHouse.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            101);
                }
            }

        } else {
            //run the rest



        //get the client id from shared preferencess
        SharedPreferences settings = getSharedPreferences("CYPHER_DATA",Context.MODE_PRIVATE);
        // "NONE" is the sentinel for a missing login; the check below looks for it.
        this.client_id = settings.getString("client_id","NONE");

        //add Jawnie util lib
        lib = new Jawnie_Lib(this);
        // Views are looked up only in this granted branch, so every field reference below exists
        // only once location access is held.
        btnSaveHouse = (Button)findViewById(R.id.btnSaveHouse);
        txtProductName = (EditText)findViewById(R.id.txtProductName);
        txtAvailability = (EditText)findViewById(R.id.txtDateAvailable);
        txtPrice = (EditText)findViewById(R.id.txtProductPrice);
        txtPer = (EditText)findViewById(R.id.txtPer);
        txtSize = (EditText)findViewById(R.id.txtSize);
        txtDescription = (EditText)findViewById(R.id.txtDescription);
        txtLocation = (EditText)findViewById(R.id.txtLocation);
        l_scroll = (LinearLayout)findViewById(R.id.lytImagesScroll);
        txtContact = (EditText)findViewById(R.id.txtContact);
        // Each creation starts with no photos and a fresh currentPhoto, including the one
        // triggered by recreate after a grant.
        houses = new ArrayList<HousePhotos>();
        currentPhoto = new HousePhotos();
        crdAddPhoto = (CardView)findViewById(R.id.cardAddHouse);

        spinCategory = (Spinner)findViewById(R.id.spinCategory);

        // finish() does not return from onCreate, so the listeners and category request below are
        // still set up before this screen closes. The new-task flag is needed because the login
        // screen is started from the application context rather than from this activity.
        if(client_id.trim().equals("NONE")){
            Intent i = new Intent(getApplicationContext(), Login.class);
            //flags
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Toast.makeText(AddHouse.this, "You need to login", Toast.LENGTH_SHORT).show();
            getApplication().startActivity(i);
            finish();
        }

        //click
        crdAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three-photo limit is enforced here only; picking is never offered once
                // houses holds 3 entries.
                if (houses.size()==3){
                    lib.showDiag("Oops", "You can only add up to 3 images per product");
                }else{selectImage();}
            }
        });

        //execute an asyncronous call to fetch categories from server
        RequestParams params = new RequestParams();
        // The tag "house_categories" comes back as tag_res in processFinish, which uses it to
        // update the spinner; this activity is passed as the reply receiver.
        Jawnie_Lib.AsyncAccessServer callCategories = new Jawnie_Lib.AsyncAccessServer(this, params, this, "house_categories", false);
        callCategories.execute();

        // The spinner is filled from the last cached server list first, so categories appear
        // before the network reply. With no cache ("NONE") the spinner has no adapter until
        // processFinish fills it.
        ArrayList<String>spinnerArray = new ArrayList<String>();
        SharedPreferences so = getSharedPreferences("CYPHER_DATA",Context.MODE_PRIVATE);
        String cache = so.getString(
                "categories_cache","NONE"
        );
        if(!cache.equals("NONE")){

            try {
                JSONArray data_cache = new JSONArray(cache);
                // Example: a cache of [{"house_category":"Bedsitter"}] yields the entries "SELECT
                // CATEGORY", "Bedsitter".
                spinnerArray.add("SELECT CATEGORY");
                for (int i = 0; i <data_cache.length() ; i++) {
                    spinnerArray.add(data_cache.getJSONObject(i).getString("house_category"));
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, R.id.txt, spinnerArray);

                spinCategory.setAdapter(spinnerArrayAdapter);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        //click save
        btnSaveHouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //get strings from the form
                product_name = txtProductName.getText().toString().trim();
                // The category is read as the displayed text; "" while the placeholder is still
                // selected or no categories have arrived yet.
                category = spinCategory.getSelectedItemPosition() < 1 ? "" : spinCategory.getItemAtPosition(spinCategory.getSelectedItemPosition()).toString();
                availability = txtAvailability.getText().toString().trim();
                product_price = txtPrice.getText().toString().trim();
                per = txtPer.getText().toString().trim();
                // Unlike the other fields, description and size are kept untrimmed.
                description = txtDescription.getText().toString();
                size = txtSize.getText().toString();
                address = txtLocation.getText().toString().trim();
                contact = txtContact.getText().toString().trim();
                // Coordinates are reset here on every save press, before any check.
                longitude = "0.0";
                latitude =  "0.0";
                // Only the name and the price are required; every other field may be saved as an
                // empty string.
                if (product_name.equals("")||product_price.equals("")){
                    lib.showDiag("Oops","Name of the house and the rent price");
                }
                else{
                    if(longitude.equals("")){
                        lib.showDiag("Oops", "Select the location to proceed");
                    }
                    else
                    {

                try {

                    // The database is opened per save and closed after the photo rows. CREATE
                    // TABLE IF NOT EXISTS makes the first save on a device create both tables.
                    SQLiteDatabase db = openOrCreateDatabase("mkulima_bora",MODE_PRIVATE,null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS my_products (id INTEGER PRIMARY KEY AUTOINCREMENT, client text, product_name TEXT, category text, location text, date_available text, product_price text, per text, size text, description text, external_id text, uploaded text, uploading text, contact text, lon text, lat text );");
                    db.execSQL("create table if not exists product_pics ( id integer primary key autoincrement, photo text, photo_tag text, product_id text,client text, uploaded text, uploading text);");
                    // Listings that SyncData has uploaded are cleared before each insert, with the
                    // photo rows of no kept listing; listings still waiting for the upload stay.
                    db.execSQL("delete from my_products where uploaded = 'YES'");
                    db.execSQL("delete from product_pics where product_id not in (select id from my_products)");

                    // external_id starts empty, and uploaded/uploading start as 'NO'. This marks
                    // the row as pending for the sync service started below.
                    db.execSQL("insert into my_products (client, product_name, category, location, date_available, product_price, per, size, description, external_id,uploaded, uploading, contact, lon, lat) " +
                            "values (?,?,?,?,?,?,?,?,?,'','NO','NO',?,?,?)",
                            new Object[]{client_id, product_name, category, address, availability, product_price, per, size, description, contact, longitude, latitude});


                //get the latest house id
                Cursor query_id = db.rawQuery("SELECT * from my_products where client = ?", new String[]{client_id});
                // The last row for this client is taken as the new listing. Column 0 is the
                // autoincrement id, which never restarts, so older photo rows keep their listing.
                query_id.moveToLast();

                // Column 0 is the id, and it becomes the product_id of every photo row written
                // below.
                Integer house_id = query_id.getInt(0);
                query_id.close();


                        // One product_pics row is written per photo, with uploaded and uploading
                        // set to 'NO'. A failure on one photo only shows a dialog; the loop
                        // continues and the listing row stays saved.
                        for (int i = 0; i < houses.size(); i++) {
                            //get the photo path to confirm we have one
                            System.gc();
                            try {
                                Log.i("SAVING", houses.get(i).getPicPath().toString());
                                Log.i("SAVING", houses.get(i).getHouseTag());
                                db.execSQL("insert into product_pics (photo, photo_tag, product_id, client, uploaded, uploading) values(?,?,?,?,'NO','NO')",
                                        new Object[]{houses.get(i).getPicPath().toString(), houses.get(i).getHouseTag(), house_id, client_id});
                                Log.i("SAVING", "We have saved : " + DatabaseUtils.queryNumEntries(db, "product_pics"));
                            }catch(SQLException e){
                                lib.showDiag("SQL Error", e.getLocalizedMessage());
                            }catch (Exception e) {
                                lib.showDiag("Image Error", e.getLocalizedMessage());
                            }
                        }
                        // The connection is released before the form is cleared and the sync
                        // service starts.
                        db.close();

                        lib.showDiag("Done", "Product Saved");
                        // clearControls empties houses and the form only after every photo row has
                        // been written from it.
                        clearControls();
                        txtProductName.requestFocus();
                        //start the service. 
                        Intent myIntent = new Intent(AddHouse.this, SyncData.class);
                        // The service is started through the application context and only after
                        // the rows are written.
                        getApplicationContext().startService(myIntent);

                }
                catch (NullPointerException e)
                {
                    lib.showDiag("Null Pointer", e.getLocalizedMessage());

                }
                catch (Exception e) {
                    // Any other failure drops and recreates my_products empty, which discards
                    // every listing in it, including those not yet uploaded; product_pics is left
                    // as it is.
                    lib.showDiag("Oops!!", "Try again : " + e.getLocalizedMessage());
                    //clear the table
                    SQLiteDatabase db = openOrCreateDatabase("mkulima_bora", MODE_PRIVATE, null);
                    db.execSQL("drop table if exists my_products");
                    db.execSQL("CREATE TABLE IF NOT EXISTS my_products (id INTEGER PRIMARY KEY AUTOINCREMENT, client text, product_name TEXT, category text, location text, date_available text, product_price text, per text, size text, description text, external_id text, uploaded text, uploading text, contact text, lon text, lat text );");
                }
                        // Collects the listing fields under the server's field names; photos go in
                        // indexed keys, for example photos[0] with its tag in photo_tag[0].
                        RequestParams paras = new RequestParams();
                        paras.put("product_name", product_name);
                        paras.put("description", description);
                        paras.put("size", size);
                        paras.put("category", category);
                        paras.put("availability", availability);
                        paras.put("longitude", longitude);
                        paras.put("latitude", latitude);
                        paras.put("address", address);
                        paras.put("client", client_id);
                        paras.put("per", per);
                        paras.put("product_price", product_price);

                        for (int i = 0; i < houses.size(); i++) {
                            System.gc();
                            paras.put("photos[" + i + "]", lib.getStringImage(houses.get(i).getHousePhoto()));
                            paras.put("photo_tag[" + i + "]", houses.get(i).getHouseTag());
                        }
                    }
                }
            }
        });







        //End else for permissions
        }
   }

    /**
     * No output Uri is given, so the camera app returns only a small bitmap in the "data" extra,
     * which onCaptureImageResult reads.
     */
    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Wraps a bitmap and its file path in a HousePhotos with an empty tag, appends it and redraws
     * every card. Example: with two photos already held, the new one gets HouseID "2".
     */
    private void add_image(Bitmap photo, String path){
        final EditText input = new EditText(this);

        input.setHint("e.g Grade 1");
        currentPhoto = new HousePhotos();
        int HouseID = houses.size();
        currentPhoto.setHouseID(String.valueOf(HouseID));

        currentPhoto.setHousePhoto(photo);
        currentPhoto.setPATH(path);
        currentPhoto.setHouseTag("");
        houses.add(currentPhoto);

        addImagesToLayout(houses);
    }

    /**
     * Rebuilds the whole strip from the list on every call, so each card's captured position
     * always matches its list index at build time. Sizes are raw pixels: 150 by 150 cards with
     * 10-pixel margins and a 100-pixel-high image.
     */
    private void addImagesToLayout(ArrayList<HousePhotos> houses) {

        //clear the views
        l_scroll.removeAllViews();
        //add to the layout
        for (int i = 0; i <houses.size() ; i++) {
            final int position = i;
            final HousePhotos p = houses.get(i);

            final TextView txt = new TextView(this);
            txt.setText(p.getHouseTag());

            final CardView c = new CardView(this);
            ImageView ivPhoto = new ImageView(this);
            ivPhoto.setImageBitmap(p.getHousePhoto());

            ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

            int px = 100;
            ivPhoto.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px ) );
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(150, 100 );

            LinearLayout l = new LinearLayout(this);
            l.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams cl_params = new FrameLayout.LayoutParams(150, 150);
            cl_params.setMargins(10,10,10,10);

            c.setLayoutParams(cl_params);
            c.setRadius(3);
            c.setPadding(5,5,5,5);

            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            txt.setTextColor(Color.BLACK);
            txt.setPadding(5,5,5,5);
            txt.setGravity(Gravity.CENTER);

            l.addView(ivPhoto);
            l.addView(txt);
            c.addView(l);

            // long press opens the edit/delete menu for this photo
            c.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    //Creating the instance of PopupMenu
                    PopupMenu popup = new PopupMenu(AddHouse.this, v);
                    //Inflating the Popup using xml file
                    popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                    //registering popup with OnMenuItemClickListener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            // Menu items are matched by their title text, so the titles in
                            // R.menu.popup_menu must read exactly "Edit Title" and "Delete Photo".
                            if (item.getTitle().equals("Edit Title")){
                                AlertDialog.Builder alert = new AlertDialog.Builder(AddHouse.this);
                                final EditText txtTag = new EditText(AddHouse.this);
                                txtTag.setHint("e.g Grade 1, Grade 2");
                                txtTag.setInputType(InputType.TYPE_CLASS_TEXT);
                                txtTag.setText(houses.get(position).getHouseTag());
                                alert.setTitle("Edit Picture Title");

                                alert.setMessage("Tag this photo (optional)");

                                // Set an EditText view to get user input
                                alert.setView(txtTag);

                                alert.setPositiveButton("Set Name", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        String tagName = txtTag.getText().toString();
                                        // The tag is written into the list item and the strip is
                                        // rebuilt so the caption under the card shows it.
                                        houses.get(position).setHouseTag(tagName);
                                        addImagesToLayout(houses);

                                    }
                                });

                                alert.show();
                            }

                            if (item.getTitle().equals("Delete Photo")){
                                // Removing shifts later photos down one index; the rebuild gives
                                // every card its new position.
                                houses.remove(position);
                                addImagesToLayout(houses);
                            }
                            return true;
                        }
                    });

                    popup.show();//showing popup menu

                    Log.i("Jawnie", "We have removed all");


                    return false;
                }
            });
            // The card's view id is parsed from the photo's HouseID string, which add_image always
            // sets to a number.
            c.setId(Integer.parseInt(p.getHouseID()));
            l_scroll.addView(c);
        }
    }

    /**
     * Compresses the camera's bitmap to JPEG at quality 90 and writes it to the root of external
     * storage as <current millis>.jpg, so each photo row can store a file path. On a write error
     * the trace is printed and the path is still used.
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap picPhoto = (Bitmap)data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picPhoto.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            // The finally block closes the stream even when the write throws.
            try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

       add_image(picPhoto, destination.getPath());
    }

    /**
     * Decodes the chosen image from the returned content Uri and resolves a file path for it
     * through ImageFilePath.getPath. If decoding throws, bm stays null and a photo with no bitmap
     * is added.
     */
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm=null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        String filePath = ImageFilePath.getPath(AddHouse.this, data.getData());

        add_image(bm, filePath);
    }



    /**
     * Builds a DCIM file named "image" plus the current time in milliseconds with a .png ending,
     * records its absolute path in imgPath and returns it as a file Uri.
     */
    public Uri setImageUri() {
        // Store image in dcim
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
        Uri imgUri = Uri.fromFile(file);
        this.imgPath = file.getAbsolutePath();
        return imgUri;
    }

    /**
     * When the resolver gives no cursor, the Uri's own path is returned; otherwise the DATA column
     * of the first row is read and the cursor closed.
     */
    private String getRealPathFromURI(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera and gallery results are handled only on RESULT_OK; a cancelled pick adds nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
        // The place picker (code 100) puts the place's name into the location field and its
        // coordinates, as strings, into longitude and latitude.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(data, this);
            String address = place.getName().toString();

            txtLocation.setText(address);
            longitude = String.valueOf(place.getLatLng().longitude);
            latitude = String.valueOf(place.getLatLng().latitude);
        }
    }

    /**
     * The choice is stored in userChoosenTask before the permission check, so if
     * Utility.checkPermission returns false the code-123 branch of onRequestPermissionsResult can
     * resume it.
     */
    private void selectImage() {

        final CharSequence[] items = { "Take Photo", "Choose from Library",
                "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(AddHouse.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                boolean result= Utility.checkPermission(AddHouse.this);

                if (items[item].equals("Take Photo")) {
                    userChoosenTask="Take Photo";
                    if(result)
                        cameraIntent();
                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask="Choose from Library";
                    if(result)
                        galleryIntent();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Asks for any image type through GET_CONTENT inside a chooser; the pick returns to
     * onActivityResult under SELECT_FILE.
     */
    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);
    }

    @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Location (101) granted: onCreate sets up the whole form once it is held.
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    recreate();
                break;
            // Code 123 resumes the photo source remembered in userChoosenTask once the grant
            // arrives.
            case 123:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if(userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
        }
    }

    /**
     * Resets every field, moves the spinner back to the placeholder at position 0, blanks the
     * coordinates and contact, and empties the photo list; the rebuild then leaves the strip with
     * no cards.
     */
    public void clearControls(){
        txtLocation.setText("");
        txtPer.setText("");
        txtPrice.setText("");
        txtAvailability.setText("");
        txtDescription.setText("");
        txtSize.setText("");
        txtContact.setText("");
        txtProductName.requestFocus();
        spinCategory.setSelection(0);
        txtProductName.setText("");
        longitude= "";
        latitude = "";
        contact = "";
        houses.clear();
        addImagesToLayout(houses);



    }

    /**
     * The reply may arrive off the main thread, so all parsing and view work is posted to the main
     * looper. Every reply must carry "status" and "message"; a missing key or bad JSON raises
     * JSONException and shows the "Json Error" dialog.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        //Call handler

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = new JSONObject(output);
                    final String status = result.getString("status");
                    String message = result.getString("message");

                    // Replies are routed by the tag passed when the request was created, for
                    // example "house_categories" in onCreate.
                    if("add_product".equals(tag_res)){
                        // For "add_product" only ERR shows anything; SUCC is accepted silently.
                        if(status.equals("ERR")){
                            //show fail
                            lib.showDiag("Failed To Save Product", message);
                        }
                        else if(status.equals("SUCC")){

                        }
                    }

                    if(tag_res.equals("house_categories")){
                        //change spinner array
                        if (status.equals("ERR")){
                            //show failures in loading categories
                            lib.showDiag("Failed To Fetch Categories", message);
                        }
                        else{

                            // The list is rebuilt from scratch with the placeholder first; a
                            // status other than ERR or SUCC leaves the current spinner untouched.
                            ArrayList<String>spinnerArray = new ArrayList<String>();
                            spinnerArray.add("SELECT CATEGORY");
                            if (status.equals("SUCC")){
                                JSONArray data = result.getJSONArray("data");
                                //update cache

                                SharedPreferences so = AddHouse.this.getSharedPreferences("CYPHER_DATA",Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor_res = so.edit();
                                // The raw "data" string is cached for the next launch, where
                                // onCreate parses it; commit writes it synchronously.
                                editor_res.putString("categories_cache", result.getString("data"));
                                //commit the change
                                editor_res.commit();

                                for (int i = 0; i <data.length() ; i++) {
                                    spinnerArray.add(data.getJSONObject(i).getString("house_category"));
                                }

                                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                                        AddHouse.this, R.layout.spinner_item, R.id.txt, spinnerArray);

                                spinCategory.setAdapter(spinnerArrayAdapter);

                            }
                        }
                    }

                } catch (JSONException e) {
                    //showing error form parsing the json
                    lib.showDiag("Json Error : ",e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }

}
