/*
 * The start: does the Android host's part, as Robolectric, and no more. It creates BrowserActivity
 * through the activity controller, with an ACTION_VIEW intent when -Durl is given, and prints what
 * the user would see. Surefire runs it only when asked: mvn -q test -Dtest=StartBrowser -Durl=...
 */
package tech.selsatro.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartBrowser {
    @Test
    public void start() {
        String url = System.getProperty("url");
        Intent intent = url == null || url.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        System.out.println("Loaded URL: " + shadowOf(activity.current()).getLastLoadedUrl());
        System.out.println("Address field: " + activity.address.getText());
        System.out.println("Toolbar shown: " + (activity.bar.getVisibility() == View.VISIBLE));
    }
}
