/*
 * Stand-in for the revision service (RevisionService) and the update channel (AppUpdates), which
 * cannot be reached here. A small HTTP server on 127.0.0.1 that does their work from a state folder:
 *
 *   <state>/<inventoryId>/access-hash             AccessHash of the package (copied from envio.json)
 *   <state>/<inventoryId>/registration.json       stored by PUT .../notification-device
 *   <state>/<inventoryId>/revisions/<n>.json      a review written by the reviewer
 *   <state>/<inventoryId>/deliveries/<id>.json    a delivery offer {"id","serial","model"}
 *   <state>/<inventoryId>/receipts/<id>.pdf       stored by PUT .../asset-deliveries/<id>/receipt
 *   <state>/updates/<file>                        served as it lies under /updates/<file>
 *
 * Every /v1 call needs "Authorization: Bearer T" with SHA-256(T) in hex equal to access-hash.
 * Start: java stubs/RevisionStandIn.java <port> <state folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RevisionStandIn {
    private static final String ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    private static final Pattern INVENTORY = Pattern.compile(
            "/v1/inventories/(" + ID + ")/(notification-device|revisions/([0-9]+)|asset-deliveries"
                    + "|asset-deliveries/(" + ID + ")/receipt)");
    private final File state;

    private RevisionStandIn(File state) {
        this.state = state;
    }

    /** Starts the server on 127.0.0.1 (port 0 takes a free one) and returns it. */
    public static HttpServer start(int port, File state) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RevisionStandIn service = new RevisionStandIn(state);
        server.createContext("/", exchange -> {
            try {
                service.handle(exchange);
            } catch (Exception error) {
                send(exchange, 500, new byte[0]);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        File state = new File(args[1]);
        HttpServer server = start(Integer.parseInt(args[0]), state);
        System.out.println("Stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + " with state in " + state.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.startsWith("/updates/") && "GET".equals(method)) {
            String name = path.substring("/updates/".length());
            File file = new File(state, "updates/" + name);
            boolean served = name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") && file.isFile();
            send(exchange, served ? 200 : 404, served ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        Matcher route = INVENTORY.matcher(path);
        if (!route.matches()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        File inventory = new File(state, route.group(1));
        if (!authorized(inventory, exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, new byte[0]);
            return;
        }
        String call = route.group(2);
        if (call.equals("notification-device") && "PUT".equals(method)) {
            write(new File(inventory, "registration.json"), exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else if (route.group(3) != null && "GET".equals(method)) {
            File review = new File(inventory, "revisions/" + Integer.parseInt(route.group(3)) + ".json");
            send(exchange, review.isFile() ? 200 : 404,
                    review.isFile() ? Files.readAllBytes(review.toPath()) : new byte[0]);
        } else if (call.equals("asset-deliveries") && "GET".equals(method)) {
            StringBuilder list = new StringBuilder("{\"deliveries\":[");
            File[] offers = new File(inventory, "deliveries").listFiles((folder, name) -> name.endsWith(".json"));
            if (offers != null) {
                Arrays.sort(offers);
                for (File offer : offers) {
                    String id = offer.getName().substring(0, offer.getName().length() - 5);
                    if (new File(inventory, "receipts/" + id + ".pdf").isFile()) continue;
                    if (list.charAt(list.length() - 1) != '[') list.append(',');
                    list.append(new String(Files.readAllBytes(offer.toPath()), StandardCharsets.UTF_8).trim());
                }
            }
            send(exchange, 200, list.append("]}").toString().getBytes(StandardCharsets.UTF_8));
        } else if (route.group(4) != null && "PUT".equals(method)) {
            if (!new File(inventory, "deliveries/" + route.group(4) + ".json").isFile()) {
                send(exchange, 404, new byte[0]);
                return;
            }
            write(new File(inventory, "receipts/" + route.group(4) + ".pdf"),
                    exchange.getRequestBody().readAllBytes());
            send(exchange, 200, new byte[0]);
        } else {
            send(exchange, 405, new byte[0]);
        }
    }

    private static boolean authorized(File inventory, String header) throws Exception {
        File hash = new File(inventory, "access-hash");
        if (header == null || !header.startsWith("Bearer ") || !hash.isFile()) return false;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(header.substring(7).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte value : digest) hex.append(String.format("%02x", value & 0xff));
        return hex.toString().equalsIgnoreCase(
                new String(Files.readAllBytes(hash.toPath()), StandardCharsets.UTF_8).trim());
    }

    private static void write(File file, byte[] body) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        }
    }
}
