/*
 * Stand-in for the app's server (Store.serverUrl) and its update site (Updater.INFO_URL), which
 * can't be had here: one small HTTP server on loopback that keeps what the app sends in a folder
 * and answers only the calls the app makes.
 *   POST .../testers.php   a JSON object with "tipo" is appended to <folder>/testers.jsonl (200);
 *                          any other body gets 400, which makes the app drop it
 *   POST .../foto.php      {titulo, secao, ingredientes} -> {"ok": true, "imagem": <base64 JPEG>}.
 *                          Generating a photo is a renderer's work: this one is a plain solid
 *                          picture whose colour comes from the title.
 *   POST .../importar.php  {link, texto} -> {"ok": true, "receita": {...}}. Turning a video into a
 *                          recipe is not rebuilt: the recipe is read from the shared text (first
 *                          line the title, lines led by a quantity the ingredients, the rest the
 *                          steps), or made from the link alone.
 *   GET  /<name>           a file of the folder, such as version.json and the APK it names
 * Run: java -cp <org.json on the class path> server.ServerStub PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStub {
    private static final Pattern QTY = Pattern.compile("^(\\d+(?:[.,]\\d+)?)\\s+(?:(g|kg|ml|l|un)\\s+)?(?:de\\s+)?(.+)$");

    public static HttpServer start(int port, File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, dir);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, File dir) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET")) {
            File f = new File(dir, new File(path).getName());
            if (f.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            else send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject in;
        try {
            in = new JSONObject(body);
        } catch (Exception e) {
            json(ex, 400, new JSONObject().put("ok", false).put("erro", "JSON inválido"));
            return;
        }
        if (path.endsWith("/testers.php")) {
            if (in.optString("tipo").isEmpty()) {
                json(ex, 400, new JSONObject().put("ok", false).put("erro", "sem tipo"));
                return;
            }
            synchronized (ServerStub.class) {
                Files.writeString(new File(dir, "testers.jsonl").toPath(), in + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            json(ex, 200, new JSONObject().put("ok", true));
        } else if (path.endsWith("/foto.php")) {
            String title = in.optString("titulo");
            if (title.isEmpty()) json(ex, 200, new JSONObject().put("ok", false).put("erro", "Falta o título."));
            else json(ex, 200, new JSONObject().put("ok", true).put("imagem", photo(title)));
        } else if (path.endsWith("/importar.php")) {
            String link = in.optString("link");
            if (!link.startsWith("http")) json(ex, 400, new JSONObject().put("ok", false).put("erro", "Falta o link."));
            else json(ex, 200, new JSONObject().put("ok", true).put("receita", recipe(link, in.optString("texto"))));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** A plain picture in one colour, taken from the title. */
    private static String photo(String title) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((title.hashCode() & 0xFFFF) / 65535f, 0.55f, 0.75f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** A recipe in the catalogue's schema, read from the text shared with the link. */
    private static JSONObject recipe(String link, String text) throws Exception {
        String host = URI.create(link).getHost();
        String title = null;
        JSONArray items = new JSONArray(), steps = new JSONArray();
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.contains("http")) continue;
            Matcher m = QTY.matcher(line);
            if (title == null) title = line;
            else if (m.matches())
                items.put(new JSONObject().put("quantidade", Double.parseDouble(m.group(1).replace(',', '.')))
                        .put("unidade", m.group(2) == null ? JSONObject.NULL : m.group(2)).put("ingrediente", m.group(3)));
            else steps.put(line);
        }
        return new JSONObject().put("titulo", title == null ? "Receita de " + host : title).put("secao", "Importadas")
                .put("fonte", host).put("doses", 4)
                .put("ingredientes", new JSONArray().put(new JSONObject().put("grupo", JSONObject.NULL).put("itens", items)))
                .put("passos", steps);
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws Exception {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("server stand-in on http://127.0.0.1:" + s.getAddress().getPort());
    }
}
