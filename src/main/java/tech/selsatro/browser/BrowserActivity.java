/*
 * Runs a single-activity web browser whose views are all built in code: a collapsible toolbar with
 * back, address, reload/go, favorite and collapse buttons, then a thin progress bar, the page
 * area, a bottom error card and a black overlay for full-screen video. Pages are kept in a list
 * used as a stack: the last entry is the visible page, popups are pushed on top and closing a page
 * pops back to the one beneath. WebView callbacks update the toolbar through syncAddress, and only
 * for the visible page. Permission, file-chooser and download flows keep their pending callback in
 * a field, start a system request with a fixed request code, and finish in
 * onRequestPermissionsResult or onActivityResult. The start page, the toolbar state and the last
 * URL live in the activity's private preferences, and cookies are flushed every 15 seconds while
 * the activity is resumed.
 */
package tech.selsatro.browser;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

public class BrowserActivity extends Activity {
    static final String HOME = "https://portal.example/";
    /**
     * Stack of open pages; current() returns the last entry. closePage never removes the only
     * page, so once onCreate has run the list stays non-empty until onDestroy, and the many
     * current() calls depend on that.
     */
    final ArrayList<WebView> pages = new ArrayList<>();
    /**
     * Receives the three-finger gesture from dispatchTouchEvent; when its move reports true, the
     * toolbar is expanded.
     */
    final ThreeFingerSwipe toolbarSwipe = new ThreeFingerSwipe();
    /**
     * Reusable buffers filled by readGesture with the pointer ids and coordinates of pointer
     * indices 0 to 2, then passed to toolbarSwipe.
     */
    final int[] gestureIds = new int[3];
    final float[] gestureX = new float[3], gestureY = new float[3];
    final Handler persistenceHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after each run, so one post keeps it going every 15 seconds until onPause or
     * onDestroy removes it.
     */
    final Runnable persistPeriodically = new Runnable() {
        @Override
        public void run() { persistBrowserData(); persistenceHandler.postDelayed(this, 15_000); }
    };
    /**
     * True from the moment a three-finger gesture is taken over until the final ACTION_UP or
     * ACTION_CANCEL; while true, no touch reaches the views.
     */
    boolean consumeToolbarGesture;
    EditText address;
    ImageButton back, go, favorite;
    boolean expanded = false;
    LinearLayout bar;
    ProgressBar progress;
    TextView error;
    FrameLayout root, webHolder, fullscreen;
    LinearLayout layout;
    ValueCallback<Uri[]> upload;
    View customView;
    WebChromeClient.CustomViewCallback customCallback;
    PermissionRequest pendingPermission;
    String geoOrigin;
    GeolocationPermissions.Callback geoCallback;
    /**
     * Holds the arguments of a deferred download in a fixed order: URL, user agent, content
     * disposition, MIME type. download() reads them by index, and the field is cleared once used
     * or refused.
     */
    String[] pendingDownload;

    int accent = Color.rgb(0, 104, 242), ink = Color.rgb(26, 37, 54);

    /**
     * Converts density-independent pixels to pixels, rounded. For example, at density 2.75, dp(48)
     * = round(132.0) = 132.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    WebView current() { return pages.isEmpty() ? null : pages.get(pages.size() - 1); }

    /**
     * Builds a rounded fill of the given color (radius in dp) wrapped in a ripple, so every
     * control shows the same touch feedback.
     */
    Drawable background(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(dp(radius));
        return new RippleDrawable(ColorStateList.valueOf(0x220068F2), shape, null);
    }

    /**
     * Looks up a drawable by its resource name at runtime. Icons can therefore be swapped by
     * string, as the go and favorite buttons do when their state changes.
     */
    void setIcon(ImageButton button, String name) {
        button.setImageResource(getResources().getIdentifier(name, "drawable", getPackageName()));
    }

