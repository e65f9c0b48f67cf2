// Stand-in for the company's inbound server, for tests and the start; not the real server.
// It answers the /api/v1/ calls the inbound app makes, from data held in memory that is read
// once from a JSON data file (stubs/host/inbound-data.json).
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-memory inbound server on the JDK HTTP server: orders, stock mutations, products, locations
 * and uploads. Every request needs the header "Authorization: Token <token>".
 */
public final class InboundServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String API = "/api/v1/";
    private static final String[] LINE_FIELDS = {"id", "product", "product_name", "product_description",
            "product_gtin", "quantity", "measurement_unit", "batch_code", "serial_number", "expiration_date"};

    /** One upload: kind is "order" or "orderline", type is what the app sent (e.g. ORDER_PICTURE). */
    public record Upload(String kind, String type, String file) {}

    private record Reply(int status, JsonElement body) {}

    private record Booking(String orderId, JsonObject json) {}

    private final HttpServer http;
    private final String token;
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final Map<String, JsonObject> lines = new HashMap<>();
    private final Map<String, String> lineOrder = new HashMap<>();
    private final List<JsonObject> products = new ArrayList<>();
    private final List<JsonObject> locations = new ArrayList<>();
    private final Map<String, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, List<Upload>> uploads = new HashMap<>();
    private int labelCounter = 0;

    private InboundServer(HttpServer http, String token, JsonObject data) {
        this.http = http;
        this.token = token;
        for (JsonElement e : data.getAsJsonArray("orders")) {
            JsonObject order = e.getAsJsonObject();
            String orderId = str(order, "id");
            if (str(order, "status") == null) order.addProperty("status", "CREATED");
            orders.put(orderId, order);
            for (JsonElement l : order.getAsJsonArray("order_lines")) {
                lines.put(str(l.getAsJsonObject(), "id"), l.getAsJsonObject());
                lineOrder.put(str(l.getAsJsonObject(), "id"), orderId);
            }
            JsonElement booked = order.remove("stock_mutations");
            if (booked != null) {
                for (JsonElement m : booked.getAsJsonArray()) {
                    bookings.put(str(m.getAsJsonObject(), "id"), new Booking(orderId, m.getAsJsonObject()));
                }
            }
        }
        data.getAsJsonArray("products").forEach(e -> products.add(e.getAsJsonObject()));
        data.getAsJsonArray("locations").forEach(e -> locations.add(e.getAsJsonObject()));
    }

    /** Loads dataFile and starts serving on 127.0.0.1:port (0 picks a free port). */
    public static InboundServer start(int port, String token, String dataFile) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        InboundServer server = new InboundServer(http, token, data);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The root URL the app keeps under saved_root_url_key, e.g. http://127.0.0.1:8080. */
    public String rootUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The order's status (CREATED or PROCESSED), or null for an unknown order. */
    public synchronized String orderStatus(String orderId) {
        JsonObject order = orders.get(orderId);
        return order == null ? null : str(order, "status");
    }

    /** The stock mutations booked on an order, in booking order, as the API returns them. */
    public synchronized List<JsonObject> stockMutations(String orderId) {
        List<JsonObject> result = new ArrayList<>();
        bookings.values().stream().filter(b -> b.orderId().equals(orderId)).forEach(b -> result.add(b.json().deepCopy()));
        return result;
    }

    /** The uploads kept for an order id or an order line id. */
    public synchronized List<Upload> uploads(String targetId) {
        return List.copyOf(uploads.getOrDefault(targetId, List.of()));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Reply reply;
            if (!("Token " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply = error(401, "Invalid or missing token");
            } else {
                try {
                    reply = route(ex);
                } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
                    reply = error(400, "Bad request body: " + e.getMessage());
                } catch (RuntimeException e) {
                    reply = error(500, e.toString());
                }
            }
            if (reply.body() == null) {
                ex.sendResponseHeaders(reply.status(), -1);
            } else {
                byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(reply.status(), bytes.length);
                ex.getResponseBody().write(bytes);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith(API)) return error(404, "Not found");
        String call = ex.getRequestMethod() + " " + path.substring(API.length());
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String[] m;
        if (call.equals("GET orders/inboundorderpicklist/")) return list(q);
        if (call.equals("GET orders/inboundorderpicklist/lookup/")) return lookup(q);
        if ((m = match("GET orders/inboundorderpicklist/([^/]+)/stock_mutations/", call)) != null) {
            if (!orders.containsKey(m[0])) return error(404, "No order " + m[0]);
            JsonArray list = new JsonArray();
            stockMutations(m[0]).forEach(list::add);
            return ok(object("stock_mutations", list));
        }
        if ((m = match("POST orders/inboundorderpickline/([^/]+)/inbound/", call)) != null) {
            if (!lines.containsKey(m[0])) return error(404, "No order line " + m[0]);
            return book(lineOrder.get(m[0]), lines.get(m[0]), body(ex));
        }
        if ((m = match("POST orders/inboundorderpicklist/([^/]+)/stock_mutation/", call)) != null) {
            if (!orders.containsKey(m[0])) return error(404, "No order " + m[0]);
            return book(m[0], null, body(ex));
        }
        if ((m = match("DELETE inventory/stockmutation/([^/]+)/", call)) != null) {
            return bookings.remove(m[0]) == null ? error(404, "No stock mutation " + m[0]) : new Reply(204, null);
        }
        if ((m = match("POST orders/inboundorderpicklist/([^/]+)/inbound/", call)) != null) {
            JsonObject order = orders.get(m[0]);
            if (order == null) return error(404, "No order " + m[0]);
            if (!"CREATED".equals(str(order, "status"))) {
                return ok(object("error", "Order " + str(order, "number") + " is " + str(order, "status") + ", not CREATED"));
            }
            order.addProperty("status", "PROCESSED");
            return ok(object("status", "ok"));
        }
        if ((m = match("POST orders/inboundorderpicklist/([^/]+)/generate_loadcarrier/", call)) != null) {
            if (!orders.containsKey(m[0])) return error(404, "No order " + m[0]);
            String location = str(body(ex), "location");
            if (find(locations, "id", location) == null) return error(400, "Unknown location " + location);
            return ok(object("label", "LC" + (++labelCounter)));
        }
        if ((m = match("GET products/product/?", call)) != null) {
            JsonArray results = new JsonArray();
            for (JsonObject p : products) {
                if (matches(p, "code", q.get("code")) && matches(p, "gtin", q.get("gtin"))) {
                    JsonObject product = copy(p, "code", "gtin");
                    JsonArray translations = new JsonArray();
                    translations.add(copy(p, "name"));
                    product.add("translations", translations);
                    results.add(product);
                }
            }
            return ok(object("results", results));
        }
        if (call.equals("GET warehousing/warehouselocation/")) {
            JsonArray results = new JsonArray();
            locations.stream().filter(l -> matches(l, "code", q.get("code"))).forEach(l -> results.add(location(l)));
            return ok(object("results", results));
        }
        if ((m = match("GET warehousing/warehouselocation/([^/]+)/", call)) != null) {
            JsonObject location = find(locations, "id", m[0]);
            return location == null ? error(404, "No location " + m[0]) : ok(location(location));
        }
        if ((m = match("POST orders/(order|orderline)/([^/]+)/add_file/", call)) != null) {
            boolean known = m[0].equals("order") ? orders.containsKey(m[1]) : lines.containsKey(m[1]);
            if (!known) return error(404, "No " + m[0] + " " + m[1]);
            JsonObject body = body(ex);
            uploads.computeIfAbsent(m[1], k -> new ArrayList<>()).add(new Upload(m[0], str(body, "type"), str(body, "file")));
            return ok(object("status", "ok"));
        }
        return error(404, "Not found");
    }

    // Without filters: the CREATED orders. With reference and/or current_status: those matching.
    private Reply list(Map<String, String> q) {
        String reference = q.get("reference");
        String status = q.get("current_status");
        if (reference == null && status == null) status = "CREATED";
        JsonArray results = new JsonArray();
        for (JsonObject order : orders.values()) {
            if (matches(order, "reference", reference) && matches(order, "status", status)) {
                results.add(copy(order, "id", "number", "client", "customs_mrns"));
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("total", results.size());
        reply.add("results", results);
        return ok(reply);
    }

    private Reply lookup(Map<String, String> q) {
        String number = q.get("number");
        for (JsonObject order : orders.values()) {
            if (number != null && number.equals(str(order, "number")) && matches(order, "status", q.get("current_status"))) {
                JsonObject reply = copy(order, "id", "number", "created", "client", "reference", "type",
                        "location", "description", "customs_mrns", "vas_activities");
                JsonArray orderLines = new JsonArray();
                order.getAsJsonArray("order_lines").forEach(l -> orderLines.add(copy(l.getAsJsonObject(), LINE_FIELDS)));
                reply.add("order_lines", orderLines);
                return ok(reply);
            }
        }
        return error(404, "No order with number " + number);
    }

    // Books a stock mutation, or rebooks in place the one the body names under "stockmutation".
    // With a line, product name and GTIN come from that line; without, from the products list.
    private Reply book(String orderId, JsonObject line, JsonObject body) {
        String code = str(body, "product_code");
        JsonObject product = line;
        if (line == null) {
            product = find(products, "code", code);
            if (product == null) return error(400, "Unknown product " + code);
        } else if (code == null) {
            code = str(line, "product");
        }
        String id = str(body, "stockmutation");
        Booking old = id == null ? null : bookings.get(id);
        if (old == null) id = UUID.randomUUID().toString();
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        // The cause is the order line, or the order itself for a product booked on the order.
        m.addProperty("cause_uuid", line == null ? orderId : str(line, "id"));
        m.addProperty("product__code", code);
        m.addProperty("product_name", str(product, line == null ? "name" : "product_name"));
        m.addProperty("product__gtin", str(product, line == null ? "gtin" : "product_gtin"));
        m.addProperty("load_carrier__code", str(body, "loadcarrier_code"));
        m.addProperty("measurement_unit_symbol", line == null ? null : str(line, "measurement_unit"));
        for (String key : new String[] {"batch_code", "serial_number", "expiration_date"}) {
            m.addProperty(key, str(body, key));
        }
        m.add("quantity", body.has("scanned_quantity") ? body.get("scanned_quantity") : JsonNull.INSTANCE);
        bookings.put(id, new Booking(old == null ? orderId : old.orderId(), m));
        return ok(object("stockmutation", id));
    }

    private static JsonObject location(JsonObject l) {
        JsonObject result = copy(l, "id", "code", "description");
        result.add("warehouse", object("code", str(l, "warehouse")));
        return result;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    // The capture groups of regex when it matches the whole of text, else null.
    private static String[] match(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    // A null wanted value matches anything; otherwise the field, as a string, must equal it.
    private static boolean matches(JsonObject o, String key, String wanted) {
        return wanted == null || wanted.equals(str(o, key));
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        return value == null ? null : list.stream().filter(o -> value.equals(str(o, key))).findFirst().orElse(null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject copy(JsonObject src, String... keys) {
        JsonObject result = new JsonObject();
        for (String key : keys) {
            JsonElement e = src.get(key);
            result.add(key, e == null ? JsonNull.INSTANCE : e.deepCopy());
        }
        return result;
    }

    private static JsonObject object(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement e) o.add(key, e);
        else o.addProperty(key, (String) value);
        return o;
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply error(int status, String message) {
        return new Reply(status, object("error", message));
    }

    /** Arguments: port token dataFile. Serves until the process is killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: InboundServer <port> <token> <data file>");
            System.exit(2);
        }
        InboundServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Inbound stand-in server on " + server.rootUrl() + API);
        Thread.currentThread().join();
    }
}
