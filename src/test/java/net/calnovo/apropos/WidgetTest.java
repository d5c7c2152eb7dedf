/*
 * Checks the numbers widget. The page couples it by handing over a token through the bridge, the
 * widget then fetches key figures from a local KennzahlenServer and shows them, and releasing it
 * restores the uncoupled texts. starte optionally stores the server, starts MainActivity, creates
 * one widget instance and returns the bridge. The shadow manager and widget id stay in fields for
 * text(). Fetches finish outside the test thread, so assertions wait while idling the main looper.
 */
package net.calnovo.apropos;

import static net.calnovo.apropos.TestHilfe.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Das Zahlen-Widget: Koppeln von der Seite aus, Zahlen vom Server, Lösen. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.calnovo.apropos.ZahlenWidget")   // die Uhr des Widgets folgt der von Robolectric
public class WidgetTest {

    /**
     * A fresh file per test holds the lines the server reads on each request.
     */
    @Rule public TemporaryFolder ordner = new TemporaryFolder();

    private ShadowAppWidgetManager widgets;
    private int widget;

    /**
     * A null server leaves the preference unset, so nothing can be fetched.
     */
    private NativeBridge starte(String server) {
        Context c = RuntimeEnvironment.getApplication();
        if (server != null) {
            c.getSharedPreferences("apropos", Context.MODE_PRIVATE).edit().putString("server", server).apply();
        }
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        widgets = shadowOf(AppWidgetManager.getInstance(c));
        widget = widgets.createWidget(ZahlenWidget.class, R.layout.widget_zahlen);
        return (NativeBridge) shadowOf(web(a)).getJavascriptInterface("AproposNative");
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
    }

    private void warteAufZeile(String erwartet) throws InterruptedException {
        // Tries up to 200 times 50 ms, about ten seconds, idling the main looper each round so
        // widget updates posted by the fetch are applied.
        for (int i = 0; i < 200 && !text(R.id.widget_zeile).equals(erwartet); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(erwartet, text(R.id.widget_zeile));
    }

    @Test
    public void gekoppeltZeigtDieZahlenDesServers() throws Exception {
        Path datei = ordner.newFile().toPath();
        // Two bons of 12.50 and 37.50 give 50.00 turnover. Against a goal of 200 that is 0.25,
        // shown as 25 %, and the one offen line gives one open register.
        Files.write(datei, List.of("betrieb Café am Markt", "ziel 200", "bon 1 12.50", "bon 2 37.50", "offen 2"));
        HttpServer server = KennzahlenServer.starte(0, "geheim", datei);
        try {
            NativeBridge seite = starte("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
            // The server compares the header exactly with "geheim" and the fetch is expected to
            // succeed, so the surrounding spaces must not reach it.
            assertTrue(seite.widgetToken(" geheim "));
            assertTrue(seite.widgetGekoppelt());
            warteAufZeile("2 Bons · 25 % vom Tagesziel · 1 Kasse(n) offen");
            assertEquals("Café am Markt", text(R.id.widget_titel));
            // German number format with a no-break space before the euro sign.
            assertEquals("50,00\u00a0€", text(R.id.widget_umsatz));
            String stand = text(R.id.widget_stand);
            // Only the pattern is checked, since the time depends on the clock.
            assertTrue(stand.matches("Stand \\d\\d:\\d\\d"));

            // Mit falschem Token schlägt der Abruf fehl; das Widget behält den letzten Stand
            // samt der Uhrzeit, zu der er abgerufen wurde.
            ShadowSystemClock.advanceBy(Duration.ofHours(2));
            // New contents would change the numbers if they were fetched. With the wrong token the
            // server answers 401, and the widget must keep its old line and amount.
            Files.write(datei, List.of("betrieb Café am Markt", "bon 1 99.00"));
            assertTrue(seite.widgetToken("falsch"));
            // Fixed wait, because a failed fetch leaves nothing to poll for.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("2 Bons · 25 % vom Tagesziel · 1 Kasse(n) offen", text(R.id.widget_zeile));
            assertEquals("50,00\u00a0€", text(R.id.widget_umsatz));
            // The clock moved on by two hours, so an unchanged Stand shows it records the last
            // successful fetch, not the last attempt.
            assertEquals(stand, text(R.id.widget_stand));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void leeresTokenZaehltNichtUndLoesenMachtDasWidgetWiederFrei() {
        NativeBridge seite = starte(null);
        assertEquals("Nicht gekoppelt", text(R.id.widget_titel));
        // A blank token is refused and does not couple the widget.
        assertFalse(seite.widgetToken("  "));
        assertFalse(seite.widgetGekoppelt());

        assertTrue(seite.widgetToken("abc"));
        shadowOf(Looper.getMainLooper()).idle();
        // Coupled, but with no server nothing can be fetched: the title is Apropos and the amount
        // an ellipsis.
        assertEquals("Apropos", text(R.id.widget_titel));
        assertEquals("…", text(R.id.widget_umsatz));

        // Releasing uncouples the widget and puts back the uncoupled title, amount and hint.
        assertTrue(seite.widgetLoesen());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(seite.widgetGekoppelt());
        assertEquals("Nicht gekoppelt", text(R.id.widget_titel));
        assertEquals("—", text(R.id.widget_umsatz));
        assertEquals("In der App koppeln, um die Zahlen zu sehen", text(R.id.widget_zeile));

        // Tippen öffnet die App.
        widgets.getViewFor(widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
