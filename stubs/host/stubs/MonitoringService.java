// Stand-in for the solar monitoring service (its real server can't be reached from here): answers
// POST /v1/api/stationDetail for the accounts and stations of a data file, checking the request's
// Content-MD5 and its "API key:signature" Authorization the way the app signs them.
// Start: java stubs/host/stubs/MonitoringService.java PORT stubs/host/stubs/sample-data.properties
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MonitoringService {
    static final String PATH = "/v1/api/stationDetail";
    private static final String[] FIELDS = {"batteryPercent", "power", "familyLoadPower", "batteryPower", "capacity"};

    public static HttpServer start(int port, String dataFile) throws IOException {
        Properties data = new Properties();
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        // The server listens on the loopback address only, so unlike the real monitoring service,
        // which the app reaches as a remote server, it answers only requests made from this
        // machine.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer;
            try {
                answer = answer(data, exchange, body);
            } catch (Exception e) {
                answer = error("500", e.toString());
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String answer(Properties data, HttpExchange exchange, byte[] body) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) return error("405", "method not allowed");
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        String date = exchange.getRequestHeaders().getFirst("Date");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
        if (!digest.equals(contentMd5)) return error("R0001", "Content-MD5 does not match the body");
        if (authorization == null || !authorization.startsWith("API ") || !authorization.contains(":"))
            return error("R0002", "missing authorization");
        String key = authorization.substring(4, authorization.lastIndexOf(':'));
        String secret = data.getProperty("account." + key + ".secret");
        if (secret == null) return error("R0003", "unknown key");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signed = "POST\n" + contentMd5 + "\napplication/json\n" + date + "\n" + PATH;
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        if (!authorization.substring(authorization.lastIndexOf(':') + 1).equals(signature))
            return error("R0004", "wrong signature");
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(body, StandardCharsets.UTF_8));
        String station = id.find() ? id.group(1) : "";
        if (!key.equals(data.getProperty("station." + station + ".account")))
            return error("R0005", "unknown station");
        StringBuilder reading = new StringBuilder();
        for (String field : FIELDS) {
            reading.append(reading.length() == 0 ? "" : ",").append('"').append(field).append("\":")
                    .append(Double.parseDouble(data.getProperty("station." + station + "." + field, "0")));
        }
        return "{\"success\":true,\"code\":\"0\",\"msg\":\"success\",\"data\":{" + reading + "}}";
    }

    private static String error(String code, String message) {
        return "{\"success\":false,\"code\":\"" + code + "\",\"msg\":\"" + message.replace("\"", "'") + "\"}";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Monitoring service stand-in on http://127.0.0.1:" + args[0]);
    }
}
