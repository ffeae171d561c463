/*
 * Hosts product browsing: it sets up the toolbar and places a SuggestedProducts fragment in the
 * container.
 */
package com.fenmetia.taphao;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/** Browse and search products: the SuggestedProducts fragment under a toolbar. */
public class ListProducts extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_products);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores the earlier fragment itself, so adding only
        // on a fresh start keeps a single copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SuggestedProducts()).commit();
        }
    }
}
