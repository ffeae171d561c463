/*
 * Runs a screen where a logged-in client enters a product with up to three photos and saves it to
 * a local SQLite database. onCreate sets up the form only once a location permission is held and a
 * client id is stored, and it starts an asynchronous category fetch whose reply processFinish
 * turns into spinner entries on the main thread. Camera or gallery results come back through
 * onActivityResult into add_image, which appends to the shared houses list. addImagesToLayout
 * rebuilds every thumbnail card from that list, and the save click reads the same list. Saving
 * inserts a my_products row, reads its id back, adds one product_pics row per photo, then clears
 * the form.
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
import android.view.MenuInflater;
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

/**
 * Server replies for requests started with this activity as the listener arrive in processFinish,
 * tagged with the request name.
 */
public class AddHouseAdmin extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Button btnSaveHouse;
    CardView crdAddPhoto;
    LinearLayout l_scroll;
    /**
     * Replaced by a new object on each add_image call; the object also ends up in houses, which is
     * what the rest of the screen reads.
     */
    HousePhotos currentPhoto;
    /**
     * The public String fields below are refilled from the form on each save click, then reused
     * for the database insert and the request parameters.
     */
    public String size;
    public String product_name;
    public String product_price;
    public EditText  txtAvailability, txtPrice,txtLocation, txtProductName, txtCategory,txtPer,txtDescription,txtSize;
    public String client_id;
    Jawnie_Lib lib;
    /**
     * Photos for the product being entered, in display order. The add-photo card caps the list at
     * three entries, and each popup menu addresses a photo by its index here.
     */
    private ArrayList<HousePhotos> houses;
    public String address;
    public String category;
    public String description;
    public String availability;
    public String per;
    public String longitude;
    public String latitude;
    /**
     * Once categories load, row 0 is the "SELECT CATEGORY" placeholder and real categories start
     * at row 1.
     */
    Spinner spinCategory; 

    /**
     * Written only by setImageUri.
     */
    private String imgPath;
    /**
     * Holds the last dialog choice so that a permission grant under code 123 can resume that same
     * action.
     */
    private String userChoosenTask;
    private ImageView ivImage;
    /**
     * Passed to startActivityForResult and matched again in onActivityResult to tell gallery
     * results from camera results.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private Button btnSelect;

    /**
     * The toolbar's up arrow just closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both policies detect every violation but only log it, so work such as the database calls
        // in the save handler, which run on the main thread, shows up in logcat and does not stop
        // the app.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
        StrictMode.setThreadPolicy(policy);

        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build();
        StrictMode.setVmPolicy(vmPolicy);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_house_admin);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar is installed as the action bar just above, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

        // The form is only set up when at least one location permission is already granted;
        // otherwise fine location is requested, and a grant recreates the screen (see
        // onRequestPermissionsResult).
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            // Must equal case 101 in onRequestPermissionsResult, which recreates the screen when
            // the user grants the permission.
            final int REQUEST_LOCATION = 101;

            if( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
            {
                // True after an earlier denial. The request is made only if the user taps yes;
                // dismissing the dialog leaves the form without listeners until the screen is
                // opened again.
                if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION ) ) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setCancelable(true);
                    builder.setTitle("Permission necessary");
                    builder.setMessage("External storage permission is necessary");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions( AddHouseAdmin.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION );
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                } else {
                    //ask for permission
                    ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION );
                }
            }


        } else {
            // Read from a private preferences file; "NONE" is the default when no client id has
            // been stored.
            SharedPreferences settings = getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);

            client_id = settings.getString("client_id", "NONE");


            lib = new Jawnie_Lib(this);
            btnSaveHouse = (Button) findViewById(R.id.btnSaveHouse);
            txtProductName =(EditText) findViewById(R.id.txtProductName);
            txtAvailability = (EditText) findViewById(R.id.txtDateAvailable);
            txtPrice = (EditText) findViewById(R.id.txtProductPrice);
            txtPer = (EditText) findViewById(R.id.txtPer);
            txtSize = (EditText) findViewById(R.id.txtSize);
            txtDescription = (EditText) findViewById(R.id.txtDescription);
            txtLocation = (EditText) findViewById(R.id.txtLocation);
            l_scroll = (LinearLayout) findViewById(R.id.lytImagesScroll);
            houses = new ArrayList<HousePhotos>();
            currentPhoto = new HousePhotos();
            crdAddPhoto = (CardView) findViewById(R.id.cardAddHouse);
            spinCategory =(Spinner) findViewById(R.id.spinCategory);


            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK. finish() does
            // not return early, so the listeners and the category request below are still set up.
            if (client_id.trim().equals("NONE")) {
                Intent intent = new Intent(getApplicationContext(), Login.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Toast.makeText(AddHouseAdmin.this, "You need to login", Toast.LENGTH_SHORT).show();
                getApplication().startActivity(intent);
                finish();
            }


            crdAddPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked before the picker opens, so a fourth photo can never be added from
                    // this card.
                    if(houses.size()==3){
                        lib.showDiag("Oops","You can only add up to 3 images per product");
                    }else{
                        selectImage();
                    }

                }
            });
            // The category request sends no fields.
            final RequestParams params = new RequestParams();

            // The reply comes back through processFinish with the tag "house_categories", which
            // fills spinCategory.
            new Jawnie_Lib.AsyncAccessServer(this, params, this, "house_categories", true).execute();

            btnSaveHouse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    product_name = txtProductName.getText().toString().trim();
                    // Reads the shown text of the chosen spinner row; "" when the "SELECT
                    // CATEGORY" placeholder is still chosen or the categories have not arrived.
                    category = spinCategory.getSelectedItemPosition() < 1 ? "" : spinCategory.getItemAtPosition(spinCategory.getSelectedItemPosition()).toString();
                    availability= txtAvailability.getText().toString().trim();
                    product_price = txtPrice.getText().toString().trim();
                    per= txtPer.getText().toString().trim();
                    description= txtDescription.getText().toString();
                    size= txtSize.getText().toString();
                    address = txtLocation.getText().toString().trim();
                    // Fixed strings; only the request parameters below use them, and the database
                    // insert does not.
                    longitude="0.0";
                    latitude="0.0";


                    // Only the name and the price are required. Every other field may be saved as
                    // an empty string.
                    if(product_name.equals("") || product_price.equals("")){
                        lib.showDiag("Error", "Enter atleast Product Name & Product Price");
                    }else {

                        // save the product and its photos in the local database
                        try
                        {
                            // The tables are created if missing on every click, so the first save
                            // on a new install works without separate setup.
                            SQLiteDatabase db = openOrCreateDatabase("mkulima_bora", Context.MODE_PRIVATE, null);
                            // The insert below does not fill the contact, lon and lat columns, so
                            // they stay NULL.
                            db.execSQL("CREATE TABLE IF NOT EXISTS my_products (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                    "client text, product_name TEXT, category text, location text, date_available text, " +
                                    "product_price text, per text, size text, description text, external_id text, uploaded text, uploading text, contact text, lon text, lat text );");


                            db.execSQL("create table if not exists product_pics ( id integer primary key autoincrement, photo text, photo_tag text, product_id text," +
                                    "client text, uploaded text, uploading text);");


                            // The nine ? values bind in column order. external_id is '', and
                            // uploaded and uploading are 'NO', which marks the row as not yet
                            // sent.
                            db.execSQL("insert into my_products (client, product_name, category, location, date_available, " +
                                    "product_price, per, size, description, external_id,uploaded, uploading) values (?,?,?,?,?,?,?,?,?,'','NO','NO')",
                                    new Object[]{client_id, product_name, category, address, availability,
                                            product_price, per, size, description});

                            // Takes column 0 (id) of the last row this client's query returns as
                            // the new product's id. For example, rows with ids 3, 7 and 9 give
                            // last_id = 9.
                            Cursor res_products = db.rawQuery("SELECT * from my_products where client = ?", new String[]{client_id});
                            res_products.moveToLast();
                            Integer last_id = res_products.getInt(0);
                            res_products.close();


                            // Each photo gets its own try block, so a failed insert is reported
                            // and the loop goes on to the next photo. product_id stores last_id as
                            // text.
                            for (int k=0; k < houses.size(); k++)
                            {
                                System.gc();
                                try {
                                    Log.i("SAVING", houses.get(k).getPicPath().toString());
                                    Log.i("SAVING", houses.get(k).getHouseTag());
                                    db.execSQL("insert into product_pics (photo, photo_tag, product_id, client, uploaded, uploading) values(?,?,?,?,'NO','NO')",
                                            new Object[]{houses.get(k).getPicPath().toString(), houses.get(k).getHouseTag(), String.valueOf(last_id), client_id});
                                    // Counts rows for every client, not only this one, and is used
                                    // just for the log line.
                                    Cursor pics = db.rawQuery("select * from product_pics", null);
                                    Log.i("SAVING", "We have saved : "+pics.getCount());
                                    pics.close();
                                }
                                catch (SQLException sqlE)
                                {
                                    lib.showDiag("SQL Error",sqlE.getLocalizedMessage());
                                }
                                catch (Exception e)
                                {
                                    lib.showDiag("Image Error", e.getLocalizedMessage());
                                }

                            }
                            db.close();

                            // Runs only when no exception left the block above. The form and the
                            // photo list are then reset for the next product.
                            lib.showDiag("Done", "Product Saved");

                            clearControls();
                            txtProductName.requestFocus();


                        }
                        catch (NullPointerException nullPointer)
                        {
                            lib.showDiag("Null Pointer",nullPointer.getLocalizedMessage());
                        }
                        catch (Exception e){
                            lib.showDiag("Error", e.getLocalizedMessage());
                        }


                        // request parameters for the product upload
                        final RequestParams params = new RequestParams();
                        params.put("product_name", product_name);
                        params.put("description", description);
                        params.put("size", size);
                        params.put("category", category);
                        params.put("availability", availability);
                        params.put("longitude", longitude);
                        params.put("latitude", latitude);
                        params.put("address", address);
                        params.put("client", client_id);
                        params.put("per", per);
                        params.put("product_price", product_price);

                        for (int i = 0; i < houses.size(); i++) {
                            System.gc();
                            // Keys are indexed as photos[0]…photos[n-1], each with a matching
                            // photo_tag[i], and the photo value is lib.getStringImage's result for
                            // the bitmap.
                            params.put("photos[" + i + "]", lib.getStringImage(houses.get(i).getHousePhoto()));

                            params.put("photo_tag[" + i + "]", houses.get(i).getHouseTag());
                        }
                    }
                }
            });

        }




    }

    /**
     * ACTION_IMAGE_CAPTURE with no output URI returns only a small bitmap in the "data" extra,
     * which is what onCaptureImageResult reads.
     */
    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * The id is the list size before adding, so a first photo gets "0" and a second gets "1".
     * addImagesToLayout parses it into the card's view id.
     */
    private void add_image(Bitmap bitmap, String path){
        final EditText txtTag = new EditText(this);
        txtTag.setHint("e.g Grade 1");
        currentPhoto = new HousePhotos();
        int ids = houses.size();
        currentPhoto.setHouseID(String.valueOf(ids));
        currentPhoto.setHousePhoto(bitmap);
        // file path, used when saving the photo in the local database
        currentPhoto.setPATH(path);
         // Every new photo starts untagged. The long-press "Edit Title" menu sets the tag later.
         currentPhoto.setHouseTag("");

        houses.add(currentPhoto);
        addImagesToLayout(houses);
    }

    /**
     * Clears the strip and builds one card per list entry, so it must be called after every change
     * to houses for the screen to match the list.
     */
    private void addImagesToLayout(ArrayList<HousePhotos> houses)
    {
        l_scroll.removeAllViews();
        for(int cnt=0; cnt < houses.size(); cnt++)
        {
            HousePhotos h = houses.get(cnt);
            TextView txt_tag = new TextView(this);
            txt_tag.setText(h.getHouseTag());

            CardView cardView = new CardView(this);
            ImageView img = new ImageView(this);
            img.setImageBitmap(h.getHousePhoto());
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Sizes are raw pixels: a 150×150 card with 10 px margins, holding an image 100 px
            // tall and the tag text below it.
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(150, 100);
            LinearLayout cardLayout = new LinearLayout(this);
            cardLayout.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(150, 150);
            fp.setMargins(10, 10, 10, 10);
            cardView.setLayoutParams(fp);
            cardView.setRadius(3);
            cardView.setPadding(5, 5, 5, 5);
            txt_tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            txt_tag.setTextColor(Color.BLACK);
            txt_tag.setPadding(5, 5, 5, 5);
            txt_tag.setGravity(Gravity.CENTER);
            cardLayout.addView(img);
            cardLayout.addView(txt_tag);
            cardView.addView(cardLayout);
            // Each rebuild creates new closures, so after a delete every card's index matches its
            // new position in houses.
            final int index = cnt;
            cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupMenu popup = new PopupMenu(AddHouseAdmin.this, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Menu items are matched by title text, so the titles in popup_menu
                            // must be exactly "Edit Title" and "Delete Photo".
                            if (item.getTitle().equals("Edit Title")) {
                                final EditText txtTag = new EditText(AddHouseAdmin.this);
                                txtTag.setHint("e.g Grade 1, Grade 2");
                                // The tag field takes text, like the hinted tags.
                                txtTag.setInputType(InputType.TYPE_CLASS_TEXT);
                                txtTag.setText(houses.get(index).getHouseTag());
                                new AlertDialog.Builder(AddHouseAdmin.this)
                                        .setTitle("Edit Picture Title")
                                        .setMessage("Tag this photo (optional)")
                                        .setView(txtTag)
                                        .setPositiveButton("Set Name", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                String tag = txtTag.getText().toString();
                                                houses.get(index).setHouseTag(tag);
                                                addImagesToLayout(houses);
                                            }
                                        }).show();
                            }
                            if (item.getTitle().equals("Delete Photo")) {
                                // The entry is removed first and the strip rebuilt after, so the
                                // index values stay in step with the list.
                                houses.remove(index);
                                addImagesToLayout(houses);

                            }
                            return true;
                        }

                    });
                    popup.show();
                    Log.i("ImagesLayout", "We have removed all");
                    // Returning false reports the long click as not consumed, even though the
                    // popup has already been shown.
                    return false;
                }
            });
            // Works because add_image always stores a decimal number as the house ID.
            cardView.setId(Integer.parseInt(h.getHouseID()));
            l_scroll.addView(cardView);
        }
    }

    /**
     * Compresses the thumbnail to JPEG at quality 90 in memory and writes it to a file named with
     * the current milliseconds plus ".jpg" at the storage root. Write errors are only printed, and
     * the photo is added with that path either way.
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File destination = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            // The inner finally closes the stream even when the write throws.
            try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        add_image(thumbnail, destination.getPath());
    }

    @SuppressWarnings("deprecation")
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm = null;
        if (data != null) {
            try {
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
            add_image(bm, ImageFilePath.getPath(this, data.getData()));
    }

    /**
     * Only builds a file object under DCIM named "image" plus the current milliseconds plus
     * ".png", records its absolute path in imgPath and returns a file URI; no file is created
     * here.
     */
    public Uri setImageUri() {
        // Store image in dcim
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
        Uri imgUri = Uri.fromFile(file);
        this.imgPath = file.getAbsolutePath();
        return imgUri;
    }

    /**
     * Falls back to the URI's own path when the query returns no cursor. Otherwise it reads the
     * DATA column of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String path = cursor.getString(index);
            cursor.close();
            return path;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, so houses stays unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * The permission check runs on each choice. When it returns false, nothing starts here, but
     * the choice is kept in userChoosenTask so that case 123 below can start it once the
     * permission is granted.
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                boolean result = Utility.checkPermission(AddHouseAdmin.this);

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

    /**
     * Any image type, offered through a chooser. The result returns under SELECT_FILE.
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
                // recreate() runs onCreate again, which now passes the permission check and sets
                // up the form.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    recreate();
                break;
            // Resumes the camera or gallery action remembered in userChoosenTask by selectImage.
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if(userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
        }
    }


    /**
     * Resets the inputs and empties houses, then rebuilds the now empty photo strip. Selection 0
     * is the category placeholder.
     */
    public void clearControls(){
        txtLocation.setText("");
        txtPer.setText("");
        txtPrice.setText("");
        txtAvailability.setText("");
        txtDescription.setText("");
        txtSize.setText("");
        txtProductName.requestFocus();
        spinCategory.setSelection(0);
        txtProductName.setText("");
        longitude="";
        latitude="";
        houses.clear();
        addImagesToLayout(houses);
    }


    /**
     * May be called off the main thread, so the work is posted to the main looper before any view
     * is touched. Each reply must be JSON with "status" and "message"; a missing key throws
     * JSONException, which is shown as a Json Error.
     */
    @Override
    public void processFinish(final String output, final String tag_res) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject(output);

                    String status = obj.getString("status");
                    String message = obj.getString("message");

                    if (tag_res == "add_product") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed To Save Product", message);
                        }
                    }
                    // For categories, "ERR" shows the server message. Only "SUCC" replaces the
                    // spinner contents, and any other status leaves them as they are.
                    if (tag_res.equals("house_categories")) {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed To Fetch Categories", message);
                        } else {

                            ArrayList<String> listforspinner = new ArrayList<String>();
                            listforspinner.add("SELECT CATEGORY");
                            if (status.equals("SUCC")) {

                                // Each element of "data" must have a "house_category" string. For
                                // example, two elements give a three-row spinner: the placeholder
                                // plus both names.
                                JSONArray categories = obj.getJSONArray("data");
                                for(int i = 0; i < categories.length(); i++){

                                    JSONObject houseCategory = categories.getJSONObject(i);
                                    listforspinner.add(houseCategory.getString("house_category"));
                                }

                                // Each row uses the spinner_item layout, with the text shown in
                                // its txt view.
                                ArrayAdapter<String>spinAdapter=new ArrayAdapter<String>(AddHouseAdmin.this,R.layout.spinner_item, R.id.txt,listforspinner);
                                spinCategory.setAdapter(spinAdapter);

                            }

                        }

                    }

                } catch (JSONException e) {
                    lib.showDiag("Json Error : ",e.getMessage());
                    e.printStackTrace();

                }

            }
        };
        mainHandler.post(myRunnable);

    }

}
