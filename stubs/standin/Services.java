// Stand-in for the answers of the app's outside servers (not served here): the PHP backend
// (operaciones_android2.php), the SMS gateway (send_sms0.php), Google Directions and Places
// find-place, the OSRM router and FCM legacy send. Answers are computed from the request and the
// data file; StandInServer carries them over the wire.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Picks a handler by host and path in answer() and builds each reply from the request and the JSON
 * data read once at construction. Registrations change only that in-memory data, and every SMS and
 * FCM body is recorded for smsSent() and fcmMessages(). Methods that touch this shared state are
 * synchronized.
 */
final class Services {

    private static final double EARTH_RADIUS_M = 6371000;
    private static final double CITY_SPEED_MPS = 30000.0 / 3600; // 30 km/h
    private static final int ROUTE_POINTS = 7;

    private final JsonObject data;
    private final List<String[]> sms = new ArrayList<>();
    private final List<JsonObject> fcm = new ArrayList<>();
    private long fcmCounter;

    Services(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
    }

    synchronized List<String[]> smsSent() {
        return List.copyOf(sms);
    }

    synchronized List<JsonObject> fcmMessages() {
        return List.copyOf(fcm);
    }

    synchronized JsonObject data() {
        return data.deepCopy();
    }

    /** Routes one request by host and path. */
    synchronized StandInServer.Response answer(String host, StandInServer.Request req) {
        int q = req.target.indexOf('?');
        String path = q < 0 ? req.target : req.target.substring(0, q);
        Map<String, String> query = parseForm(q < 0 ? "" : req.target.substring(q + 1));
        String body = new String(req.body, StandardCharsets.UTF_8);
        switch (host) {
            case StandInServer.BACKEND_HOST:
                if (path.equals("/operaciones_android2.php")) {
                    Map<String, String> form = parseForm(body);
                    query.forEach(form::putIfAbsent);
                    return new StandInServer.Response(200, "text/html", backend(form));
                }
                if (path.equals("/send_sms0.php")) {
                    sms.add(new String[] {query.getOrDefault("phone", ""), query.getOrDefault("msg", "")});
                    return new StandInServer.Response(200, "text/html", "OK");
                }
                break;
            case "maps.googleapis.com":
                if (path.equals("/maps/api/directions/json")) return json(directions(query));
                if (path.equals("/maps/api/place/findplacefromtext/json")) return json(places(query));
                break;
            case "router.project-osrm.org":
                if (path.startsWith("/route/v1/driving/")) return osrm(path.substring("/route/v1/driving/".length()));
                break;
            case "fcm.googleapis.com":
                if (path.equals("/fcm/send") && req.method.equals("POST")) return json(fcmSend(body));
                break;
            default:
        }
        return new StandInServer.Response(404, "text/plain", "not found");
    }

    // ---- backend ----

    private String backend(Map<String, String> form) {
        String accion = form.getOrDefault("accion", "");
        switch (accion) {
            case "verificar": {
                JsonObject c = clientByPhone(form.get("id"));
                return c == null ? "" : c.toString();
            }
            case "registrar":
                return register(form.get("nombre"), form.get("apellidos"), form.get("cel"));
            case "obtener_geocerca":
                return zone("innerZone");
            case "obtener_geocerca2":
                return zone("serviceZone");
            case "Buscar_unidad_servicio":
                return nextUnit(0, form.get("id"));
            case "Buscar_unidad_serviciob2":
                return nextUnit(1, form.get("id"));
            case "Buscar_unidad_serviciob3":
                return nextUnit(2, form.get("id"));
            default:
                return "";
        }
    }

    private JsonObject clientByPhone(String phone) {
        for (JsonElement e : data.getAsJsonArray("clients")) {
            if (e.getAsJsonObject().get("cel").getAsString().equals(phone)) return e.getAsJsonObject();
        }
        return null;
    }

    /** Stores a client under the next free numeric id; "" on a missing field or a known phone. */
    private String register(String nombre, String apellidos, String cel) {
        if (isBlank(nombre) || isBlank(apellidos) || isBlank(cel) || clientByPhone(cel) != null) return "";
        long max = 0;
        for (JsonElement e : data.getAsJsonArray("clients")) {
            max = Math.max(max, Long.parseLong(e.getAsJsonObject().get("id").getAsString()));
        }
        JsonObject c = new JsonObject();
        c.addProperty("cel", cel);
        c.addProperty("id", String.valueOf(max + 1));
        c.addProperty("nombre", nombre);
        c.addProperty("apellidos", apellidos);
        data.getAsJsonArray("clients").add(c);
        return c.toString();
    }

