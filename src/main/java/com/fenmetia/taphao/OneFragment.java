/*
 * Shows and edits the logged-in client's profile, including the profile picture. When the view is
 * created it reads client_id from the CYPHER_DATA preferences and sends get_profile; the reply
 * fills the form, the labels, the gender buttons and the picture. Tapping the picture offers
 * camera or gallery, and the chosen bitmap is kept in profPicBTMP and marks the picture as
 * changed. The update button validates the form and sends update_profile, adding the encoded
 * picture only after a new one was picked. Both replies arrive in processFinish, which posts its
 * work to the main thread.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class OneFragment extends Fragment implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    ImageView profile_pic;
    Jawnie_Lib lib;
    String client_id, client_name;
    RadioButton rdFemale, rdMale;
    private Button btnUpdateProfile;
    RadioGroup rdGrGender;
    private EditText txtFull_Name, txtPhone, txtEmail, txtPassword, txtInterests, txtDOB, txtCounty;
    private String Full_Name, Phone, Email, Password, Interests, DOB, County, Gender;
    TextView lblName, lblBalance, lblStatus, lblSubscription;

    /**
     * Set to true once a new picture has been chosen and not reset afterwards, so every later
     * update from this fragment instance also uploads the picture.
     */
    boolean change_profile = false;
    Bitmap profPicBTMP;



    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell
     * camera results from gallery results.
     */
    private int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Remembers the dialog choice so onRequestPermissionsResult can launch it once permission is
     * granted.
     */
    private String userChoosenTask;


    public OneFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_one, container, false);

         btnUpdateProfile = (Button) rootView.findViewById(R.id.btnUpdateProfile);
        lib = new Jawnie_Lib(getContext());
        rdFemale = (RadioButton) rootView.findViewById(R.id.rdFemale);
        rdMale = (RadioButton) rootView.findViewById(R.id.rdMale);
        rdGrGender = (RadioGroup) rootView.findViewById(R.id.rdgrpGender);
        profile_pic = (ImageView) rootView.findViewById(R.id.imgProfilePic);
        lblName = (TextView) rootView.findViewById(R.id.lblWelcome);
        lblBalance = (TextView) rootView.findViewById(R.id.lblAccountBalance);
        lblStatus = (TextView) rootView.findViewById(R.id.lblStatus);
        lblSubscription = (TextView) rootView.findViewById(R.id.lblSubscription);
        txtFull_Name = (EditText) rootView.findViewById(R.id.txtFullNameProf);
        txtPhone =  (EditText) rootView.findViewById(R.id.txtPhoneProfile);
        txtEmail =   (EditText) rootView.findViewById(R.id.txtEmailProfile);
        txtPassword  = (EditText) rootView.findViewById(R.id.txtPasswordProfile);
        txtDOB =   (EditText) rootView.findViewById(R.id.txtDOBProfile);
        txtCounty  = (EditText) rootView.findViewById(R.id.txtCountyProfile);

        profile_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectImage();

            }
        });



        btnUpdateProfile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {


                Full_Name = txtFull_Name.getText().toString();
                Phone = txtPhone.getText().toString();
                Email = txtEmail.getText().toString();
                Password = txtPassword.getText().toString();
                DOB = txtDOB.getText().toString();
                County = txtCounty.getText().toString();


                // Only these four fields are required; DOB and county may be empty.
                if (Full_Name.equals("") ||
                        Phone.equals("") ||
                        Email.equals("") ||
                        Password.equals("")){
                    lib.showDiag("Error","Name, phone, email & password are required");

                } else {

                    // The email is checked only after the required fields pass, and an invalid
                    // address stops before any request is built.
                    if (!lib.validateEmail(Email)) {
                        lib.showDiag("Error","Email is not valid");
                        return;
                    }

                    RequestParams params = new RequestParams();


                    // getCheckedRadioButtonId returns -1 when no button in the group is checked.
                    int gender = rdGrGender.getCheckedRadioButtonId();

                    if (gender == -1)
                    {
                        lib.showDiag("Error","Select your gender ");
                        return;
                    }
                    else
                    {
                        if (gender == R.id.rdFemale) {

                            params.put("gender", "FEMALE");
                        }
                        if (gender == R.id.rdMale) {

                            params.put("gender", "MALE");
                        }

                    }





                    params.put("full_name", Full_Name);
                    params.put("email", Email);
                    params.put("phone", Phone);
                    params.put("password", Password);
                    params.put("dob", DOB);
                    params.put("county", County);
                    params.put("client_id", client_id);


                    // The picture is sent as the string from lib.getStringImage only when one was
                    // picked; otherwise the request has no photo field.
                    if (change_profile) {
                        params.put("photo", lib.getStringImage(profPicBTMP));
                    }

                    Jawnie_Lib.AsyncAccessServer asyncServer = new Jawnie_Lib.AsyncAccessServer(OneFragment.this,
                            params,
                            getContext(),
                            "update_profile", true);
                    asyncServer.execute();


                }






            }
        });



        RequestParams params = new RequestParams();

        // client_id is read here, after the click listener is set up; the listener reads it only
        // on click.
        SharedPreferences pref = getContext().getSharedPreferences("CYPHER_DATA", Context.MODE_PRIVATE);
        // These defaults apply only when nothing has been saved yet.
        client_id = pref.getString("client_id", "3");
        client_name = pref.getString("client_name", "Jane Doe");

        params.put("client_id", client_id);

        // Loads the current profile each time the view is created; processFinish fills the form
        // from the reply.
        Jawnie_Lib.AsyncAccessServer asyncServer =new Jawnie_Lib.AsyncAccessServer(OneFragment.this,
                params,
                getContext(),
                "get_profile", true);
        asyncServer.execute();



        return rootView;
    }


    private void onCaptureImageResult(Intent data) {
        // The camera app returns a small bitmap in the "data" extra rather than a file.
        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The JPEG copy at quality 90 is written to storage only; the bitmap itself is what gets
        // shown and uploaded.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // The file is named after the current time in milliseconds, for example 1234567890.jpg, at
        // the root of external storage.
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            // The inner finally closes the stream even when the write fails; any error is printed
            // and the picture is still applied below.
            try { fo.write(bytes.toByteArray()); } finally { fo.close(); }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        add_image(bitmap);
    }

    /**
     * on select from gallery
     * @param data
     */
    private void onSelectFromGalleryResult(Intent data) {

        Bitmap bm=null;
        if (data != null) {
            try {

                // Reads the full-size image from the content URI the picker returned; if loading
                // fails, bm stays null.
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

        // Only RESULT_OK is handled, so a cancelled camera or picker leaves the current picture
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_FILE){

                onSelectFromGalleryResult(data);
            }

            else if (requestCode == REQUEST_CAMERA)

                onCaptureImageResult(data);

        }
    }

    /**
     * select image
     */
    private void selectImage() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Change profile picture");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // The permission check gates launching; when it returns false, the choice is still
                // stored in userChoosenTask.
                boolean result=Utility.checkPermission(getContext());

                if (items[item].equals("Take Photo"))
                {
                    userChoosenTask ="Take Photo";

                    if (result)
                        cameraIntent();

                } else if (items[item].equals("Choose from Library"))
                {
                    userChoosenTask ="Choose from Library";
                    if(result)
                        galleryIntent();

                } else if (items[item].equals("Cancel"))
                {
                    dialog.dismiss();
                }

            }
        });
        builder.show();
    }

    /**
     * take image from camera
     */
    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * add image
     * @param bm
     */
    private void add_image(Bitmap bm)
    {
        profPicBTMP = bm;
        change_profile = true;
        profile_pic.setImageBitmap(bm);
    }

    /**
     * choose from library
     */
    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        // The chooser lets the user pick which app supplies the image; the result comes back under
        // SELECT_FILE.
        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // Request code 123 resumes the stored choice only when the first permission in the
            // result was granted.
            case 123:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if("Take Photo".equals(userChoosenTask))
                        cameraIntent();
                    else if("Choose from Library".equals(userChoosenTask))
                        galleryIntent();
                }
                break;
        }


    }

    @Override
    public void processFinish(final String output, final String tag_res) {

        // The reply may arrive off the UI thread, so the work is posted to the main looper, where
        // views may be touched.
        Handler h = new Handler(Looper.getMainLooper());

        h.post(new Runnable() {
            public void run() {
        // Drops the reply if the fragment is no longer attached, so its views and context are not
        // used.
        if (getActivity() == null) return;
        try {

            JSONObject json_object = new JSONObject(output);
            String status = json_object.getString("status");
            String message = json_object.getString("message");

            if (tag_res == "get_profile") {
                if (status.equals("ERR")) {
                    lib.showDiag("Failed To Save Product", message);
                    return;

                }

                if (status.equals("SUCC")){


                    txtFull_Name.setText(json_object.getString("full_name"));
                    txtEmail.setText(json_object.getString("email"));
                    txtPhone.setText(json_object.getString("phone"));
                    txtPassword.setText(json_object.getString("password"));
                    txtCounty.setText(json_object.getString("county"));
                    txtDOB.setText(json_object.getString("dob"));
                    lblName.setText(json_object.getString("full_name"));
                    lblStatus.setText(json_object.getString("account_status"));
                    lblBalance.setText(json_object.getString("account_balance"));
                    lblSubscription.setText(json_object.getString("timeout"));

                    // Trimmed so padded values still match; any value other than MALE or FEMALE
                    // leaves both buttons as they were.
                    String gender = json_object.getString("gender");
                    gender = gender.trim();

                    if (gender.equals("MALE")){

                        rdMale.setChecked(true);
                    }

                    if (gender.equals("FEMALE")){

                        rdFemale.setChecked(true);
                    }



                    // The photo value is URL-decoded and appended to lib.URLGEN to form the
                    // address that Glide loads into the view.
                    Glide.with(OneFragment.this.getContext())
                            .load(lib.URLGEN + URLDecoder.decode(json_object.getString("photo"), "UTF-8"))
                            .into(profile_pic);


                    return;
                }

            }

            if (tag_res == "update_profile") {
                if (status.equals("ERR")) {
                    lib.showDiag("Failed to update profile", message);
                    return;

                }

                if (status.equals("SUCC")){


                    lib.showDiag("Profile Updated", message);
                    return;
                }

            }


        } catch (JSONException e) {
            lib.showDiag("Json Error : ", e.getMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on Java platforms; this catch exists only because
            // URLDecoder.decode declares the exception.
            e.printStackTrace();
        }
            }
        });
    }
}
