/*
 * Signs a client in with phone number and PIN. The button strips spaces from the phone, refuses
 * empty fields, adds a leading 0 and sends both values to the "login" endpoint through
 * AsyncAccessServer. processFinish reads the reply. On SUCC it saves client_id and client_name to
 * the CYPHER_DATA preferences that other screens read, opens MyMainDashboard and closes itself.
 * Any other status shows the server's message.
 */
package com.fenmetia.taphao;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/** Phone and PIN → "login"; on SUCC the client is stored in CYPHER_DATA and the dashboard opens. */
public class Login extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Button btnLogin;
    EditText txtPhone, txtPassword;
    Jawnie_Lib lib;
    String Phone, Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(Login.this);

        txtPhone = (EditText) findViewById(R.id.txtPhoneLogin);
        txtPassword = (EditText) findViewById(R.id.txtPasswordLogin);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing all whitespace turns "722 000 111" into "722000111" before the
                // leading-zero step.
                Phone = txtPhone.getText().toString().replaceAll("\\s+", "");
                // The PIN is sent exactly as typed, without trimming.
                Password = txtPassword.getText().toString();

                // The empty check comes before substring(0, 1), so the phone is known to have at
                // least one character there.
                if (Phone.equals("") || Password.equals("")) {
                    lib.showDiag("Error", "Enter your phone number and PIN");
                } else {
                    // Same local form as at registration: "712345678" becomes "0712345678".
                    if (!Phone.substring(0, 1).equals("0")) {
                        Phone = "0" + Phone;
                    }
                    RequestParams params = new RequestParams();
                    params.put("phone", Phone);
                    params.put("password", Password);
                    new Jawnie_Lib.AsyncAccessServer(Login.this, params, Login.this, "login", true).execute();
                }
            }
        });
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json_object = new JSONObject(output);
                    String status = json_object.getString("status");
                    // message is read before the status check, so a reply without it ends in the
                    // catch even when status is SUCC.
                    String message = json_object.getString("message");

                    if (status.equals("SUCC")) {
                        SharedPreferences.Editor editor = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).edit();
                        editor.putString("client_id", json_object.getString("client_id"));
                        editor.putString("client_name", json_object.getString("client_name"));
                        // commit writes synchronously, so the client id is stored before the
                        // dashboard starts and reads it.
                        editor.commit();
                        startActivity(new Intent(Login.this, MyMainDashboard.class));
                        // Finishing removes Login from the back stack, so Back from the dashboard
                        // does not return to the form.
                        finish();
                    } else {
                        lib.showDiag("ERROR OCCURED : ", message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lib.showDiag("JSON ERROR : " + tag_res, e.getLocalizedMessage());
                }
            }
        });
    }
}
