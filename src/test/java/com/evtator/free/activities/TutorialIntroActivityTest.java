/*
 * Checks, under Robolectric, that the tutorial intro screen opened with a knot's id shows that
 * knot's row and that its start button passes the id and title on to the tutorial detail screen.
 */
package com.evtator.free.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evtator.free.R;
import com.evtator.free.WithServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TutorialIntroActivityTest extends WithServer {

    /**
     * Casts to TextView, so an id naming another kind of view fails with a ClassCastException
     * rather than a wrong text.
     */
    private String text(TutorialIntroActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsKnotRowAndStartsItsTutorial() {
        // The row goes in before the activity is built, so the values asserted right after setup()
        // are already on screen.
        insertKnot(5, "Bowline", 4, 14, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialIntroActivity.class).putExtra("id", 5L);
        TutorialIntroActivity activity = Robolectric.buildActivity(TutorialIntroActivity.class, intent).setup().get();

        assertEquals("Bowline", text(activity, R.id.knot_title));
        assertEquals("Bowline description", text(activity, R.id.knot_text));
        assertEquals("4 votes", text(activity, R.id.knot_votes));
        assertEquals(3f, ((RatingBar) activity.findViewById(R.id.knot_rating)).getRating(), 0f);

        activity.findViewById(R.id.start_tutorial).performClick();
        // Robolectric only records the intent here and launches nothing, so its extras can be read
        // back directly.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(5L, detail.getLongExtra("id", 0));
        assertEquals("Bowline", detail.getStringExtra("title"));
    }
}
