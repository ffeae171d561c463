/*
 * A subscription screen that offers three packages as cards. Tapping a card asks for confirmation
 * in a dialog and, on Yes, sends the stored client id and the package name to the server. The
 * client id is read once in onCreate from shared preferences and reused for every request. The
 * reply arrives in processFinish, which handles it on the main thread and either shows a failure
 * dialog or shows the message as a toast and opens the dashboard.
 */
package com.fenmetia.taphao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription extends AppCompatActivity implements Jawnie_Lib.AsyncAccessServer.AsyncResponse {
    private CardView card_one_day,card_one_month,card_one_week;
    /**
     * Set in onCreate and sent as the "client" parameter of every subscription request.
     */
    public String client_id;

    Jawnie_Lib lib;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // When the "CYPHER_DATA" preferences hold no client id, the value is "NONE", and that
        // string is sent unchanged.
        client_id  = getSharedPreferences("CYPHER_DATA", MODE_PRIVATE).getString("client_id", "NONE");

        card_one_day = (CardView) findViewById(R.id.card_one_day);
        card_one_month = (CardView) findViewById(R.id.card_one_month);
        card_one_week = (CardView) findViewById(R.id.card_one_week);

        lib = new Jawnie_Lib(this);

        // The day card maps to package "DAILY". Choosing "No" only shows a toast and sends
        // nothing.
        card_one_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Subscription.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                        .setTitle("Confirm Subscription Package")
                        .setMessage("You will be charged KES 75/- for 24 hours access. Proceed?")
                        .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                        .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                subscribe("DAILY");
                            }}).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(Subscription.this, "Not Proceeding", Toast.LENGTH_SHORT).show();

                    }}).show();
            }
        });

        // The week card maps to package "WEEKLY".
        card_one_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Subscription.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                        .setTitle("Confirm Subscription Package")
                        .setMessage("You will be charged KES 500/- for 7 days access. Proceed?")
                        .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                        .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                subscribe("WEEKLY");
                            }}).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(Subscription.this, "Not Proceeding", Toast.LENGTH_SHORT).show();

                    }}).show();
            }
        });

        // The month card maps to package "MONTHLY".
        card_one_month.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Subscription.this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                        .setTitle("Confirm Subscription Package")
                        .setMessage("You will be charged KES 1500/- for 1 Month access. Proceed?")
                        .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
                        .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                subscribe("MONTHLY");
                            }}).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(Subscription.this, "Not Proceeding", Toast.LENGTH_SHORT).show();

                    }}).show();
            }
        });



        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }


    /**
     * Each tap that is confirmed sends a new request; nothing here stops a second one while the
     * first is still pending.
     */
    private void subscribe(String packageType){
        RequestParams params = new RequestParams();
        params.put("client", client_id);
        params.put("subscription", packageType);

        // The request is tagged "subscription" and this activity is the callback, so the reply and
        // its tag reach processFinish.
        Jawnie_Lib.AsyncAccessServer obj = new Jawnie_Lib.AsyncAccessServer(Subscription.this, params, this, "subscription", true);
        obj.execute();
    }

    @Override
    public void processFinish(final String output, final String tag_res) {
        // Posting to the main looper makes the dialog, toast and startActivity below run on the UI
        // thread, whichever thread delivers the reply.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject receivedData = new JSONObject(output);

                    // A reply without "status" or "message" throws here and ends in the JSON error
                    // dialog.
                    String resultStatus = receivedData.getString("status");
                    String resultMsg = receivedData.getString("message");


                    if (tag_res == "subscription"){
                        // A status other than "ERR" or "SUCC" gives the user no feedback at all.
                        if(resultStatus.equals("ERR")){
                            lib.showDiag("Subscription Failed", resultMsg);
                        }else if(resultStatus.equals("SUCC")){
                            // Escaped quotes in the message are unescaped for display, so Paid
                            // \"DAILY\" is shown as Paid "DAILY".
                            resultMsg = resultMsg.replace("\\\"", "\"");
                            Toast.makeText(Subscription.this, resultMsg, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(Subscription.this, MyMainDashboard.class);
                            // The dashboard is started from the application context, so it needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(intent);
                        }
                    }

                } catch (JSONException e) {
                    // Shows the parser's message, for example when the reply is not JSON at all.
                    lib.showDiag("Json Error : ",e.getMessage());
                    e.printStackTrace();
                }
            }
        });

    }
}
