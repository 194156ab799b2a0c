// Stand-in for the portal server at portal.example, which can't be had here: HTTPS on 127.0.0.1:443 with the key in
// stubs/portal.p12. It signs in the workers of stubs/obreros.properties and records what each token's worker sends.
package app.garvotro.trabajadores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

class PortalStub {
    final Properties obreros = new Properties(); final Map<String, String> tokens = new HashMap<>(); final Map<String, JSONObject> registros = new HashMap<>();
    private final HttpsServer server;
    PortalStub() throws Exception {
        char[] password = "portal-stub".toCharArray(); KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/obreros.properties")) { obreros.load(input); }
        try (FileInputStream input = new FileInputStream("stubs/portal.p12")) { keys.load(input, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/portal-personal/", this::handle); server.start();
    }
    void stop() { server.stop(0); }
    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/portal-personal/".length()), authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), obrero = tokens.get(String.valueOf(authorization).replaceFirst("^Bearer ", ""));
        int status = 200; JSONObject reply;
        try {
            if (path.equals("entrar-directo")) {
                JSONObject entrada = new JSONObject(body); String identificador = entrada.optString("identificador");
                if (entrada.optString("pin").equals(obreros.getProperty(identificador))) { String token = UUID.randomUUID().toString(); tokens.put(token, identificador); reply = new JSONObject().put("fase", "consulta").put("token", token); }
                else { status = 401; reply = new JSONObject().put("error", "Pin incorrecto"); }
            } else if (!path.matches("sincronizar-obrero|marca-sin-conexion|marca-verificar")) { status = 404; reply = new JSONObject().put("error", "No encontrado"); }
            else if (obrero == null) { status = 401; reply = new JSONObject().put("error", "Token no válido"); }
            else {
                String id = exchange.getRequestHeaders().getFirst("X-Garvotro-Operacion"); new JSONObject(body);
                if (!registros.containsKey(id)) registros.put(id, new JSONObject().put("numero", registros.size() + 1).put("obrero", obrero).put("cuerpo", body));
                reply = new JSONObject().put("ok", true).put("numero", registros.get(id).getInt("numero"));
            }
        } catch (JSONException e) { status = 400; reply = new JSONObject(Map.of("error", "El cuerpo no es JSON")); }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json"); exchange.sendResponseHeaders(status, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
    }
}
