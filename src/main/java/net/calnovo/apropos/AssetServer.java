package net.calnovo.apropos;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;

/**
 * Liefert die mitgelieferte Oberfläche aus den Assets der App an die WebView,
 * unter https://appassets.androidplatform.net/….
 *
 * Läuft auf einem WebView-Hintergrundthread. Was nicht im Paket liegt, bekommt 404,
 * damit die Anfrage nie ins Netz geht.
 */
public class AssetServer {

    private final AssetManager assets;

    AssetServer(AssetManager assets) {
        this.assets = assets;
    }

    /** Antwort für den Pfad einer Anfrage, z. B. "/pos/" oder "/pos/app.js". */
    WebResourceResponse serve(String path) {
        String datei = path == null ? "" : path.replaceAll("^/+", "");
        // Ein Verzeichnis meint seine index.html.
        if (datei.isEmpty() || datei.endsWith("/")) datei += "index.html";

        try {
            return new WebResourceResponse(mimeTyp(datei), "UTF-8", assets.open(datei));
        } catch (IOException fehlt) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    private static String mimeTyp(String datei) {
        String typ = URLConnection.guessContentTypeFromName(datei);
        return typ != null ? typ : "application/octet-stream";
    }
}
