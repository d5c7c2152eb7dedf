/*
 * Starts MainActivity as Android does and checks the first-run setup dialog, the server remembered
 * in the "apropos" preferences, and pages served from the app's assets. Tests either fill the
 * setup dialog through TestHilfe helpers and press its buttons, or store preferences before
 * setupActivity so the activity reads them at start. Loaded URLs are read with geladen, which
 * idles the main looper first.
 */
package net.calnovo.apropos;

import static net.calnovo.apropos.TestHilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Der Start, wie Android ihn macht: Einrichtung, gemerkter Server, paketierte Seiten. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp")
public class StartTest {

    /**
     * The same preference file the app reads. Robolectric gives each test a fresh application, so
     * values do not carry over between tests.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("apropos", Context.MODE_PRIVATE);
    }

    @Test
    public void ersterStartFragtNachServerUndLaedtDenGewaehltenModus() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        ViewGroup inhalt = einrichtung(d);
        ((EditText) inhalt.getChildAt(1)).setText("kasse.example:8080/");
        // Choosing Lager with server pages loads the server base plus /lager/.
        knopf(inhalt, "Lager").performClick();
        knopf(inhalt, "Seiten vom Server").performClick();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("http://kasse.example:8080/lager/", geladen(a));
        assertEquals("http://kasse.example:8080", prefs().getString("server", null));
        assertEquals("lager", prefs().getString("mode", null));
        assertEquals("server", prefs().getString("quelle", null));
    }

    @Test
    public void paketMitHttpServerFragtUndNimmtDannDenServer() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        AlertDialog erster = dialog();
        ViewGroup inhalt = einrichtung(erster);
        ((EditText) inhalt.getChildAt(1)).setText("kasse.example");
        knopf(inhalt, "Seiten aus der App").performClick();
        erster.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Packaged pages with an http server lead to a second, different dialog titled
        // mixed_title, and nothing loads until it is answered.
        AlertDialog mixed = dialog();
        assertNotSame(erster, mixed);
        assertEquals(a.getString(R.string.mixed_title), shadowOf(mixed).getTitle().toString());
        assertNull(geladen(a));

        // Accepting loads the pos page from the server and stores quelle as server.
        mixed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://kasse.example/pos/", geladen(a));
        assertEquals("server", prefs().getString("quelle", null));
    }

    @Test
    @Config(qualifiers = "sw411dp")
    public void spaetererStartLaedtSofortUndStelltPaketEinmalUm() {
        // A stored server skips setup. On this sw411dp screen the expected page is mobile, against
        // pos on the sw800dp screens of the other tests, so the default mode follows screen width.
        prefs().edit().putString("server", "https://kasse.example").putString("quelle", "paket").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertNull(dialog());
        assertEquals("https://kasse.example/mobile/", geladen(a));
        // The first start switches the stored "paket" source to "server".
        assertEquals("server", prefs().getString("quelle", null));

        // Die Umstellung läuft nur einmal: ein danach gewähltes Paket bleibt.
        prefs().edit().putString("quelle", "paket").apply();
        a = Robolectric.setupActivity(MainActivity.class);
        // The packaged URL carries the server as the URL-encoded api parameter.
        assertEquals("https://appassets.androidplatform.net/mobile/?api=https%3A%2F%2Fkasse.example", geladen(a));
    }

    @Test
    public void paketierteSeitenKommenAusDenAssets() throws Exception {
        prefs().edit().putString("server", "https://kasse.example").apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        WebViewClient client = shadowOf(web(a)).getWebViewClient();

        // Requests to appassets.androidplatform.net are answered by AssetServer. /pos/ maps to
        // pos/index.html, and the type guessed from that name is text/html; the query is not part
        // of the path.
        WebResourceResponse seite = client.shouldInterceptRequest(web(a),
                anfrage("https://appassets.androidplatform.net/pos/?api=https%3A%2F%2Fkasse.example", true));
        assertEquals("text/html", seite.getMimeType());
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        seite.getData().transferTo(text);
        assertTrue(text.toString("UTF-8").contains("Modus: pos"));

        // A missing asset gets a 404 response instead of null, which would let the WebView fetch
        // it itself. Other hosts get null and load normally.
        WebResourceResponse fehlt = client.shouldInterceptRequest(web(a),
                anfrage("https://appassets.androidplatform.net/pos/fehlt.js", false));
        assertEquals(404, fehlt.getStatusCode());
        assertNull(client.shouldInterceptRequest(web(a), anfrage("https://kasse.example/pos/", true)));
    }
}
