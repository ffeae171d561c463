/*
 * Asks the server's "topup" endpoint to add the amount typed to the signed-in client's wallet, and
 * shows the outcome in a dialog. The client id comes from CYPHER_DATA; without one the screen
 * opens Login and finishes. The amount is sent as the trimmed text, with no number check here, so
 * the server decides whether it is valid.
 */
package com.fenmetia.taphao;

import android.content.Intent;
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

/** Asks the server ("topup") to top up the e-wallet by the amount entered. */
public class TopupAccount extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Button btnTopup;
    EditText txtAmount;
    Jawnie_Lib lib;
    String client_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_account);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(TopupAccount.this);
        // "NONE" is the default when Login has not stored a client.
        client_id = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).getString("client_id", "NONE");
        if (client_id.equals("NONE")) {
            startActivity(new Intent(this, Login.class));
            finish();
        }

        txtAmount = (EditText) findViewById(R.id.txtAmountTopup);
        btnTopup = (Button) findViewById(R.id.btnTopup);

        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming turns " 500 " into "500", and a field of only spaces is refused as
                // empty.
                String amount = txtAmount.getText().toString().trim();
                if (amount.equals("")) {
                    lib.showDiag("Error", "Enter the amount");
                } else {
                    RequestParams params = new RequestParams();
                    params.put("client", client_id);
                    params.put("amount", amount);
                    new Jawnie_Lib.AsyncAccessServer(TopupAccount.this, params, TopupAccount.this, "topup", true).execute();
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
                    // Only the title depends on the status; the server's message is shown either
                    // way. A request failure arrives as status ERR and gets "Top Up Failed". The
                    // amount field is left as typed.
                    lib.showDiag(status.equals("SUCC") ? "Top Up" : "Top Up Failed", json_object.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    lib.showDiag("JSON ERROR : " + tag_res, e.getLocalizedMessage());
                }
            }
        });
    }
}
