// Stand-in for the route service that the app calls, which can't be had here. It serves on
// http://localhost:8475/ what the app reads, computed from each request and from stubs/places.txt:
// routes are straight lines between the places, a circular walk is a square loop from its start.
// Run from the project's root: java stubs/RouteService.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RouteService {

    static final int PORT = 8475;
    static final double VERSION = 1.0;
    static final double EARTH_KM = 6371.0;
    static final double KM_PER_MILE = 1.609344;
    // the app's three paces in mph and the calories a mile at each
    static final double[] PACE_MPH = {4.0, 3.0, 2.0};
    static final int[] KCAL_PER_MILE = {100, 85, 75};
    // kg of CO2 a km by each way of travel that the walk replaces
    static final String[] CARBON_MODES = {"tube", "bus", "car", "taxi"};
    static final double[] CARBON_KG_PER_KM = {0.035, 0.105, 0.171, 0.210};
    static final String[] ROUTE_MODES = {"direct", "lessbusy", "lowpollution"};

    static class City {
        String searchName, displayName, lightRail, weatherId;
        double south, west, north, east;
        int isPublic, isNew, direct, lessBusy, lowPollution, incline;

        boolean holds(double lat, double lon) {
            return lat >= south && lat <= north && lon >= west && lon <= east;
        }
    }

    static class Place {
        String id, city, name, kind, street;
        double lat, lon;

        String readable() {
            return name + " (" + kind + "), " + street;
        }
    }

    static final List<City> cities = new ArrayList<>();
    static final List<Place> places = new ArrayList<>();
    static final Map<Integer, List<double[]>> routes = new ConcurrentHashMap<>();
    static final AtomicInteger nextRouteId = new AtomicInteger(1);

    public static void main(String[] args) throws IOException {
        load(args.length > 0 ? args[0] : "stubs/places.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", RouteService::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Route service stand-in on http://localhost:" + PORT + "/ with " + cities.size()
                + " cities and " + places.size() + " places");
    }

    static void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            if (f[0].equals("city")) {
                City c = new City();
                c.searchName = f[1];
                c.displayName = f[2];
                c.south = Double.parseDouble(f[3]);
                c.west = Double.parseDouble(f[4]);
                c.north = Double.parseDouble(f[5]);
                c.east = Double.parseDouble(f[6]);
                c.isPublic = Integer.parseInt(f[7]);
                c.isNew = Integer.parseInt(f[8]);
                c.direct = Integer.parseInt(f[9]);
                c.lessBusy = Integer.parseInt(f[10]);
                c.lowPollution = Integer.parseInt(f[11]);
                c.incline = Integer.parseInt(f[12]);
                c.lightRail = f[13];
                c.weatherId = f[14];
                cities.add(c);
            } else if (f[0].equals("place")) {
                Place p = new Place();
                p.id = Integer.toString(places.size() + 1);
                p.city = f[1];
                p.name = f[2];
                p.kind = f[3];
                p.street = f[4];
                p.lat = Double.parseDouble(f[5]);
                p.lon = Double.parseDouble(f[6]);
                places.add(p);
            }
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String body;
        int status = 200;
        try {
            Map<String, List<String>> q = query(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/hello": body = "{\"version\":" + VERSION + ",\"appstatus\":1}"; break;
                case "/apistatus": body = "{\"version\":" + VERSION + ",\"appstatus\":" + (cities.isEmpty() ? 0 : 1) + "}"; break;
                case "/cities": body = cityList(); break;
                case "/findcity": body = findCity(q); break;
                case "/validate": body = validate(q); break;
                case "/walk": body = walk(q); break;
                case "/route": body = routePoints(q); break;
                default: status = 404; body = error("no such service");
            }
        } catch (RuntimeException e) {
            body = error("bad request: " + e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return q;
    }

    static String param(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }

    static City city(String searchName) {
        for (City c : cities) {
            if (c.searchName.equals(searchName)) return c;
        }
        return null;
    }

    static String cityList() {
        List<String> items = new ArrayList<>();
        for (City c : cities) {
            items.add("{\"searchname\":" + str(c.searchName) + ",\"displayname\":" + str(c.displayName)
                    + ",\"ispublic\":" + c.isPublic + ",\"isnew\":" + c.isNew
                    + ",\"supportsroutedirect\":" + c.direct + ",\"supportsroutelessbusy\":" + c.lessBusy
                    + ",\"supportsroutelowpollution\":" + c.lowPollution + ",\"supportsrouteincline\":" + c.incline
                    + ",\"nameforlightrailsystem\":" + str(c.lightRail) + ",\"yahooweatherid\":" + str(c.weatherId) + "}");
        }
        return "[" + String.join(",", items) + "]";
    }

    static String findCity(Map<String, List<String>> q) {
        double lat = Double.parseDouble(param(q, "lat"));
        double lon = Double.parseDouble(param(q, "lon"));
        for (City c : cities) {
            if (c.holds(lat, lon)) return "{\"city\":" + str(c.searchName) + "}";
        }
        return error("no city holds " + lat + "," + lon);
    }

    /** A position "lat,lon", or null when the text is not one. */
    static double[] position(String text) {
        String[] parts = text.trim().split("\\s*,\\s*");
        if (parts.length != 2) return null;
        try {
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String validate(Map<String, List<String>> q) {
        City c = city(param(q, "city"));
        if (c == null) return error("unknown city");
        String text = param(q, "from") == null ? "" : param(q, "from");
        List<String> uid = new ArrayList<>(), readable = new ArrayList<>(), city = new ArrayList<>(), coord = new ArrayList<>();
        double[] pos = position(text);
        if (pos != null) {
            if (c.holds(pos[0], pos[1])) {
                uid.add(str(fmt(pos[0]) + "," + fmt(pos[1])));
                readable.add(str("Current Location (position), " + fmt(pos[0]) + "," + fmt(pos[1])));
                city.add(str(c.displayName));
                coord.add(str(fmt(pos[0]) + "," + fmt(pos[1])));
            }
        } else {
            String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+");
            for (Place p : places) {
                if (!p.city.equals(c.searchName)) continue;
                boolean all = text.trim().length() > 1;
                for (String w : words) {
                    if (!w.isEmpty() && !p.name.toLowerCase(Locale.ROOT).contains(w)) all = false;
                }
                if (all) {
                    uid.add(str(p.id));
                    readable.add(str(p.readable()));
                    city.add(str(c.displayName));
                    coord.add(str(fmt(p.lat) + "," + fmt(p.lon)));
                }
            }
        }
        return "{\"match\":{\"validated\":" + !uid.isEmpty() + ",\"count\":" + uid.size() + "},\"uid\":" + uid
                + ",\"userreadable\":" + readable + ",\"city\":" + city + ",\"coord\":" + coord
                + ",\"rta\":" + str(c.searchName) + "}";
    }

    /** Adds a stop to a route: a place by its uid, or a position whose uid is "lat,lon" (no place). */
    static void addStop(String uid, List<double[]> points, List<Place> named) {
        if (uid == null) throw new IllegalArgumentException("missing place");
        double[] pos = position(uid);
        Place place = null;
        if (pos == null) {
            for (Place p : places) {
                if (p.id.equals(uid)) place = p;
            }
            if (place == null) throw new IllegalArgumentException("unknown place " + uid);
            pos = new double[] {place.lat, place.lon};
        }
        points.add(pos);
        named.add(place);
    }

    static String walk(Map<String, List<String>> q) {
        City c = city(param(q, "city"));
        if (c == null) return error("unknown city");
        List<double[]> points = new ArrayList<>();
        List<Place> named = new ArrayList<>();
        addStop(param(q, "fuid"), points, named);
        if ("circular".equals(param(q, "style"))) {
            double miles = Double.parseDouble(param(q, "pace")) * Double.parseDouble(param(q, "distance")) / 60.0;
            double side = miles * KM_PER_MILE / 4;
            double[] corner = points.get(0);
            for (int bearing = 0; bearing < 270; bearing += 90) {
                corner = destination(corner, bearing, side);
                points.add(corner);
                named.add(null);
            }
            points.add(points.get(0));
            named.add(named.get(0));
        } else {
            String mode = param(q, "direct");
            if (mode == null || !List.of(ROUTE_MODES).contains(mode)) return error("unknown route mode " + mode);
            if (mode.equals("lowpollution") && c.lowPollution == 0) return error("no low pollution routes in " + c.displayName);
            for (int v = 1; q.containsKey("v" + v + "uid"); v++) {
                addStop(param(q, "v" + v + "uid"), points, named);
            }
            addStop(param(q, "tuid"), points, named);
        }
        int id = nextRouteId.getAndIncrement();
        routes.put(id, points);

        double km = 0;
        List<String> steps = new ArrayList<>(), boxes = new ArrayList<>();
        int last = points.size() - 1;
        for (int i = 0; i <= last; i++) {
            double[] p = points.get(i);
            int leg = Math.min(i, last - 1);
            double[] a = points.get(leg), b = points.get(leg + 1);
            boxes.add(str(Integer.toString(i + 1)) + ":{\"min\":{\"lat\":" + fmt(Math.min(a[0], b[0])) + ",\"lon\":" + fmt(Math.min(a[1], b[1]))
                    + "},\"max\":{\"lat\":" + fmt(Math.max(a[0], b[0])) + ",\"lon\":" + fmt(Math.max(a[1], b[1])) + "}}");
            int turn = 3;
            String turnText = i == 0 ? "Start out" : "Arrive";
            if (i > 0 && i < last) {
                double change = (bearing(p, points.get(i + 1)) - bearing(points.get(i - 1), p) + 540) % 360 - 180;
                turn = turnCode(change);
                turnText = TURN_TEXT[turn];
            }
            Place place = named.get(i);
            String road = place != null ? place.street : "heading " + compass(bearing(a, b));
            StringBuilder parts = new StringBuilder("{\"node\":" + (i + 1) + ",\"turn\":" + turn + ",\"turn_readable\":" + str(turnText)
                    + ",\"road_name\":" + str(road));
            if (i > 0) {
                double legKm = distanceKm(points.get(i - 1), p);
                km += legKm;
                parts.append(",\"distance_readable\":").append(str(legKm < 1 ? Math.round(legKm * 100) * 10 + " m" : fmt1(legKm) + " km"));
            }
            steps.add("{\"type\":\"step\",\"parts\":" + parts + "}}");
            if (place != null) {
                steps.add("{\"type\":\"poi\",\"raw\":" + str(place.name) + ",\"parts\":{\"node\":" + (i + 1) + "}}");
            }
        }
        double miles = km / KM_PER_MILE;
        String[] time = new String[3], kcal = new String[3];
        for (int s = 0; s < 3; s++) {
            time[s] = duration((int) Math.round(miles / PACE_MPH[s] * 60));
            kcal[s] = Math.round(miles * KCAL_PER_MILE[s]) + " kcal";
        }
        List<String> carbon = new ArrayList<>();
        for (int m = 0; m < CARBON_MODES.length; m++) {
            carbon.add(str(CARBON_MODES[m]) + ":" + str(String.format(Locale.ROOT, "%.2f kg", km * CARBON_KG_PER_KM[m])));
        }
        String result = "{\"distance\":" + Math.round(km * 1000) + ",\"time\":" + Math.round(miles / PACE_MPH[1] * 60)
                + ",\"route_id\":" + id + ",\"boxes\":{" + String.join(",", boxes) + "},\"steps\":" + steps + "}";
        String statistics = "{\"distance\":{\"miles\":" + str(fmt1(miles) + " miles") + ",\"kilometres\":" + str(fmt1(km) + " km")
                + "},\"calories\":{\"fast\":" + str(kcal[0]) + ",\"medium\":" + str(kcal[1]) + ",\"slow\":" + str(kcal[2])
                + "},\"time\":{\"fast\":" + str(time[0]) + ",\"medium\":" + str(time[1]) + ",\"slow\":" + str(time[2])
                + "},\"steps\":" + Math.round(km * 1312) + ",\"carbon\":{" + String.join(",", carbon) + "}}";
        return "{\"0\":{\"result\":" + result + "},\"statistics\":" + statistics + "}";
    }

    static String routePoints(Map<String, List<String>> q) {
        List<String> results = new ArrayList<>();
        for (String id : param(q, "id").split(",")) {
            List<double[]> points = routes.get(Integer.parseInt(id.trim()));
            if (points == null) return error("unknown route " + id);
            for (double[] p : points) {
                results.add("{\"lat\":" + fmt(p[0]) + ",\"lon\":" + fmt(p[1]) + "}");
            }
        }
        return "{\"results\":" + results + "}";
    }

    // turn codes as the app draws them: 0 sharp left .. 3 straight .. 6 sharp right, 7 turn back
    static final String[] TURN_TEXT = {"Turn sharp left", "Turn left", "Bear left", "Go straight on",
            "Bear right", "Turn right", "Turn sharp right", "Turn back"};

    static int turnCode(double change) {
        double a = Math.abs(change);
        if (a < 20) return 3;
        if (a > 170) return 7;
        int side = a < 60 ? 1 : a < 120 ? 2 : 3;
        return change < 0 ? 3 - side : 3 + side;
    }

    static String compass(double bearing) {
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        return names[(int) Math.round(bearing / 45) % 8];
    }

    static String duration(int minutes) {
        return minutes < 60 ? minutes + " mins" : minutes / 60 + " hr " + minutes % 60 + " mins";
    }

    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_KM * Math.asin(Math.sqrt(h));
    }

    static double bearing(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    static double[] destination(double[] from, double bearingDeg, double km) {
        double d = km / EARTH_KM, b = Math.toRadians(bearingDeg);
        double lat1 = Math.toRadians(from[0]), lon1 = Math.toRadians(from[1]);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
        double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new double[] {Math.toDegrees(lat2), Math.toDegrees(lon2)};
    }

    static String fmt(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    static String fmt1(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    static String error(String message) {
        return "{\"result\":" + str(message) + "}";
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
