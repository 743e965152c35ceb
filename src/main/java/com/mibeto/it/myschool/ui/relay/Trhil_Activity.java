/*
 * Shows the transport screen with two tabs, each swapping its own fragment into trhil_content.
 * onCreate adds the one-way and two-way tabs and hooks tab selection to ShowTab. On a fresh start
 * it shows the first tab's fragment itself.
 */
package com.mibeto.it.myschool.ui.relay;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.mibeto.it.myschool.Fragments.OneWay;
import com.mibeto.it.myschool.Fragments.TowWays;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.SessionActivity;

/**
 * The transport screen: one tab for the one-way lines (OneWay) and one for the two-way lines (TowWays).
 */
public class Trhil_Activity extends SessionActivity {
    final static String TAG = "Trhil_Activity";

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_trhil);
            setToolbar();
            // The first tab added becomes selected on its own, before the listener exists, so that
            // selection reports nothing; the ShowTab(0) call below covers it.
            TabLayout tabs = findViewById(R.id.tabs);
            tabs.addTab(tabs.newTab().setText(R.string.one_way));
            tabs.addTab(tabs.newTab().setText(R.string.two_ways));
            tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // onTabReselected is empty, so tapping the current tab does not rebuild its
                    // fragment.
                    ShowTab(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            // On recreation the fragment manager restores the fragment held in trhil_content, so a
            // fragment only has to be added on a fresh start.
            if (savedInstanceState == null) {
                ShowTab(0);
            }
        } catch (Exception e) {
            logError("CE01", e);
        }
    }

    private void ShowTab(int position) {
        // Position 0 gives OneWay; any other position gives TowWays.
        Fragment fragment = position == 0 ? OneWay.newInstance(0) : TowWays.newInstance(1);
        // replace first removes whatever fragment is in trhil_content, so only one tab's content
        // is shown at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.trhil_content, fragment).commit();
    }
}
