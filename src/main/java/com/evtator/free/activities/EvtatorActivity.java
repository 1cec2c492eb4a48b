/*
 * Base activity that styles the support action bar and wires an optional navigation drawer and its
 * sidebar entries. A subclass calls setContentView first and then buildLayout and
 * setupDrawerLayout, because both look up views in the inflated layout. Once setupDrawerLayout has
 * run, mDrawerToggle is non-null and the lifecycle overrides forward to it. Without it, the home
 * button navigates up instead of toggling a drawer.
 */
package com.evtator.free.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.evtator.free.R;
import com.evtator.free.utils.ui.TypefaceSpan;

public abstract class EvtatorActivity extends ActionBarActivity {

    /**
     * Null until setupDrawerLayout runs, and every override below checks it, so activities without
     * a drawer still work.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawerLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the layout is set. Clears the icon and replaces the display options with
     * home-as-up, show-home and show-title, then applies the styled app name and a solid dark
     * background.
     */
    protected void buildLayout(){
        // remove the icon
        getSupportActionBar().setIcon(null);

        getSupportActionBar().setDisplayOptions(
                ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
        );

        // set an title
        setActionBarTitle(getString(R.string.app_name));

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2D353F")));
    }

    /**
     * Expects the current layout to contain drawer_layout and the four sidebar items; otherwise
     * findViewById returns null and the casts or listener calls fail. The two zero arguments are
     * passed as the open and close description resources, and the open and close callbacks do
     * nothing.
     */
    protected void setupDrawerLayout(){
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                0,
                0) {
            public void onDrawerClosed(View view) {
            }

            public void onDrawerOpened(View drawerView) {

            }

        };

        // Registering the toggle as the listener lets it update the drawer indicator as the drawer
        // slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        setupSidebar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // After a restore, syncState makes the indicator match whether the drawer was left open or
        // closed.
        if(mDrawerToggle != null){
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean succeed;

        // With a drawer, the toggle consumes the home tap to open or close it, and other items
        // fall through to the superclass. Without a drawer, home performs up navigation to the
        // parent activity within the same task.
        if(mDrawerToggle != null){
            succeed = mDrawerToggle.onOptionsItemSelected(item);

            if(!succeed){
                succeed = super.onOptionsItemSelected(item);
            }
        }else{
            switch (item.getItemId()) {
                case android.R.id.home:
                    NavUtils.navigateUpFromSameTask(this);
                    succeed = true;
                    break;

                default:
                    succeed = super.onOptionsItemSelected(item);
                    break;
            }
        }

        return succeed;
    }

    protected void setupSidebar(){
        LinearLayout knotsMenuItem = (LinearLayout)findViewById(R.id.menu_item_knots);

        knotsMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        EvtatorActivity.this,
                        OverviewActivity.class
                );

                startActivity(intent);
            }
        });

        LinearLayout infoMenuItem = (LinearLayout)findViewById(R.id.menu_item_info);

        infoMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        EvtatorActivity.this,
                        PageActivity.class
                );

                // Info and about both open PageActivity and differ only in the nid extra.
                // PageActivity fetches nothing when that value is 0 or less.
                intent.putExtra("nid", 184);

                startActivity(intent);
            }
        });

        LinearLayout aboutMenuItem = (LinearLayout)findViewById(R.id.menu_item_about);

        aboutMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        EvtatorActivity.this,
                        PageActivity.class
                );

                intent.putExtra("nid", 183);

                startActivity(intent);
            }
        });

        LinearLayout premiumMenuItem = (LinearLayout)findViewById(R.id.menu_item_paid);

        premiumMenuItem.setVisibility(View.VISIBLE);

        premiumMenuItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.evtator.evtator")));
            }
        });
    }


    /**
     * The span runs from 0 to the string's length, so every character of the title uses the
     * bundled font.
     */
    protected void setActionBarTitle(String title){
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(this, "montserrat_bold.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(s);
    }
}
