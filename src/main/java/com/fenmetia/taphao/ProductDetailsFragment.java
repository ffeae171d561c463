/*
 * Shows one product's details and its photos. onCreateView reads the product id from the hosting
 * activity's intent and the stored client id, sends a "get_product" request and an "add_views"
 * request, and wires the call and share buttons. Every reply comes back through processFinish,
 * which moves to the main thread, fills the text views, builds the call intent and the share
 * fields, and turns the "photos" array into HousePhotos entries in houses. addImagesToLayout then
 * puts the first photo in the top image and a card for each later photo in the scroll layout.
 * Long-pressing a card renames or deletes that photo; both may send a request and then rebuild the
 * layout from houses, the list that the callback and the card listeners share.
 */
package com.fenmetia.taphao;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.GoogleMap;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing AsyncResponse sends every request started here back to processFinish with its tag.
 * That covers the product load, the view count, the call and share records, and the photo edits.
 */
public class ProductDetailsFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    /**
     * Created in onCreateView. It supplies the error dialogs and the URLGEN prefix that turns a
     * reply's photo path into a full URL.
     */
    Jawnie_Lib lib;
    ImageView topView;
    /**
     * These are filled only from a get_product reply whose status is SUCC.
     */
    TextView product_name,description,location,availability,farmer,seller_contact,size,txtViews,txtPrice;
    /**
     * Read from the intent extra "product_id". It is sent as "product_id" in get_product and as
     * "product" in the view, call and share requests.
     */
    String product_id;
    ArrayList<String> cList = new ArrayList<String>();

    GoogleMap googleMap;
    /**
     * Stays null until a successful get_product reply, so an early tap on the call button, even
     * with permission granted, does nothing.
     */
    Intent callIntent;
    LinearLayout l_scroll;
    TextView lblStatus, lblName,lblBalance;
    Button btnCallSeller, btnShareProduct;

    //EDIT NESTED IMAGES STUFF
    private ArrayList<HousePhotos> houses;
    HousePhotos currentPhoto;

    //Photo Stuff
    private Button btnSelect, btnUpdateProfile, btnRateProductView;
    private ImageView ivImage;

    private String userChoosenTask;

    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    ImageView profile_pic;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    //FOR PROFILE EDIT
    boolean change_profile = false;
    Bitmap profPicBTMP;
    private String DOB, Gender, County, Full_Name, Interests, Phone, Email,Password;
    private EditText txtDOB, txtCounty, txtFull_Name,txtInterests,txtPhone,txtEmail,txtPassword;

    //FOR OTHERS RADIO GROUP
    RadioGroup rdGrGender;
    RadioButton rdMale,rdFemale;
    /**
     * client_id is "NONE" when no client is stored. The CALL and SHARE records still send it
     * unchanged under "client".
     */
    String client_id,status_flag;
    /**
     * Stored as the raw "lat" and "lon" strings from the product reply.
     */
    String latitude,longitude;
    /**
     * These start empty, so sharing before the product reply arrives sends text with blank name,
     * price, place and contact.
     */
    String pName="",pPrice="",pLocation="",pSeller="";


    public ProductDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view=inflater.inflate(R.layout.product_details_fragment, container, false);

        lib = new Jawnie_Lib(getContext());

        //Setup changes
        topView = (ImageView) view.findViewById(R.id.imgViewProduct);
        product_name = (TextView) view.findViewById(R.id.txtProductNameView);
        description = (TextView) view.findViewById(R.id.txtDescriptionView);
        location = (TextView) view.findViewById(R.id.txtLocationView);
        availability = (TextView) view.findViewById(R.id.txtAvailableOnView);
        farmer = (TextView) view.findViewById(R.id.txtSellerView);
        seller_contact = (TextView) view.findViewById(R.id.txtSellerInfoView);
        size = (TextView) view.findViewById(R.id.txtSize);
        txtViews = (TextView) view.findViewById(R.id.txtViews);
        btnCallSeller = (Button) view.findViewById(R.id.btnCallSeller);
        l_scroll=(LinearLayout)view.findViewById(R.id.lytImagesScroll);
        txtPrice = (TextView) view.findViewById(R.id.txtPrice);
        btnShareProduct = (Button) view.findViewById(R.id.btnShareProduct);

        // The private "CYPHER_DATA" preferences hold the logged-in client. The default "NONE" is
        // the marker the later checks compare against.
        SharedPreferences prefes = getActivity().getSharedPreferences("CYPHER_DATA",Context.MODE_PRIVATE);
        client_id = prefes.getString("client_id", "NONE");

        //get Edit photo array list
        houses = new ArrayList<HousePhotos>();
        currentPhoto = new HousePhotos();

        // The hosting activity must carry a "product_id" string extra. Without it, getStringExtra
        // yields null and the toString call throws.
        product_id = getActivity().getIntent().getStringExtra("product_id").toString();

        RequestParams param = new RequestParams();
        // The client field is added below only for a logged-in user, so an anonymous request
        // carries just product_id.
        param.put("product_id", product_id);

        //if user is logged in add the client field to this
        if(!client_id.equals("NONE"))
        {
            param.put("client", client_id);
        }

        // processFinish fills the screen only for the "get_product" tag, so this tag must match
        // the string it checks.
        new Jawnie_Lib.AsyncAccessServer(this, param, getActivity(), "get_product",true).execute();

        //Add a view to a product
        RequestParams viewsParams = new RequestParams();

        // Its reply reaches processFinish under "add_views". There it is parsed for status and
        // message but changes nothing on screen.
        viewsParams.put("product", product_id);
        viewsParams.put("mode","view_product");

        new Jawnie_Lib.AsyncAccessServer(this, viewsParams, getActivity(), "add_views",true).execute();

        btnCallSeller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without CALL_PHONE this tap only asks for the permission (request code 1). The
                // call and its CALL record happen only on a tap after it has been granted, once the
                // product reply has given the seller's number.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CALL_PHONE},1);


                }else if (callIntent != null) {
                    //to call
                    startActivity(callIntent);

                    //record the call action
                    RequestParams selectParams = new RequestParams();
                    // The CALL record is sent right after the dialer activity starts, whether or
                    // not the call connects. Its reply is parsed and otherwise ignored.
                    selectParams.put("product",product_id);
                    selectParams.put("client",client_id);
                    selectParams.put("action", "CALL");
                    new Jawnie_Lib.AsyncAccessServer(ProductDetailsFragment.this, selectParams, getActivity(), "product_action",false).execute();
                }
            }
        });

        btnShareProduct.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View view) {

                 // Built from the fields set by the product reply. For example, pName "Beans",
                 // pPrice "200", pLocation "Town" and pSeller "123" give "Beans at 200 in Town.
                 // Call 123. " followed by the fixed promotional text; the ". " plus " Call"
                 // leaves two spaces before Call.
                 String nikatumeshea = "" +
                         pName + " at " +pPrice +" in " +pLocation+". " +" Call "
                         +pSeller +". "+"Buy and sell on Mkulima Bora. Download today on https://play.google.com/store/apps/details?id=YOUR_APP_ID";

                 // A plain-text ACTION_SEND wrapped in createChooser makes the user pick the
                 // receiving app each time.
                 Intent share = new Intent(Intent.ACTION_SEND);
                 share.setType("text/plain");
                 share.putExtra(Intent.EXTRA_SUBJECT, "Mkulima Bora Client Order");
                 share.putExtra(Intent.EXTRA_TEXT, nikatumeshea);
                 startActivity(Intent.createChooser(share, "Share via"));

                //Record share action
                 RequestParams selectParams = new RequestParams();
                 // SHARE is recorded as soon as the chooser opens, even if the user then cancels
                 // it.
                 selectParams.put("product", product_id);
                 selectParams.put("client", client_id);
                 selectParams.put("action", "SHARE");
                 new Jawnie_Lib.AsyncAccessServer(ProductDetailsFragment.this, selectParams, getActivity(), "product_action", false).execute();
             }
         });

        return view;
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper makes the view updates below run on the UI thread, whatever
        // thread delivers the reply.
        Handler handler = new Handler(Looper.getMainLooper()); handler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return; // the screen was left before the reply
                try
                {
                    // Every reply, for any tag, must be a JSON object with "status" and "message".
                    // If one is missing, JSONException is thrown and shown in the "Json Error"
                    // dialog.
                    JSONObject jsonObj = new JSONObject(output);

                    String status = jsonObj.getString("status");
                    String message = jsonObj.getString("message");

                    // Only the product load changes the screen. Replies for views, actions and
                    // photo edits stop after the status and message are read.
                    if (tag_res == "get_product")
                    {
                        if (status.equals("ERR"))
                        {
                            // ERR shows the server's message in a dialog. A status other than ERR
                            // or SUCC leaves the screen unchanged.
                            lib.showDiag("Failed To Save Product", message);
                        } else if (status.equals("SUCC"))
                        {
                            product_name.setText(jsonObj.getString("product_name"));
                            getActivity().setTitle(jsonObj.getString("product_name"));
                            // The place and time are joined with a middle dot. For example, "Town"
                            // and "today" give "Town · today".
                            location.setText(jsonObj.getString("location") + " · " + jsonObj.getString("time"));
                            farmer.setText("Seller : " + jsonObj.getString("seller_name"));
                            description.setText(jsonObj.getString("description"));
                            availability.setText("Available on: " + jsonObj.getString("availability"));
                            seller_contact.setText("Contact : " + jsonObj.getString("seller_contact"));

                            //FOR SHARING
                            pName = jsonObj.getString("product_name");
                            pPrice = jsonObj.getString("product_price");
                            pLocation = jsonObj.getString("location");
                            pSeller = jsonObj.getString("seller_contact");

                            size.setText("Units available : " + jsonObj.getString("size"));
                            txtPrice.setText(jsonObj.getString("product_price"));
                            // ACTION_CALL dials straight away instead of opening the dialer, which
                            // is why the button needs CALL_PHONE. The number comes from
                            // seller_contact as a tel: URI.
                            callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + jsonObj.getString("seller_contact")));
                            // The permission's answer goes to ViewHouse, which starts its own callIntent.
                            ((ViewHouse) getActivity()).callIntent = callIntent;
                            // Kept as strings exactly as the reply gives them.
                            latitude = jsonObj.getString("lat");
                            longitude = jsonObj.getString("lon");

                            // For example, views "3" shows "Viewed 3 time(s)".
                            txtViews.setText("Viewed " + jsonObj.getString("views") + " time(s)");

                            //GET ALL IMAGES
                            JSONArray images = jsonObj.getJSONArray("photos");
                            // Clearing first makes a repeated product reply replace the photo list
                            // rather than append a second copy.
                            houses.clear();
                            for (int x = 0; x < images.length(); x++) {
                                HousePhotos h = new HousePhotos();

                                JSONObject photoJson = images.getJSONObject(x);
                                // The reply's photo path is prefixed with lib.URLGEN. HouseID
                                // becomes the photo's index in the reply, so the third photo gets
                                // "2".
                                h.setImgURL(lib.URLGEN+photoJson.getString("photo"));
                                h.setDBID(photoJson.getString("photo_id"));
                                h.setHouseTag(photoJson.getString("pic_name"));
                                h.setHouseID(String.valueOf(x));
                                Log.i("PICS : ",photoJson.getString("pic_name"));
                                houses.add(h);
                            }

                            // addImagesToLayout declares UnsupportedEncodingException. The catch
                            // below only prints that exception, so the screen keeps whatever was
                            // drawn before it.
                            addImagesToLayout(houses);
                        }
                    }
                } catch (JSONException e) {
                    // The dialog title and the exception text tell the user parsing failed. The
                    // views set before the failing key keep their new values.
                    lib.showDiag("Json Error : ", e.getMessage());
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //ADD THOSE IMAGES TO LAYOUT  BTW
    private void addImagesToLayout(ArrayList<HousePhotos> house) throws UnsupportedEncodingException {
        // Clearing first lets the rename and delete handlers call this again without stacking
        // duplicate cards.
        l_scroll.removeAllViews();

        // Any non-empty list loads its first photo into topView, and the one-photo and many-photo
        // branches make the same call. The URL is URL-decoded as UTF-8 first, so "%20" or "+"
        // becomes a space. An empty list leaves topView as it was.
        if (house.size()==1)
        {
            Picasso.with(getContext())
                    .load(URLDecoder.decode(house.get(0).getImgURL(), "UTF-8"))
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.market_stand)
                    .error(R.drawable.add_image_icon)
                    .into(topView);
        }else if (house.size() > 0)
        {
            Picasso.with(getContext())
                    .load(URLDecoder.decode(house.get(0).getImgURL(), "UTF-8"))
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.market_stand)
                    .error(R.drawable.add_image_icon)
                    .into(topView);
        }

        //The first photo is the top view; the rest go into the scroll
        for (int i = 1; i < house.size(); i++) {
            // Held in a final local so the card's listeners and the id code below refer to this
            // entry.
            final HousePhotos house_i = house.get(i);

            if (house_i.getFlag() != "DELETE") {
                final TextView tagView = new TextView(getActivity());
                tagView.setText(house_i.getHouseTag());

                final CardView cardView = new CardView(getActivity());

                ImageView imView = new ImageView(getActivity());

                // A bitmap already held in memory is shown directly. Otherwise Glide fetches the
                // URL, caches on disk, and dontTransform leaves scaling to the CENTER_CROP set
                // next.
                if (house_i.getHousePhoto() !=  null)
                {
                    imView.setImageBitmap(house_i.getHousePhoto());
                }else
                {
                    Glide.with(getActivity())
                            .load(house_i.getImgURL()) // image url
                            .placeholder(R.drawable.market_stand) // any placeholder to load at start
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.market_stand)  // any image in case of error
                            .dontTransform()
                            .into(imView);  // imageview object
                }

                imView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // These sizes are raw pixels, not dp, so cards look smaller on denser screens. The
                // tag text size below is in dip.
                ViewGroup.LayoutParams lnrParam = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 290);

                imView.setLayoutParams(lnrParam);

                final ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(300, 350);

                LinearLayout lnr = new LinearLayout(getActivity());
                lnr.setOrientation(LinearLayout.VERTICAL);

                // The card is 200 by 200 pixels with a 10-pixel margin on each side, so
                // neighbouring cards sit 20 pixels apart.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200);
                params.setMargins(10, 10, 10, 10);
                cardView.setLayoutParams(params);

                cardView.setRadius(2);
                cardView.setPadding(5, 5, 5, 5);

                // The caption under the image is 12dip black text, centred, with 5-pixel padding.
                tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tagView.setTextColor(Color.BLACK);
                tagView.setPadding(5, 5, 5, 5);
                tagView.setGravity(Gravity.CENTER);

                lnr.addView(imView);
                lnr.addView(tagView);
                cardView.addView(lnr);

                // position is this photo's index in the list at build time. Because houses is the
                // list passed in and every change rebuilds the cards, the index still matches
                // houses when the card is long-pressed.
                final int position = i;

                //Basically it's a popup with options edit title and delete photo
                cardView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        //toast
                        Toast.makeText(getActivity(), "You clicked on me : " + houses.get(position).getHouseTag(), Toast.LENGTH_SHORT).show();

                        PopupMenu popup = new PopupMenu(getActivity(), view);
                        // The branches below match menu items by their visible titles, "Edit
                        // Title" and "Delete Photo". A title changed in popup_menu would match
                        // neither branch.
                        popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                Toast.makeText(getActivity(), "You Clicked : " + item.getTitle() + " ID : " + position, Toast.LENGTH_SHORT).show();
                                if (item.getTitle().equals("Edit Title")) {
                                    final EditText txtTag = new EditText(getActivity());
                                    txtTag.setHint("e.g Balcony, Kitchen");
                                    // The edit box starts with the current tag so the user can
                                    // change it rather than retype it.
                                    txtTag.setText(houses.get(position).getHouseTag());

                                    AlertDialog dialogBuilder = new AlertDialog.Builder(getActivity())
                                            .setTitle("Edit Picture Title")
                                            .setMessage("Which part of the house is this omera?")
                                            .setView(txtTag)
                                            .setPositiveButton("Set Name", new DialogInterface.OnClickListener() {
                                                // The new tag is stored locally whatever happens
                                                // next. The server copy is renamed only for entries
                                                // with a database id.
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    //if the photo is stored online, edit it there too

                                                    String value = txtTag.getText().toString();
                                                    //Set the title (short title)
                                                    houses.get(position).setHouseTag(value);

                                                    // Photos from the product reply carry the reply's
                                                    // photo_id here, so they are renamed on the server
                                                    // too.
                                                    if (houses.get(position).getDBID()!=null)
                                                    {
                                                        RequestParams selectParams = new RequestParams();
                                                        selectParams.put("photo_id", houses.get(position).getDBID());
                                                        selectParams.put("photo_name", value);

                                                        new Jawnie_Lib.AsyncAccessServer(ProductDetailsFragment.this, selectParams, getActivity(), "edit_photo", true).execute();
                                                    }

                                                    try {
                                                        // Rebuilding the cards shows the new caption at
                                                        // once, before any server reply.
                                                        addImagesToLayout(houses);
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            })
                                            .show();
                                } else if (item.getTitle().equals("Delete Photo")) {
                                    //for deletion
                                    HousePhotos removed = houses.remove(position);

                                    // The photo is taken out of houses before the server is asked,
                                    // so it disappears even if the delete request fails. Later
                                    // entries shift down one index, which the rebuild below turns
                                    // into new card positions. Index 0 never has a card, so the
                                    // top photo can't be deleted this way.
                                    if (removed.getDBID()!=null)
                                    {

                                        RequestParams selectParams = new RequestParams();
                                        selectParams.put("photo_id", removed.getDBID());
                                        new Jawnie_Lib.AsyncAccessServer(ProductDetailsFragment.this, selectParams, getActivity(), "delete_photo", true).execute();
                                    }

                                    try {
                                        addImagesToLayout(houses);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Returning true marks the menu choice as handled.
                                return true;
                            }
                        });
                        popup.show();//showing popup menu

                        Log.i("Tavi", "We have removed all");
                        // Returning false leaves the long press unconsumed. No click listener is
                        // set on the card, so nothing else acts on it.
                        return false;
                    }
                });

//Editing ID with check for null things
                if (house_i.getHouseID() == null) {
                    // The card id is parsed from HouseID, which processFinish sets to the photo's
                    // index in the reply; after a delete it no longer matches the list, so the
                    // long-click looks houses up by position. A non-numeric value throws
                    // NumberFormatException.
                    cardView.setId(Integer.parseInt(house_i.getDBID()));
                } else {
                    cardView.setId(Integer.parseInt(house_i.getHouseID()));
                }
                // Cards are appended in list order, so the scroll shows photos from index 1 onward
                // as they appear in houses.
                l_scroll.addView(cardView);
            }
        }
    }

}
