/*
 * The start: runs the app in its host, Robolectric, against the server stand-in KnotServer (on the
 * port of the system property "port", by default a free one). The launcher activity of the
 * manifest syncs from the stand-in and opens the overview; this prints what the overview lists.
 * Run by the README's start command, not by the tests.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evtator.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        KnotServer server = new KnotServer(Integer.getInteger("port", 0));
        System.setProperty("evtator.server", server.url());
        System.out.println("Server stand-in at " + server.url());

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherClass, main).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            idle();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null) {
            System.out.println(launcherClass.getSimpleName() + " did not move on: " + ShadowToast.getTextOfLatestToast());
            server.stop();
            return;
        }
        System.out.println(launcherClass.getSimpleName() + " opened " + next.getComponent().getShortClassName());

        Activity overview = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        ListView knots = (ListView) overview.findViewById(R.id.knots);
        while (knots.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            idle();
        }
        System.out.println("Overview lists " + knots.getAdapter().getCount() + " knots:");
        for (int i = 0; i < knots.getAdapter().getCount(); i++) {
            TextView title = (TextView) knots.getAdapter().getView(i, null, knots).findViewById(R.id.knot_title);
            System.out.println("  " + title.getText());
        }
        server.stop();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }
}
