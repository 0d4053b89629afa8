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

    public final Path uploads = Files.createTempDirectory("uploads");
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

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/web_servis/imageFileUpload", this::imageFileUpload);
        server.createContext("/web_servis/setPlayerID", this::setPlayerID);
        server.start();
    }

    /** Stores the base64 picture of the form field "image" and answers the name it was stored under. */
    private void imageFileUpload(HttpExchange exchange) throws IOException
    {
        String image = readForm(exchange).get("image");
        String name = UUID.randomUUID() + ".jpg";
        try
        {
            Files.write(uploads.resolve(name), Base64.getDecoder().decode(image.replaceAll("\\s", "")));
            answer(exchange, 200, name);
        }
        catch (NullPointerException | IllegalArgumentException e)
        {
            answer(exchange, 400, "");
        }
    }

    /** Records the player ID against the device ID. */
    private void setPlayerID(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = readForm(exchange);
        if (form.containsKey("playerID") && form.containsKey("deviceID"))
        {
            playerIDs.put(form.get("deviceID"), form.get("playerID"));
            answer(exchange, 200, form.get("playerID"));
        }
        else
            answer(exchange, 400, "");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException
    {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
        {
            String[] field = pair.split("=", 2);
            if (field.length == 2)
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String cvp) throws IOException
    {
        byte[] body = ("{\"cvp\":\"" + cvp + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
