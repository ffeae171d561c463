/*
 * Shows the client's profile as two swipeable tabs built with ViewHouse's pager adapter. It also
 * passes permission answers on to those tab fragments.
 */
package com.fenmetia.taphao;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/** Profile and interests tabs. */
public class MyProfile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewHouse.ViewPagerAdapter adapter = new ViewHouse.ViewPagerAdapter(getSupportFragmentManager());
        // Pages keep the order they are added: position 0 is OneFragment titled "Profile",
        // position 1 is TwoFragment titled "Interests".
        adapter.addFragment(new OneFragment(), "Profile");
        adapter.addFragment(new TwoFragment(), "Interests");
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // setupWithViewPager takes the tab titles from the adapter and keeps the selected tab and
        // the shown page in step.
        tabLayout.setupWithViewPager(viewPager);
    }

    /** The storage request (123) is made through this activity: its answer goes on to the tabs that asked. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment the manager holds receives the result, whatever the request code, so each
        // one has to check the code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
