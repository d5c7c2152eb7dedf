// Stand-in für den Apropos-Server, der außerhalb dieses Repositorys liegt: beantwortet nur GET /api/v1/uhr/kennzahlen.
package net.calnovo.apropos;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Rechnet bei jeder Anfrage die Kennzahlen des Tages aus einer kleinen Textdatei, wie sie
 * {@link ZahlenWidget} liest. Ohne passendes Token im Kopf X-Apropos-Uhr: 401.
 *
 * Start: java stubs/net/calnovo/apropos/KennzahlenServer.java &lt;port&gt; &lt;token&gt; &lt;datei&gt;
 *
 * Die Datei, eine Angabe je Zeile (andere Zeilen zählen nicht):
 *   betrieb &lt;Name&gt;
 *   ziel &lt;Tagesziel in Euro&gt;
 *   bon &lt;Kasse&gt; &lt;Betrag in Euro&gt;
 *   offen &lt;Kasse&gt;
 */
public class KennzahlenServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = starte(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("Kennzahlen auf http://" + server.getAddress().getHostString() + ":"
                + server.getAddress().getPort() + "/api/v1/uhr/kennzahlen");
    }

    /** Startet auf der Loopback-Adresse dieses Rechners; Port 0 nimmt einen freien. */
    static HttpServer starte(int port, String token, Path datei) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/uhr/kennzahlen", austausch -> {
            boolean erlaubt = token.equals(austausch.getRequestHeaders().getFirst("X-Apropos-Uhr"));
            byte[] antwort = (erlaubt ? kennzahlen(Files.readAllLines(datei, StandardCharsets.UTF_8))
                    : "{\"fehler\":\"Token fehlt oder ist falsch\"}").getBytes(StandardCharsets.UTF_8);
            austausch.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            austausch.sendResponseHeaders(erlaubt ? 200 : 401, antwort.length);
            try (OutputStream aus = austausch.getResponseBody()) {
                aus.write(antwort);
            }
        });
        server.start();
        return server;
    }

    static String kennzahlen(List<String> zeilen) {
        String betrieb = "";
        double ziel = 0, umsatz = 0;
        int bons = 0;
        Set<String> offen = new HashSet<>();
        for (String zeile : zeilen) {
            String[] teil = zeile.trim().split("\\s+", 2);
            switch (teil[0]) {
                case "betrieb": betrieb = teil[1]; break;
                case "ziel": ziel = Double.parseDouble(teil[1]); break;
                case "bon": umsatz += Double.parseDouble(teil[1].split("\\s+")[1]); bons++; break;
                case "offen": offen.add(teil[1]); break;
                default: break;
            }
        }
        return String.format(Locale.ROOT,
                "{\"betrieb\":\"%s\",\"heute\":{\"umsatz\":%.2f,\"bons\":%d},"
                        + "\"ziel\":{\"tag\":%.2f,\"erreicht\":%.4f},\"offen\":{\"kassen\":%d}}",
                betrieb.replace("\\", "\\\\").replace("\"", "\\\""), umsatz, bons,
                ziel, ziel > 0 ? umsatz / ziel : 0, offen.size());
    }
}
