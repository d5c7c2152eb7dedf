/*
 * Shows today's sales figures on the home screen and refreshes them from the server. Shared
 * preferences hold the pairing token, the server, the last fetched JSON and the time it was
 * fetched. A redraw paints at once from that cache, then laden fetches on a background thread,
 * caches the response with its time and posts zeichnen back to the main thread with the parsed
 * object. onUpdate and alleAktualisieren both run this draw-then-load pair for each widget id.
 * Without a token, a pairing hint is drawn instead of figures.
 */
package net.calnovo.apropos;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Home-Screen-Widget: die Kennzahlen des Tages, ohne die App zu öffnen.
 *
 * Die Zahlen kommen vom Server, geholt mit dem gekoppelten Token. Dieses Widget zählt nicht nach.
 * Tippen öffnet die App.
 */
public class ZahlenWidget extends AppWidgetProvider {

    /**
     * NativeBridge uses the same preference file and the token and state keys to pair, unpair and
     * clear the cache, so renaming any of them breaks the link between the page and the widget.
     */
    static final String EINSTELLUNGEN = "apropos";
    static final String SCHLUESSEL_TOKEN = "zahlen_token";
    static final String SCHLUESSEL_SERVER = "server";
    static final String SCHLUESSEL_STAND = "zahlen_stand";
    static final String SCHLUESSEL_STAND_ZEIT = "zahlen_stand_zeit";

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // The cached draw comes first so the widget never sits blank while the network request is
        // slow or fails.
        for (int id : ids) {
            zeichnen(context, manager, id, null);   // sofort das letzte bekannte
            laden(context, manager, id);            // und danach den neuen Stand
        }
    }

    static void zeichnen(Context context, AppWidgetManager manager, int id, JSONObject stand) {
        SharedPreferences einstellungen =
                context.getSharedPreferences(EINSTELLUNGEN, Context.MODE_PRIVATE);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_zahlen);

        String token = einstellungen.getString(SCHLUESSEL_TOKEN, null);
        // Without a token the hint layout returns early, so cached figures never show on an
        // unpaired widget.
        if (token == null || token.isEmpty()) {
            view.setTextViewText(R.id.widget_titel, context.getString(R.string.widget_nicht_gekoppelt));
            view.setTextViewText(R.id.widget_umsatz, "—");
            view.setTextViewText(R.id.widget_zeile, context.getString(R.string.widget_koppeln_hinweis));
            view.setTextViewText(R.id.widget_stand, "");
            view.setOnClickPendingIntent(R.id.widget_wurzel, appOeffnen(context));
            manager.updateAppWidget(id, view);
            return;
        }

        if (stand == null) {
            // Gespeichertes letztes Ergebnis zeigen, bis das neue da ist
            String gespeichert = einstellungen.getString(SCHLUESSEL_STAND, null);
            // A cached string that no longer parses is ignored and leads to the placeholder below.
            if (gespeichert != null) try { stand = new JSONObject(gespeichert); } catch (Exception ignoriert) {}
        }

        // Paired but nothing fetched or cached yet, so only the app name and an ellipsis are
        // shown.
        if (stand == null) {
            view.setTextViewText(R.id.widget_titel, context.getString(R.string.app_name));
            view.setTextViewText(R.id.widget_umsatz, "…");
            view.setTextViewText(R.id.widget_zeile, "");
            view.setTextViewText(R.id.widget_stand, "");
        } else {
            JSONObject heute = stand.optJSONObject("heute");
            // Missing sections or fields count as zero, so a partial response still draws "0,00 €"
            // and "0 Bons".
            double umsatz = heute == null ? 0 : heute.optDouble("umsatz", 0);
            int bons = heute == null ? 0 : heute.optInt("bons", 0);

            // The German currency format renders 1234.5 as "1.234,50 €" regardless of the device
            // locale.
            NumberFormat waehrung = NumberFormat.getCurrencyInstance(Locale.GERMANY);

            view.setTextViewText(R.id.widget_titel, stand.optString("betrieb", context.getString(R.string.app_name)));
            view.setTextViewText(R.id.widget_umsatz, waehrung.format(umsatz));

            StringBuilder zeile = new StringBuilder();
            zeile.append(bons).append(bons == 1 ? " Bon" : " Bons");

            // „42 % vom Tagesziel" nur, wenn ein Ziel gesetzt ist.
            JSONObject ziel = stand.optJSONObject("ziel");
            if (ziel != null && ziel.optDouble("tag", 0) > 0) {
                // "erreicht" is read as a fraction: 0.42 times 100 rounds to 42, giving "42 % vom
                // Tagesziel". It is shown only when the daily target "tag" is above zero.
                int prozent = (int) Math.round(ziel.optDouble("erreicht", 0) * 100);
                zeile.append(" · ").append(prozent).append(" % vom Tagesziel");
            }

            // Offene Kassen nur nennen, wenn es welche gibt.
            JSONObject offen = stand.optJSONObject("offen");
            if (offen != null && offen.optInt("kassen", 0) > 0) {
                zeile.append(" · ").append(offen.optInt("kassen")).append(" Kasse(n) offen");
            }

            view.setTextViewText(R.id.widget_zeile, zeile.toString());
            // Die Uhrzeit des Abrufs, nicht die des Zeichnens; ohne bekannte Zeit bleibt sie leer.
            long abgerufen = einstellungen.getLong(SCHLUESSEL_STAND_ZEIT, 0);
            // A stored time of 0 means no successful fetch yet, so the time field stays empty.
            view.setTextViewText(R.id.widget_stand, abgerufen == 0 ? "" :
                    context.getString(R.string.widget_stand, DateFormat.format("HH:mm", abgerufen)));
        }

        view.setOnClickPendingIntent(R.id.widget_wurzel, appOeffnen(context));
        manager.updateAppWidget(id, view);
    }

    static void laden(Context context, AppWidgetManager manager, int id) {
        SharedPreferences einstellungen =
                context.getSharedPreferences(EINSTELLUNGEN, Context.MODE_PRIVATE);

        String serverInstanz = einstellungen.getString(SCHLUESSEL_SERVER, null);
        String token = einstellungen.getString(SCHLUESSEL_TOKEN, null);

        // Keine Instanz, kein Token → nichts zu tun.
        if (serverInstanz == null || token == null || serverInstanz.isEmpty() || token.isEmpty()) return;

        // Each call gets its own single-thread executor; the shutdown after execute still lets the
        // queued request finish, and then the thread ends.
        ExecutorService arbeiter = Executors.newSingleThreadExecutor();
        arbeiter.execute(() -> {
            HttpURLConnection verbindung = null;
            try {
                // Trailing slashes on the stored server are stripped so that exactly one slash
                // joins it to the API path.
                URL url = new URL(serverInstanz.replaceAll("/+$", "") + "/api/v1/uhr/kennzahlen");
                verbindung = (HttpURLConnection) url.openConnection();
                // The pairing token travels as a request header; a rejected or unreachable request
                // throws and keeps the old state.
                verbindung.setRequestProperty("X-Apropos-Uhr", token);
                verbindung.setConnectTimeout(8000);
                verbindung.setReadTimeout(8000);

                StringBuilder text = new StringBuilder();
                try (BufferedReader lesen = new BufferedReader(
                        new InputStreamReader(verbindung.getInputStream(), "UTF-8"))) {
                    String zeile;
                    while ((zeile = lesen.readLine()) != null) text.append(zeile);
                }

                // The text is parsed before it is saved, so only valid JSON ever replaces the
                // cache; a parse error jumps to the catch.
                JSONObject stand = new JSONObject(text.toString());
                einstellungen.edit().putString(SCHLUESSEL_STAND, text.toString())
                        .putLong(SCHLUESSEL_STAND_ZEIT, System.currentTimeMillis()).apply();

                // RemoteViews updates are posted to the main looper; the parsed object is passed
                // along so zeichnen does not reread the cache.
                new Handler(Looper.getMainLooper()).post(() ->
                        zeichnen(context, manager, id, stand));

            } catch (Exception ohneNetz) {
                // Bleibt beim letzten bekannten Stand stehen.
            } finally {
                // The connection is closed in every case, including after a timeout or a
                // non-success response.
                if (verbindung != null) verbindung.disconnect();
            }
        });
        arbeiter.shutdown();
    }

    private static PendingIntent appOeffnen(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // If the package has no launch intent, a view intent for a fixed web address is used
        // instead.
        if (intent == null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://kasse.example"));
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
        // updated in place; FLAG_IMMUTABLE is the mutability flag newer Android versions demand.
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    /** Von der Oberfläche aufgerufen: Koppeln/Lösen muss das Widget sofort neu zeichnen. */
    public static void alleAktualisieren(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only instances of this provider are listed, so each placed widget is redrawn and
        // reloaded.
        for (int id : manager.getAppWidgetIds(new ComponentName(context, ZahlenWidget.class))) {
            zeichnen(context, manager, id, null);
            laden(context, manager, id);
        }
    }
}
