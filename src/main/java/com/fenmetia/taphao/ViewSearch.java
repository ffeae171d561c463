/*
 * Displays one buyer's request passed in by intent extras and lets the user share it or phone the
 * buyer. onCreate copies the extras into labels, builds a tel: ACTION_CALL intent once and wires
 * the buttons. Calling needs the CALL_PHONE permission: the call button requests it with code 1
 * when it is missing, and onRequestPermissionsResult places the call if it is then granted, so
 * both paths start the same callIntent.
 */
package com.fenmetia.taphao;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ViewSearch extends AppCompatActivity {
    String phone;
    Intent callIntent;
    TextView looking_for_lbl;
    Button callSearcher;
    String location, looking_for, price, quantity;
    Button btnShareOrder;
    TextView quantity_lbl, price_lbl, location_lbl, phone_lbl;

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Defining variables
        callSearcher = (Button)findViewById(R.id.btnCallSearcher);
        looking_for_lbl = (TextView)findViewById(R.id.txtLookingForlbl);
        quantity_lbl = (TextView)findViewById(R.id.txtQuantitylbl);
        location_lbl = (TextView)findViewById(R.id.txtLocationlbl);
        price_lbl = (TextView)findViewById(R.id.txtPricelbl);
        btnShareOrder = (Button)findViewById(R.id.btnShareOrder);

        //Receive from intent
        looking_for = getIntent().getStringExtra("looking_for");
        quantity = getIntent().getStringExtra("quantity");
        location = getIntent().getStringExtra("location");
        price = getIntent().getStringExtra("price");
        phone = getIntent().getStringExtra("phone");

        //apply values
        looking_for_lbl.setText(looking_for);
        quantity_lbl.setText("Quantity : "+quantity);
        location_lbl.setText("Location : "+location);
        price_lbl.setText("Price Range : "+price);

        // Built once so the click handler and the permission callback start the same call; for
        // example, phone 12345 gives the data tel:12345.
        callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:"+phone));

        btnShareOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field is taken from the extras received at creation, so the shared text
                // matches what the labels show.
                String sharemsg = phone+" is looking for "+looking_for +" at price range "+ price+". Location : "+ location+". Quantity : "+quantity+". farmhub.example";

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Farm Hub Client Order");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharemsg);

                startActivity(Intent.createChooser(sharingIntent, "Share via"));
            }
        });
        callSearcher.setText("Call "+phone);
        callSearcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission an ACTION_CALL start would be refused, so the first tap
                // only asks for it, and the call then happens in onRequestPermissionsResult if the
                // user agrees.
                if (ActivityCompat.checkSelfPermission(ViewSearch.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ViewSearch.this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            1);
                    return;
                } else {
                    ViewSearch.this.startActivity(callIntent);
                }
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
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ViewSearch.this.startActivity(callIntent);

                } else {
                    return;
                }
                return;
            }
        }
    }

}
