/*
 * A registration screen that collects name, phone, email, PIN, country and an optional agent code,
 * checks them in the register button's handler, then shows two terms popups in turn before sending
 * the data to the server. The checks stop at the first failure and show a dialog. Only after both
 * terms checkboxes are ticked does proceed() send the request, using the field values captured
 * when the button was clicked. The reply comes back through processFinish, which either opens the
 * OTP screen with the returned client id or shows the server's message, and re-enables the
 * register button afterwards.
 */
package com.fenmetia.taphao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse{


    Button btnRegister_Reg,btnLoginRegister;
    private EditText txtFull_Name,txtPhone,txtEmail,txtPassword,txtConfirm_Password, txtAgentCode;

    /**
     * Filled by the register click handler and read later by proceed(), after the user has gone
     * through both popups.
     */
    private String Full_Name,Phone,Email,Password,Confirm_Password,Imei,agent_code;
    private Button btnFacebbok_Register_Reg;
    private Button btnHelp_Reg;
    public ArrayList<String> cCodes;

    private Jawnie_Lib lib;
    private String status_flag = "";
    private Spinner spinCountry;
    private String country_code;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

         // This instance is replaced at the end of onCreate, so the click handlers and
         // processFinish never use it.
         lib = new Jawnie_Lib(getApplicationContext());

        txtFull_Name = (EditText) findViewById(R.id.txt_full_name_reg);
        txtPhone =(EditText) findViewById(R.id.txt_phone_reg);
        txtEmail =(EditText) findViewById(R.id.txt_email_reg);
        txtPassword =(EditText) findViewById(R.id.txt_password_reg);
        txtConfirm_Password=(EditText) findViewById(R.id.txt_confirm_password_reg);
        btnLoginRegister = (Button) findViewById(R.id.btnLoginRegister);
        spinCountry = (Spinner) findViewById(R.id.spinCountry);
        txtAgentCode = (EditText) findViewById(R.id.txtAgentCode);

        // Kept in the same order as the countries list below, so a spinner position indexes its
        // dial code directly; the empty first entry pairs with the "COUNTRY" prompt and means no
        // country was chosen.
        cCodes = new ArrayList<String>();
        cCodes.add("");
        cCodes.add("+254");
        cCodes.add("+255");

        ArrayList<String> countries = new ArrayList<String>();
        countries.add("COUNTRY");
        countries.add("KENYA");
        countries.add("TANZANIA");

        ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(Register.this, R.layout.spinner_item, R.id.txt, countries);
        spinCountry.setAdapter(cAdapter);

        btnLoginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Register.this,Login.class);
                // The intent is started from the application context, not from this activity, so
                // it needs FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });

        btnRegister_Reg= (Button) findViewById(R.id.btn_register_reg);

                btnRegister_Reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Full_Name = txtFull_Name.getText().toString();
                // All whitespace is removed, so "0712 345 678" becomes "0712345678" and an
                // all-space entry becomes "", which then fails the required-field check.
                Phone = txtPhone.getText().toString().replaceAll("\\s+","");
                Email = txtEmail.getText().toString().replaceAll("\\s+","");
                Password = txtPassword.getText().toString();
                Confirm_Password = txtConfirm_Password.getText().toString();
                agent_code= txtAgentCode.getText().toString();

                // The agent code is not required. The full name is not trimmed, so a name made
                // only of spaces passes this check.
                if(Full_Name.equals("") || Phone.equals("") || Email.equals("") || Password.equals("") || Confirm_Password.equals(""))
                {
                    lib.showDiag("Error","All fields are required");
                }
                else if(!lib.validateEmail(Email))
                {
                    lib.showDiag("Error", "Email is not valid");
                }else {
                    // For an ArrayAdapter the item id is the position, so it indexes cCodes
                    // directly: choosing TANZANIA gives id 2 and "+255", while leaving the prompt
                    // selected gives "".
                    country_code = cCodes.get((int) spinCountry.getSelectedItemId());
                    if(country_code.equals("")){
                        lib.showDiag("Error","Select your country");
                    }else {
                      // Phone is non-empty here because of the required-field check above. A
                      // number without a leading zero gets one, so "712345678" becomes
                      // "0712345678", and "0712345678" is left unchanged.
                      String phoneLead = Phone.substring(0,1);
                        if(!phoneLead.equals("0")){
                            Phone = "0" + Phone;
                        }
                        // This compares the PIN fields only after the phone has been normalised,
                        // so a mismatch still leaves Phone with its added leading zero.
                        if(!Password.equals(Confirm_Password)){
                            lib.showDiag("Error", "Pin do not match");
                        }else {
                            // Tenants' terms first, then landlords' terms, before registering
                            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View customView = inflater.inflate(R.layout.tenants_agreement, null);

                            // The popup is focusable (last argument true), so the checkbox and
                            // button inside it can take input.
                            final PopupWindow popupWindow = new PopupWindow(customView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);


                            ((WebView)customView.findViewById(R.id.webTenants)).loadUrl("file:///android_asset/tenants.html");
                            Button proceedButton = (Button) customView.findViewById(R.id.btnProceed);
                            final CheckBox chkTenants = (CheckBox) customView.findViewById(R.id.checkTenantTerms);
                            proceedButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    if (chkTenants.isChecked()){
                                        popupWindow.dismiss();
                                        final LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                        // The second popup reuses the tenants layout and its view
                                        // ids; only the page loaded into the WebView differs, so
                                        // chkLandlords is the checkbox in this second view.
                                        final View customView2 = inflater2.inflate(R.layout.tenants_agreement, null);

                                        final PopupWindow popupWindow2 = new PopupWindow(customView2, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

                                        ((WebView)customView2.findViewById(R.id.webTenants)).loadUrl("file:///android_asset/landlords.html");
                                        Button proceedButton2 = (Button) customView2.findViewById(R.id.btnProceed);
                                        final CheckBox chkLandlords = (CheckBox) customView2.findViewById(R.id.checkTenantTerms);
                                        popupWindow2.showAtLocation(customView2, Gravity.CENTER, 0, 0);
                                        proceedButton2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if(chkLandlords.isChecked()) {
                                                    popupWindow2.dismiss();
                                                    // This is the only path to proceed(), reached only
                                                    // after both terms checkboxes have been ticked.
                                                    proceed();
                                                }else {
                                                    lib.showDiag("Error", "You have to agree in order to proceed");
                                                }
                                            }
                                        });

                                    }else {
                                        lib.showDiag("Error", "You have to agree in order to proceed");
                                    }
                                }
                            });

                            // The first popup opens only after its proceed listener is attached.
                            // Closing it without ticking the checkbox sends nothing.
                            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);


                        }


                    }

                }

            }


        });
        // This replaces the application-context instance from above. The handlers read the lib
        // field when they run, after onCreate has returned, so they use this activity-based one.
        lib = new Jawnie_Lib(this);


    }

    private void proceed(){
        // The button is disabled so a second registration can't be started while this one is
        // pending; processFinish turns it back on.
        btnRegister_Reg.setEnabled(false);

        //call webserver
        RequestParams params = new RequestParams();

        // These values are the ones captured at the last register click: the phone with its
        // leading zero and the country as a dial code such as "+254".
        params.put("full_name",Full_Name);
        params.put("email",Email);
        params.put("phone",Phone);
        params.put("password",Password);
        params.put("country",country_code);
        params.put("agent_code",agent_code);

        // Invoke RESTful Web Service with Http parameters
        Jawnie_Lib.AsyncAccessServer obj = new Jawnie_Lib.AsyncAccessServer(Register.this, params, this, "register", true);
        obj.execute();

        status_flag = "REGISTER";

    }
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Returns true for five or more characters: "1234" fails and "12345" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    @Override
    public void processFinish(final String output, String tag_res) {

        // The raw reply is shown in a dialog before it is parsed.
        lib.showDiag("Response : " , output);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Jawnie_Lib lib =  new Jawnie_Lib(Register.this);
                try {
                    JSONObject receivedData = new JSONObject(output);
                    // getString throws if "status" or "message" is missing, which sends control to
                    // the JSON error dialog below.
                    String resultStatus = receivedData.getString("status");
                    String resultMsg = receivedData.getString("message");
                    // client_id is read even when the status is not SUCC; a failure reply that lacks
                    // it gives "" and its message is still shown below.
                    String client_id = receivedData.optString("client_id");

                    if (resultStatus.equals("SUCC")) {
                        Toast.makeText(Register.this, resultMsg, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Register.this, OTP.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The OTP screen receives the id under the extra key "client_id".
                        intent.putExtra("client_id",client_id);

                        getApplication().startActivity(intent);
                    } else {
                        lib.showDiag("ERROR OCCURED",resultMsg);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    lib.showDiag("JSON ERROR : ", e.getLocalizedMessage());
                }
                // This runs after a success, a server error or a JSON error, so the form becomes
                // usable again in each of these cases.
                btnRegister_Reg.setEnabled(true);
            }
        });


    }

}
