/*
 * Static helpers shared by the Robolectric tests. They reach the main WebView, the latest dialogs
 * and the setup dialog's views, and build fake WebView requests. The helpers that read results,
 * geladen, letztesJs and dialog, first idle the main looper so posted work has run before the
 * shadow is asked.
 */
package net.calnovo.apropos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Map;

import org.robolectric.shadows.ShadowAlertDialog;

/** Gemeinsame Griffe der Tests: WebView, Anfragen, Knöpfe im Dialog. */
final class TestHilfe {
    private TestHilfe() {}

    static WebView web(Activity a) {
        // Expects the WebView to be the activity's content view, the first child of the content
        // frame.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String geladen(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static String letztesJs(WebView w) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(w).getLastEvaluatedJavascript();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Die Liste im Einrichtungsdialog: Hinweis, Eingabe, Knöpfe, zuletzt die Bildschirmauskunft. */
    static ViewGroup einrichtung(AlertDialog d) {
        // The dialog's custom view holds the list as its first child.
        return (ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
    }

    /** Der erste Knopf im Einrichtungsdialog, dessen Text {@code text} enthält. */
    static Button knopf(View v, String text) {
        // Searches depth-first in child order and matches a substring of the label, so "Lager"
        // finds a button with a longer caption. Returns null if nothing matches.
        if (v instanceof Button && ((Button) v).getText().toString().contains(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = knopf(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    static WebResourceRequest anfrage(String url, boolean hauptseite) {
        // Minimal GET request with no headers, not a redirect and with a gesture. hauptseite sets
        // isForMainFrame, which the error tests use to tell page loads from sub-resources.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return hauptseite; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
