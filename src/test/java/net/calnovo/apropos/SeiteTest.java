/*
 * Drives MainActivity through Robolectric and checks what the page can reach through the
 * AproposNative JavaScript interface and how the app guards its WebView. The areas covered are the
 * customer display on a second screen, Softpay payments, receipt printing over a socket, link and
 * load-error handling, camera permission, and the back and long-press gestures. Most tests first
 * call starte, which writes the settings into the "apropos" preferences and only then builds the
 * activity, because MainActivity reads them during setup. The fields a and seite are replaced by
 * each start. Results are read back through Robolectric shadows, mostly as the last JavaScript
 * string a WebView evaluated.
 */
package net.calnovo.apropos;

import static net.calnovo.apropos.TestHilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Was die Seite über AproposNative tut und was sie schützt, gestartet wie von Android. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class SeiteTest {

    /**
     * Activity and bridge of the latest starte call; warteAufJs reads a, so it only works after a
     * start.
     */
    private MainActivity a;
    private NativeBridge seite;

    /**
     * The preferences are applied before buildActivity so the activity sees them in setup. The
     * quelle_umgestellt flag is preset to true: StartTest shows that a start without it turns a
     * stored "paket" source into "server", which would break the packaged-display test below.
     */
    private void starte(String server, String quelle, String modus) {
        RuntimeEnvironment.getApplication().getSharedPreferences("apropos", Context.MODE_PRIVATE).edit()
                .putString("server", server).putString("quelle", quelle).putString("mode", modus)
                .putBoolean("quelle_umgestellt_0681", true).apply();
        // Wie bei Android bekommt das Fenster nach dem Start den Fokus.
        a = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        // The bridge is taken from the interfaces registered on the WebView, so tests call its
        // methods directly, as the page's JavaScript would.
        seite = (NativeBridge) shadowOf(web(a)).getJavascriptInterface("AproposNative");
    }

    /**
     * Kundenanzeige sets a bare WebView as its content view, so it is the first child of the
     * content frame.
     */
    private static WebView anzeigeWeb(Dialog anzeige) {
        return (WebView) ((ViewGroup) anzeige.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void kundenanzeigeAufDemZweitenBildschirm() {
        // With only the default display there is no customer display yet, but a cashier id set now
        // is still kept for later.
        starte("http://kasse.example", "server", "pos");
        assertFalse(seite.kundenanzeigeVorhanden());
        seite.kundenanzeigeKasse("K-2");

        // Adding a display and idling the main looper lets the running app react to the new screen
        // and show Kundenanzeige on it, with no restart.
        int zweiter = ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog anzeige = ShadowDialog.getLatestDialog();
        assertTrue(anzeige instanceof Kundenanzeige);
        assertEquals(zweiter, ((Kundenanzeige) anzeige).getDisplay().getDisplayId());
        assertTrue(seite.kundenanzeigeVorhanden());
        WebView w = anzeigeWeb(anzeige);
        // With source "server" the display page is the server base plus /display/.
        assertEquals("http://kasse.example/display/", shadowOf(w).getLastLoadedUrl());

        // Die vorher gemeldete Kasse erreicht die Seite, sobald sie geladen ist.
        assertNull(letztesJs(w));
        // Before onPageFinished, setzeKasse only stores the id in wartendeKasse and evaluates
        // nothing. Firing onPageFinished by hand sets geladen and replays the stored id through
        // melde.
        shadowOf(w).getWebViewClient().onPageFinished(w, "http://kasse.example/display/");
        // The expected string shows NativeBridge.quote turning K-2 into the JavaScript literal
        // "K-2".
        assertEquals("window.dispatchEvent(new CustomEvent('apropos:kasse', { detail: \"K-2\" }));", letztesJs(w));
        seite.kundenanzeigeStand("{\"summe\":12.5}");
        // The state is sent as a quoted string and parsed in the page, so {"summe":12.5} becomes
        // JSON.parse("{\"summe\":12.5}") and the event detail is an object, not text.
        assertEquals("window.dispatchEvent(new CustomEvent('apropos:stand', { detail: JSON.parse(\"{\\\"summe\\\":12.5}\") }));",
                letztesJs(w));
        // Once the page has loaded, a new cashier id is dispatched at once.
        seite.kundenanzeigeKasse("K-3");
        assertTrue(letztesJs(w).contains("\"K-3\""));

        // Die Einrichtung sagt, was Android an Bildschirmen meldet.
        shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a));
        // A long press on the main WebView opens the setup dialog. Its last list entry reports the
        // screens: with two displays it starts with "Bildschirme: 2," and ends by saying the
        // customer display is running.
        ViewGroup liste = einrichtung(dialog());
        String auskunft = ((TextView) liste.getChildAt(liste.getChildCount() - 1)).getText().toString();
        assertTrue(auskunft, auskunft.startsWith("Bildschirme: 2,") && auskunft.endsWith("Die Kundenanzeige läuft."));

        // Removing the second display must dismiss the presentation, and the bridge must then
        // report it gone.
        ShadowDisplayManager.removeDisplay(zweiter);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(anzeige.isShowing());
        assertFalse(seite.kundenanzeigeVorhanden());
    }

    @Test
    public void kundenanzeigePaketiertUndNurBeiKasseOderSelbstbedienung() throws Exception {
        // The second display exists before start-up, so the customer display is created during
        // setup and no looper idling is needed.
        ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        starte("https://kasse.example", "paket", "sco");
        Dialog anzeige = ShadowDialog.getLatestDialog();
        WebView w = anzeigeWeb(anzeige);
        String url = "https://appassets.androidplatform.net/display/?api=https%3A%2F%2Fkasse.example";
        assertEquals(url, shadowOf(w).getLastLoadedUrl());
        // The display's own client hands requests for this host to AssetServer.serve, which maps
        // the directory path /display/ to display/index.html in the assets.
        InputStream seiteDerAnzeige = shadowOf(w).getWebViewClient()
                .shouldInterceptRequest(w, anfrage(url, true)).getData();
        assertTrue(new String(seiteDerAnzeige.readAllBytes(), "UTF-8").contains("Modus: display"));

        // Clears the recorded dialogs, so the null below proves the second start opened none.
        ShadowDialog.reset();
        // The second display added above is still present, so getting no dialog here shows that
        // mode "mobile" gets no customer display.
        starte("https://kasse.example", "server", "mobile");
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(seite.kundenanzeigeVorhanden());
    }

    @Test
    public void softpayZahlungUndIhrErgebnis() {
        starte("http://kasse.example", "server", "pos");
        // Softpay counts as available only once a package named io.softpay.consumerapp is
        // installed.
        assertFalse(seite.softpayVerfuegbar());
        PackageInfo softpay = new PackageInfo();
        softpay.packageName = "io.softpay.consumerapp";
        shadowOf(a.getPackageManager()).installPackage(softpay);
        assertTrue(seite.softpayVerfuegbar());

        seite.softpayZahlung(1250, "B-17");
        ShadowActivity.IntentForResult zahlung = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("io.softpay.consumerapp", zahlung.intent.getPackage());
        Uri daten = zahlung.intent.getData();
        assertEquals("softpay://payment?amount=1250&currency=EUR&reference=B-17&callback=apropos%3A%2F%2Fsoftpay",
                daten.toString());

        // A RESULT_OK carrying receiptNumber and cardScheme extras must raise hbo:softpay on the
        // main page with ok true, belegnummer and kartenart.
        shadowOf(a).receiveResult(zahlung.intent, Activity.RESULT_OK,
                new Intent().putExtra("receiptNumber", "4711-1").putExtra("cardScheme", "VISA"));
        assertEquals("window.dispatchEvent(new CustomEvent('hbo:softpay', { detail: { ok: true, belegnummer: \"4711-1\", "
                + "kartenart: \"VISA\", fehler: null } }));", letztesJs(web(a)));

        // A cancelled result has no data intent at all, so the handler must cope with null and
        // still report a failure with a message.
        shadowOf(a).receiveResult(zahlung.intent, Activity.RESULT_CANCELED, null);
        assertTrue(letztesJs(web(a)).contains("ok: false, belegnummer: null, kartenart: null, fehler: \"Zahlung abgebrochen.\""));
    }

    @Test
    public void bondruckAnDenDrucker() throws Exception {
        starte("http://kasse.example", "server", "pos");
        // The printer is a server socket on the loopback address. Port 0 picks a free port, and a
        // backlog of 1 is enough for the single connection.
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        try (ServerSocket drucker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept runs on another thread because the bridge is expected to connect in the
            // background. readAllBytes only returns once the app closes the socket, so getting the
            // exact bytes also shows the connection was closed after sending.
            CompletableFuture<byte[]> empfangen = CompletableFuture.supplyAsync(() -> {
                try (Socket s = drucker.accept()) {
                    return s.getInputStream().readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Raw printer bytes. The bridge receives them as a Base64 string, and they must arrive
            // byte for byte.
            byte[] bon = { 0x1b, 0x40, 'B', 'o', 'n', '\n', 0x1d, 0x56, 0x00 };
            seite.bonDruckenStart("bon-1", host, drucker.getLocalPort(), Base64.getEncoder().encodeToString(bon));
            assertArrayEquals(bon, empfangen.get(5, TimeUnit.SECONDS));
        }
        // The result event is posted asynchronously, so the test polls for it.
        warteAufJs("'apropos:bondruck', { detail: { id: \"bon-1\", ok: true, fehler: null } }");

        int frei;
        // Opening and closing a server socket yields a port that was just free and now has no
        // listener, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            frei = s.getLocalPort();
        }
        seite.bonDruckenStart("bon-2", host, frei, "AA==");
        // A failed connection is reported with ok false and the exception message as fehler.
        warteAufJs("{ id: \"bon-2\", ok: false, fehler: \"Connection refused\" }");
    }

    private void warteAufJs(String teil) throws InterruptedException {
        // Polls at most 100 times 50 ms, about five seconds. String.valueOf covers the case where
        // no JavaScript has been evaluated yet and letztesJs returns null.
        for (int i = 0; i < 100 && !String.valueOf(letztesJs(web(a))).contains(teil); i++) Thread.sleep(50);
        assertTrue(letztesJs(web(a)), letztesJs(web(a)).contains(teil));
    }

    @Test
    public void fremdeZieleUndFehlerDerSeite() {
        starte("http://Kasse.example:8080", "server", "pos");
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web(a), anfrage("https://werbung.example/", true)));
        assertFalse(client.shouldOverrideUrlLoading(web(a), anfrage("https://kasse.EXAMPLE/backoffice/", true)));
        assertFalse(client.shouldOverrideUrlLoading(web(a), anfrage("https://appassets.androidplatform.net/pos/", true)));

        // A one-element array lets the anonymous handler record that cancel was called.
        boolean[] abgebrochen = { false };
        // An untrusted certificate must cancel the load and show "Zertifikat nicht vertraut". The
        // dialog's positive button leads on to the setup dialog.
        client.onReceivedSslError(web(a), new SslErrorHandler() {
            @Override public void cancel() { abgebrochen[0] = true; }
        }, new SslError(SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("kasse.example", "Test-CA", "", ""), "https://kasse.example/"));
        assertTrue(abgebrochen[0]);
        AlertDialog ssl = dialog();
        assertEquals("Zertifikat nicht vertraut", shadowOf(ssl).getTitle().toString());
        ssl.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(a.getString(R.string.setup_title), shadowOf(dialog()).getTitle().toString());

        WebResourceError fehler = new WebResourceError() {
            // -2 is WebViewClient.ERROR_HOST_LOOKUP. The same error object is reused for every
            // report below.
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Errors for an asset page and for a sub-resource must not open a new dialog; the same
        // object being latest proves that.
        AlertDialog vorher = dialog();
        client.onReceivedError(web(a), anfrage("https://appassets.androidplatform.net/pos/", true), fehler);
        client.onReceivedError(web(a), anfrage("http://kasse.example:8080/pos/app.js", false), fehler);
        assertSame(vorher, dialog());

        // With an active network that has internet capability, the error dialog shows just the
        // offline text. After all networks are cleared, a sentence saying the device has no
        // connection is put in front.
        ConnectivityManager netz = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(netz).setNetworkCapabilities(netz.getActiveNetwork(), internet);
        client.onReceivedError(web(a), anfrage("http://kasse.example:8080/pos/", true), fehler);
        assertEquals(a.getString(R.string.offline_text), shadowOf(dialog()).getMessage().toString());
        shadowOf(netz).clearAllNetworks();
        client.onReceivedError(web(a), anfrage("http://kasse.example:8080/pos/", true), fehler);
        assertEquals("Das Gerät hat keine Netzwerkverbindung. " + a.getString(R.string.offline_text),
                shadowOf(dialog()).getMessage().toString());
    }

    /**
     * PermissionRequest fake that records grant and deny instead of acting on a WebView.
     */
    private static class Anfrage extends PermissionRequest {
        final String[] was;
        String[] erlaubt;
        boolean abgelehnt;
        Anfrage(String... was) { this.was = was; }
        @Override public Uri getOrigin() { return Uri.parse("http://kasse.example"); }
        @Override public String[] getResources() { return was; }
        @Override public void grant(String[] r) { erlaubt = r; }
        @Override public void deny() { abgelehnt = true; }
    }

    @Test
    public void kameraNurMitErlaubnisVonAndroid() {
        starte("http://kasse.example", "server", "pos");
        // Microphone access is granted at once with the same resource array.
        Anfrage ton = new Anfrage(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(ton);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(ton.was, ton.erlaubt);

        // Camera access waits for Android's CAMERA permission. The grant follows only in
        // onRequestPermissionsResult.
        Anfrage kamera = new Anfrage(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(kamera);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(kamera.erlaubt);
        ShadowActivity.PermissionsRequest frage = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, frage.requestedPermissions[0]);
        a.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(kamera.was, kamera.erlaubt);

        // A second camera request is answered under the same request code with a denial, so it
        // must be denied and not granted.
        Anfrage nochmal = new Anfrage(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowOf(web(a)).getWebChromeClient().onPermissionRequest(nochmal);
        shadowOf(Looper.getMainLooper()).idle();
        a.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(nochmal.abgelehnt);
        assertNull(nochmal.erlaubt);
    }

    @Test
    public void zurueckUndLangesTippenOben() {
        RuntimeEnvironment.getApplication().getSharedPreferences("apropos", Context.MODE_PRIVATE).edit()
                .putString("server", "http://kasse.example").apply();
        // The controller is kept so that window focus can be given later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        // While there is WebView history, back goes back one page and the activity keeps running.
        shadowOf(web(a)).setCanGoBack(true);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());

        // With no history, a full back press of down then up, sent through dispatchKeyEvent,
        // finishes the activity.
        shadowOf(web(a)).setCanGoBack(false);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());

        // The long press opens setup only when the page is at the top. At scrollY 200 the listener
        // returns false and no dialog appears; at 0 it returns true and shows setup.
        c.windowFocusChanged(true);
        web(a).scrollTo(0, 200);
        assertFalse(shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a)));
        assertNull(dialog());
        web(a).scrollTo(0, 0);
        assertTrue(shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a)));
        assertEquals(a.getString(R.string.setup_title), shadowOf(dialog()).getTitle().toString());
    }
}
