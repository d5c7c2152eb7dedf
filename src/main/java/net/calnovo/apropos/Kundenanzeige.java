package net.calnovo.apropos;

import android.annotation.SuppressLint;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Die Kundenanzeige: eine WebView im Vollbild auf dem zweiten Bildschirm.
 *
 * Kasse und Stand kommen von der Hauptseite über {@link MainActivity} und
 * erreichen die Anzeigeseite als Ereignisse auf window.
 */
@SuppressLint("SetJavaScriptEnabled")
public class Kundenanzeige extends Presentation {

    private final AssetServer assets;
    private final String url;
    private WebView web;

    /** Seite fertig geladen? Vorher gesetzte Kasse wartet bis dahin. */
    private boolean geladen;
    private String wartendeKasse;

    Kundenanzeige(Context context, Display display, AssetServer assets, String url) {
        super(context, display);
        this.assets = assets;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(getContext());
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setBackgroundColor(0xFF101318);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Die paketierte Anzeige kommt wie die Hauptseite aus den Assets.
                if ("appassets.androidplatform.net".equals(request.getUrl().getHost())) {
                    return assets.serve(request.getUrl().getPath());
                }
                return null;
            }

            @Override
            public void onPageFinished(WebView view, String geladeneUrl) {
                geladen = true;
                if (wartendeKasse != null) setzeKasse(wartendeKasse);
            }
        });
        setContentView(web);
        web.loadUrl(url);
    }

    /** Die Kasse, deren Bon die Anzeige zeigt. */
    void setzeKasse(String kasseId) {
        wartendeKasse = kasseId;
        if (geladen && kasseId != null) melde("apropos:kasse", NativeBridge.quote(kasseId));
    }

    /** Ein neuer Stand der Anzeige, als JSON. */
    void schiebe(String json) {
        melde("apropos:stand", "JSON.parse(" + NativeBridge.quote(json) + ")");
    }

    private void melde(String ereignis, String detail) {
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + ereignis
                + "', { detail: " + detail + " }));", null);
    }
}
