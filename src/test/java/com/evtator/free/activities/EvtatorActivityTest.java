/*
 * Checks the drawer and navigation wiring of the screens. Drawer items start the overview, the two
 * pages with their nid extras, and the store. The home button opens the drawer, and the screens
 * without a drawer declare OverviewActivity as their parent.
 */
package com.evtator.free.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.evtator.free.R;
import com.evtator.free.WithServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class EvtatorActivityTest extends WithServer {

    private Intent clickMenuItem(OverviewActivity activity, int id) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the activity
        // started by this click.
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenOverviewPagesAndStore() {
        OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();

        assertEquals(OverviewActivity.class.getName(), clickMenuItem(activity, R.id.menu_item_knots).getComponent().getClassName());
        Intent info = clickMenuItem(activity, R.id.menu_item_info);
        assertEquals(PageActivity.class.getName(), info.getComponent().getClassName());
        // PageActivityTest shows that nid 184 is the page titled Info.
        assertEquals(184, info.getIntExtra("nid", 0));
        assertEquals(183, clickMenuItem(activity, R.id.menu_item_about).getIntExtra("nid", 0));
        Intent store = clickMenuItem(activity, R.id.menu_item_paid);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.evtator.evtator", store.getDataString());
    }

    @Test
    public void homeButtonOpensDrawer() throws Exception {
        OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        waitUntil(() -> {
            // computeScroll steps the drawer's settling animation on each poll until the drawer
            // reports open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void screensWithoutDrawerGoUpToOverview() throws Exception {
        for (Class<?> screen : new Class<?>[]{TutorialIntroActivity.class, TutorialDetailActivity.class}) {
            ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), screen);
            // NavUtils reads the parent from each screen's manifest entry, so this checks the
            // declaration without starting the screens.
            assertEquals(OverviewActivity.class.getName(),
                    NavUtils.getParentActivityName(RuntimeEnvironment.getApplication(), component));
        }
    }
}
