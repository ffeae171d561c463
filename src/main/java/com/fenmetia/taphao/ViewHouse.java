/*
 * Shows one product: a header photo, detail text, a strip of photo cards, and a tabbed pager with
 * details, reviews and other products from the same seller. onCreate reads the stored client id
 * and the product_id intent extra, then builds the pager, whose tab fragments receive that id.
 * processFinish handles the "get_product" reply on the main looper. It fills the header and text
 * views, prepares the call intent and rebuilds the photo strip from the reply's photo list. Long
 * pressing a card lets the user rename or delete that photo; the list is changed in place, the
 * server is told when the photo has a database id, and the strip is rebuilt from the list.
 */
package com.fenmetia.taphao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewHouse extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    Jawnie_Lib lib;
    public String client_id;
    String product_id;
    TextView location, farmer, description, availability, seller_contact, size, txtViews, product_name, product_price;
    /**
     * Null until a successful "get_product" reply gives the seller's number, which is why the
     * permission callback checks it before starting a call.
     */
    Intent callIntent;



    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity is all the toolbar's up arrow does; no parent screen is started.
        finish();
        return true;
    }

    HousePhotos currentHouse;
    /**
     * Backs the photo strip: filled from the "get_product" reply, changed in place by rename and
     * delete, and redrawn in full by addImagesToLayout after each change.
     */
    private ArrayList<HousePhotos> houses = new ArrayList<>();
    Button btnCallSeller;
    private Button btnRateProductView;
    private Button btnSelect;
    ImageView topView;

    ArrayList<String> cList = new ArrayList<>();

    private ImageView ivImage;
    LinearLayout l_scroll;


    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    private String userChoosenTask;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_house);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        lib = new Jawnie_Lib(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        SharedPreferences prefs = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
        // Falls back to "NONE" when no client has been stored.
        client_id = prefs.getString("client_id", "NONE");

        // The launching intent must carry a product_id extra, since toString on a missing extra
        // throws before the screen is built.
        product_id = getIntent().getStringExtra("product_id").toString();


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // product_id has to be read first, because setupViewPager passes it into the tab
        // fragments' arguments.
        setupViewPager(viewPager);


        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linking the tabs after the adapter is set lets TabLayout take each tab's text from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

    }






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
                    // Only "get_product" replies change the screen; replies tagged "edit_photo" or
                    // "delete_photo" are parsed for status and message and then show nothing.
                    if (tag_res == "get_product") {
                        if (status.equals("ERR")) {
                            lib.showDiag("Failed To Save Product", message);

                        } else if (status.equals("SUCC")) {

                            // The header photo path is URL-decoded and appended to lib.URLGEN; fit
                            // and centerCrop size it to topView, and market_stand stands in while
                            // loading and on failure.
                            Picasso.with(getApplicationContext()).load(lib.URLGEN + URLDecoder.decode(obj.getString("photo"), "UTF-8")).fit().centerCrop()
                                    .placeholder(R.drawable.market_stand)
                                    .error(R.drawable.market_stand)
                                    .into(topView);


                            product_name.setText(obj.getString("product_name"));
                            Toast.makeText(getApplicationContext(), "Product Name", Toast.LENGTH_SHORT).show();
                            location.setText("Location : " + obj.getString("location"));
                            farmer.setText("Seller : " + obj.getString("seller_name"));
                            description.setText(obj.getString("description"));
                            availability.setText("Available on: " + obj.getString("availability"));
                            seller_contact.setText("Contact : " + obj.getString("seller_contact"));
                            size.setText("Units available : " + obj.getString("size"));
                            // ProductDetailsFragment sets it too; onRequestPermissionsResult
                            // starts it.
                            callIntent = new Intent(Intent.ACTION_CALL);
                            // A tel: URI lets ACTION_CALL dial the number directly once the call
                            // permission is granted.
                            callIntent.setData(Uri.parse("tel:" + obj.getString("seller_contact")));
                            int views = Integer.parseInt(obj.getString("views"));
                            String prefix="Viewed ", suffix = " time(s)";
                            // The server's count is shown plus one, so a stored "4" reads "Viewed
                            // 5 time(s)".
                            views++;
                            txtViews.setText(prefix+views+suffix);


                            JSONArray photos = obj.getJSONArray("photos");
                            // Clearing first makes each reply replace the strip's photos rather
                            // than append to them.
                            houses.clear();
                            for(int x = 0; x<photos.length(); x++){
                                HousePhotos hPhotos = new HousePhotos();
                                JSONObject pics = photos.getJSONObject(x);
                                // Unlike the header photo, these paths are appended to lib.URLGEN
                                // without URL-decoding.
                                hPhotos.setImgURL(lib.URLGEN+pics.getString("photo"));
                                hPhotos.setDBID(pics.getString("photo_id"));
                                hPhotos.setHouseTag(pics.getString("pic_name"));
                                // The house id is the photo's index as text ("0", "1", ...), and
                                // addImagesToLayout later uses it as the card's view id.
                                hPhotos.setHouseID(String.valueOf(x));
                                Log.i("PICS : ", pics.getString("pic_name"));
                                houses.add(hPhotos);
                            }
                            addImagesToLayout(houses);


                        }
                    }
                } catch (JSONException e) {
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always available on the platform, so this branch only logs the
                    // trace.
                    e.printStackTrace();
                }
            }
        };
        mainHandler.post(myRunnable);

    }


    /**
     * Clears the strip and adds one card per listed photo, each an image over its title. The image
     * uses an in-memory bitmap when the photo has one and otherwise loads the photo's URL through
     * Glide with full disk caching. Sizes are raw pixels: 290 tall for the image, 200 by 200 with
     * 10 margins for the card.
     */
    private void addImagesToLayout(ArrayList<HousePhotos> houses){

        l_scroll.removeAllViews();
        for(int x=0; x<houses.size(); x++){
            HousePhotos photo = houses.get(x);
            if(photo.getFlag()!="DELETE") {
                final TextView tag = new TextView(this);
                tag.setText(photo.getHouseTag());

                final CardView cardView = new CardView(this);
                ImageView iView = new ImageView(this);
                if(photo.getHousePhoto()!=null){
                    iView.setImageBitmap(photo.getHousePhoto());
                }else{
                    Glide.with(this).load(photo.getImgURL()).placeholder(R.drawable.market_stand).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.market_stand).dontTransform().into(iView);

                }

                iView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 290));

                ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(300, 350);


                LinearLayout cardLayout = new LinearLayout(this);
                cardLayout.setOrientation(LinearLayout.VERTICAL);

                FrameLayout.LayoutParams cParams = new FrameLayout.LayoutParams(200, 200);
                cParams.setMargins(10, 10, 10, 10);

                cardView.setLayoutParams(cParams);
                cardView.setRadius(2);
                cardView.setPadding(5,5,5,5);


                tag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tag.setTextColor(Color.BLACK);
                tag.setPadding(5,5,5,5);
                tag.setGravity(Gravity.CENTER);
                cardLayout.addView(iView);
                cardLayout.addView(tag);
                cardView.addView(cardLayout);


                // Captured index into the list at build time; the long press and menu handlers use
                // it, so it goes stale if the list changes without a rebuild.
                final int position = x;

                // Long press opens popup_menu. The choices are matched by title text, so the "Edit
                // Title" and "Delete Photo" branches run only while the menu titles read exactly
                // that.
                cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        Toast.makeText(ViewHouse.this, "You clicked on me : "+houses.get(position).getHouseTag(), Toast.LENGTH_SHORT).show();
                        PopupMenu pp = new PopupMenu(ViewHouse.this, v);
                        pp.getMenuInflater().inflate(R.menu.popup_menu, pp.getMenu());

                        pp.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                Toast.makeText(ViewHouse.this, "You Clicked : "+item.getTitle()+ " ID : "+ position, Toast.LENGTH_SHORT).show();
                                if (item.getTitle().equals("Edit Title")){
                                    final EditText txtTag = new EditText(ViewHouse.this);
                                    txtTag.setHint("e.g Balcony, Kitchen");
                                    txtTag.setText(houses.get(position).getHouseTag());

                                    // The rename is applied only when "Set Name" is pressed;
                                    // dismissing the dialog leaves the title unchanged.
                                    new AlertDialog.Builder(ViewHouse.this)
                                            .setTitle("Edit Picture Title")
                                            .setMessage("Which part of the house is this omera?")
                                            .setView(txtTag)
                                            .setPositiveButton("Set Name",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int whichButton) {

                                                            String tag_name = txtTag.getText().toString();
                                                            houses.get(position).setHouseTag(tag_name);
                                                            // Photos without a database id are renamed locally
                                                            // only; the others also send "edit_photo" with the
                                                            // new name.
                                                            if (houses.get(position).getDBID() != null) {
                                                                RequestParams params = new RequestParams();
                                                                params.put("photo_id", houses.get(position).getDBID());
                                                                params.put("photo_name", tag_name);
                                                                new Jawnie_Lib.AsyncAccessServer(ViewHouse.this,params, ViewHouse.this,"edit_photo",true).execute();
                                                            }
                                                            // Rebuilding redraws the card so it shows the new
                                                            // title.
                                                            addImagesToLayout(houses);
                                                        }
                                                    }).show();
                                }

                                if (item.getTitle().equals("Delete Photo")){
                                    // Removing shifts later entries down, e.g. deleting index 1 of
                                    // 3 moves the old index 2 to 1. The rebuild below gives every
                                    // card a fresh captured position, so later long presses point
                                    // at the right photo.
                                    HousePhotos removed = houses.remove(position);
                                    if(removed.getDBID()!=null){
                                        RequestParams params = new RequestParams();
                                        params.put("photo_id", removed.getDBID());
                                        new Jawnie_Lib.AsyncAccessServer(ViewHouse.this,params, ViewHouse.this,"delete_photo",true).execute();
                                    }
                                    addImagesToLayout(houses);
                                }

                                return true;
                            }
                        });
                       pp.show();
                        Log.i("Jawnie", "We have removed all");

                        // Returning false reports the long press as not consumed.
                        return false;
                    }
                });
                // The card's view id comes from the house id when set, else from the database id,
                // and either must parse as an int; photos from the reply get ids 0, 1, 2 and so
                // on.
                if(photo.getHouseID()==null){
                    cardView.setId(Integer.parseInt(photo.getDBID()));
                }else{
                    cardView.setId(Integer.parseInt(photo.getHouseID()));
                }

                l_scroll.addView(cardView);
            }

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 1 is taken as the call permission; the call starts only on a grant,
            // once the product reply has given the seller's number.
            case 1:
                // Dials only on a grant, and only once callIntent has been built by a successful
                // product reply.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && callIntent != null) {
                    startActivity(callIntent);
                }
                break;
        }
    }
    /**
     * Builds three tabs in this order: details, reviews, then more products. The reviews and
     * more-products fragments each get product_id under the "product" argument key, while
     * ProductDetailsFragment gets no arguments.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ProductDetailsFragment(), "property Details");




                ProductReviewsFragment fragm = new ProductReviewsFragment();
                Bundle bundl = new Bundle();
                bundl.putString("product", product_id);
                fragm.setArguments(bundl);

                KibandaProducts kFragm = new KibandaProducts();
                Bundle kBundl = new Bundle();
                kBundl.putString("product", product_id);

                adapter.addFragment(fragm, "Reviews");
                kFragm.setArguments(kBundl);
                adapter.addFragment(kFragm, "More from this corner");


        viewPager.setAdapter(adapter);
    }
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Keeps fragments and titles in two parallel lists that addFragment always grows together, so
     * position i gives the i-th fragment and its title. Every fragment is added before setAdapter,
     * so the count is fixed once the pager starts asking for pages.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
