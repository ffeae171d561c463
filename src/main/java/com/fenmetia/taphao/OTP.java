/*
 * Verifies the one-time code a user received and completes the login. The client id arrives as an
 * intent extra. The verify button sends it with the typed code as an otp request, and the resend
 * button sends an otp_reset request; processFinish answers both on the UI thread. A successful
 * verification stores client_id and client_name in the CYPHER_DATA preferences, which other
 * screens and the notification service read, then opens the main dashboard and closes this screen.
 */
package com.fenmetia.taphao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class OTP extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Button btnResend, btnVerify;
    EditText txtOTP;
    Jawnie_Lib lib;
    /**
     * otp keeps the last text read by the verify button; client_id comes from the launching
     * intent.
     */
    String otp, client_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(OTP.this);


        client_id = getIntent().getStringExtra("client_id");

        btnVerify = (Button) findViewById(R.id.btnVerifyOTP);
        btnResend = (Button) findViewById(R.id.btnResendOTP);
        txtOTP = (EditText) findViewById(R.id.txtCodeOTP);

        btnVerify.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                otp = txtOTP.getText().toString();




                // An empty field is rejected locally with a dialog, and no request is sent.
                if (otp.equals("")){

                    lib.showDiag("ERROR","Enter the verification code");

                } else
                {
                    RequestParams params = new RequestParams();
                    params.put("otp", otp);
                    params.put("client_id", client_id);

                    Jawnie_Lib.AsyncAccessServer asyncServer =new Jawnie_Lib.AsyncAccessServer(OTP.this,
                            params,
                            OTP.this,
                            "otp", true);

                    asyncServer.execute();

                }



            }
        });


        btnResend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {


                RequestParams params = new RequestParams();
                // Sends the code last read by the verify button, not the field's current text.
                params.put("otp_reset", otp);
                params.put("client_id", client_id);


                Jawnie_Lib.AsyncAccessServer asyncServer =new Jawnie_Lib.AsyncAccessServer(OTP.this,
                        params,
                        OTP.this,
                        "otp_reset", true);

                asyncServer.execute();

            }
        });



    }

    @Override
    public void processFinish(final String output, final String tag_res) {

        // Work moves to the UI thread because dialogs, toasts and activity starts must happen
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Jawnie_Lib lib = new Jawnie_Lib(OTP.this);

                try {


                    JSONObject json_object = new JSONObject(output);
                    String status = json_object.getString("status");
                    String message = json_object.getString("message");
                    // client_name is required in every reply; if it is missing, getString throws
                    // and the catch shows a JSON error dialog instead of the server's message.
                    String client_name = json_object.getString("client_name");

                    if (tag_res.equals("otp")){
                        if (status.equals("SUCC")) {


                            Toast.makeText(OTP.this, message, Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent(OTP.this,MyMainDashboard.class);
                            SharedPreferences pref = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // These keys are what NotifyingDailyService and OneFragment later read
                            // as the logged-in client.
                            editor.putString("client_id", client_id);
                            editor.putString("client_name", client_name);
                            editor.commit();
                            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                            // from the application context rather than from this activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplication().startActivity(intent);
                            finish();


                        } else {
                            lib.showDiag("ERROR OCCURED : ", message);

                        }
                    }


                    if (tag_res.equals("otp_reset")){
                        if (status.equals("SUCC")) {


                            // A successful reset redirects when action is "redirect" and shows the
                            // message when no action is given; an action with any other value does
                            // nothing.
                            if (json_object.has("action")) {

                                String action = json_object.getString("action");
                                if (action.equals("redirect")) {
                                    // The redirect passes the id and name as extras instead of
                                    // saving them to preferences.
                                    Intent intent = new Intent(OTP.this,MyDashboard.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("client_id", client_id);
                                    intent.putExtra("client_name", client_name);

                                    getApplication().startActivity(intent);
                                    finish();
                                }

                            } else {

                                lib.showDiag("COMPLETED", message);
                            }



                        } else {
                            lib.showDiag("ERROR OCCURED : ", message);

                        }
                    }





                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors name the request tag in the dialog title, for example "JSON
                    // ERROR : otp".
                    lib.showDiag("JSON ERROR : " + tag_res, e.getLocalizedMessage());
                }





            }

        });




    }

}
