/*
 * Backend replacement for the app's server. It stands in for the app's own HTTP backend (every
 * url_* call under /api/, plus /api/register_device for push registration), its image store
 * (/images/<name>), the places service (/places) and the directions service (/directions).
 * JDK com.sun.net.httpserver and Gson only; all state is kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final int DEFAULT_PORT = 18080;
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    static final int PAGE_SIZE = 10;
    /** around_me radius and event_search match radius, in km. */
    static final double NEAR_KM = 50, MATCH_KM = 30;
    static final String[] PROFILE_KEYS = {"name", "mobile", "gender", "date_of_birth", "education",
            "profile_description", "vehicle_model", "vehicle_make", "vehicle_number", "vehicle_color",
            "licesnse_number", "home_place_name", "home_place", "current_lon", "current_lat",
            "work_place_name", "work_place", "user_token", "phone_verified", "facebookid", "friends"};
    static final String[] RIDE_KEYS = {"description", "user_type", "event_type", "to_location_name",
            "from_location_name", "seats", "price", "toLatitude", "toLongitude", "fromLatitude",
            "fromLongitude", "date_time", "created_date", "route", "seat_price", "status", "travel_mode"};
    /** create_event / edit_event parameter -> ride field. */
    static final String[][] RIDE_PARAMS = {{"tolatitude", "toLatitude"}, {"tolongitude", "toLongitude"},
            {"fromlatitude", "fromLatitude"}, {"fromlongitude", "fromLongitude"},
            {"to_location_name", "to_location_name"}, {"from_location_name", "from_location_name"},
            {"event_type", "event_type"}, {"seats", "seats"}, {"price", "price"}, {"price", "seat_price"},
            {"date", "date_time"}, {"created_date", "created_date"}, {"description", "description"}};
    /** Calls whose screens count any 2xx as success, so their failures must be non-2xx. */
    static final Set<String> HTTP_ERROR_CALLS = new HashSet<String>(Arrays.asList("forgot_password",
            "send_pin", "verify_user", "edit_profile", "add_vehicle", "register_device"));
    static final Set<String> LOGIN_CALLS = new HashSet<String>(Arrays.asList("login", "register", "fb"));

    private static BackendServer running;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final List<Place> places;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<Long, Ride> rides = new LinkedHashMap<Long, Ride>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private long nextRideId = 1;

    static class Place {
        String name;
        double lat, lng;
    }

    static class User {
        String id, password = "", pendingMobile, pendingPin, deviceId;
        final Map<String, String> profile = new LinkedHashMap<String, String>();
        final Set<String> fbFriends = new LinkedHashSet<String>();
        final List<String> invited = new ArrayList<String>();
    }

    static class Ride {
        long id;
        String owner;
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final List<String> requested = new ArrayList<String>(), travellers = new ArrayList<String>();
        final List<Map<String, String>> comments = new ArrayList<Map<String, String>>();
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ start / stop / test access

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", DEFAULT_PORT);
        BackendServer s = start(port);
        System.out.println("Backend replacement listening on http://127.0.0.1:" + s.getPort() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port); returns the one already running on that port. */
    public static synchronized BackendServer start(int port) throws IOException {
        if (running != null && running.getPort() == port) {
            return running;
        }
        if (running != null) {
            running.stop();
        }
        running = new BackendServer(port);
        return running;
    }

    /** The running instance, or null. */
    public static synchronized BackendServer get() {
        return running;
    }

    /** The last pin sent by send_pin to that number (or to that user id) and not yet used, or null. */
    public static synchronized String lastPin(String mobileOrUserId) {
        BackendServer s = running;
        if (s == null) {
            return null;
        }
        synchronized (s) {
            for (User u : s.users.values()) {
                if (u.pendingPin != null && (mobileOrUserId.equals(u.pendingMobile) || mobileOrUserId.equals(u.id))) {
                    return u.pendingPin;
                }
            }
        }
        return null;
    }

    private BackendServer(int port) throws IOException {
        places = loadPlaces();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                BackendServer.this.handle(ex);
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        synchronized (BackendServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /** Forgets every user, token, ride, comment and image. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        rides.clear();
        images.clear();
        nextRideId = 1;
    }

    private List<Place> loadPlaces() throws IOException {
        String given = System.getProperty("stubserver.places");
        for (String path : given != null ? new String[] {given}
                : new String[] {"stubs/server/places.json", "places.json", "../places.json"}) {
            File f = new File(path);
            if (f.isFile()) {
                JsonObject o = gson.fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), JsonObject.class);
                return gson.fromJson(o.get("places"), new TypeToken<List<Place>>() { }.getType());
            }
        }
        throw new FileNotFoundException("places.json not found; set -Dstubserver.places=<path>");
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + path);
            if (path.startsWith("/images/") && path.length() > 8) {
                image(ex, path.substring(8));
            } else if (path.equals("/places")) {
                send(ex, 200, places(params(ex)));
            } else if (path.equals("/directions")) {
                directions(ex, params(ex));
            } else if (path.startsWith("/api/")) {
                api(ex, path.substring(5));
            } else {
                send(ex, 404, error("Not found."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, error(String.valueOf(e)));
            } catch (IOException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] b = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    /** Query string plus a form-urlencoded or multipart/form-data body. */
    private Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<String, String>();
        form(ex.getRequestURI().getRawQuery(), m);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (n.find()) {
                    String v = part.substring(h + 4);
                    v = v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v;
                    m.put(n.group(1), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else {
            form(new String(body, StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void form(String s, Map<String, String> m) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        String method = ex.getRequestMethod();
        if (method.equals("PUT") || method.equals("POST")) {
            byte[] b = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                images.put(name, b);
            }
            send(ex, 200, ok());
            return;
        }
        byte[] b;
        synchronized (this) {
            b = images.get(name);
        }
        if (b == null) {
            send(ex, 404, error("No image."));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }

    private void api(HttpExchange ex, String call) throws IOException {
        Map<String, String> q = params(ex);
        int code = 200;
        Object out;
        try {
            synchronized (this) {
                out = call(call, q);
            }
        } catch (Fail f) {
            if (HTTP_ERROR_CALLS.contains(call)) {
                code = f.code;
            }
            out = LOGIN_CALLS.contains(call)
                    ? map("result", map("status", "failure", "token", ""), "error", map("description", f.getMessage()))
                    : map("result", "", "status", "", "error", map("description", f.getMessage()));
        }
        send(ex, code, out);
    }

    // ------------------------------------------------------------------ calls

    private Object call(String call, Map<String, String> q) {
        if (call.equals("login")) {
            User u = users.get(v(q, "userid"));
            if (u == null) {
                throw new Fail(404, "No account for this email.");
            }
            if (u.password.isEmpty() || !u.password.equals(v(q, "password"))) {
                throw new Fail(401, "Wrong password.");
            }
            return map("result", map("status", "success", "token", newToken(u.id)));
        } else if (call.equals("register")) {
            String email = v(q, "email");
            if (email.isEmpty() || v(q, "password").isEmpty()) {
                throw new Fail(400, "Email and password are required.");
            }
            if (users.containsKey(email)) {
                throw new Fail(409, "Email already registered.");
            }
            User u = newUser(email);
            u.password = v(q, "password");
            copy(q, u.profile, "name", "name", "gender", "gender");
            return map("result", map("status", "success", "token", ""));
        } else if (call.equals("fb")) {
            String email = v(q, "email");
            if (email.isEmpty()) {
                throw new Fail(400, "Email is required.");
            }
            User u = users.containsKey(email) ? users.get(email) : newUser(email);
            copy(q, u.profile, "facebookid", "facebookid", "name", "name", "gender", "gender",
                    "date_of_birth", "date_of_birth", "profile_description", "profile_description");
            return map("result", map("status", "success", "token", newToken(u.id)));
        } else if (call.equals("forgot_password")) {
            if (!users.containsKey(v(q, "userid"))) {
                throw new Fail(404, "No account for this email.");
            }
            System.out.println("forgot_password: password reminder for " + v(q, "userid"));
            return ok();
        }
        User u = auth(q);
        if (call.equals("logout")) {
            tokens.remove(v(q, "access_token"));
            return map("result", map("status", "success", "token", ""));
        } else if (call.equals("send_pin")) {
            String mobile = v(q, "mobile_number");
            if (!mobile.matches("\\+?[0-9][0-9 -]{6,18}[0-9]")) {
                throw new Fail(400, "Not a mobile number.");
            }
            u.pendingMobile = mobile;
            u.pendingPin = String.format("%04d", random.nextInt(10000));
            System.out.println("send_pin: pin " + u.pendingPin + " for " + mobile + " (" + u.id + ")");
            return ok();
        } else if (call.equals("verify_user")) {
            if (u.pendingPin == null || !u.pendingPin.equals(v(q, "pin"))) {
                throw new Fail(400, "Wrong verification code.");
            }
            u.profile.put("mobile", u.pendingMobile);
            u.profile.put("phone_verified", "true");
            u.pendingPin = null;
            u.pendingMobile = null;
            return ok();
        } else if (call.equals("my_profile_detail")) {
            return map("result", map("status", "success", "data", subject(u, q).profile));
        } else if (call.equals("edit_profile")) {
            copy(q, u.profile, "name", "name", "gender", "gender", "date_of_birth", "date_of_birth",
                    "profile_description", "profile_description");
            return ok();
        } else if (call.equals("add_vehicle")) {
            copy(q, u.profile, "make", "vehicle_make", "model", "vehicle_model", "vehicle_number", "vehicle_number",
                    "color", "vehicle_color");
            return ok();
        } else if (call.equals("update_friends")) {
            u.fbFriends.clear();
            for (String id : v(q, "facebook_friends").split(",")) {
                if (!id.trim().isEmpty()) {
                    u.fbFriends.add(id.trim());
                }
            }
            return map("result", map("status", "success"));
        } else if (call.equals("get_friends")) {
            List<Object> data = new ArrayList<Object>();
            for (User f : friends(u)) {
                data.add(map("name", f.profile.get("name"), "user_id", f.id));
            }
            return map("result", map("data", data), "count", data.size());
        } else if (call.equals("send_invitation")) {
            String mail = v(q, "mail_ids").trim();
            if (!mail.matches("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+")) {
                throw new Fail(400, "Not an email address.");
            }
            u.invited.add(mail);
            return ok();
        } else if (call.equals("register_device")) {
            if (v(q, "device_id").isEmpty()) {
                throw new Fail(400, "No device id.");
            }
            u.deviceId = v(q, "device_id");
            return ok();
        } else if (call.equals("around_me")) {
            List<Ride> near = new ArrayList<Ride>();
            double[] at = point(u.profile.get("current_lat"), u.profile.get("current_lon"));
            for (Ride r : sortedRides()) {
                if (at != null && km(at, from(r)) <= NEAR_KM) {
                    near.add(r);
                }
            }
            return events(near, null);
        } else if (call.equals("browse_rides")) {
            Date since = parseDate(v(q, "date"));
            List<Ride> all = new ArrayList<Ride>();
            for (Ride r : sortedRides()) {
                Date d = parseDate(r.fields.get("date_time"));
                if (since == null || d == null || !d.before(since)) {
                    all.add(r);
                }
            }
            int page = Math.max(1, toInt(v(q, "page"), 1));
            int total = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            List<Object> data = new ArrayList<Object>();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
                data.add(ride(all.get(i), null));
            }
            return map("result", map("data", data, "total_pages", total));
        } else if (call.equals("friends_activity")) {
            Set<String> ids = new HashSet<String>();
            for (User f : friends(u)) {
                ids.add(f.id);
            }
            List<Ride> list = new ArrayList<Ride>();
            for (Ride r : sortedRides()) {
                if (ids.contains(r.owner)) {
                    list.add(r);
                }
            }
            return events(list, null);
        } else if (call.equals("my_activity")) {
            User s = subject(u, q);
            List<Object> data = new ArrayList<Object>();
            for (Ride r : sortedRides()) {
                if (r.owner.equals(s.id)) {
                    data.add(ride(r, "owner"));
                } else if (r.travellers.contains(s.id) || r.requested.contains(s.id)) {
                    data.add(ride(r, "passenger"));
                }
            }
            return map("result", map("data", data), "count", data.size());
        } else if (call.equals("event_search")) {
            double[] a = point(v(q, "from_latitude"), v(q, "from_longitude"));
            double[] b = point(v(q, "to_latitude"), v(q, "to_longitude"));
            if (a == null || b == null) {
                throw new Fail(400, "Pick both places.");
            }
            remember(u, a);
            String day = parseDate(v(q, "date")) != null ? v(q, "date").trim().substring(0, 10) : "";
            List<Ride> found = new ArrayList<Ride>();
            for (Ride r : sortedRides()) {
                if (km(a, from(r)) <= MATCH_KM && km(b, to(r)) <= MATCH_KM && r.fields.get("date_time").compareTo(day) >= 0) {
                    found.add(r);
                }
            }
            return events(found, null);
        } else if (call.equals("event_detail")) {
            return map("result", Collections.singletonList(ride(ride(q), null)));
        } else if (call.equals("create_event")) {
            Ride r = new Ride();
            for (String k : RIDE_KEYS) {
                r.fields.put(k, "");
            }
            r.fields.put("user_type", "owner");
            r.fields.put("event_type", "everybody");
            r.fields.put("created_date", now());
            setRide(r, q);
            r.id = nextRideId++;
            r.owner = u.id;
            r.travellers.add(u.id);
            rides.put(r.id, r);
            remember(u, from(r));
            return map("result", map("eventid", String.valueOf(r.id)));
        } else if (call.equals("edit_event")) {
            Ride r = owned(u, q);
            setRide(r, q);
            remember(u, from(r));
            return map("result", map("eventid", String.valueOf(r.id)));
        } else if (call.equals("delete_event")) {
            rides.remove(owned(u, q).id);
            return ok();
        } else if (call.equals("book_seat")) {
            Ride r = ride(q);
            if (r.owner.equals(u.id) || r.travellers.contains(u.id)) {
                throw new Fail(400, "You are already in this ride.");
            }
            if (!r.requested.contains(u.id)) {
                if (toInt(r.fields.get("seats"), 0) <= 0) {
                    throw new Fail(400, "No seats left.");
                }
                r.requested.add(u.id);
            }
            return ok();
        } else if (call.equals("confirm_seat")) {
            Ride r = owned(u, q);
            String who = v(q, "friend_id");
            if (!r.travellers.contains(who)) {
                int n = Math.max(1, toInt(v(q, "seats_count"), 1)), left = toInt(r.fields.get("seats"), 0);
                if (!r.requested.contains(who)) {
                    throw new Fail(400, "No such request.");
                }
                if (left < n) {
                    throw new Fail(400, "No seats left.");
                }
                r.requested.remove(who);
                r.travellers.add(who);
                r.fields.put("seats", String.valueOf(left - n));
            }
            return ok();
        } else if (call.equals("get_comments")) {
            Ride r = ride(q);
            List<Object> list = new ArrayList<Object>();
            for (Map<String, String> c : r.comments) {
                Map<String, Object> m = new LinkedHashMap<String, Object>(c);
                m.put("name", name(c.get("userid")));
                list.add(m);
            }
            return map("result", map("status", "success",
                    "data", map("event_id", String.valueOf(r.id), "comments", list)));
        } else if (call.equals("add_comment")) {
            Ride r = ride(q);
            if (v(q, "comment").trim().isEmpty()) {
                throw new Fail(400, "Empty message.");
            }
            Map<String, String> c = new LinkedHashMap<String, String>();
            c.put("userid", u.id);
            c.put("data_time", v(q, "date_time").isEmpty() ? now() : v(q, "date_time"));
            c.put("comment", v(q, "comment"));
            r.comments.add(c);
            return ok();
        }
        throw new Fail(404, "Unknown call " + call + ".");
    }

    // ------------------------------------------------------------------ places and directions

    private Object places(Map<String, String> q) {
        String in = v(q, "input").trim().toLowerCase(Locale.ROOT);
        final double[] at = point(v(q, "lat"), v(q, "lng"));
        List<Place> found = new ArrayList<Place>();
        for (Place p : places) {
            if (p.name.toLowerCase(Locale.ROOT).contains(in)) {
                found.add(p);
            }
        }
        if (at != null) {
            Collections.sort(found, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Double.compare(km(at, new double[] {a.lat, a.lng}), km(at, new double[] {b.lat, b.lng}));
                }
            });
        }
        return map("predictions", found);
    }

    private void directions(HttpExchange ex, Map<String, String> q) throws IOException {
        double[] a = point(v(q, "origin").split(",", 2)), b = point(v(q, "destination").split(",", 2));
        if (a == null || b == null) {
            send(ex, 400, map("points", new ArrayList<Object>(), "error",
                    map("description", "origin and destination must be lat,lng")));
            return;
        }
        // The route is a straight line, not a path along roads as a directions service gives: 17
        // evenly spaced points from origin to destination, both ends included, each rounded to six
        // decimals. For example, origin 0,0 and destination 1,2 give 0,0, then 0.0625,0.125, and
        // so on up to 1,2.
        int steps = 16;
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            points.add(new double[] {Math.round((a[0] + (b[0] - a[0]) * t) * 1e6) / 1e6,
                    Math.round((a[1] + (b[1] - a[1]) * t) * 1e6) / 1e6});
        }
        send(ex, 200, map("points", points));
    }

    // ------------------------------------------------------------------ helpers

    private User newUser(String id) {
        User u = new User();
        u.id = id;
        for (String k : PROFILE_KEYS) {
            u.profile.put(k, "");
        }
        users.put(id, u);
        return u;
    }

    private String newToken(String userId) {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(t, userId);
        return t;
    }

    private User auth(Map<String, String> q) {
        User u = users.get(v(q, "userid"));
        if (u == null || !u.id.equals(tokens.get(v(q, "access_token")))) {
            throw new Fail(401, "Please log in again.");
        }
        return u;
    }

    /** The user named by friend_id, else the caller. */
    private User subject(User u, Map<String, String> q) {
        if (v(q, "friend_id").isEmpty()) {
            return u;
        }
        User s = users.get(v(q, "friend_id"));
        if (s == null) {
            throw new Fail(404, "No such user.");
        }
        return s;
    }

    /** Users linked to u through Facebook friend ids, either way. */
    private List<User> friends(User u) {
        List<User> list = new ArrayList<User>();
        String mine = u.profile.get("facebookid");
        for (User o : users.values()) {
            String theirs = o.profile.get("facebookid");
            if (o != u && (!theirs.isEmpty() && u.fbFriends.contains(theirs) || !mine.isEmpty() && o.fbFriends.contains(mine))) {
                list.add(o);
            }
        }
        return list;
    }

    private Ride ride(Map<String, String> q) {
        Ride r = rides.get((long) toInt(v(q, "event_id"), -1));
        if (r == null) {
            throw new Fail(404, "Ride not found.");
        }
        return r;
    }

    private Ride owned(User u, Map<String, String> q) {
        Ride r = ride(q);
        if (!r.owner.equals(u.id)) {
            throw new Fail(403, "Only the owner can change this ride.");
        }
        return r;
    }

    private void setRide(Ride r, Map<String, String> q) {
        for (String[] k : RIDE_PARAMS) {
            if (q.containsKey(k[0])) {
                r.fields.put(k[1], q.get(k[0]));
            }
        }
        if (point(r.fields.get("fromLatitude"), r.fields.get("fromLongitude")) == null
                || point(r.fields.get("toLatitude"), r.fields.get("toLongitude")) == null) {
            throw new Fail(400, "Pick both places.");
        }
        if (parseDate(r.fields.get("date_time")) == null) {
            throw new Fail(400, "Pick the date and time.");
        }
    }

    /** The user's last known position, used by around_me. */
    private static void remember(User u, double[] at) {
        u.profile.put("current_lat", String.valueOf(at[0]));
        u.profile.put("current_lon", String.valueOf(at[1]));
    }

    private List<Ride> sortedRides() {
        List<Ride> list = new ArrayList<Ride>(rides.values());
        Collections.sort(list, new Comparator<Ride>() {
            @Override
            public int compare(Ride a, Ride b) {
                int c = a.fields.get("date_time").compareTo(b.fields.get("date_time"));
                return c != 0 ? c : Long.compare(a.id, b.id);
            }
        });
        return list;
    }

    private Object events(List<Ride> list, String userType) {
        List<Object> data = new ArrayList<Object>();
        for (Ride r : list) {
            data.add(ride(r, userType));
        }
        return map("result", map("data", data), "count", data.size());
    }

    /** The full ride object the app reads. */
    private Map<String, Object> ride(Ride r, String userType) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Map<String, String> owner = users.get(r.owner).profile;
        m.put("id", r.id);
        m.put("name", owner.get("name"));
        m.put("userid", r.owner);
        m.put("access_token", "");
        m.putAll(r.fields);
        if (userType != null) {
            m.put("user_type", userType);
        }
        m.put("vehicle_details", map("vehicle_number", owner.get("vehicle_number"), "color", owner.get("vehicle_color"),
                "make", owner.get("vehicle_make"), "model", owner.get("vehicle_model")));
        m.put("requested_users", new ArrayList<String>(r.requested));
        m.put("requested_user_details", details(r.requested));
        m.put("travellers_list", new ArrayList<String>(r.travellers));
        m.put("travellers_details", details(r.travellers));
        return m;
    }

    private List<Object> details(List<String> ids) {
        List<Object> list = new ArrayList<Object>();
        for (String id : ids) {
            User u = users.get(id);
            list.add(map("userid", id, "mobile", u == null ? "" : u.profile.get("mobile"), "name", name(id)));
        }
        return list;
    }

    private String name(String userId) {
        User u = users.get(userId);
        return u == null ? "" : u.profile.get("name");
    }

    /** Copies params to fields: pairs of (param, field); absent params leave the field unchanged. */
    private static void copy(Map<String, String> q, Map<String, String> to, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (q.containsKey(pairs[i])) {
                to.put(pairs[i + 1], q.get(pairs[i]));
            }
        }
    }

    private static String v(Map<String, String> q, String key) {
        String s = q.get(key);
        return s == null ? "" : s;
    }

    private static int toInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static double[] point(String... latLng) {
        try {
            return new double[] {Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double[] from(Ride r) {
        return point(r.fields.get("fromLatitude"), r.fields.get("fromLongitude"));
    }

    private static double[] to(Ride r) {
        return point(r.fields.get("toLatitude"), r.fields.get("toLongitude"));
    }

    /** Great-circle distance in km. */
    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    private static Date parseDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = s == null ? null : f.parse(s.trim(), pos);
        return d != null && pos.getIndex() == s.trim().length() ? d : null;
    }

    private static Map<String, Object> ok() {
        return map("result", "success", "status", "success");
    }

    private static Map<String, Object> error(String description) {
        return map("error", map("description", description));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
