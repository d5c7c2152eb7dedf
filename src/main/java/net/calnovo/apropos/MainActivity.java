/*
 * Shows the app's pages full screen in a WebView. The page is picked from a stored device mode and
 * comes either from bundled assets, which AssetServer serves under the appassets host, or straight
 * from the stored server. onCreate reads preferences, runs a one-time source migration, sets up
 * the WebView and its JavaScript bridge, then shows either the setup dialog or calls load. The
 * setup dialog saves server, mode and source and calls load again, and load re-registers a display
 * listener so that in pos and sco modes a Kundenanzeige dialog follows the second screen. Camera
 * requests from the page wait on an Android permission round trip, and payment results return
 * through onActivityResult to the bridge.
 */
package net.calnovo.apropos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManager.DisplayListener;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

/**
 * Eine WebView im Vollbild.
 *
 * Im Modus Kasse oder Selbstbedienung beobachtet die Activity zusätzlich die
 * angeschlossenen Bildschirme; auf einem zweiten erscheint die Kundenanzeige.
 * Der Bildschirm bleibt an.
 *
 * Zwei Wege, die Oberfläche zu erreichen:
 * - "paket": Dateien aus der App, der Server wird über ?api=… übergeben.
 * - "server": Dateien direkt vom eigenen Server; dafür braucht es ein
 *   Zertifikat, dem das Gerät traut.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {

    /**
     * Preference file holding server address, mode, source and the migration flag; every read of
     * these settings goes through prefs opened with this name.
     */
    private static final String PREFS = "apropos";
    private static final String KEY_SERVER = "server";
    private static final String KEY_MODE = "mode";
    private static final String KEY_QUELLE = "quelle";
    /**
     * The two values stored under KEY_QUELLE; any other stored value makes load and displayBasis
     * take the package path, because they only test for QUELLE_SERVER.
     */
    private static final String QUELLE_PAKET = "paket";
    private static final String QUELLE_SERVER = "server";

    // Merkt, dass die einmalige Umstellung der Quelle schon gelaufen ist.
    private static final String KEY_QUELLE_UMGESTELLT = "quelle_umgestellt_0681";

    // Fester Modus des Geräts. Leer = Modus stellt jedes Gerät selbst im
    // Einrichtungsdialog ein.
    private static final String PRESETS_MODE = "";

    /** Fester Modus, sonst null. */
    private static String festerModus() {
        // With the empty PRESETS_MODE this always returns null, so modus falls back to the stored
        // or default mode and showSetup shows the mode buttons; a non-empty value would override
        // both and hide the buttons.
        return PRESETS_MODE.isEmpty() ? null : PRESETS_MODE;
    }

    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int RECHT_KAMERA = 41;

    /**
     * Opened first in onCreate; mode, source, server and the migration all read it, so nothing may
     * call them before that.
     */
    private SharedPreferences prefs;
    private WebView web;
    /**
     * One instance serves both the WebView's asset requests and every Kundenanzeige created in
     * zeigeAufZweitem.
     */
    private AssetServer assets;

    // Kundenanzeige am zweiten Bildschirm
    private DisplayManager bildschirme;
    /**
     * At most one listener is registered at a time: beobachteBildschirme removes the old one
     * before creating another, and onDestroy removes the last.
     */
    private DisplayListener bildschirmwache;
    /**
     * Null whenever no display dialog is open; schliesseAnzeige and the InvalidDisplayException
     * path reset it.
     */
    private Kundenanzeige anzeige;
    private NativeBridge bridge;

    /** Zuletzt gemeldete Kasse, wird an die Kundenanzeige weitergegeben. */
    private String kasseId;

    /** Kameraerlaubnis, die noch auf die Android-Abfrage wartet. */
    private PermissionRequest wartendeKameraanfrage;

    /** Fester Modus, sonst der gemerkte, sonst die Vorgabe. */
    private String modus() {
        String fest = festerModus();
        // Example: with nothing stored, a device whose smallest width is 800dp gets "pos" and one
        // at 360dp gets "mobile"; a stored mode wins over both.
        return fest != null ? fest : prefs.getString(KEY_MODE, vorgabeModus());
    }

    /** Vorgabe ohne gemerkten Modus: schmale Geräte mobil, sonst Kasse. */
    private String vorgabeModus() {
        // smallestScreenWidthDp is the smaller screen side, so rotating the device does not change
        // the default.
        if (getResources().getConfiguration().smallestScreenWidthDp < 600) return "mobile";
        return "pos";
    }

    /**
     * Wie die Oberfläche geholt wird: {@link #QUELLE_PAKET} = mitgelieferte
     * Dateien, {@link #QUELLE_SERVER} = Abruf vom Server. Voreingestellt ist
     * {@link #QUELLE_SERVER}.
     */
    private String quelle() {
        // A fresh install with no stored source therefore loads pages from the server, which needs
        // a certificate the device trusts.
        return prefs.getString(KEY_QUELLE, QUELLE_SERVER);
    }

    /**
     * Einmalig: Steht die Quelle auf Paket und ist ein https-Server gemerkt,
     * wird auf Server umgestellt.
     */
    private void quelleEinmalUmstellen() {
        // The flag makes the migration run once per install; it is set even when nothing is
        // switched.
        if (prefs.getBoolean(KEY_QUELLE_UMGESTELLT, false)) return;

        // The flag and any source change go into the same editor, so both are written by the
        // single apply below.
        SharedPreferences.Editor ed = prefs.edit().putBoolean(KEY_QUELLE_UMGESTELLT, true);
        String server = normiereAdresse(prefs.getString(KEY_SERVER, ""));
        // Only an explicitly stored "paket" is switched; with no stored source the getString
        // returns null and nothing changes.
        if (QUELLE_PAKET.equals(prefs.getString(KEY_QUELLE, null))
                && server.toLowerCase(Locale.ROOT).startsWith("https://")) {
            ed.putString(KEY_QUELLE, QUELLE_SERVER);
        }
        ed.apply();
    }

    /** Beobachtet angeschlossene Bildschirme und öffnet die Kundenanzeige. */
    private void beobachteBildschirme() {
        String modus = modus();

        bildschirme = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        // Without a DisplayManager no listener is set up, and zeigeAufZweitem stops at its own
        // null check.
        if (bildschirme == null) return;
        // load() can run several times through the setup dialog; the old listener is removed so
        // events are not handled twice, and so that it does not outlive a switch to another mode.
        if (bildschirmwache != null) {
            bildschirme.unregisterDisplayListener(bildschirmwache);
            bildschirmwache = null;
        }
        // In other modes no listener is registered and an open display dialog closes.
        if (!"pos".equals(modus) && !"sco".equals(modus)) {   // Kundenanzeige ist nur für Kasse/Selbstbedienung
            // Closing here means that switching away from pos or sco in setup also removes a
            // display that is already open.
            schliesseAnzeige();
            return;
        }

        // All three events re-evaluate the target screen; zeigeAufZweitem returns early when the
        // open dialog already sits on it, so repeated change events do not rebuild the dialog.
        bildschirmwache = new DisplayListener() {
            @Override public void onDisplayAdded(int displayId)   { zeigeAufZweitem(); }
            @Override public void onDisplayRemoved(int displayId) { zeigeAufZweitem(); }
            @Override public void onDisplayChanged(int displayId) { zeigeAufZweitem(); }
        };
        // A null handler means the callbacks run on the calling thread's looper, here the main
        // thread that owns the dialog.
        bildschirme.registerDisplayListener(bildschirmwache, null);
        // The listener only reports changes, so this initial call handles a screen that is already
        // plugged in.
        zeigeAufZweitem();
    }

    /**
     * Der passendste angesteckte Bildschirm: erst einer, der als Anzeigedisplay
     * genutzt werden darf, sonst der erste Zusatzbildschirm.
     */
    private Display zweiterBildschirm() {
        // Erst einen, der ausdrücklich als Anzeigedisplay gilt.
        Display[] vorfuehrung = bildschirme.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Screens Android puts in the presentation category are preferred over any other extra
        // screen.
        if (vorfuehrung.length > 0) return vorfuehrung[0];

        // Sonst der erste gültige Bildschirm außer dem Hauptbildschirm.
        for (Display d : bildschirme.getDisplays()) {
            // isValid skips screens that are being removed, so a dialog is not opened on a display
            // that is going away.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY && d.isValid()) return d;
        }
        return null;
    }

    /**
     * Was Android an Bildschirmen meldet, als Hilfe, wenn die Kundenanzeige
     * still bleibt.
     */
    private String bildschirmauskunft() {
        // Asks for its own DisplayManager instead of using bildschirme, which is still null when
        // setup opens from onCreate before any load.
        DisplayManager dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
        if (dm == null) return "Bildschirme: keine Auskunft möglich.";

        StringBuilder s = new StringBuilder("Bildschirme: ");
        Display[] alle = dm.getDisplays();
        Display[] vorfuehrung = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Example header: "Bildschirme: 2, davon für Anzeige geeignet: 1", followed by one line
        // per display such as "  #0 Built-in (Haupt)".
        s.append(alle.length).append(", davon für Anzeige geeignet: ").append(vorfuehrung.length).append('\n');
        for (Display d : alle) {
            s.append("  #").append(d.getDisplayId()).append(' ')
             .append(d.getName() == null ? "ohne Namen" : d.getName())
             .append(d.getDisplayId() == Display.DEFAULT_DISPLAY ? " (Haupt)" : "")
             .append(d.isValid() ? "" : " (nicht bereit)")
             .append('\n');
        }
        String modus = modus();
        if (!"pos".equals(modus) && !"sco".equals(modus)) {
            s.append("Die Kundenanzeige gilt nur im Modus Kasse oder Selbstbedienung.");
            return s.toString();
        }
        // The count includes the built-in screen, so fewer than two means only the device's own
        // display is reported.
        if (alle.length < 2) {
            s.append("Kein zweiter Bildschirm gemeldet — die Kundenanzeige bleibt aus.");
        } else {
            s.append(anzeige != null && anzeige.isShowing()
                   ? "Die Kundenanzeige läuft."
                   : "Zweiter Bildschirm da, Anzeige aber nicht offen.");
        }
        return s.toString();
    }

    private void zeigeAufZweitem() {
        // Guards calls made before beobachteBildschirme has fetched the DisplayManager.
        if (bildschirme == null) return;
        Display zweit = zweiterBildschirm();
        if (zweit == null) {
            schliesseAnzeige();
            return;
        }
        // Keeps a dialog that is showing on the same display id, so the customer page is not
        // reloaded on every change event.
        if (anzeige != null && anzeige.isShowing()
                && anzeige.getDisplay() != null
                && anzeige.getDisplay().getDisplayId() == zweit.getDisplayId()) return;

        // Any other open dialog, on a different screen or no longer showing, is closed before a
        // new one is built.
        schliesseAnzeige();
        try {
            // displayBasis is read at this point, so a new dialog uses the server and source most
            // recently saved in setup.
            anzeige = new Kundenanzeige(this, zweit, assets, displayBasis());
            anzeige.show();
            // Kasse weitergeben, falls die Anzeige neu öffnet oder umzieht.
            anzeige.setzeKasse(kasseId);
        } catch (WindowManager.InvalidDisplayException e) {
            // The screen can vanish between lookup and show; resetting to null makes
            // hatKundenanzeige false, and the next display event tries again.
            anzeige = null;
        }
    }

    private void schliesseAnzeige() {
        if (anzeige != null) {
            // dismiss is followed by clearing the field, so later isShowing checks see no dialog.
            anzeige.dismiss();
            anzeige = null;
        }
    }

    /** Adresse zur Kundenanzeige, über denselben Weg wie die Hauptseite. */
    private String displayBasis() {
        String server = normiereAdresse(prefs.getString(KEY_SERVER, ""));
        if (QUELLE_SERVER.equals(quelle())) {
            return server + "/display/";
        }
        // Die paketierte Seite bekommt ihren Server über ?api=…
        return "https://appassets.androidplatform.net/display/?api=" + Uri.encode(server);
    }

    /** Brücke zum Fenster der Kundenanzeige (AproposNative). */
    boolean hatKundenanzeige() {
        // False once the dialog is dismissed or was never created.
        return anzeige != null && anzeige.isShowing();
    }

    void schiebeAnzeige(String json) {
        // Data is pushed only while the dialog is visible; otherwise it is dropped, not queued.
        if (anzeige != null && anzeige.isShowing()) anzeige.schiebe(json);
    }

    /** Wechsel der Kasse merken und an eine offene Anzeige weitergeben. */
    void meldeKasse(String receiptId) {
        // Kept even with no dialog open, so zeigeAufZweitem can pass it to a dialog that opens
        // later.
        kasseId = receiptId;
        if (anzeige != null) anzeige.setzeKasse(receiptId);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Must come first: the migration, modus and quelle below all read prefs.
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Runs before any load, so the first page already uses the switched source.
        quelleEinmalUmstellen();
        assets = new AssetServer(getAssets());

        web = new WebView(this);
        // Content is set before vollbild so the window has a decor view for the insets controller.
        setContentView(web);
        vollbild();

        configureWebView();

        // Registered before any loadUrl, so the first loaded page already sees AproposNative.
        bridge = new NativeBridge(this, web);
        web.addJavascriptInterface(bridge, "AproposNative");

        String server = prefs.getString(KEY_SERVER, null);
        Log.i("Apropos", "start modus=" + modus() + " fest=" + festerModus()
                + " sw=" + getResources().getConfiguration().smallestScreenWidthDp + "dp"
                + " server=" + (server == null || server.isEmpty() ? "keiner" : "gemerkt")
                + " quelle=" + quelle());
        // A missing address and an empty one both lead to setup instead of a load.
        if (server == null || server.isEmpty()) {
            showSetup();
        } else {
            // load also starts screen observation, so the customer display appears only once a
            // server is known.
            load(server, modus());
        }
    }

    /**
     * Vollbild ohne Systemleisten, Bildschirm bleibt an. Wischen vom Rand
     * bringt die Leisten kurz zurück.
     */
    private void vollbild() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            // The insets controller is only used once a decor view exists; onResume and
            // onWindowFocusChanged call vollbild again.
            WindowInsetsController c = getWindow().peekDecorView() == null
                    ? null : getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                // Bars swiped in from the edge show briefly and hide again on their own.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            // Before Android R the same effect comes from flags; the sticky immersive flag
            // re-hides the bars after a swipe.
            decorView().setSystemUiVisibility(flags);
        }
    }

    @SuppressWarnings("deprecation")
    private View decorView() {
        return getWindow().getDecorView();
    }

    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page play media without a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // An https page, such as the packaged one on the appassets host, may not load http
        // resources; this is why setup warns when the package source is paired with an http
        // server.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // An empty ServiceWorkerClient keeps the default of not intercepting, so service worker
        // requests go to the network and are not served from assets.
        ServiceWorkerController
            .getInstance()
            .setServiceWorkerClient(new ServiceWorkerClient() {});

        // Dark background shown before the page paints.
        web.setBackgroundColor(0xFF101318);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Die paketierte Version kommt aus den Assets der App; abgerufene
                // Seiten bleiben auf ihrer eigenen Adresse.
                if ("appassets.androidplatform.net".equals(request.getUrl().getHost())) {
                    // Only the path is passed, so the ?api= query has no effect on which asset is
                    // chosen.
                    return assets.serve(request.getUrl().getPath());
                }
                // Pages fetched from the server go straight to the network; only the appassets
                // host is answered locally.
                return null; // direkt übers Netzwerk
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Nur Seiten vom eigenen Server und aus dem Paket werden geladen;
                // andere Ziele bleiben gesperrt.
                String host = request.getUrl().getHost();
                // Returning false lets the WebView load; packaged pages and URLs with no host pass
                // unchecked.
                if (host == null || "appassets.androidplatform.net".equals(host)) return false;
                // The server host is read again on each navigation, so a change in setup takes
                // effect at once; the port is not compared.
                String serverHost = Uri.parse(normiereAdresse(prefs.getString(KEY_SERVER, ""))).getHost();
                return serverHost == null || !serverHost.equalsIgnoreCase(host);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Zertifikatsfehler werden nie übergangen; der Nutzer bekommt einen Hinweis.
                handler.cancel();
                // cancel comes before the dialog, so the page never loads over the untrusted
                // certificate; "Server ändern" reopens setup.
                runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Zertifikat nicht vertraut")
                    .setMessage("Das Gerät traut dem Zertifikat von " + error.getUrl() + " nicht. "
                        + "Bei einem echten Server: Adresse prüfen. Bei einem Testaufbau: das "
                        + "Testzertifikat auf dem Gerät installieren (Einrichtungsseite → "
                        + "apropos-test-ca.crt).")
                    .setPositiveButton("Server ändern", (d, w) -> showSetup())
                    .setNegativeButton("Schließen", null)
                    .show());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed main page from the network opens the offline notice; errors in
                // sub-resources or packaged pages stay silent.
                if (request.isForMainFrame()
                        && !"appassets.androidplatform.net".equals(request.getUrl().getHost())) {
                    showOfflineNotice();
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The page's permission request is answered on the UI thread, which also runs the
                // Android permission request.
                runOnUiThread(() -> kameraFreigeben(request));
            }
        });
    }

    /**
     * Gibt Anfragen der Seite frei; für die Kamera wird vorher die
     * Android-Erlaubnis eingeholt.
     */
    private void kameraFreigeben(final PermissionRequest request) {
        boolean kamera = false;
        for (String quelle : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(quelle)) kamera = true;
        }
        if (!kamera) {
            // Requests without video capture, for example audio only, are granted without an
            // Android check.
            request.grant(request.getResources());
            return;
        }

        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            // If the camera permission is already held, everything the page asked for is granted
            // at once.
            request.grant(request.getResources());
            return;
        }

        // Only one request waits at a time; an older one is denied so the page still gets an
        // answer for it.
        if (wartendeKameraanfrage != null) wartendeKameraanfrage.deny();
        wartendeKameraanfrage = request;
        // The answer arrives in onRequestPermissionsResult with RECHT_KAMERA.
        requestPermissions(new String[]{ Manifest.permission.CAMERA }, RECHT_KAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms,
            int[] ergebnisse) {
        super.onRequestPermissionsResult(code, perms, ergebnisse);
        // Results for other codes, or with no waiting request, are ignored.
        if (code != RECHT_KAMERA || wartendeKameraanfrage == null) return;

        PermissionRequest request = wartendeKameraanfrage;
        wartendeKameraanfrage = null;
        // An empty result array, as when the dialog is interrupted, counts as refused.
        boolean erlaubt = ergebnisse.length > 0
                && ergebnisse[0] == PackageManager.PERMISSION_GRANTED;
        Log.i("Apropos", "kamera " + (erlaubt ? "erlaubt" : "abgelehnt"));
        // Grants every resource the page originally asked for, not only the camera.
        if (erlaubt) request.grant(request.getResources());
        else request.deny();
    }

    private void load(String server, String modus) {
        // Runs first, so the display handling follows the mode that was just saved.
        beobachteBildschirme();

        String seite;
        // Unknown mode strings fall back to pos/, the same page as the "pos" default.
        switch (modus) {
            case "mobile": seite = "mobile/"; break;
            case "lager": seite = "lager/"; break;
            case "backoffice": seite = "backoffice/"; break;
            case "sco": seite = "sco/"; break;
            case "kiosk": seite = "kiosk/"; break;
            case "display": seite = "display/"; break;
            default: seite = "pos/";
        }

        String basis = normiereAdresse(server);
        if (QUELLE_SERVER.equals(quelle())) {
            // Dateien vom Server; erfordert ein vertrautes Zertifikat
            // (siehe onReceivedSslError).
            web.loadUrl(basis + "/" + seite);
        } else {
            // Dateien aus der App; die Seite bekommt den Server über ?api=…
            web.loadUrl("https://appassets.androidplatform.net/" + seite
                    + "?api=" + Uri.encode(basis));
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops display events from reaching a destroyed activity; the
        // dialog is closed after it.
        if (bildschirme != null && bildschirmwache != null) {
            bildschirme.unregisterDisplayListener(bildschirmwache);
            bildschirmwache = null;
        }
        schliesseAnzeige();
        super.onDestroy();
    }

    /** Ergänzt fehlendes http:// und entfernt abschließende Schrägstriche. */
    private static String normiereAdresse(String s) {
        // The input must not be null; callers pass "" as the getString default.
        s = s.trim();
        if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    private void showSetup() {
        // Dialogfläche selbst bauen: große Auswahlknöpfe zum Antippen, der
        // gewählte Eintrag ist markiert.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 20dp converted to pixels for this screen's density.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView hint = new TextView(this);
        hint.setText(R.string.setup_hint);
        layout.addView(hint);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint(R.string.setup_example);
        // Prefilled with the stored address, so reopening setup only needs changes.
        input.setText(prefs.getString(KEY_SERVER, ""));
        layout.addView(input);

        // Values and the labels below are matched by index, so both arrays must keep the same
        // order.
        final String[] modusWerte = { "pos", "mobile", "lager", "sco", "kiosk", "display", "backoffice" };
        final String[] modusNamen = {
            getString(R.string.mode_pos), getString(R.string.mode_mobile),
            getString(R.string.mode_lager), getString(R.string.mode_sco),
            getString(R.string.mode_kiosk), getString(R.string.mode_display),
            getString(R.string.mode_backoffice) };
        // One-element arrays let the click lambdas change the selection that the Verbinden button
        // reads.
        final String[] gewaehlt = { modus() };
        final String[] gewaehltQuelle = { quelle() };

        if (festerModus() != null) {
            TextView m = new TextView(this);
            m.setPadding(0, pad, 0, pad / 3);
            // A fixed mode missing from the list is shown as its raw value.
            int idx = Arrays.asList(modusWerte).indexOf(festerModus());
            m.setText(getString(R.string.setup_fixed) + " " + (idx >= 0 ? modusNamen[idx] : festerModus()));
            layout.addView(m);
        } else {
            TextView modusTitel = new TextView(this);
            modusTitel.setText("Betriebsmodus dieses Geräts");
            modusTitel.setPadding(0, pad, 0, pad / 3);
            layout.addView(modusTitel);
            final Button[] modusKnoepfe = new Button[modusWerte.length];
            // Rewrites every label, so exactly the selected mode carries the filled marker.
            final Runnable markiereModus = () -> {
                for (int i = 0; i < modusWerte.length; i++) {
                    boolean sel = modusWerte[i].equals(gewaehlt[0]);
                    modusKnoepfe[i].setText((sel ? "●  " : "○  ") + modusNamen[i]);
                }
            };
            for (int i = 0; i < modusWerte.length; i++) {
                final String wert = modusWerte[i];
                Button b = new Button(this);
                b.setAllCaps(false);
                b.setOnClickListener(v -> { gewaehlt[0] = wert; markiereModus.run(); });
                modusKnoepfe[i] = b;
                layout.addView(b, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // Marks the current mode before the dialog is first shown.
            markiereModus.run();
        }

        TextView quelleTitel = new TextView(this);
        quelleTitel.setText(R.string.source_title);
        quelleTitel.setPadding(0, pad, 0, pad / 3);
        layout.addView(quelleTitel);

        final String[] quelleWerte = { QUELLE_PAKET, QUELLE_SERVER };
        final String[] quelleNamen = { getString(R.string.source_package), getString(R.string.source_server) };
        final Button[] quelleKnoepfe = new Button[quelleWerte.length];
        final TextView quelleHinweis = new TextView(this);
        quelleHinweis.setPadding(0, pad / 3, 0, 0);
        quelleHinweis.setTextSize(12);
        final Runnable markiereQuelle = () -> {
            for (int i = 0; i < quelleWerte.length; i++) {
                boolean sel = quelleWerte[i].equals(gewaehltQuelle[0]);
                quelleKnoepfe[i].setText((sel ? "● " : "○ ") + quelleNamen[i]);
            }
            // The hint text follows the selected source each time it is marked.
            quelleHinweis.setText(QUELLE_SERVER.equals(gewaehltQuelle[0])
                    ? R.string.source_server_hint : R.string.source_package_hint);
        };
        for (int i = 0; i < quelleWerte.length; i++) {
            final String wert = quelleWerte[i];
            Button b = new Button(this);
            b.setAllCaps(false);
            b.setOnClickListener(v -> { gewaehltQuelle[0] = wert; markiereQuelle.run(); });
            quelleKnoepfe[i] = b;
            layout.addView(b, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(quelleHinweis);
        // Sets the initial markers and hint for the stored source.
        markiereQuelle.run();

        // Erklärt, warum die Kundenanzeige ausbleibt.
        TextView zweit = new TextView(this);
        zweit.setPadding(0, pad, 0, 0);
        zweit.setTextSize(12);
        // A snapshot taken when the dialog opens; it is not refreshed while the dialog stays up.
        zweit.setText(bildschirmauskunft());
        layout.addView(zweit);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);

        new AlertDialog.Builder(this)
            .setTitle(R.string.setup_title)
            .setView(scroll)
            .setCancelable(false)
            .setPositiveButton("Verbinden", (d, w) -> {
                // Normalised before saving, so the stored address is the same one that load and
                // the navigation check use.
                String server = normiereAdresse(input.getText().toString());
                // The packaged https page cannot reach an http server because mixed content is
                // blocked; the user can switch to the server source or go back to setup, and the
                // package choice is not saved.
                if (QUELLE_PAKET.equals(gewaehltQuelle[0])
                        && server.toLowerCase(Locale.ROOT).startsWith("http://")) {
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.mixed_title)
                        .setMessage(R.string.mixed_text)
                        .setPositiveButton(R.string.mixed_use_server, (dd, ww) -> {
                            // This branch saves QUELLE_SERVER in place of the chosen package
                            // source.
                            prefs.edit().putString(KEY_SERVER, server).putString(KEY_MODE, gewaehlt[0])
                                .putString(KEY_QUELLE, QUELLE_SERVER).apply();
                            load(server, gewaehlt[0]);
                        })
                        .setNegativeButton(R.string.mixed_change, (dd, ww) -> showSetup())
                        .show();
                    return;
                }
                // Otherwise all three settings are saved as chosen, and load rebuilds the page and
                // the display handling.
                prefs.edit().putString(KEY_SERVER, server).putString(KEY_MODE, gewaehlt[0])
                    .putString(KEY_QUELLE, gewaehltQuelle[0]).apply();
                load(server, gewaehlt[0]);
            })
            .show();
    }

    private void showOfflineNotice() {
        // Each failed main-page load opens its own dialog; "Erneut versuchen" reloads the current
        // URL.
        new AlertDialog.Builder(this)
            .setTitle(R.string.offline_title)
            .setMessage(istVerbunden()
                ? getString(R.string.offline_text)
                : "Das Gerät hat keine Netzwerkverbindung. " + getString(R.string.offline_text))
            .setPositiveButton("Erneut versuchen", (d, w) -> web.reload())
            .setNegativeButton("Server ändern", (d, w) -> showSetup())
            .show();
    }

    private boolean istVerbunden() {
        // With no active network or no capabilities the device counts as offline; only the
        // INTERNET capability is checked.
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only results for the bridge's payment request code are handled, and only once a bridge
        // exists.
        if (code != NativeBridge.REQUEST_SOFTPAY || bridge == null) return;

        boolean ok = result == RESULT_OK;
        String beleg = data == null ? null : data.getStringExtra("receiptNumber");
        String scheme = data == null ? null : data.getStringExtra("cardScheme");
        // Example: cancelled without data gives "Zahlung abgebrochen."; cancelled with data but no
        // errorMessage extra gives null; a success gives null.
        String fehler = ok ? null :
            (data == null ? "Zahlung abgebrochen." : data.getStringExtra("errorMessage"));
        bridge.melde(ok, beleg, scheme, fehler);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; at its start the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars can come back while paused, so full screen is applied again on every resume.
        vollbild();
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Full screen is reapplied whenever the window gets focus back, for example after a dialog
        // closes.
        if (focus) vollbild();
        // Langes Antippen am oberen Rand öffnet die Einrichtung erneut,
        // ohne sichtbare Geste während des Betriebs.
        web.setOnLongClickListener(v -> {
            // The check uses the WebView's scroll offset, not where the finger is: a long press
            // anywhere opens setup while the page is scrolled less than 8 pixels from its top.
            if (v.getScrollY() < 8) {
                showSetup();
                return true;
            }
            return false;
        });
        // The listener is set again on each focus change and replaces the one before, so only one
        // is active.
        web.setLongClickable(true);
        web.setForegroundGravity(Gravity.TOP);
    }
}