    /** A zone's [lat, lng] pairs as [{"latitud":"..","longitud":".."}] with string values. */
    private String zone(String name) {
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(name)) {
            JsonObject p = new JsonObject();
            p.addProperty("latitud", e.getAsJsonArray().get(0).getAsString());
            p.addProperty("longitud", e.getAsJsonArray().get(1).getAsString());
            out.add(p);
        }
        return out.toString();
    }

    /** First unit of the queue whose position is at least the cursor, or "". */
    private String nextUnit(int queue, String cursor) {
        int from;
        try {
            from = Integer.parseInt(cursor.trim());
        } catch (RuntimeException e) {
            return "";
        }
        for (JsonElement e : data.getAsJsonArray("queues").get(queue).getAsJsonArray()) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("id2").getAsInt() >= from) {
                JsonObject out = new JsonObject();
                out.addProperty("id", u.get("id").getAsString());
                out.addProperty("id2", String.valueOf(u.get("id2").getAsInt()));
                return out.toString();
            }
        }
        return "";
    }

    // ---- routes ----

    private JsonObject directions(Map<String, String> query) {
        double[] a = latLng(query.get("origin"));
        double[] b = latLng(query.get("destination"));
        JsonObject out = new JsonObject();
        JsonArray routes = new JsonArray();
        out.add("routes", routes);
        if (a == null || b == null) {
            out.addProperty("status", "INVALID_REQUEST");
            return out;
        }
        // Unlike Google, which routes along roads, geocodes place names and requires an API key,
        // this accepts only "LAT,LNG" endpoints and never checks a key. It uses straight-line
        // haversine distance, a fixed 30 km/h and a straight polyline. For example, 3000 m gives
        // "3.0 km" and 360 s, shown as "6 mins".
        double metres = distance(a, b);
        long seconds = Math.round(metres / CITY_SPEED_MPS);
        JsonObject line = new JsonObject();
        line.addProperty("points", encodePolyline(a, b));
        JsonObject leg = new JsonObject();
        leg.add("distance", textValue(distanceText(metres), Math.round(metres)));
        leg.add("duration", textValue(durationText(seconds), seconds));
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("overview_polyline", line);
        route.add("legs", legs);
        routes.add(route);
        out.addProperty("status", "OK");
        return out;
    }

    /** OSRM: points come as LNG,LAT;LNG,LAT. */
    private StandInServer.Response osrm(String coords) {
        // Real OSRM takes two or more coordinates, measures along roads and also returns legs and
        // waypoints. Here exactly two are required, else the reply is a 400 InvalidUrl, and the
        // distance and duration are straight-line figures rounded to 0.1.
        String[] pts = coords.split(";");
        double[] a = pts.length == 2 ? latLng(swap(pts[0])) : null;
        double[] b = pts.length == 2 ? latLng(swap(pts[1])) : null;
        JsonObject out = new JsonObject();
        if (a == null || b == null) {
            out.addProperty("code", "InvalidUrl");
            out.addProperty("message", "expected two LNG,LAT points");
            return new StandInServer.Response(400, "application/json", out.toString());
        }
        double metres = distance(a, b);
        JsonObject route = new JsonObject();
        route.addProperty("distance", Math.round(metres * 10) / 10.0);
        route.addProperty("duration", Math.round(metres / CITY_SPEED_MPS * 10) / 10.0);
        JsonArray routes = new JsonArray();
        routes.add(route);
        out.addProperty("code", "Ok");
        out.add("routes", routes);
        return json(out);
    }

    private static String swap(String lngLat) {
        int q = lngLat.indexOf('?');
        String s = q < 0 ? lngLat : lngLat.substring(0, q);
        String[] p = s.split(",");
        return p.length == 2 ? p[1] + "," + p[0] : "";
    }

    private static JsonObject textValue(String text, long value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    static String distanceText(double metres) {
        if (metres < 1000) return Math.round(metres) + " m";
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }

    static String durationText(long seconds) {
        long mins = Math.max(1, Math.round(seconds / 60.0));
        String m = (mins % 60) + ((mins % 60) == 1 ? " min" : " mins");
        if (mins < 60) return m;
        long h = mins / 60;
        return h + (h == 1 ? " hour" : " hours") + (mins % 60 == 0 ? "" : " " + m);
    }

    /** Great-circle (haversine) distance in metres between {lat, lng} points. */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Google encoded polyline of ROUTE_POINTS points evenly spaced on the straight way a to b. */
    static String encodePolyline(double[] a, double[] b) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (int i = 0; i < ROUTE_POINTS; i++) {
            double f = i / (double) (ROUTE_POINTS - 1);
            long lat = Math.round((a[0] + (b[0] - a[0]) * f) * 1e5);
            long lng = Math.round((a[1] + (b[1] - a[1]) * f) * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lng - prevLng, sb);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /** "LAT,LNG" to {lat, lng}, or null. */
    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- FCM ----

    private JsonObject fcmSend(String body) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            msg = new JsonObject();
        }
        fcm.add(msg);
        fcmCounter++;
        // Legacy FCM rejects a missing or invalid Authorization key, answers unparsable JSON with
        // 400, and also accepts registration_ids or condition. Here no header is checked, a bad
        // body counts as an empty message, and only a non-empty "to" succeeds.
        boolean hasTo = msg.has("to") && msg.get("to").isJsonPrimitive() && !msg.get("to").getAsString().isEmpty();
        JsonObject result = new JsonObject();
        if (hasTo) result.addProperty("message_id", "0:" + System.currentTimeMillis() + "%standin" + fcmCounter);
        else result.addProperty("error", "MissingRegistration");
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject out = new JsonObject();
        out.addProperty("multicast_id", 7000000000000000000L + fcmCounter);
        out.addProperty("success", hasTo ? 1 : 0);
        out.addProperty("failure", hasTo ? 0 : 1);
        out.addProperty("canonical_ids", 0);
        out.add("results", results);
        return out;
    }

    // ---- Places ----

    /** Places whose name contains the input (or the reverse), those inside the bias rectangle first. */
    private JsonObject places(Map<String, String> query) {
        // Google's find-place requires inputtype and fields and returns only the requested fields.
        // Here both are ignored, matching is a case-insensitive substring test in either
        // direction, and every candidate carries place_id, name and geometry.
        String input = query.getOrDefault("input", "").trim().toLowerCase(Locale.ROOT);
        double[] box = rectangle(query.get("locationbias"));
        List<JsonObject> inside = new ArrayList<>();
        List<JsonObject> others = new ArrayList<>();
        if (!input.isEmpty()) {
            for (JsonElement e : data.getAsJsonArray("places")) {
                JsonObject p = e.getAsJsonObject();
                String name = p.get("name").getAsString().toLowerCase(Locale.ROOT);
                if (!name.contains(input) && !input.contains(name)) continue;
                double lat = p.get("lat").getAsDouble();
                double lng = p.get("lng").getAsDouble();
                boolean in = box != null && lat >= box[0] && lat <= box[2] && lng >= box[1] && lng <= box[3];
                (in ? inside : others).add(candidate(p));
            }
        }
        inside.addAll(others);
        JsonArray candidates = new JsonArray();
        inside.forEach(candidates::add);
        JsonObject out = new JsonObject();
        out.add("candidates", candidates);
        out.addProperty("status", inside.isEmpty() ? "ZERO_RESULTS" : "OK");
        return out;
    }

    private static JsonObject candidate(JsonObject p) {
        JsonObject location = new JsonObject();
        location.add("lat", p.get("lat"));
        location.add("lng", p.get("lng"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject c = new JsonObject();
        c.add("place_id", p.get("id"));
        c.add("name", p.get("name"));
        c.add("geometry", geometry);
        return c;
    }

    /** "rectangle:SOUTH,WEST|NORTH,EAST" to {south, west, north, east}, or null. */
    private static double[] rectangle(String bias) {
        if (bias == null || !bias.startsWith("rectangle:")) return null;
        String[] corners = bias.substring("rectangle:".length()).split("\\|");
        if (corners.length != 2) return null;
        double[] sw = latLng(corners[0]);
        double[] ne = latLng(corners[1]);
        return sw == null || ne == null ? null : new double[] {sw[0], sw[1], ne[0], ne[1]};
    }

    // ---- helpers ----

    private static StandInServer.Response json(JsonObject o) {
        return new StandInServer.Response(200, "application/json", o.toString());
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** Parses a=b&c=d, decoding '+' and %XX leniently (a stray '%' stays as is). */
    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new HashMap<>();
        if (s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.putIfAbsent(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                buf.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                buf.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                int cp = s.codePointAt(i);
                buf.writeBytes(Character.toString(cp).getBytes(StandardCharsets.UTF_8));
                i += Character.charCount(cp) - 1;
            }
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
