// Stand-in for the web app's server at https://app.shuttleservice.example, which can't be had here:
// HTTPS on port 443 of loopback, with the certificate of the store that javax.net.ssl.trustStore names
// (stubs/server.p12), answering only the endpoints the app calls.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebAppServer
{
    private static WebAppServer running;

    /** Where the uploaded pictures are stored, each under the name the upload answered. */
    public final Path uploads;
    /** The push player ID recorded for each device ID. */
    public final Map<String, String> playerIDs = new ConcurrentHashMap<>();

    public static synchronized WebAppServer start() throws Exception
    {
        if (running == null)
            running = new WebAppServer();
        return running;
    }

    private WebAppServer() throws Exception
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        uploads = Files.createTempDirectory("uploads");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/web_servis/imageFileUpload", this::imageFileUpload);
        server.createContext("/web_servis/setPlayerID", this::setPlayerID);
        server.start();
    }

    private void imageFileUpload(HttpExchange exchange) throws IOException
    {
        String image = readForm(exchange).get("image");
        byte[] picture;
        try
        {
            picture = Base64.getDecoder().decode(image.replaceAll("\\s", ""));
        }
        catch (NullPointerException | IllegalArgumentException e)
        {
            answer(exchange, 400, "{\"error\":\"image is missing or not base64\"}");
            return;
        }
        String name = UUID.randomUUID() + ".jpg";
        Files.write(uploads.resolve(name), picture);
        answer(exchange, 200, "{\"cvp\":\"" + name + "\"}");
    }

    private void setPlayerID(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = readForm(exchange);
        String playerID = form.get("playerID");
        String deviceID = form.get("deviceID");
        if (playerID == null || deviceID == null)
        {
            answer(exchange, 400, "{\"error\":\"playerID and deviceID are needed\"}");
            return;
        }
        playerIDs.put(deviceID, playerID);
        answer(exchange, 200, "{\"cvp\":\"" + playerID + "\"}");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
