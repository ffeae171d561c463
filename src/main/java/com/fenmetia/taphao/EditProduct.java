/*
 * Shows an edit form for one existing product, identified by the "product_id" intent extra, and
 * sends its changes back to the server. onCreate sets up the form only once location permission is
 * held. It then sends "house_categories" and "get_product" requests. processFinish takes each
 * reply by its tag on the main thread and fills the fields, the category spinner and the photo
 * strip. Photos live in the houses list: add_image appends picked or captured images,
 * addImagesToLayout rebuilds the strip from that list, and long-pressing a card edits its tag or
 * deletes it. Save reads the fields plus the files of newly added photos into an "edit_product"
 * request.
 */
package com.fenmetia.taphao;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server replies arrive through processFinish(output, tag), where the tag is the request name
 * passed to each Jawnie_Lib.AsyncAccessServer this class starts.
 */
public class EditProduct extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Read once in onCreate and sent unchanged with the get_product, edit_product and
     * delete_product requests.
     */
    private String product_id;
    CardView crdAddPhoto;
    Button btnSaveHouse,btnDeleteProduct;
    public EditText txtProductName,txtCategory,txtAvailability,txtPrice,txtPer,txtSize,txtDescription,txtLocation;
    LinearLayout l_scroll;
    /**
     * Filled from the form only when Save is pressed. latitude and longitude are the exception:
     * the get_product reply sets them, and Save sends them back unchanged.
     */
    public String product_name,category,status,availability,product_price,per,description,size,address,latitude,longitude;
    public String client_id,contact;
    Spinner spinCategory,spinStatus;
    Jawnie_Lib lib;
    /**
     * Request codes matched in onActivityResult: 0 is a camera capture, 1 is a gallery pick.
     */
    private int REQUEST_CAMERA = 0;
    private int SELECT_FILE = 1;
    private ImageView ivImage;
    /**
     * Remembers the picker choice so that a later grant under request code 123 can resume it in
     * onRequestPermissionsResult.
     */
    private String userChoosenTask;
    /**
     * Photos in strip order. A photo's list index is its popup position and also the d in the
     * photos[d] and photo_tag[d] upload keys.
     */
    private ArrayList<HousePhotos> houses;
    HousePhotos currentPhoto;
    /**
     * Backs the category spinner. Both the house_categories and the get_product replies add to it
     * and set a new adapter over it.
     */
    ArrayList<String> cList=new ArrayList<String>();
    public EditText txtContact;
    private Button btnSelect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // detectAll with penaltyLog only logs thread and VM policy violations to logcat; it does
        // not stop the activity.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyLog()
                        .build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        btnDeleteProduct=(Button) findViewById(R.id.btnDeleteProduct);
        spinStatus =(Spinner) findViewById(R.id.spinStatus);

        product_id=getIntent().getStringExtra("product_id");


        // locationManager is fetched here, but only the permission checks below decide what
        // onCreate does.
        LocationManager locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        // The form, the buttons and the data requests are only set up when at least one location
        // permission is already granted. Otherwise only the permission request runs, and a grant
        // recreates the screen (see onRequestPermissionsResult).
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the user has refused before, the request is shown only after a dialog's
                // Yes; cancelling that dialog leaves the screen without its form wiring.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(true);
                    builder.setTitle("Permission necessary");
                    builder.setMessage("External storage permission is necessary");
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 101 is handled in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(EditProduct.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }
            }
        } else {

                btnDeleteProduct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder builder;
                        // From Lollipop on, the confirm dialog uses the Material alert theme;
                        // older versions get the default builder theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            builder = new AlertDialog.Builder(EditProduct.this, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            builder = new AlertDialog.Builder(EditProduct.this);
                        }
                        builder.setTitle("Delete entry")
                                .setMessage("Are you sure you want to delete this entry?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // continue with delete




                                        RequestParams par =new RequestParams();
                                        par.put("product_id",product_id);
                                        // On a SUCC reply, processFinish shows a dialog, opens
                                        // MyProducts and finishes this screen.
                                        new Jawnie_Lib.AsyncAccessServer(EditProduct.this,par,EditProduct.this,"delete_product",true).execute();




                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();


                    }
                });


                SharedPreferences prefs = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                // "NONE" is the default when no client_id was ever stored, and the check below
                // treats it as logged out.
                client_id = prefs.getString("client_id", "NONE");
                lib = new Jawnie_Lib(this);
                btnSaveHouse = (Button) findViewById(R.id.btnSaveHouse);

                txtProductName = (EditText) findViewById(R.id.txtProductName);
                txtAvailability = (EditText) findViewById(R.id.txtDateAvailable);
                txtPrice = (EditText) findViewById(R.id.txtProductPrice);
                txtPer = (EditText) findViewById(R.id.txtPer);
                txtSize = (EditText) findViewById(R.id.txtSize);
                txtDescription = (EditText) findViewById(R.id.txtDescription);
                txtLocation = (EditText) findViewById(R.id.txtLocation);
                l_scroll = (LinearLayout) findViewById(R.id.lytImagesScroll);
                txtContact = (EditText) findViewById(R.id.txtContact);
                houses = new ArrayList<HousePhotos>();
                currentPhoto = new HousePhotos();

                crdAddPhoto = (CardView)findViewById(R.id.cardAddHouse);
                spinCategory = (Spinner)findViewById(R.id.spinCategory);







                // finish() does not end onCreate, so the listeners and requests below are still
                // set up after the redirect.
                if(client_id.trim().equals("NONE")){
                    Intent intent = new Intent(getApplicationContext(), Login.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Toast.makeText(EditProduct.this,"Not Logged In",Toast.LENGTH_SHORT).show();
                    // Starting from the Application context rather than the activity is why
                    // FLAG_ACTIVITY_NEW_TASK is set above.
                    getApplication().startActivity(intent);
                    finish();
                }





                /*
            ====================================
            The Add Photo card opens the image picker
            ====================================
            */
                crdAddPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        selectImage();

                    }
                });


                RequestParams xparams= new RequestParams();
                // The categories and product requests run side by side, and their replies can
                // arrive in either order. Both touch cList (see processFinish).
                new Jawnie_Lib.AsyncAccessServer(EditProduct.this,xparams,EditProduct.this,"house_categories",true).execute();




                RequestParams par =new RequestParams();
                par.put("product_id",product_id);
                new Jawnie_Lib.AsyncAccessServer(EditProduct.this,par,EditProduct.this,"get_product",true).execute();





                btnSaveHouse.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {




                        product_name=txtProductName.getText().toString().trim();
                        // Gives "" while no categories reply has set an adapter; otherwise it
                        // takes the selected text, which may be the "SELECT CATEGORY" entry.
                        category=spinCategory.getAdapter() == null ? "" : spinCategory.getItemAtPosition(spinCategory.getSelectedItemPosition()).toString();
                        // spinStatus must already have entries from its layout, because this line
                        // does not check for an adapter.
                        status=spinStatus.getItemAtPosition(spinStatus.getSelectedItemPosition()).toString();
                        availability=txtAvailability.getText().toString().trim();
                        product_price=txtPrice.getText().toString().trim();
                        per=txtPer.getText().toString().trim();
                        description=txtDescription.getText().toString();
                        size=txtSize.getText().toString();
                        address=txtLocation.getText().toString().trim();
                        contact=txtContact.getText().toString().trim();
                        // Coordinates go back as loaded from the server; "0.0" only when none were
                        // loaded.
                        if (longitude == null) longitude="0.0";
                        if (latitude == null) latitude="0.0";

                        // Only the name and the price are required. For example, a name with an
                        // empty price shows the error dialog and sends nothing.
                        if(product_name.equals("") || product_price.equals("")){
                            lib.showDiag("Error","Enter atleast Product Name & Product Price");
                        }else{


                            RequestParams params =new RequestParams();

                            params.put("product_name",product_name);
                            params.put("product_id",product_id);

                            params.put("description",description);
                            params.put("size",size);
                            params.put("category",category);
                            params.put("availability",availability);
                            params.put("longitude",longitude);
                            params.put("latitude",latitude);
                            params.put("address",address);
                            params.put("client",client_id);
                            params.put("contact",contact);
                            params.put("per",per);
                            params.put("product_price",product_price);
                            params.put("status",status);

                            // Only photos with a bitmap, meaning ones added on this screen, are
                            // uploaded; server photos loaded by get_product have none. With houses
                            // = [server, server, new], only photos[2] and photo_tag[2] are put, so
                            // key numbers follow list positions and can skip values.
                            for(int d=0;d<houses.size();d++) {

                                if((houses.get(d).getHousePhoto() != null) && (!lib.getStringImage(houses.get(d).getHousePhoto()).equals(""))){

                                    File my_file= new File(houses.get(d).getPicPath());
                                    Toast.makeText(EditProduct.this,"Path : "+houses.get(d).getPicPath(),Toast.LENGTH_SHORT).show();
                                    try {
                                        // params.put throws FileNotFoundException when the saved
                                        // path has no file. That photo's file is then left out
                                        // with a toast, but its photo_tag is still put.
                                        params.put("photos["+d+"]",my_file);
                                    } catch (FileNotFoundException e1) {
                                        Toast.makeText(EditProduct.this,"Error : "+e1.getLocalizedMessage(),Toast.LENGTH_SHORT).show();
                                    }

                                    params.put("photo_tag["+d+"]",houses.get(d).getHouseTag());
                                }

                            }



                            // The reply is handled under "edit_product" in processFinish, which
                            // only shows a result dialog and keeps the form as is.
                            new Jawnie_Lib.AsyncAccessServer(EditProduct.this,params,EditProduct.this,"edit_product",true).execute();


                        }




                    }
                });
        }

    }


    /**
     * No output URI is given, so the camera result carries only a small bitmap in the "data"
     * extra, which onCaptureImageResult reads.
     */
    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    private void add_image(Bitmap bmp,String picture_path){

        EditText title = new EditText(EditProduct.this);
        title.setHint("e.g Shamba Gate");


        // A new HousePhotos is made for each image, so earlier entries in houses are never changed
        // here.
        currentPhoto=new HousePhotos();
        int count=houses.size();
        // The local ID is the list size before adding. For example, after get_product loads two
        // photos (IDs "0" and "1"), the next added image gets "2". addImagesToLayout uses it as
        // the card's view ID.
        currentPhoto.setHouseID(String.valueOf(count));
        currentPhoto.setHousePhoto(bmp);
        currentPhoto.setPATH(picture_path);
        currentPhoto.setHouseTag("");
        // The tag starts empty and the DBID stays unset, so this photo is edited and deleted only
        // locally until Save uploads it.
        houses.add(currentPhoto);

        addImagesToLayout(houses);



    }
    /**
     * Rebuilds the whole strip from the list every time, which is why each edit, delete or reload
     * calls it again instead of patching single cards.
     */
    private void addImagesToLayout(ArrayList<HousePhotos> houses_array){
        l_scroll.removeAllViews();



        for(int i=0;i<houses_array.size();i++) {

            HousePhotos photo = houses_array.get(i);


            // Entries whose flag is "DELETE" get no card at all. Everything down to the addView
            // below is inside this check.
            if( photo.getFlag() != "DELETE"){
                TextView tv_title = new TextView(EditProduct.this);


                tv_title.setText(photo.getHouseTag());




            ImageView imageView = new ImageView(this);
            CardView crd = new CardView(EditProduct.this);



            // Images picked or captured on this screen have a bitmap. Server photos, and gallery
            // picks whose decoding failed, fall back to Glide with their image URL and show the
            // market_stand drawable while loading or on error.
            if (photo.getHousePhoto() != null) {
                imageView.setImageBitmap(photo.getHousePhoto());
            } else {
                Glide.with(EditProduct.this)
                        .load(photo.getImgURL())
                        .placeholder(R.drawable.market_stand)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .error(R.drawable.market_stand)
                        .dontTransform()
                        .into(imageView);

            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // These sizes are raw pixels, not dp: the card is 150 by 150 with 10 px margins, and
            // the image is 100 high.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(150, 100);
            LinearLayout ll = new LinearLayout(EditProduct.this);
            ll.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(150, 150);
            layoutParams.setMargins(10, 10, 10, 10);
            crd.setLayoutParams(layoutParams);
            crd.setRadius(3f);
            crd.setPadding(5,5,5,5);

            tv_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            tv_title.setTextColor(Color.BLACK);
            tv_title.setPadding(5,5,5,5);
            tv_title.setGravity(Gravity.CENTER);

            ll.addView(imageView);
            ll.addView(tv_title);
            crd.addView(ll);

            // Captured per card so the popup handlers know which list entry they act on. This
            // stays correct because every change to houses rebuilds the strip and recaptures
            // positions.
            final int position=i;

            crd.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View my_view) {
                        PopupMenu popup = new PopupMenu(EditProduct.this, my_view);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.popup_menu, popup.getMenu());
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Menu items are matched by their visible titles, so the titles in
                                // popup_menu must be exactly "Edit Title" and "Delete Photo".
                                if (item.getTitle().equals("Edit Title")) {

                                    final EditText txtTag = new EditText(EditProduct.this);
                                    txtTag.setHint("e.g Grace 1, Grade 2");
                                    txtTag.setText(houses.get(position).getHouseTag());

                                    new AlertDialog.Builder(EditProduct.this)
                                            .setTitle("Edit Picture Title")
                                            .setMessage("Tag this photo (optional)")

                                            // Set an EditText view to get user input
                                            .setView(txtTag)
                                            .setPositiveButton("Set Name", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {


                                                    String value = txtTag.getText().toString();
                                                    houses.get(position).setHouseTag(value);


                                                    // Only photos loaded from the server have a DBID, so
                                                    // only they are renamed right away through
                                                    // "edit_photo". New photos keep the tag locally and
                                                    // send it as photo_tag on Save.
                                                    if(houses.get(position).getDBID() != null){


                                                        RequestParams params = new RequestParams();

                                                        params.put("photo_id",houses.get(position).getDBID());

                                                        params.put("photo_name",value);


                                                        new Jawnie_Lib.AsyncAccessServer(EditProduct.this, params, EditProduct.this, "edit_photo", true).execute();
                                                    }

                                                    addImagesToLayout(houses);

                                                }
                                            }).show();

                                }


                                if (item.getTitle().equals("Delete Photo")) {

                                    // A server photo is deleted on the server at once. Either way,
                                    // the entry leaves the list straight away, before any reply
                                    // arrives.
                                    if(houses.get(position).getDBID() != null) {

                                        RequestParams params = new RequestParams();

                                        params.put("photo_id", houses.get(position).getDBID());


                                        new Jawnie_Lib.AsyncAccessServer(EditProduct.this, params, EditProduct.this, "delete_photo", true).execute();
                                    }

                                    houses.remove(position);
                                    addImagesToLayout(houses);

                                }



                                return true;
                            }
                        });

                        popup.show();
                        Log.i("Jawnie", "We have removed all");





                    // Returning false leaves the long click unconsumed; the popup has already been
                    // shown.
                    return false;
                }
            });
            // Server photos get a local ID in get_product, so this branch only runs for entries
            // without one. Both IDs must parse as integers, or parseInt throws.
            if(photo.getHouseID() == null){
                crd.setId(Integer.parseInt(photo.getDBID()));
            }else{
                crd.setId(Integer.parseInt(photo.getHouseID()));
            }
            // A failure to add the card is ignored, so that photo simply does not appear in the
            // strip.
            try{
                l_scroll.addView(crd);
            }catch(Exception e){

            }
        }

        }



    }
    private void onCaptureImageResult(Intent data) {
        // The "data" extra holds the thumbnail that a capture started without an output file
        // returns.
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The thumbnail is encoded as JPEG at quality 90 in memory first; those bytes are what
        // gets written to the file.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // The file goes in the external storage root, named by the current time in milliseconds
        // plus ".jpg", so captures only clash if they land in the same millisecond.
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }





        // The path is added even when writing failed. Save then finds no file at that path and
        // shows the FileNotFoundException toast.
        add_image(thumbnail, destination.getPath());
    }
    private void onSelectFromGalleryResult(Intent data) {
        Bitmap bm=null;
        if (data != null) {
            try {


                // bm stays null when decoding throws. Such an entry shows through the Glide branch
                // and is skipped by the Save upload loop.
                bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ImageFilePath resolves the content URI to a file path, which Save later uploads as that
        // photo's file.
        add_image(bm,ImageFilePath.getPath(EditProduct.this, data.getData()));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so nothing is added to the strip.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    /**
     * We provide the Alert Diag to choose how we want to get our pics
     */
    private void selectImage() {
        final CharSequence[] items = { "Take Photo", "Choose from Library",
                "Cancel" };

        AlertDialog.Builder builder = new AlertDialog.Builder(EditProduct.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // When Utility.checkPermission returns false, nothing starts now; the choice is
                // stored so request code 123 can start it after a grant.
                boolean result= Utility.checkPermission(EditProduct.this);

                if (items[item].equals("Take Photo")) {
                    userChoosenTask="Take Photo";
                    if(result)
                        cameraIntent();

                } else if (items[item].equals("Choose from Library")) {
                    userChoosenTask="Choose from Library";
                    if(result)
                        galleryIntent();

                } else if (items[item].equals("Cancel")) {
                    // Cancel only closes the dialog; nothing is recorded in userChoosenTask.
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"),SELECT_FILE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Location (101) granted: onCreate sets up the whole form once it is held.
            case 101:
                // recreate() runs onCreate again, and this time the permission check passes and
                // the full form is set up. A denial leaves the screen without its form wiring.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
                    recreate();
                break;
            case 123:
                // A grant under request code 123 resumes the action stored in userChoosenTask by
                // selectImage.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
                {
                    if(userChoosenTask.equals("Take Photo"))
                        cameraIntent();
                    else if(userChoosenTask.equals("Choose from Library"))
                        galleryIntent();
                }
                break;
        }
    }

    @Override
    public void processFinish(final String output, final String tag_res) {


        // Handles the server responses for every request tag



        Handler handler = new Handler(Looper.getMainLooper());
        // The reply is handled on the main looper because the steps below change views and show
        // dialogs.
        handler.post(new Runnable() {
            public void run() {

                try {
                    JSONObject jObject=new JSONObject(output);

                    // Every reply must have "status" and "message", or getString throws. The
                    // JSONException is then shown in the "Json Error" dialog below, and nothing
                    // else is done.
                    String status=jObject.getString("status");
                    String message =jObject.getString("message");



                    // On SUCC this branch clears the form, resets the coordinates to "" and
                    // empties the photo list and strip.
                    if(tag_res == "add_product"){

                        if(status.equals("ERR")){
                            lib.showDiag("Failed To Save Product",message);
                        }else if(status.equals("SUCC")){
                            lib.showDiag("Product Updated",message);

                            txtLocation.setText("");
                            txtPer.setText("");
                            txtPrice.setText("");
                            txtAvailability.setText("");
                            txtDescription.setText("");
                            spinCategory.setSelection(0);
                            txtProductName.setText("");
                            longitude="";
                            latitude="";
                            houses.clear();
                            addImagesToLayout(houses);

                        }
                    }

                    if(tag_res == "delete_product"){
                        if(status.equals("ERR")){
                            lib.showDiag("Failed To Delete Product",message);
                        }else if(status.equals("SUCC")){
                            lib.showDiag("Product Deleted",message);

                            Intent intent = new Intent(EditProduct.this, MyProducts.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();

                        }
                    }
                    if(tag_res == "edit_product"){
                        if(status.equals("ERR")){
                            lib.showDiag("Failed To Edit Product",message);
                        }else if(status.equals("SUCC")){
                            lib.showDiag("Product Updated",message);

                        }
                    }


                    // Fills the form from the product record. The price comes from
                    // "product_price_edit", and the coordinates from "lon" and "lat" are kept for
                    // Save.
                    if(tag_res == "get_product"){
                        Toast.makeText(EditProduct.this,"Here we are : "+message,Toast.LENGTH_SHORT).show();
                        if(status.equals("ERR")){
                            lib.showDiag("Failed To Save Product",message);
                        }else if(status.equals("SUCC")){




                            txtProductName.setText(jObject.getString("product_name"));
                            txtAvailability.setText(jObject.getString("availability"));
                            txtDescription.setText(jObject.getString("description"));
                            txtLocation.setText(jObject.getString("location"));
                            longitude=jObject.getString("lon");
                            latitude=jObject.getString("lat");
                            txtPer.setText(jObject.getString("per"));
                            txtPrice.setText(jObject.getString("product_price_edit"));
                            txtSize.setText(jObject.getString("size"));
                            txtContact.setText(jObject.getString("contact"));



                            // Putting the product's category at index 0 makes it the default
                            // selection. If this reply comes first, cList = [cat], and the
                            // categories reply then appends "SELECT CATEGORY" and the rest. If it
                            // comes second, cList = [cat, "SELECT CATEGORY", ...].
                            cList.add(0,jObject.getString("category"));
                            // "VACANT" and "" select position 0 and "OCCUPIED" selects 1. Any
                            // other value leaves the spinner where it was.
                            if(jObject.getString("house_status").equals("VACANT")){
                                spinStatus.setSelection(0,true);


                            }

                            if(jObject.getString("house_status").equals("OCCUPIED")){
                                spinStatus.setSelection(1,true);

                            }

                            if(jObject.getString("house_status").equals("")){
                                spinStatus.setSelection(0,true);

                            }

                            // A new adapter over cList is set even if the categories reply already
                            // set one, so the category just inserted at index 0 becomes the
                            // selection.
                            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditProduct.this, R.layout.spinner_item, R.id.txt, cList);
                            spinCategory.setAdapter(dataAdapter);











                            JSONArray photos=jObject.getJSONArray("photos");
                            // The list is replaced by the server's photos, so any photo added
                            // before this reply arrives is dropped from the strip.
                            houses.clear();
                            for(int i =0;i < photos.length(); i++){
                                HousePhotos photo = new HousePhotos();
                                JSONObject photoJson=photos.getJSONObject(i);
                                // Server photo paths are relative; lib.URLGEN is put in front to
                                // form the URL that Glide loads.
                                photo.setImgURL(lib.URLGEN+photoJson.getString("photo"));
                                photo.setDBID(photoJson.getString("photo_id"));
                                photo.setHouseTag(photoJson.getString("pic_name"));
                                // Local IDs follow the list order, "0", "1", and so on, and become
                                // the cards' view IDs.
                                photo.setHouseID(String.valueOf(i));
                                Log.i("PICS : ",photoJson.getString("pic_name"));

                                houses.add(i,photo);
                            }
                            addImagesToLayout(houses);

                        }
                    }







                    // Any status other than "ERR" adds the "SELECT CATEGORY" entry, but only
                    // "SUCC" also adds the server's categories and sets the adapter.
                    if(tag_res.equals("house_categories")){
                        if(status.equals("ERR")){
                            lib.showDiag("Failed To Fetch Categories",message);
                        }else {

                            // Appended rather than inserted, so when get_product answered first,
                            // its category stays at index 0 ahead of this entry.
                            cList.add("SELECT CATEGORY");




                            if(status.equals("SUCC")){

                                JSONArray jsonMainArr = jObject.getJSONArray("data");

                                // jsonMainArr holds all the house categories
                                for (int i = 0; i < jsonMainArr.length(); i++) {
                                    JSONObject houseCategory = jsonMainArr.getJSONObject(i);
                                    cList.add(houseCategory.getString("house_category"));


                                }

                                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(EditProduct.this, R.layout.spinner_item, R.id.txt, cList);
                                spinCategory.setAdapter(dataAdapter);


                            }
                        }
                    }



                } catch (JSONException e) {
                    // Missing keys or malformed JSON in any reply end up here, and the rest of
                    // that reply's handling is skipped.
                    lib.showDiag("Json Error : ",e.getMessage());
                    e.printStackTrace();
                }

            }
        });

    }
}