    /**
     * Creates an icon button with at least a 48dp touch area. The same description serves as both
     * the accessibility label and the tooltip.
     */
    ImageButton control(String icon, String description, Runnable action) {
        ImageButton button = new ImageButton(this);
        setIcon(button, icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setPadding(0, 0, 0, 0);
        button.setMinimumWidth(dp(48));
        button.setMinimumHeight(dp(48));
        button.setBackground(background(Color.TRANSPARENT, 12));
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Called by the 15-second timer, onPause and onDestroy. It writes cookies to storage and
     * records the visible page's URL, but only when that URL is http or https.
     */
    void persistBrowserData() {
        CookieManager.getInstance().flush();
        WebView page = current();
        if (page != null && isWebUrl(page.getUrl())) {
            getPreferences(MODE_PRIVATE).edit().putString("last_url", page.getUrl()).apply();
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Resizing the window for the soft keyboard keeps the address field visible while typing.
        // The insets listener below adds the bottom padding on API 30 and later.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        root = new FrameLayout(this); root.setBackgroundColor(Color.WHITE); setContentView(root);
        layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        root.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(6), dp(6), dp(6), dp(6));
        bar.setBackgroundColor(Color.WHITE);
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));

        // The back button follows navigateBack's priority order, so it can also close a popup page
        // or toggle the toolbar.
        back = control("ic_back", "Назад", () -> navigateBack());
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));

        address = new EditText(this);
        address.setSingleLine(true); address.setTextSize(14); address.setTextColor(ink);
        address.setHint("Адрес сайта или поиск"); address.setHintTextColor(Color.rgb(98, 112, 132));
        address.setSelectAllOnFocus(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        address.setPadding(dp(12), 0, dp(8), 0);
        address.setBackground(background(Color.rgb(241, 244, 249), 14));
        bar.addView(address, new LinearLayout.LayoutParams(0, dp(44), 1));
        address.setOnEditorActionListener((field, id, keyboardEvent) -> {
            // Handles both the keyboard's Go action and a hardware Enter press, counting only its
            // ACTION_DOWN so a single press opens the address once.
            if (id == EditorInfo.IME_ACTION_GO || keyboardEvent != null && keyboardEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyboardEvent.getAction() == KeyEvent.ACTION_DOWN) { openAddress(); return true; }
            return false;
        });

        // The button has two roles: while the address field has focus it submits the typed text,
        // otherwise it reloads with the cache cleared. The focus listener below swaps its icon and
        // label to match.
        go = control("ic_reload", "Обновить страницу", () -> { if (address.hasFocus()) openAddress(); else refreshPage(); });
        bar.addView(go, new LinearLayout.LayoutParams(dp(48), dp(48)));

        favorite = control("ic_star", "Сделать страницу стартовой", () -> toggleFavorite());
        bar.addView(favorite, new LinearLayout.LayoutParams(dp(48), dp(48)));

        address.setOnFocusChangeListener((field, hasFocus) -> {
            setIcon(go, hasFocus ? "ic_go" : "ic_reload");
            go.setContentDescription(hasFocus ? "Открыть адрес" : "Обновить страницу");
            go.setTooltipText(hasFocus ? "Открыть адрес" : "Обновить страницу");
        });
        ImageButton collapse = control("ic_collapse", "Свернуть адресную строку", () -> setExpanded(false));
        bar.addView(collapse, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Long-pressing collapse is how the action menu is opened.
        collapse.setOnLongClickListener(view -> { showMenu(); return true; });

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(ColorStateList.valueOf(accent));
        layout.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        webHolder = new FrameLayout(this);
        layout.addView(webHolder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        error = new TextView(this); error.setTextSize(14); error.setTextColor(ink);
        error.setPadding(dp(20), dp(16), dp(20), dp(16));
        error.setBackground(background(0xFAFFFFFF, 12)); error.setVisibility(View.GONE);
        // Tapping the error card reloads the visible page; the next onPageStarted hides the card
        // again.
        error.setOnClickListener(view -> current().reload());
        FrameLayout.LayoutParams errorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        errorParams.setMargins(dp(16), 0, dp(16), dp(16));
        root.addView(error, errorParams);

        fullscreen = new FrameLayout(this); fullscreen.setBackgroundColor(Color.BLACK); fullscreen.setVisibility(View.GONE);
        // Added after layout and the error card so that, when visible, it covers everything else
        // for full-screen video.
        root.addView(fullscreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                Insets ime = insets.getInsets(WindowInsets.Type.ime());
                // Pads the root so content avoids display cutouts. The bottom padding uses the
                // larger of the cutout and keyboard insets; for example, cutout 0 and keyboard 800
                // gives 800, lifting the page above the keyboard.
                root.setPadding(cutout.left, cutout.top, cutout.right, Math.max(cutout.bottom, ime.bottom));
            }
            return insets;
        });

        // The first page must exist and be shown before setExpanded, because setExpanded calls
        // syncAddress and focuses current().
        WebView first = makePage();
        showPage(first);
        setExpanded(getPreferences(MODE_PRIVATE).getBoolean("expanded", false));
        String launchUrl = getIntent().getDataString();
        if (launchUrl != null && isWebUrl(launchUrl)) first.loadUrl(launchUrl);
        else if (isWebUrl(getPreferences(MODE_PRIVATE).getString("favorite_url", null)) || saved == null || first.restoreState(saved) == null) first.loadUrl(startPage());
        immersive();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Each new touch sequence starts with a clean gesture state, so a consumed gesture never
        // carries into the next one.
        if (action == MotionEvent.ACTION_DOWN) { consumeToolbarGesture = false; toolbarSwipe.cancel(); }
        // The takeover only happens while the toolbar is collapsed, and only at the moment the
        // third finger lands.
        if (!consumeToolbarGesture && !expanded && action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 3) {
            readGesture(event);
            toolbarSwipe.begin(gestureIds, gestureX, gestureY, event.getEventTime(), getResources().getDisplayMetrics().density);
            consumeToolbarGesture = true;
            // Sends an ACTION_CANCEL copy down the view tree so the page drops the touch it began
            // with the first two fingers. The copy is recycled right after dispatch.
            MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel); cancel.recycle(); return true;
        }
        if (consumeToolbarGesture) {
            // Only movement with exactly three pointers feeds the swipe. Lifting a finger or
            // adding a fourth cancels it, but events stay consumed until the whole sequence ends.
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 3) {
                readGesture(event);
                if (toolbarSwipe.move(gestureIds, gestureX, gestureY, event.getEventTime())) {
                    // A successful swipe also leaves full-screen video so the expanded toolbar is
                    // visible. setExpanded runs whether or not video was showing.
                    if (customView != null) hideCustom(); setExpanded(true);
                }
            } else if (action == MotionEvent.ACTION_POINTER_UP || event.getPointerCount() != 3) toolbarSwipe.cancel();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { toolbarSwipe.cancel(); consumeToolbarGesture = false; }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    void readGesture(MotionEvent event) {
        // Reads pointer indices 0 to 2. Callers only invoke it when getPointerCount() is 3, which
        // keeps the indices in range.
        for (int index = 0; index < 3; index++) { gestureIds[index] = event.getPointerId(index); gestureX[index] = event.getX(index); gestureY[index] = event.getY(index); }
    }

    /**
     * Hides the status and navigation bars, with the insets controller on API 30 and later and the
     * legacy visibility flags below that. It is called again after focus, resume, toolbar and
     * video changes because the bars can reappear.
     */
    void immersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) { controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()); controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); }
        } else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    void setExpanded(boolean enabled) {
        // The toolbar state is saved on every change, and onCreate reads it back.
        expanded = enabled; bar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        getPreferences(MODE_PRIVATE).edit().putBoolean("expanded", enabled).apply();
        if (!enabled) {
            address.clearFocus();
            // Moving focus to the page and hiding the keyboard stops the keyboard from staying
            // open over a toolbar that is no longer visible.
            if (!pages.isEmpty()) current().requestFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(address.getWindowToken(), 0);
        }
        syncAddress();
        immersive();
    }

    /**
     * Falls back to HOME when no favorite is stored or the stored value is not an http or https
     * URL.
     */
    String startPage() { String saved = getPreferences(MODE_PRIVATE).getString("favorite_url", null); return isWebUrl(saved) ? saved : HOME; }
    void toggleFavorite() {
        // Only http and https pages can be made the start page; other URLs leave the preference
        // unchanged.
        String current = current().getUrl(); if (!isWebUrl(current)) return;
        boolean currentlyFavorite = current.equals(getPreferences(MODE_PRIVATE).getString("favorite_url", null));
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        if (currentlyFavorite) editor.remove("favorite_url"); else editor.putString("favorite_url", current);
        String message;
        // commit() is synchronous and reports whether the write succeeded, so the toast can tell
        // the user about a failure. The star icon is refreshed only on success.
        if (!editor.commit()) message = "Не удалось сохранить стартовую страницу";
        else { syncAddress(); message = currentlyFavorite ? "Стартовая страница — личный кабинет" : "Страница сохранена. При запуске откроется она."; }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    void syncAddress() {
        if (pages.isEmpty()) return;
        String value = current().getUrl();
        // Leaves the field alone while it has focus, so a page event does not overwrite text the
        // user is typing.
        if (value != null && !address.hasFocus()) address.setText(value);
        // Back stays enabled while the page has history or a popup page can be closed, matching
        // the first branches of navigateBack.
        back.setEnabled(current().canGoBack() || pages.size() > 1);
        if (favorite != null) {
            // The star is filled only when the visible URL exactly matches the stored favorite,
            // compared as strings.
            boolean saved = isWebUrl(value) && value.equals(getPreferences(MODE_PRIVATE).getString("favorite_url", null));
            setIcon(favorite, saved ? "ic_star_filled" : "ic_star");
            favorite.setEnabled(isWebUrl(value)); favorite.setSelected(saved);
            favorite.setContentDescription(saved ? "Убрать стартовую страницу" : "Сделать страницу стартовой");
            favorite.setTooltipText(saved ? "Убрать стартовую страницу" : "Сделать страницу стартовой");
        }
    }

    /**
     * Accepts only http or https URLs, in any letter case, that have a non-empty host. Any
     * exception while parsing makes it return false instead of being thrown.
     */
    static boolean isWebUrl(String value) {
        try { Uri uri = Uri.parse(value); return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) && uri.getHost() != null && !uri.getHost().isEmpty(); }
        catch (Exception ignored) { return false; }
    }

    void openAddress() {
        String value = address.getText().toString().trim(); if (value.isEmpty()) return;
        // A host with a port and no scheme, such as localhost:8080 or example.org:8080, is not a scheme.
        if (!value.matches("(?i)^[a-z][a-z0-9+.-]*:.*") || value.matches("(?i)^(localhost|[a-z0-9-]+(\\.[a-z0-9-]+)+):\\d+([/?#].*)?")) value = !value.contains(" ") && (value.contains(".") || value.startsWith("localhost")) ? "https://" + value : "https://www.google.com/search?q=" + Uri.encode(value);
        // Input with a scheme other than http or https, such as mailto:, gets a toast here and
        // never reaches loadUrl.
        if (!isWebUrl(value)) { Toast.makeText(this, "Введите адрес HTTP или HTTPS", Toast.LENGTH_SHORT).show(); return; }
        address.clearFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(address.getWindowToken(), 0);
        // Focus goes to the page before loading so the keyboard and text selection leave the
        // address field.
        current().requestFocus();
        current().loadUrl(value);
    }

    WebView makePage() {
        // The page is pushed onto the stack immediately, so current() already returns it; callers
        // must still call showPage to put it on screen.
        WebView page = new WebView(this); pages.add(page); page.setBackgroundColor(Color.WHITE);
        WebSettings settings = page.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true); settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
        // File URLs are blocked, content URIs are allowed, and mixed http content is never loaded
        // into https pages.
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Scripts cannot open windows on their own; new windows arrive only through
        // onCreateWindow, which also checks for a user gesture.
        settings.setSupportMultipleWindows(true); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(page, true);

        page.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Returning false lets the WebView load http and https itself. Every other scheme
                // is always blocked in-page; it is handed to external() only for a main-frame
                // navigation the user triggered.
                if (isWebUrl(url)) return false;
                if (request.isForMainFrame() && request.hasGesture()) external(request.getUrl());
                return true;
            }
            public void onPageStarted(WebView view, String url, Bitmap icon) { if (view == current()) { error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); syncAddress(); } }
            // Only the visible page updates the toolbar and the saved last URL. Cookies are
            // flushed after any page finishes, including background ones.
            public void onPageFinished(WebView view, String url) { if (view == current()) { syncAddress(); progress.setVisibility(View.GONE); if (isWebUrl(url)) getPreferences(MODE_PRIVATE).edit().putString("last_url", url).apply(); } CookieManager.getInstance().flush(); }
            public void doUpdateVisitedHistory(WebView view, String url, boolean reload) { if (view == current()) syncAddress(); }
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError failure) {
                // Only main-frame failures on the visible page show the card; failed subresources
                // such as images are ignored.
                if (request.isForMainFrame() && view == current()) { error.setText("Не удалось открыть сайт. Проверьте адрес и интернет.\nНажмите здесь, чтобы повторить."); error.setVisibility(View.VISIBLE); progress.setVisibility(View.GONE); }
            }
        });

        page.setWebChromeClient(new WebChromeClient() {
            // Hides the bar once progress reaches 100, so a value of 100 here has the same effect
            // as onPageFinished.
            public void onProgressChanged(WebView view, int value) { if (view == current()) { progress.setProgress(value); progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE); } }
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Returning false refuses the popup. This happens when the user did not trigger
                // it, or when 8 pages are already open, which caps the stack at 8.
                if (!userGesture || pages.size() >= 8) return false;
                // The new page is created and shown first, then handed back through the transport
                // message so the WebView loads the popup into it.
                WebView child = makePage(); showPage(child); ((WebView.WebViewTransport) resultMsg.obj).setWebView(child); resultMsg.sendToTarget(); return true;
            }
            public void onCloseWindow(WebView view) { closePage(view); }
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A previous chooser callback is answered with null before it is replaced, so the
                // page never waits on an abandoned callback.
                if (upload != null) upload.onReceiveValue(null); upload = callback;
                try { Intent intent = params.createIntent(); intent.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(intent, 10); }
                catch (Exception ignored) { upload.onReceiveValue(null); upload = null; } return true;
            }
            public void onShowCustomView(View video, CustomViewCallback callback) {
                // Only one full-screen view at a time: a second request is hidden immediately
                // through its own callback.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = video; customCallback = callback; fullscreen.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); fullscreen.setVisibility(View.VISIBLE); layout.setVisibility(View.GONE); immersive();
            }
            public void onHideCustomView() { hideCustom(); }
            // Moves the request onto the UI thread so askMedia can build a dialog.
            public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> askMedia(request)); }
            // Forgets a request the page withdrew, so a later finishMedia or denyMedia does
            // nothing for it.
            public void onPermissionRequestCanceled(PermissionRequest request) { if (pendingPermission == request) pendingPermission = null; }
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                geoOrigin = origin; geoCallback = callback;
                new AlertDialog.Builder(BrowserActivity.this).setTitle("Геопозиция").setMessage(origin + " запрашивает ваше местоположение")
                        .setPositiveButton("Разрешить", (dialog, which) -> {
                            // Grants immediately only if fine location is already held. Otherwise
                            // it asks for both location permissions, and request code 21 finishes
                            // with whichever was granted.
                            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) finishGeo(true);
                            else requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 21);
                        })
                        .setNegativeButton("Запретить", (dialog, which) -> finishGeo(false)).setOnCancelListener(dialog -> finishGeo(false)).show();
            }
        });

        page.setDownloadListener((url, userAgent, contentDisposition, mime, length) -> {
            // Only http and https downloads are handled; other schemes get a toast and are
            // dropped.
            if (!isWebUrl(url)) { Toast.makeText(this, "Этот тип загрузки не поддерживается", Toast.LENGTH_SHORT).show(); return; }
            pendingDownload = new String[]{url, userAgent, contentDisposition, mime};
            // On API 29 and later the storage permission check is skipped. Below that, the
            // download waits for request code 22.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) download();
            else requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 22);
        });
        return page;
    }

    void showPage(WebView page) {
        // Clears the holder and detaches the page from any other parent, because a view can only
        // have one parent at a time.
        webHolder.removeAllViews();
        if (page.getParent() != null) ((ViewGroup) page.getParent()).removeView(page);
        webHolder.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); error.setVisibility(View.GONE); syncAddress();
    }

    void closePage(WebView page) {
        // The last remaining page is never closed; it is sent to HOME instead, which keeps pages
        // non-empty.
        if (pages.size() == 1) { page.loadUrl(HOME); return; }
        // After removal, the page beneath becomes current and is shown. The closed page is
        // destroyed and must not be used again.
        pages.remove(page); webHolder.removeView(page); page.destroy(); showPage(current());
    }

    /**
     * Tries each step in order: exit full-screen video, go back in history, close a popup page,
     * and finally toggle the toolbar.
     */
    void navigateBack() {
        if (customView != null) hideCustom();
        else if (current().canGoBack()) current().goBack();
        else if (pages.size() > 1) closePage(current());
        else setExpanded(!expanded);
    }

    void hideCustom() {
        if (customView == null) return;
        // customView is cleared before the callback runs, so a re-entrant onHideCustomView returns
        // at the null check instead of repeating the work.
        fullscreen.removeAllViews(); fullscreen.setVisibility(View.GONE); customView = null; layout.setVisibility(View.VISIBLE);
        WebChromeClient.CustomViewCallback callback = customCallback; customCallback = null; if (callback != null) callback.onCustomViewHidden();
        immersive();
    }

    void external(Uri uri) {
        // Only these schemes may leave the app; everything else is silently ignored.
        if (!Arrays.asList("tel", "mailto", "sms", "geo", "market").contains(uri.getScheme())) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "Нет приложения для этой ссылки", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Clears the WebView cache, including disk files, before reloading, so the button always
     * fetches a fresh copy.
     */
    void refreshPage() { WebView page = current(); page.clearCache(true); page.reload(); }

    void showMenu() {
        new AlertDialog.Builder(this).setTitle("DemoPortal")
                .setItems(new String[]{"Адресная строка", "Назад", "Вперёд", "Обновить", "Главная DemoPortal", "Поделиться ссылкой"}, (dialog, which) -> {
                    // Item indices match the order of the labels above. Forward and share do
                    // nothing when there is no forward history or the URL is not http or https.
                    if (which == 0) setExpanded(true);
                    if (which == 1) navigateBack();
                    if (which == 2 && current().canGoForward()) current().goForward();
                    if (which == 3) refreshPage();
                    if (which == 4) current().loadUrl(HOME);
                    if (which == 5 && isWebUrl(current().getUrl())) {
                        Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, current().getUrl());
                        startActivity(Intent.createChooser(share, "Поделиться"));
                    }
                }).show();
    }

    void askMedia(PermissionRequest request) {
        // Only one media request is handled at a time; any request that arrives while one is
        // pending is denied at once.
        if (pendingPermission != null) { request.deny(); return; }
        pendingPermission = request;
        new AlertDialog.Builder(this).setTitle("Доступ к камере / микрофону").setMessage(request.getOrigin().toString())
                .setPositiveButton("Разрешить", (dialog, which) -> {
                    ArrayList<String> needed = new ArrayList<>();
                    for (String resource : request.getResources()) {
                        // Maps each requested web resource to its runtime permission. Resources
                        // other than camera and microphone map to null and are skipped here.
                        String permission = resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ? Manifest.permission.CAMERA
                                : resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ? Manifest.permission.RECORD_AUDIO : null;
                        if (permission != null && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) needed.add(permission);
                    }
                    // If every needed permission is already held, the request is granted now;
                    // otherwise finishMedia runs after request code 20 returns.
                    if (needed.isEmpty()) finishMedia();
                    else requestPermissions(needed.toArray(new String[0]), 20);
                }).setNegativeButton("Запретить", (dialog, which) -> denyMedia()).setOnCancelListener(dialog -> denyMedia()).show();
    }

    void denyMedia() { if (pendingPermission != null) { pendingPermission.deny(); pendingPermission = null; } }
    void finishMedia() {
        // The pending request is taken and cleared first, so each request is granted or denied
        // exactly once.
        PermissionRequest request = pendingPermission; pendingPermission = null; if (request == null) return;
        ArrayList<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
        }
        // Grants only the resources whose permission is held now. For example, if camera and
        // microphone were asked for and only the camera permission was given, just the video
        // resource is granted.
        if (granted.isEmpty()) request.deny(); else request.grant(granted.toArray(new String[0]));
    }
    /**
     * Answers the stored geolocation callback without asking the WebView to remember the choice,
     * then clears it so it is answered only once.
     */
    void finishGeo(boolean allow) { if (geoCallback != null) { geoCallback.invoke(geoOrigin, allow, false); geoCallback = null; geoOrigin = null; } }

    void download() {
        // The pending arguments are taken and cleared first, so a repeated call cannot enqueue the
        // same download twice.
        String[] pending = pendingDownload; pendingDownload = null; if (pending == null) return;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pending[0]));
            // Passes along the page's cookies and user agent so the download manager's request
            // looks like the page's own.
            String cookie = CookieManager.getInstance().getCookie(pending[0]);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            request.addRequestHeader("User-Agent", pending[1]);
            String name = URLUtil.guessFileName(pending[0], pending[2], pending[3]);
            request.setTitle(name); if (pending[3] != null) request.setMimeType(pending[3]);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is guessed from the URL, the content disposition and the MIME type,
            // and the file goes to the public Downloads folder. Any failure while enqueuing shows
            // a toast instead of crashing.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(this, "Файл загружается в Downloads", Toast.LENGTH_LONG).show();
        } catch (Exception e) { Toast.makeText(this, "Не удалось начать загрузку", Toast.LENGTH_LONG).show(); }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // Request code 20 is camera or microphone, 21 is location and 22 is storage for a
        // download. The grant state is read fresh rather than from the results array, except for
        // code 22.
        if (code == 20) finishMedia();
        if (code == 21) finishGeo(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        // An empty results array, which happens when the request is interrupted, counts as a
        // refusal, and the download is dropped.
        if (code == 22) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) download(); else pendingDownload = null; }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Request code 10 is the file chooser. The result is converted into URIs, or null if the
        // user cancelled, and the callback is answered once.
        if (code == 10 && upload != null) { upload.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); upload = null; }
    }

    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); String url = intent.getDataString(); if (url != null && isWebUrl(url)) current().loadUrl(url); }
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if (focus) immersive(); }

    @Override
    public void onBackPressed() {
        // Uses the same order as navigateBack, then collapses an expanded toolbar, and only then
        // lets the system handle back.
        if (customView != null || current().canGoBack() || pages.size() > 1) navigateBack();
        else if (expanded) setExpanded(false); else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) { current().saveState(state); super.onSaveInstanceState(state); }

    @Override protected void onPause() {
        // The timer is stopped and data written immediately, so nothing is lost if the process is
        // killed while paused.
        persistenceHandler.removeCallbacks(persistPeriodically);
        persistBrowserData();
        for (WebView page : pages) page.onPause();
        super.onPause();
    }
    @Override protected void onResume() {
        super.onResume();
        for (WebView page : pages) page.onResume();
        // Removing any earlier post before posting again keeps exactly one timer running even
        // after repeated resumes.
        persistenceHandler.removeCallbacks(persistPeriodically);
        persistenceHandler.postDelayed(persistPeriodically, 15_000);
        immersive();
    }
    @Override protected void onDestroy() {
        persistenceHandler.removeCallbacks(persistPeriodically);
        persistBrowserData();
        // Open file-chooser, media and location callbacks are answered with a refusal so the pages
        // are not left waiting.
        if (upload != null) upload.onReceiveValue(null); denyMedia(); finishGeo(false);
        // Each page's loading is stopped and the page destroyed, then the stack is emptied;
        // current() returns null after this.
        for (WebView page : pages) { page.stopLoading(); page.destroy(); }
        pages.clear(); super.onDestroy();
    }
}
