/*
 * Stand-in for the game's server and its tracking server (a game's server is not rebuilt here; see
 * README). It answers each call of com.obvelix.three.net.ApiService plainly, from what it was sent,
 * and keeps its accounts and orders in memory.
 *
 *   java stubs/GameServer.java PORT VERSION URL FORCED
 *
 * VERSION, URL and FORCED (0 or 1) are the newest version that app/upgrade offers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GameServer {
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> accountIds = new HashMap<>();
    private static final Set<String> orders = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String upgrade = "{\"status\":200,\"data\":{\"version\":" + Integer.parseInt(args[1])
                + ",\"url\":\"" + args[2].replace("\"", "\\\"") + "\",\"is_force\":" + Integer.parseInt(args[3]) + "}}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
            String body;
            synchronized (GameServer.class) {
                body = path.equals("/app/upgrade") ? upgrade : answer(path, form);
            }
            reply(exchange, body == null ? 404 : 200, body == null ? "{\"status\":404,\"msg\":\"no such call\"}" : body);
        });
        server.start();
        System.out.println("game server on 127.0.0.1:" + port);
    }

    private static String answer(String path, Map<String, String> form) {
        switch (path) {
            case "/user/register":
                if (passwords.containsKey(form.get("email"))) {
                    return "{\"status\":400,\"msg\":\"account exists\"}";
                }
                passwords.put(form.get("email"), form.get("password"));
                accountIds.put(form.get("email"), String.valueOf(10000 + accountIds.size()));
                return "{\"status\":200,\"msg\":\"registered\"}";
            case "/user/login":
                String account = form.get("account");
                if (account == null || !form.getOrDefault("password", "").equals(passwords.get(account))) {
                    return "{\"status\":401,\"msg\":\"wrong account or password\"}";
                }
                return "{\"status\":200,\"msg\":\"ok\",\"token\":\"" + UUID.randomUUID()
                        + "\",\"account\":\"" + accountIds.get(account) + "\",\"sandbox\":\"0\"}";
            case "/pay/createOrder":
                String orderSn = "S" + (100000 + orders.size());
                orders.add(orderSn);
                return "{\"status\":200,\"msg\":\"ok\",\"order_sn\":\"" + orderSn + "\"}";
            case "/pay/orderCheck":
                return orders.contains(form.get("order_sn"))
                        ? "{\"status\":200,\"msg\":\"ok\"}" : "{\"status\":400,\"msg\":\"unknown order\"}";
            case "/user/silentLogin":
            case "/pay/payError":
            case "/app/uploadError":
            case "/point/record":
                return "{\"status\":200,\"msg\":\"ok\"}";
            default:
                return null;
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
