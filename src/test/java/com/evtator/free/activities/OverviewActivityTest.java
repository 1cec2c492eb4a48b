/*
 * Drives OverviewActivity through its loader. The first row shows after the initial load, and a
 * row inserted while the screen is open appears through the provider's change notice. Tapping that
 * row starts the tutorial intro with the knot's _id.
 */
package com.evtator.free.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evtator.free.R;
import com.evtator.free.WithServer;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OverviewActivityTest extends WithServer {

    @Test
    public void listsStoredKnotsRefreshesAndOpensTappedKnot() throws Exception {
        insertKnot(7, "Bowline", 0, 0, 0);
        OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.knots);
        waitUntil(() -> list.getAdapter().getCount() == 1);

        insertKnot(9, "Clove hitch", 0, 0, 0);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // getView with a null convert view builds and binds a fresh row, here the second cursor
        // row.
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.knot_title);
        assertEquals("Clove hitch", title.getText().toString());

        shadowOf(list).performItemClick(1);
        Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialIntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(9L, intro.getLongExtra("id", 0));
    }
}
