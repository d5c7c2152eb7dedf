package net.calnovo.apropos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Brücke von der WebView zur nativen App: Kundenanzeige, Zahlen-Widget, Softpay und Bondruck.
 *
 * Die Aufrufe kommen auf einem WebView-Hintergrundthread; UI-Arbeit wird daher auf den Hauptthread gehoben.
 */
public class NativeBridge {

    private final Activity activity;
    private final WebView web;

    NativeBridge(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
    }

    /** Reicht den Stand der Kasse an die Kundenanzeige weiter. */
    @JavascriptInterface
    public void kundenanzeigeKasse(String json) {
        if (activity instanceof MainActivity) {
            MainActivity m = (MainActivity) activity;
            activity.runOnUiThread(() -> m.meldeKasse(json));
        }
    }

    /** Schiebt einen neuen Stand auf die Kundenanzeige. */
    @JavascriptInterface
    public void kundenanzeigeStand(String json) {
        if (activity instanceof MainActivity) {
            MainActivity m = (MainActivity) activity;
            activity.runOnUiThread(() -> m.schiebeAnzeige(json));
        }
    }

    /** Speichert das Token für das Widget und zeichnet alle Widgets neu. */
    @JavascriptInterface
    public boolean widgetToken(String token) {
        if (token == null || token.trim().isEmpty()) return false;

        activity.getSharedPreferences(ZahlenWidget.EINSTELLUNGEN, Context.MODE_PRIVATE)
                .edit().putString(ZahlenWidget.SCHLUESSEL_TOKEN, token.trim()).apply();

        activity.runOnUiThread(() -> ZahlenWidget.alleAktualisieren(activity));
        return true;
    }

    /** Ist ein Widget an diese Installation gekoppelt? */
    @JavascriptInterface
    public boolean widgetGekoppelt() {
        String token = activity.getSharedPreferences(ZahlenWidget.EINSTELLUNGEN, Context.MODE_PRIVATE)
                .getString(ZahlenWidget.SCHLUESSEL_TOKEN, null);
        return token != null && !token.trim().isEmpty();
    }

    /** Löst die Kopplung und verwirft den gespeicherten Stand. */
    @JavascriptInterface
    public boolean widgetLoesen() {
        activity.getSharedPreferences(ZahlenWidget.EINSTELLUNGEN, Context.MODE_PRIVATE)
                .edit().remove(ZahlenWidget.SCHLUESSEL_TOKEN)
                .remove(ZahlenWidget.SCHLUESSEL_STAND).apply();

        activity.runOnUiThread(() -> ZahlenWidget.alleAktualisieren(activity));
        return true;
    }

    /** Antwortet, ob dieses Gerät ein Widget kann. */
    @JavascriptInterface
    public boolean widgetVorhanden() {
        return true;
    }

    /** Meldet, ob am Terminal eine zweite Anzeige angeschlossen ist. */
    @JavascriptInterface
    public boolean kundenanzeigeVorhanden() {
        return activity instanceof MainActivity
                && ((MainActivity) activity).hatKundenanzeige();
    }

    private static final String SOFTPAY_PAKET = "io.softpay.consumerapp";
    static final int REQUEST_SOFTPAY = 4711;

    /** Ist die Softpay-App auf diesem Gerät installiert? */
    @JavascriptInterface
    public boolean softpayVerfuegbar() {
        try {
            activity.getPackageManager().getPackageInfo(SOFTPAY_PAKET, 0);
            return true;
        } catch (Exception nicht) {
            return false;
        }
    }

    /** Reicht einen Betrag zur Zahlung an die Softpay-App. */
    @JavascriptInterface
    public void softpayZahlung(long minorUnits, String reference) {
        activity.runOnUiThread(() -> {
            Intent zahlung = new Intent(Intent.ACTION_VIEW);
            zahlung.setPackage(SOFTPAY_PAKET);
            zahlung.setData(new Uri.Builder()
                    .scheme("softpay").authority("payment")
                    .appendQueryParameter("amount", String.valueOf(minorUnits))
                    .appendQueryParameter("currency", "EUR")
                    .appendQueryParameter("reference", reference == null ? "" : reference)
                    .appendQueryParameter("callback", "apropos://softpay")
                    .build());

            try {
                activity.startActivityForResult(zahlung, REQUEST_SOFTPAY);
            } catch (android.content.ActivityNotFoundException fehlt) {
                melde(false, null, null, "Die Softpay-App ist auf diesem Gerät nicht installiert.");
            }
        });
    }

    /** Meldet das Softpay-Ergebnis der Seite als Ereignis. */
    void melde(boolean ok, String belegnummer, String kartenart, String fehler) {
        String js = String.format(
                "window.dispatchEvent(new CustomEvent('hbo:softpay', { detail: { ok: %s, belegnummer: %s, kartenart: %s, fehler: %s } }));",
                ok, quote(belegnummer), quote(kartenart), quote(fehler));
        activity.runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /**
     * Schickt Rohbytes — einen fertigen ESC-POS-Kassenbon — an einen Netzwerkdrucker,
     * ohne Portangabe an Port 9100. Die Verbindung läuft im Hintergrund;
     * das Ergebnis kommt als Ereignis zurück.
     */
    @JavascriptInterface
    public void bonDruckenStart(String id, String host, int port, String base64) {
        new Thread(() -> {
            try {
                byte[] daten = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);

                try (java.net.Socket dose = new java.net.Socket()) {
                    // 3 Sekunden für den Verbindungsaufbau
                    dose.connect(new java.net.InetSocketAddress(host, port > 0 ? port : 9100), 3000);
                    java.io.OutputStream aus = dose.getOutputStream();
                    aus.write(daten);
                    aus.flush();
                }

                meldeBondruck(id, true, null);
            } catch (java.net.SocketTimeoutException wartet) {
                meldeBondruck(id, false, host + ":" + (port > 0 ? port : 9100) + " antwortet nicht (3 s). "
                        + "Eingeschaltet? Kabel? Adresse? Hängt das Tablett im selben Netz?");
            } catch (Exception e) {
                meldeBondruck(id, false, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }, "apropos-bondruck").start();
    }

    private void meldeBondruck(String id, boolean ok, String fehler) {
        String js = String.format(
                "window.dispatchEvent(new CustomEvent('apropos:bondruck', { detail: { id: %s, ok: %s, fehler: %s } }));",
                quote(id), ok, quote(fehler));
        activity.runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
