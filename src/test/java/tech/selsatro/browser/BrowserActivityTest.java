/*
 * One test for each feature of the browser, through BrowserActivity as Robolectric starts it.
 * Robolectric's WebView loads nothing, so each test plays the WebView: it calls the page's clients
 * and download listener and hands in the callbacks.
 */
package tech.selsatro.browser;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test starts with launch or launchExpanded, because the controller and activity fields are
 * set only there and most helpers read activity.current(). The helpers then drive the visible
 * page's shadow: they call its WebViewClient, WebChromeClient and download listener by hand,
 * passing in the fake request, permission, chooser and callback classes below. State passes
 * between launches through the BrowserActivity preferences, so a test can write a value, relaunch
 * and see it applied. Toasts, dialogs, started intents and permission requests are read back
 * through Robolectric shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    /**
     * Set by launch; each relaunch replaces both fields, so a reference kept from before points at
     * the earlier activity.
     */
    ActivityController<BrowserActivity> controller;
    BrowserActivity activity;

    /** A web request as the WebView hands it to shouldOverrideUrlLoading and onReceivedError. */
    static class Request implements WebResourceRequest {
        /**
         * Only the URL, the main-frame flag and the gesture flag vary; redirect, method and
         * headers are fixed, so tests decide cases by these three values alone.
         */
        final String url; final boolean mainFrame, gesture;
        Request(String url, boolean mainFrame, boolean gesture) { this.url = url; this.mainFrame = mainFrame; this.gesture = gesture; }
        public Uri getUrl() { return Uri.parse(url); }
        public boolean isForMainFrame() { return mainFrame; }
        public boolean isRedirect() { return false; }
        public boolean hasGesture() { return gesture; }
        public String getMethod() { return "GET"; }
        public Map<String, String> getRequestHeaders() { return Map.of(); }
    }

    /** A page's camera and microphone request; records what it was answered. */
    static class Media extends PermissionRequest {
        /**
         * Granted keeps the array passed to grant and denied becomes true on deny, so an
         * unanswered request (granted null, denied false) can be told apart from a refused or
         * granted one.
         */
        String[] granted; boolean denied;
        public Uri getOrigin() { return Uri.parse("https://call.example/"); }
        /**
         * Both camera and microphone are always asked for, so a partial grant shows up as a
         * shorter granted array, for example only RESOURCE_VIDEO_CAPTURE.
         */
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    /** The page's file input, as the WebView describes it. */
    static class Chooser extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }

    /** Answers handed to a callback, in order. */
    static class Answers<T> extends ArrayList<T> implements ValueCallback<T> {
        /**
         * Each call appends one entry, so size() counts how often the page was answered and a null
         * entry records a cancelled or abandoned choice.
         */
        public void onReceiveValue(T value) { add(value); }
    }

    /**
     * This is the preferences file the tests read the activity's saved state from (favorite_url,
     * expanded, last_url); whatever is written here before a launch is what that launch finds.
     */
    static SharedPreferences stored() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BrowserActivity", Context.MODE_PRIVATE);
    }

    /** Starts the activity in touch mode, as a device is when a person launches it. */
    void launch(Intent intent) {
        // Touch mode is set before setup, so the activity is created in it; setup runs create,
        // start, post-create, resume and makes the activity visible.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        activity = controller.get();
    }

    void launchExpanded() {
        // Commit writes synchronously, so the flag is already stored when the launch reads it.
        stored().edit().putBoolean("expanded", true).commit();
        launch(null);
    }

    /**
     * These helpers read the current page each time they are called, so after a popup opens or
     * closes they act on whichever WebView is visible now.
     */
    ShadowWebView page() { return shadowOf(activity.current()); }
    WebViewClient client() { return page().getWebViewClient(); }
    WebChromeClient chrome() { return page().getWebChromeClient(); }
    static Intent view(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }
    static String toast() { return ShadowToast.getTextOfLatestToast(); }
    static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }
    /**
     * Idling the main looper runs the work the click posted to the main thread before the test
     * checks the outcome.
     */
    static void click(int button) { dialog().getButton(button).performClick(); ShadowLooper.idleMainLooper(); }
    /**
     * Turns the button's drawable back into its resource entry name, for example ic_go or
     * ic_reload, so icons are compared by name.
     */
    String icon(ImageButton button) { return activity.getResources().getResourceEntryName(shadowOf(button.getDrawable()).getCreatedFromResId()); }
    /**
     * Child 4 of the toolbar is the view tapped to collapse and long-pressed for the action menu;
     * a change in the toolbar's child order moves it.
     */
    View collapse() { return activity.bar.getChildAt(4); }

    /**
     * Focus comes first because the go button's role depends on the address having focus.
     */
    void type(String text) { activity.address.requestFocus(); activity.address.setText(text); }

    /** Loads a URL in the visible page and reports it started, as the WebView would. */
    void visit(String url) {
        // ShadowWebView records the URL as the last loaded one but calls no client, so
        // onPageStarted is called by hand as the WebView would.
        activity.current().loadUrl(url);
        client().onPageStarted(activity.current(), url, null);
    }

    /**
     * Returns onCreateWindow's answer; true means the popup was accepted and is now the current
     * page.
     */
    boolean popup(boolean gesture) {
        WebView opener = activity.current();
        // The message needs a target handler to be sendable, and its WebViewTransport from the
        // opener is how a new WebView is handed back for the popup.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = opener.new WebViewTransport();
        return chrome().onCreateWindow(opener, false, gesture, message);
    }

    /**
     * Granting on the application shadow makes later checkSelfPermission calls on the activity
     * return PERMISSION_GRANTED.
     */
    void grant(String... permissions) { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions); }

    /** Answers the pending permission request as Android does, with what the app now holds. */
    void permissionResult() {
        // The pending permission request shows up as an intent started for result, whose extra
        // lists the permission names asked for.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Each result is what the app holds at this moment; if only CAMERA was granted before the
        // call, the array is {GRANTED, DENIED} for CAMERA and RECORD_AUDIO.
        for (int i = 0; i < names.length; i++) results[i] = activity.checkSelfPermission(names[i]);
        // The answer is delivered against the original request intent, so it reaches the activity
        // the same way the system permission screen's result would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /**
     * Checks the start page in order of precedence: with no intent and no favorite, HOME loads and
     * the toolbar stays hidden; a stored favorite_url replaces HOME and expanded=true shows the
     * toolbar; a VIEW intent's URL wins even while a favorite is still stored.
     */
    @Test
    public void launchLoadsIntentThenFavoriteThenHomeWithStoredToolbarState() {
        launch(null);
        assertEquals(BrowserActivity.HOME, page().getLastLoadedUrl());
        assertEquals(View.GONE, activity.bar.getVisibility());

        stored().edit().putString("favorite_url", "https://fav.example/").putBoolean("expanded", true).commit();
        launch(null);
        assertEquals("https://fav.example/", page().getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.bar.getVisibility());

        launch(view("https://link.example/a"));
        assertEquals("https://link.example/a", page().getLastLoadedUrl());
    }

    /**
     * Input is submitted three ways, through the IME Go action, the Enter key and the go button,
     * and all three are expected to behave the same.
     */
    @Test
    public void typedAddressOpensUrlHostOrSearchAndRefusesOtherSchemes() {
        launchExpanded();
        type("http://plain.example/path");
        activity.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://plain.example/path", page().getLastLoadedUrl());
        assertFalse(activity.address.hasFocus());

        type("example.org");
        activity.address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://example.org", page().getLastLoadedUrl());
        type("localhost:8080/app");
        activity.go.performClick();
        assertEquals("https://localhost:8080/app", page().getLastLoadedUrl());

        type("two words");
        activity.go.performClick();
        // Text containing a space becomes a search, with the space encoded as %20 in the q
        // parameter.
        assertEquals("https://www.google.com/search?q=two%20words", page().getLastLoadedUrl());

        type("mailto:x@y.z");
        activity.go.performClick();
        // A scheme other than http or https is refused with a toast and nothing loads.
        assertEquals("Введите адрес HTTP или HTTPS", toast());
        type("   ");
        activity.go.performClick();
        // Blank input loads nothing, so the last loaded URL is still the earlier search.
        assertEquals("https://www.google.com/search?q=two%20words", page().getLastLoadedUrl());
    }

    /**
     * Without focus the go button clears the cache, disk files included, and reloads; while the
     * address has focus it becomes the open-address button, and its icon and description switch
     * back when focus leaves.
     */
    @Test
    public void goButtonReloadsWithoutFocusAndSwapsRoleWithFocus() {
        launchExpanded();
        activity.go.performClick();
        assertTrue(page().wasClearCacheCalled() && page().didClearCacheIncludeDiskFiles());
        assertEquals(1, page().getReloadInvocations());

        activity.address.requestFocus();
        assertEquals("ic_go", icon(activity.go));
        assertEquals("Открыть адрес", activity.go.getContentDescription());
        activity.address.clearFocus();
        assertEquals("ic_reload", icon(activity.go));
        assertEquals("Обновить страницу", activity.go.getContentDescription());
    }

    /**
     * Each back press undoes the top layer: first the full-screen view, whose hide callback runs
     * once, then the popup, which is destroyed, then one history step; only when none remain does
     * it toggle the toolbar, here from hidden to shown.
     */
    @Test
    public void backButtonLeavesVideoThenHistoryThenPopupThenTogglesToolbar() {
        launch(null);
        assertFalse(activity.back.isEnabled());
        page().pushEntryToHistory("https://one.example/");
        page().pushEntryToHistory("https://two.example/");
        // Reporting the history update lets the activity re-check the back button against the two
        // pushed entries.
        client().doUpdateVisitedHistory(activity.current(), "https://two.example/", false);
        assertTrue(popup(true));
        ShadowWebView popupPage = page();
        int[] hidden = new int[1];
        chrome().onShowCustomView(new View(activity), () -> hidden[0]++);

        activity.back.performClick();
        assertEquals(1, hidden[0]);
        // After the first press the popup is still open, so only the video was dismissed.
        assertEquals(2, activity.pages.size());
        activity.back.performClick();
        assertTrue(popupPage.wasDestroyCalled());
        activity.back.performClick();
        assertEquals(1, page().getGoBackInvocations());
        // The test reports the URL change itself; the address then shows one.example and back is
        // disabled because no earlier entry remains.
        client().doUpdateVisitedHistory(activity.current(), "https://one.example/", false);
        assertEquals("https://one.example/", activity.address.getText().toString());
        assertFalse(activity.back.isEnabled());
        activity.back.performClick();
        assertEquals(View.VISIBLE, activity.bar.getVisibility());
    }

    /**
     * The star stores the visible page's URL under favorite_url and fills its icon; a second press
     * removes the key. On about:blank a press leaves an already stored favorite in place.
     */
    @Test
    public void starSavesAndRemovesTheVisibleWebPageAsFavorite() {
        launchExpanded();
        visit("https://star.example/");
        activity.favorite.performClick();
        assertEquals("https://star.example/", stored().getString("favorite_url", null));
        assertEquals("ic_star_filled", icon(activity.favorite));
        assertTrue(activity.favorite.isSelected());
        assertEquals("Страница сохранена. При запуске откроется она.", toast());

        activity.favorite.performClick();
        assertNull(stored().getString("favorite_url", null));
        assertEquals("ic_star", icon(activity.favorite));
        assertEquals("Стартовая страница — личный кабинет", toast());

        stored().edit().putString("favorite_url", "https://kept.example/").commit();
        visit("about:blank");
        activity.favorite.performClick();
        assertEquals("https://kept.example/", stored().getString("favorite_url", null));
    }

    /**
     * Collapsing stores expanded=false, which the relaunch reads back, so the toolbar stays
     * hidden.
     */
    @Test
    public void collapseHidesToolbarAndTheNextLaunchKeepsItHidden() {
        launchExpanded();
        collapse().performClick();
        assertEquals(View.GONE, activity.bar.getVisibility());
        assertFalse(stored().getBoolean("expanded", true));
        launch(null);
        assertEquals(View.GONE, activity.bar.getVisibility());
    }

    /**
     * Opens the action menu by long-pressing the collapse control, then picks the list item at the
     * given index.
     */
    void menu(int item) {
        collapse().performLongClick();
        shadowOf(dialog()).clickOnItem(item);
    }

    /**
     * Menu items by index: 0 shows the toolbar, 1 goes back, 2 forward, 3 reloads, 4 loads HOME,
     * and 5 shares the current URL as a text/plain intent wrapped in a chooser.
     */
    @Test
    public void actionMenuRunsEachItem() {
        launchExpanded();
        collapse().performLongClick();
        assertEquals("DemoPortal", shadowOf(dialog()).getTitle());
        assertEquals(6, shadowOf(dialog()).getItems().length);
        // Collapsing first makes item 0's effect visible: it brings the toolbar back.
        collapse().performClick();
        menu(0);
        assertEquals(View.VISIBLE, activity.bar.getVisibility());

        // Two history entries give the back and forward items something to act on.
        page().pushEntryToHistory("https://one.example/");
        page().pushEntryToHistory("https://two.example/");
        menu(1);
        assertEquals(1, page().getGoBackInvocations());
        menu(2);
        assertEquals(1, page().getGoForwardInvocations());
        menu(3);
        assertEquals(1, page().getReloadInvocations());
        menu(4);
        assertEquals(BrowserActivity.HOME, page().getLastLoadedUrl());

        activity.current().loadUrl("https://share.example/");
        menu(5);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://share.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Pointer i is placed at x = 100 + 60*i + dx and y = 400, so with three pointers and dx 40 the
     * fingers sit at 140, 200 and 260; all fingers move by the same dx.
     */
    static MotionEvent touch(int action, long time, int pointers, float dx) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 60 * i + dx;
            coords[i].y = 400;
        }
        // Down time 0 and event time as given; then meta state, button state, x and y precision 1,
        // device, edge flags, source and flags, all zero apart from the precisions.
        return MotionEvent.obtain(0, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * With three fingers down, a 40-pixel move leaves the toolbar hidden; a 300-pixel move passes
     * the swipe threshold, shows the toolbar and stores expanded=true.
     */
    @Test
    public void threeFingerSwipeExpandsTheCollapsedToolbar() {
        launch(null);
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 1, 0));
        // POINTER_DOWN with pointer index 2 shifted into the action's index bits announces the
        // third finger, making three pointers in all.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 3, 0));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 3, 40));
        assertEquals(View.GONE, activity.bar.getVisibility());
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 300, 3, 300));
        assertEquals(View.VISIBLE, activity.bar.getVisibility());
        assertTrue(stored().getBoolean("expanded", false));
    }

    /**
     * Page finish hides the progress bar and stores last_url; a new page start shows progress and
     * puts its URL in the address. Only a main-frame error shows the error card, and tapping the
     * card reloads. Events from a page beneath a popup change neither the card, the progress bar
     * nor last_url.
     */
    @Test
    public void pageEventsDriveProgressAddressLastUrlAndErrorCard() {
        launch(null);
        client().onPageFinished(activity.current(), BrowserActivity.HOME);
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertEquals(BrowserActivity.HOME, stored().getString("last_url", null));
        visit("https://news.example/");
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertEquals("https://news.example/", activity.address.getText().toString());

        // A failed subresource (mainFrame false) leaves the card hidden.
        client().onReceivedError(activity.current(), new Request("https://news.example/logo.png", false, false), null);
        assertEquals(View.GONE, activity.error.getVisibility());
        client().onReceivedError(activity.current(), new Request("https://news.example/", true, false), null);
        assertEquals(View.VISIBLE, activity.error.getVisibility());
        activity.error.performClick();
        assertEquals(1, page().getReloadInvocations());

        // The lower page and its client are kept before the popup covers them, so their late
        // events can be sent from below.
        WebView below = activity.current();
        WebViewClient belowClient = client();
        popup(true);
        visit("https://popup.example/");
        belowClient.onReceivedError(below, new Request("https://news.example/", true, false), null);
        belowClient.onPageFinished(below, "https://other.example/");
        assertEquals(View.GONE, activity.error.getVisibility());
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertEquals(BrowserActivity.HOME, stored().getString("last_url", null));
    }

    /**
     * Popups need a gesture, each accepted one becomes the current page at index 0 of webHolder,
     * and at most eight pages can be open; closing them leads back down to the first page.
     */
    @Test
    public void popupsNeedAGestureStopAtEightAndCloseToThePageBeneath() {
        launch(null);
        WebView first = activity.current();
        assertFalse(popup(false));
        assertTrue(popup(true));
        assertSame(activity.current(), activity.webHolder.getChildAt(0));
        while (activity.pages.size() < 8) assertTrue(popup(true));
        assertFalse(popup(true));
        assertEquals(8, activity.pages.size());

        while (activity.pages.size() > 1) chrome().onCloseWindow(activity.current());
        assertSame(first, activity.webHolder.getChildAt(0));
        first.loadUrl("https://elsewhere.example/");
        // Closing the last remaining page does not remove it: it stays current and loads HOME.
        chrome().onCloseWindow(first);
        assertSame(first, activity.current());
        assertEquals(BrowserActivity.HOME, page().getLastLoadedUrl());
    }

    /**
     * Web URLs stay in the page (false). Other schemes are always consumed (true), but an app is
     * started only for a main-frame request with a gesture; intent: is consumed without starting
     * anything even when both hold.
     */
    @Test
    public void externalSchemesLeaveOnlyOnAMainFrameGesture() {
        launch(null);
        WebView view = activity.current();
        assertFalse(client().shouldOverrideUrlLoading(view, new Request("https://site.example/", true, true)));
        assertTrue(client().shouldOverrideUrlLoading(view, new Request("tel:+100", true, false)));
        assertTrue(client().shouldOverrideUrlLoading(view, new Request("intent:whatever", true, true)));
        assertTrue(client().shouldOverrideUrlLoading(view, new Request("sms:100", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client().shouldOverrideUrlLoading(view, new Request("tel:+100", true, true)));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+100", dial.getDataString());

        // With checkActivities on, Robolectric refuses intents that no installed activity
        // resolves, so the geo: link ends in the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(view, new Request("geo:0,0", true, true));
        assertEquals("Нет приложения для этой ссылки", toast());
    }

    /**
     * A second custom view arriving while one is shown is refused at once through its own
     * callback; the first view stays until onHideCustomView, which runs its callback once and
     * brings back the page layout.
     */
    @Test
    public void fullScreenVideoCoversThePageUntilHidden() {
        launch(null);
        int[] first = new int[1], second = new int[1];
        chrome().onShowCustomView(new View(activity), () -> first[0]++);
        assertEquals(View.VISIBLE, activity.fullscreen.getVisibility());
        assertEquals(View.GONE, activity.layout.getVisibility());
        chrome().onShowCustomView(new View(activity), () -> second[0]++);
        assertEquals(1, second[0]);
        assertEquals(0, first[0]);

        chrome().onHideCustomView();
        assertEquals(View.VISIBLE, activity.layout.getVisibility());
        assertEquals(View.GONE, activity.fullscreen.getVisibility());
        assertEquals(1, first[0]);
    }

    @Test
    public void cameraAndMicrophoneAreGrantedOnlyAsThePermissionsAllow() {
        launch(null);
        Media refused = new Media();
        chrome().onPermissionRequest(refused);
        assertEquals("https://call.example/", shadowOf(dialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // Accepting the dialog asks the system for CAMERA and RECORD_AUDIO under request code 20.
        assertEquals(20, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Media second = new Media();
        // A request that arrives while another is still waiting is denied at once.
        chrome().onPermissionRequest(second);
        assertTrue(second.denied);
        // With neither permission held, the pending request is denied.
        permissionResult();
        assertTrue(refused.denied);

        Media request = new Media();
        chrome().onPermissionRequest(request);
        click(AlertDialog.BUTTON_POSITIVE);
        grant(CAMERA);
        permissionResult();
        // Only CAMERA is held, so only video capture is granted.
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE}, request.granted);

        Media cancelled = new Media();
        chrome().onPermissionRequest(cancelled);
        dialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.denied);

        // With both permissions already held, accepting grants both resources without asking the
        // system.
        grant(RECORD_AUDIO);
        Media held = new Media();
        chrome().onPermissionRequest(held);
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}, held.granted);

        Media withdrawn = new Media();
        chrome().onPermissionRequest(withdrawn);
        // Once the page withdraws a request, a later dialog answer does not deny it, and the next
        // request is not taken as overlapping.
        chrome().onPermissionRequestCanceled(withdrawn);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(withdrawn.denied);
        Media next = new Media();
        chrome().onPermissionRequest(next);
        assertFalse(next.denied);
    }

    /**
     * The negative button answers false without asking the system. The positive button requests
     * coarse and fine location under code 21, and a result with only coarse granted still answers
     * true. Once fine is held, the positive button answers true without a new result. Every answer
     * has retain false.
     */
    @Test
    public void geolocationIsAnsweredFromTheDialogAndPermissions() {
        launch(null);
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> { assertEquals("https://map.example", origin); assertFalse(retain); answers.add(allow); };
        chrome().onGeolocationPermissionsShowPrompt("https://map.example", callback);
        click(AlertDialog.BUTTON_NEGATIVE);
        chrome().onGeolocationPermissionsShowPrompt("https://map.example", callback);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(21, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(ACCESS_COARSE_LOCATION);
        permissionResult();
        grant(ACCESS_FINE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt("https://map.example", callback);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of(false, true, true), answers);
    }

    /**
     * Opening a second chooser answers the first callback with null; the picked file reaches the
     * page once even if the result arrives twice; a cancelled pick answers null.
     */
    @Test
    public void fileChooserResultReachesThePageOnce() {
        launch(null);
        Answers<Uri[]> abandoned = new Answers<>(), chosen = new Answers<>();
        assertTrue(chrome().onShowFileChooser(activity.current(), abandoned, new Chooser()));
        chrome().onShowFileChooser(activity.current(), chosen, new Chooser());
        assertEquals(1, abandoned.size());
        assertNull(abandoned.get(0));

        // The first intent started for result belongs to the abandoned chooser, so it is skipped
        // to reach the second.
        shadowOf(activity).getNextStartedActivityForResult();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
        Uri file = Uri.parse("content://files/report.pdf");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        // A duplicate result after the callback was answered adds nothing.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertArrayEquals(new Uri[]{file}, chosen.get(0));

        Answers<Uri[]> cancelled = new Answers<>();
        chrome().onShowFileChooser(activity.current(), cancelled, new Chooser());
        // The third chooser's result is delivered against the same request intent; RESULT_CANCELED
        // with no data gives null.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    /**
     * The cookie stored for the download URL and the page's user agent go on the DownloadManager
     * request as headers, and the title comes from the Content-Disposition filename, report.pdf.
     */
    @Test
    public void downloadsAreEnqueuedWithCookieAgentAndFileName() {
        launch(null);
        CookieManager.getInstance().setCookie("https://files.example/get?id=7", "session=abc");
        page().getDownloadListener().onDownloadStart("https://files.example/get?id=7", "TestAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("Файл загружается в Downloads", toast());
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("report.pdf", shadowOf(request).getTitle());
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("Cookie", "session=abc")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));

        // An ftp URL is refused with a toast and enqueues nothing, so the count stays at one.
        page().getDownloadListener().onDownloadStart("ftp://files.example/a.bin", "TestAgent", null, null, 1);
        assertEquals("Этот тип загрузки не поддерживается", toast());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    /**
     * Below API 29 a download waits for WRITE_EXTERNAL_STORAGE under request code 22; a denial
     * drops it, so a later grant on the same code finds nothing to enqueue.
     */
    @Test
    public void refusedStoragePermissionDropsTheDownloadBeforeApi29() {
        launch(null);
        // SDK_INT is changed by reflection and set back to 35 in finally, so later tests see the
        // usual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            page().getDownloadListener().onDownloadStart("https://files.example/a.zip", "TestAgent", null, "application/zip", 10);
            assertEquals(22, shadowOf(activity).getLastRequestedPermission().requestCode);
            activity.onRequestPermissionsResult(22, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
            activity.onRequestPermissionsResult(22, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /**
     * While resumed, the visible URL is written to last_url every 15 seconds; after pause, 30 idle
     * seconds write nothing more.
     */
    @Test
    public void visibleWebUrlIsStoredEveryFifteenSecondsWhileResumed() {
        launch(null);
        activity.current().loadUrl("https://timer.example/");
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("https://timer.example/", stored().getString("last_url", null));
        activity.current().loadUrl("https://again.example/");
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("https://again.example/", stored().getString("last_url", null));

        controller.pause();
        activity.current().loadUrl("https://paused.example/");
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals("https://again.example/", stored().getString("last_url", null));
    }

    /**
     * The new activity is built from the saved bundle and shows the saved page, not HOME.
     */
    @Test
    public void savedInstanceStateRestoresThePageWithoutAFavorite() {
        launch(null);
        page().pushEntryToHistory("https://saved.example/");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        activity = Robolectric.buildActivity(BrowserActivity.class).setup(state).get();
        assertEquals("https://saved.example/", activity.current().getUrl());
    }

    /**
     * A new VIEW intent loads in the current page, here the popup; a mailto link loads nothing.
     */
    @Test
    public void linkFromAnotherAppLoadsInTheVisiblePage() {
        launch(null);
        popup(true);
        controller.newIntent(view("mailto:x@y.z"));
        assertNull(page().getLastLoadedUrl());
        controller.newIntent(view("https://shared.example/"));
        assertEquals("https://shared.example/", page().getLastLoadedUrl());
    }

    /**
     * System back closes the popup, then collapses the expanded toolbar, and only then finishes
     * the activity.
     */
    @Test
    public void systemBackClosesPopupThenCollapsesThenFinishes() {
        launchExpanded();
        popup(true);
        activity.onBackPressed();
        assertEquals(1, activity.pages.size());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.bar.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Destroying answers the open file chooser with null, denies the media request, answers
     * geolocation false, destroys the page and empties the page list.
     */
    @Test
    public void destroyRefusesOpenCallbacksAndDestroysPages() {
        launch(null);
        Answers<Uri[]> upload = new Answers<>();
        chrome().onShowFileChooser(activity.current(), upload, new Chooser());
        Media media = new Media();
        chrome().onPermissionRequest(media);
        List<Boolean> location = new ArrayList<>();
        chrome().onGeolocationPermissionsShowPrompt("https://map.example", (origin, allow, retain) -> location.add(allow));
        ShadowWebView first = page();

        controller.pause().stop().destroy();
        assertEquals(1, upload.size());
        assertNull(upload.get(0));
        assertTrue(media.denied);
        assertEquals(List.of(false), location);
        assertTrue(first.wasDestroyCalled());
        assertTrue(activity.pages.isEmpty());
    }
}
