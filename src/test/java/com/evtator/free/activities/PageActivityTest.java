/*
 * Opens PageActivity with a nid extra. A page the server knows is shown with its title and body,
 * while an unknown nid makes the screen finish.
 */
package com.evtator.free.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.evtator.free.R;
import com.evtator.free.WithServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PageActivityTest extends WithServer {

    private PageActivity launch(int nid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("nid", nid);
        return Robolectric.buildActivity(PageActivity.class, intent).setup().get();
    }

    @Test
    public void showsServerPage() throws Exception {
        PageActivity activity = launch(184);
        final TextView title = (TextView) activity.findViewById(R.id.page_title);

        // Waits for the title to fill, since the page arrives from the server asynchronously.
        waitUntil(() -> title.getText().length() > 0);
        assertEquals("Info", title.getText().toString());
        assertEquals("Tap a knot in the overview to learn it, then rate it and share a photo.",
                ((TextView) activity.findViewById(R.id.page_body)).getText().toString());
    }

    @Test
    public void unknownPageFinishes() throws Exception {
        PageActivity activity = launch(999);

        // The server has no page for 999, so the screen must finish on its own.
        waitUntil(activity::isFinishing);
    }
}
