/*
 * Stand-in for the system WebView provider's WebChromeClient.FileChooserParams.parseResult. On a
 * device the installed WebView answers it; under Robolectric there is no provider and the call
 * throws UnsupportedOperationException, so the file-upload result could not reach the page. This
 * Robolectric shadow does the same work from the chooser's result intent: with RESULT_OK, the
 * picked URIs (the clip data's items when several files were picked, else the data URI);
 * otherwise, or with nothing picked, null.
 */
package tech.selsatro.browser.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
