/*
 * Lets a signed-in client send a free-text message to the server's "feedback" endpoint and shows
 * the server's answer. onCreate reads the stored client id and wires the send button. The button
 * starts a background AsyncAccessServer request with this activity as delegate, and processFinish
 * turns the reply into a dialog. Without a stored client the screen opens Login and finishes.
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

/** Sends the text entered to the server ("feedback"). */
public class Feedback extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {

    Button btnSendFeedback;
    EditText txtFeedback;
    Jawnie_Lib lib;
    String client_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        lib = new Jawnie_Lib(Feedback.this);
        // Login writes client_id into CYPHER_DATA on success; "NONE" is the default when no client
        // has signed in.
        client_id = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).getString("client_id", "NONE");
        if (client_id.equals("NONE")) {
            startActivity(new Intent(this, Login.class));
            finish();
        }

        txtFeedback = (EditText) findViewById(R.id.txtFeedback);
        btnSendFeedback = (Button) findViewById(R.id.btnSendFeedback);

        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes a message made only of spaces count as empty, so it is refused
                // without a request.
                String message = txtFeedback.getText().toString().trim();
                if (message.equals("")) {
                    lib.showDiag("Error", "Write your feedback first");
                } else {
                    RequestParams params = new RequestParams();
                    params.put("client", client_id);
                    params.put("message", message);
                    // The tag "feedback" is appended to the server address and comes back as
                    // tag_res; passing true shows a progress dialog while the request runs.
                    new Jawnie_Lib.AsyncAccessServer(Feedback.this, params, Feedback.this, "feedback", true).execute();
                }
            }
        });
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Any status other than SUCC is shown under "Feedback Failed" with its message. This
        // includes the ERR object AsyncAccessServer builds when the request fails. A body that is
        // not JSON, or that lacks status or message, ends in the catch.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json_object = new JSONObject(output);
                    String status = json_object.getString("status");
                    if (status.equals("SUCC")) {
                        // The field is cleared only on success, so after a failure the text is
                        // still there for another try.
                        txtFeedback.setText("");
                        lib.showDiag("Thank you", json_object.getString("message"));
                    } else {
                        lib.showDiag("Feedback Failed", json_object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    lib.showDiag("JSON ERROR : " + tag_res, e.getLocalizedMessage());
                }
            }
        });
    }
}
