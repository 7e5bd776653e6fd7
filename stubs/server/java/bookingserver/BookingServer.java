/*
 * A replacement of the booking server, which is not on these machines. It serves the paths that
 * com.talratia.services.ApiConfig uses, on 127.0.0.1, over the stores, services, staff and brand
 * configuration of stubs/server/booking-data.json, and keeps the check-ins in in-memory queues.
 */
package bookingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingServer {
    public static final String DATA_FILE = "stubs/server/booking-data.json";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    // Ordinals of app.booking.QueueEntry.QueueState.
    private static final int WAITING = 0, NEARBY = 1, CONFIRMED = 2, INVITED = 3, SERVING = 4, CANCELLED = 6;
    // Store status codes the app reads from currentEstimatedWaitTime.
    private static final int NO_TIMES = -1, CLOSED = -2, CLOSING_SOON = -6, LIST_FULL = -7, PAST_CLOSING = -9;
    // Stores farther than this from the search point are not near it.
    private static final double NEAR_KM = 100;

    private final JSONObject data;
    private final Clock clock;
    private final Map<Long, JSONObject> stores = new LinkedHashMap<>();
    private final Map<Long, Entry> checkins = new LinkedHashMap<>();
    private long nextCheckInId = 5001;
    private HttpServer http;

    /** One guest in a store's queue; start and servedBy are its place in the schedule. */
    private static final class Entry {
        long id, storeId, employeeId, servedBy;
        int state = WAITING, minutes;
        String name;
        List<Long> productIds = new ArrayList<>();
        LocalDateTime appointment, start;
    }

    public BookingServer(JSONObject data, Clock clock) throws JSONException {
        this.data = data;
        this.clock = clock;
        JSONArray list = data.getJSONArray("stores");
        for (int i = 0; i < list.length(); i++) {
            stores.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        }
    }

    public static BookingServer load(Path dataFile, Clock clock) throws IOException, JSONException {
        return new BookingServer(new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)), clock);
    }

    /** Starts on a free loopback port and returns the base URL, e.g. "http://127.0.0.1:40123/". */
    public String start() throws IOException {
        return start(0);
    }

    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** Runs the server alone: [port, default 8080] [data file]. */
    public static void main(String[] args) throws Exception {
        BookingServer server = load(Paths.get(args.length > 1 ? args[1] : DATA_FILE), Clock.systemDefaultZone());
        System.out.println("Booking server at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                answer = route(method, path, query, body);
            }
        } catch (Failure e) {
            code = e.code;
            answer = message(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            code = 400;
            answer = message("Bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject message(String text) {
        JSONObject answer = new JSONObject();
        try {
            answer.put("message", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private Object route(String method, String[] path, Map<String, String> query, JSONObject body)
            throws Failure, JSONException {
        String route = method + " " + path[0] + (path.length > 2 ? "/{id}/" + path[2] : path.length > 1 ? "/{id}" : "");
        LocalDateTime now = LocalDateTime.now(clock);
        switch (route) {
            case "GET config":
                return data.getJSONObject("brands");
            case "GET geocode":
                return geocode(query.getOrDefault("q", ""));
            case "GET stores":
                return findStores(query, now);
            case "GET waittimes": {
                JSONObject waits = new JSONObject();
                for (JSONObject store : stores.values()) {
                    if (matchesLocation(store, query.get("location"))) {
                        waits.put(String.valueOf(store.getLong("id")), storeStatus(store, now));
                    }
                }
                return waits;
            }
            case "GET stores/{id}/products":
                return productsJson(store(path[1]));
            case "GET stores/{id}/employees":
                return employeesJson(store(path[1]), now);
            case "GET stores/{id}/waittimes": {
                JSONObject store = store(path[1]);
                Map<Long, LocalDateTime> freeAt = schedule(store, now);
                JSONObject waits = new JSONObject();
                for (Map.Entry<Long, LocalDateTime> free : freeAt.entrySet()) {
                    waits.put(String.valueOf(free.getKey()), minutesBetween(now, free.getValue()));
                }
                return waits;
            }
            case "GET stores/{id}/info": {
                JSONObject store = store(path[1]);
                return new JSONObject().put("wait", storeStatus(store, now)).put("appt", nextAppointment(store, -1, now));
            }
            case "POST stores/{id}/times": {
                JSONObject store = store(path[1]);
                List<Long> products = longs(body.optJSONArray("productIds"));
                int minutes = serviceMinutes(store, products);
                JSONArray times = new JSONArray();
                for (LocalDateTime time : appointmentTimes(store, body.optLong("employeeId", -1), products, minutes, now, 40)) {
                    times.put(time.format(DATE_TIME));
                }
                return times;
            }
            case "PUT stores/{id}/checkins":
                return checkIn(store(path[1]), body, now);
            case "GET checkins/{id}":
                return entryJson(entry(path[1], now), now);
            case "DELETE checkins/{id}": {
                Entry entry = entry(path[1], now);
                checkins.remove(entry.id);
                entry.state = CANCELLED;
                JSONObject answer = entryJson(entry, now);
                schedule(stores.get(entry.storeId), now);
                return answer;
            }
            case "POST checkins/{id}/nearby": {
                Entry entry = entry(path[1], now);
                entry.state = Math.max(entry.state, NEARBY);
                return entryJson(entry, now);
            }
            case "PATCH checkins/{id}": {
                Entry entry = entry(path[1], now);
                if (body.optBoolean("arrived")) {
                    entry.state = Math.max(entry.state, CONFIRMED);
                }
                return entryJson(entry, now);
            }
            default:
                throw new Failure(404, "No such resource: " + method + " /" + String.join("/", path));
        }
    }

    // region stores

    private JSONObject store(String id) throws Failure {
        JSONObject store = stores.get(Long.parseLong(id));
        if (store == null) {
            throw new Failure(404, "Store not found");
        }
        return store;
    }

    private JSONObject brand(JSONObject store) throws JSONException {
        JSONObject brand = data.getJSONObject("brands").optJSONObject(store.getString("brand"));
        return brand != null ? brand : new JSONObject();
    }

    private boolean matchesLocation(JSONObject store, String location) throws JSONException {
        return location == null || location.isEmpty() || location.equalsIgnoreCase(store.getString("brand"))
                || location.equalsIgnoreCase(brand(store).optString("locationType"));
    }

    private boolean offersService(JSONObject store, String filter) throws JSONException {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        JSONArray products = products(store);
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (filter.equalsIgnoreCase(product.optString("category")) || filter.equalsIgnoreCase(product.getString("name"))) {
                return true;
            }
        }
        return false;
    }

    private JSONArray findStores(Map<String, String> query, LocalDateTime now) throws Failure, JSONException {
        if (!query.containsKey("lat") || !query.containsKey("lng")) {
            throw new Failure(400, "lat and lng are required");
        }
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject store : stores.values()) {
            if (matchesLocation(store, query.get("location")) && offersService(store, query.get("filter"))
                    && distanceKm(lat, lng, store.getDouble("latitude"), store.getDouble("longitude")) <= NEAR_KM) {
                found.add(store);
            }
        }
        Map<JSONObject, Double> km = new HashMap<>();
        for (JSONObject store : found) {
            km.put(store, distanceKm(lat, lng, store.getDouble("latitude"), store.getDouble("longitude")));
        }
        found.sort(Comparator.comparing(km::get));
        int max = query.containsKey("max") ? Integer.parseInt(query.get("max")) : 90;
        JSONArray answer = new JSONArray();
        for (JSONObject store : found.subList(0, Math.min(max, found.size()))) {
            answer.put(storeJson(store, now).put("proximity", String.format(Locale.US, "%.1f km", km.get(store))));
        }
        return answer;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The store as StoreParser reads it. */
    private JSONObject storeJson(JSONObject store, LocalDateTime now) throws JSONException {
        JSONObject json = new JSONObject().put("brandName", store.getString("brand"));
        for (String key : new String[] {"name", "latitude", "longitude", "street", "city", "state", "zipCode", "phone"}) {
            json.put(key, store.get(key));
        }
        for (String flag : new String[] {"chooseEmployee", "appointmentBased", "collectMultipleNames", "beforeOpenSameDay",
                "checkInBeforeOpenAllowed", "checkInDisabled", "shouldEncryptCustomers", "inviteEnabled",
                "requireArrivalConfirmationBeforeInvite", "requireMessagingForInvite", "useCustomFields"}) {
            json.put(flag, store.optBoolean(flag));
        }
        int status = storeStatus(store, now);
        LocalDateTime close = todayClose(store, now);
        json.put("number", String.valueOf(store.getLong("id")))
                .put("objectId", idJson(store.getLong("id")))
                .put("street2", store.optString("street2"))
                .put("currentEstimatedWaitTime", status)
                .put("stateFlag", store.optInt("stateFlag"))
                .put("minutesUntilClose", close == null ? -1 : minutesBetween(now, close))
                // StoreParser reads this key as the queue length.
                .put("minutesAfterOpen", waitingCount(store, now))
                .put("maxWaitTimeForDisplay", store.optInt("maxWaitTimeForDisplay", 999))
                .put("minutesUnavailableAfterOpening", store.optInt("minutesUnavailableAfterOpening"))
                .put("minutesUnavailableBeforeClosing", store.optInt("minutesUnavailableBeforeClosing"))
                .put("checkInAllowedNow", status >= 0 && !store.optBoolean("checkInDisabled"))
                .put("nextAppointmentTime", nextAppointment(store, -1, now))
                .put("mapIconOffsetDirection", store.optInt("mapIconOffsetDirection"))
                .put("brandInfo", store.optJSONObject("brandInfo"))
                .put("storeFormFields", store.optJSONArray("storeFormFields"));
        JSONArray hours = new JSONArray();
        for (int day = 1; day <= 7; day++) {
            LocalTime[] open = hours(store, day);
            hours.put(new JSONObject().put("dayOfWeek", day).put("openTime", open[0].format(HOUR))
                    .put("closeTime", open[1].format(HOUR)));
        }
        return json.put("hours", hours);
    }

    private static JSONObject idJson(long id) throws JSONException {
        return new JSONObject().put("idSnapshot", new JSONObject().put("id", id));
    }

    /** Opening and closing time for an ISO day (Monday = 1); equal times mean open all day. */
    private static LocalTime[] hours(JSONObject store, int isoDay) throws JSONException {
        String[] range = store.getJSONArray("hours").getString(isoDay - 1).split("-");
        return new LocalTime[] {LocalTime.parse(range[0]), LocalTime.parse(range[1])};
    }

    /** The [open, close) span of the given date. */
    private static LocalDateTime[] openSpan(JSONObject store, LocalDateTime day) throws JSONException {
        LocalTime[] open = hours(store, day.getDayOfWeek().getValue());
        LocalDateTime from = day.toLocalDate().atTime(open[0]);
        LocalDateTime to = day.toLocalDate().atTime(open[1]);
        return new LocalDateTime[] {from, to.isAfter(from) ? to : to.plusDays(1)};
    }

    /** Today's closing time when the store is open now (a day ahead when open all day), otherwise null. */
    private static LocalDateTime todayClose(JSONObject store, LocalDateTime now) throws JSONException {
        LocalTime[] open = hours(store, now.getDayOfWeek().getValue());
        if (open[0].equals(open[1])) {
            return now.plusDays(1);
        }
        LocalDateTime[] span = openSpan(store, now);
        return !now.isBefore(span[0]) && now.isBefore(span[1]) ? span[1] : null;
    }

    /**
     * The wait in minutes for the next available employee, or a negative status code: the store's
     * own state (coming soon, lunch break, ...), closed, closing soon, list full, or a wait past
     * closing time. Appointment stores give 0 while they have free times.
     */
    private int storeStatus(JSONObject store, LocalDateTime now) throws JSONException {
        if (store.optInt("stateFlag") != 0) {
            return store.getInt("stateFlag");
        }
        Map<Long, LocalDateTime> freeAt = schedule(store, now);
        if (store.optBoolean("appointmentBased")) {
            return nextAppointment(store, -1, now).isEmpty() ? NO_TIMES : 0;
        }
        LocalDateTime close = todayClose(store, now);
        if (close == null) {
            return CLOSED;
        }
        if (minutesBetween(now, close) <= store.optInt("minutesUnavailableBeforeClosing")) {
            return CLOSING_SOON;
        }
        if (waitingCount(store, now) >= store.optInt("maxQueue", 30)) {
            return LIST_FULL;
        }
        LocalDateTime next = freeAt.values().stream().min(Comparator.naturalOrder()).orElse(now);
        return next.isAfter(close) ? PAST_CLOSING : minutesBetween(now, next);
    }

    private static int minutesBetween(LocalDateTime from, LocalDateTime to) {
        return (int) Math.max(0, (Duration.between(from, to).getSeconds() + 59) / 60);
    }

    // endregion
    // region services and staff

    private JSONArray products(JSONObject store) throws JSONException {
        JSONArray all = data.getJSONObject("products").getJSONArray(store.getString("brand"));
        JSONArray offered = store.optJSONArray("productIds");
        if (offered == null) {
            return all;
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (longs(offered).contains(all.getJSONObject(i).getLong("id"))) {
                products.put(all.getJSONObject(i));
            }
        }
        return products;
    }

    private JSONArray productsJson(JSONObject store) throws JSONException {
        JSONArray products = products(store);
        JSONArray answer = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            JSONObject info = product.optJSONObject("productInfo");
            answer.put(new JSONObject().put("objectId", idJson(product.getLong("id")))
                    .put("name", product.getString("name")).put("primary", product.optBoolean("primary"))
                    .put("productInfo", info == null ? null : info.toString()));
        }
        return answer;
    }

    private JSONArray employeesJson(JSONObject store, LocalDateTime now) throws JSONException {
        JSONArray employees = store.optJSONArray("employees");
        JSONArray answer = new JSONArray();
        for (int i = 0; employees != null && i < employees.length(); i++) {
            answer.put(employeeJson(store, employees.getJSONObject(i), now));
        }
        return answer;
    }

    /** An employee as Customer.fromJson reads it; checkedIn = at work now. */
    private JSONObject employeeJson(JSONObject store, JSONObject employee, LocalDateTime now) throws JSONException {
        return new JSONObject().put("objectId", idJson(employee.getLong("id")))
                .put("firstName", employee.getString("firstName")).put("lastName", employee.getString("lastName"))
                .put("active", employee.optBoolean("active", true)).put("deleted", employee.optBoolean("deleted")).put("checkedIn", todayClose(store, now) != null)
                .put("productIds", employee.getJSONArray("productIds"))
                .put("nextAppointmentTime", nextAppointment(store, employee.getLong("id"), now));
    }

    private JSONObject employee(JSONObject store, long id) throws JSONException {
        JSONArray employees = store.optJSONArray("employees");
        for (int i = 0; employees != null && i < employees.length(); i++) {
            if (employees.getJSONObject(i).getLong("id") == id) {
                return employees.getJSONObject(i);
            }
        }
        return null;
    }

    /** Ids of the employees who can give every one of the services (0 stands for a store without staff). */
    private List<Long> staffFor(JSONObject store, long requested, List<Long> productIds) throws JSONException {
        List<Long> staff = new ArrayList<>();
        JSONArray employees = store.optJSONArray("employees");
        for (int i = 0; employees != null && i < employees.length(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            if ((requested <= 0 || employee.getLong("id") == requested)
                    && longs(employee.getJSONArray("productIds")).containsAll(productIds)) {
                staff.add(employee.getLong("id"));
            }
        }
        if (staff.isEmpty() && (employees == null || employees.length() == 0)) {
            staff.add(0L);
        }
        return staff;
    }

    private int serviceMinutes(JSONObject store, List<Long> productIds) throws JSONException {
        JSONArray products = products(store);
        int minutes = 0;
        for (int i = 0; i < products.length(); i++) {
            if (productIds.contains(products.getJSONObject(i).getLong("id"))) {
                minutes += products.getJSONObject(i).optInt("minutes", 20);
            }
        }
        return minutes > 0 ? minutes : store.optInt("defaultMinutes", 20);
    }

    private static List<Long> longs(JSONArray array) throws JSONException {
        List<Long> values = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.getLong(i));
        }
        return values;
    }

    // endregion
    // region queues and appointments

    private List<Entry> queue(long storeId) {
        List<Entry> queue = new ArrayList<>();
        for (Entry entry : checkins.values()) {
            if (entry.storeId == storeId) {
                queue.add(entry);
            }
        }
        return queue;
    }

    /**
     * Places every guest of the store: started guests keep their employee and start, finished ones
     * leave the queue, and the others, in check-in order, get the employee free first (their own
     * when they asked for one). Appointments start at their time. Returns when each employee is
     * free again.
     */
    private Map<Long, LocalDateTime> schedule(JSONObject store, LocalDateTime now) throws JSONException {
        Map<Long, LocalDateTime> freeAt = new LinkedHashMap<>();
        for (long id : staffFor(store, -1, new ArrayList<>())) {
            freeAt.put(id, now);
        }
        List<Entry> waiting = new ArrayList<>();
        for (Entry entry : queue(store.getLong("id"))) {
            if (entry.start != null && !entry.start.plusMinutes(entry.minutes).isAfter(now)) {
                checkins.remove(entry.id);
            } else if (entry.start != null && !entry.start.isAfter(now) || entry.appointment != null) {
                freeAt.merge(entry.servedBy, entry.start.plusMinutes(entry.minutes), (a, b) -> a.isAfter(b) ? a : b);
            } else {
                waiting.add(entry);
            }
        }
        for (Entry entry : waiting) {
            long best = -1;
            for (long id : staffFor(store, entry.employeeId, entry.productIds)) {
                if (best < 0 || freeAt.getOrDefault(id, now).isBefore(freeAt.getOrDefault(best, now))) {
                    best = id;
                }
            }
            entry.servedBy = Math.max(best, 0);
            entry.start = freeAt.getOrDefault(entry.servedBy, now);
            freeAt.put(entry.servedBy, entry.start.plusMinutes(entry.minutes));
        }
        return freeAt;
    }

    private int waitingCount(JSONObject store, LocalDateTime now) throws JSONException {
        schedule(store, now);
        int count = 0;
        for (Entry entry : queue(store.getLong("id"))) {
            if (entry.start.isAfter(now)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Free appointment times over the next week: every slot within the store's hours after now
     * where the requested employee (or, with -1, anyone giving the services) has the whole service
     * time free.
     */
    private List<LocalDateTime> appointmentTimes(JSONObject store, long employeeId, List<Long> productIds, int minutes,
            LocalDateTime now, int max) throws JSONException {
        List<LocalDateTime> times = new ArrayList<>();
        int step = store.optInt("slotMinutes", 15);
        List<Long> staff = staffFor(store, employeeId, productIds);
        for (int day = 0; day < 7 && times.size() < max; day++) {
            LocalDateTime[] span = openSpan(store, now.plusDays(day));
            for (LocalDateTime t = span[0]; !t.plusMinutes(minutes).isAfter(span[1]) && times.size() < max;
                    t = t.plusMinutes(step)) {
                if (t.isAfter(now) && freeEmployee(store, staff, t, minutes) >= 0) {
                    times.add(t);
                }
            }
        }
        return times;
    }

    /** The first free appointment time of an appointment store ("" when none or not such a store). */
    private String nextAppointment(JSONObject store, long employeeId, LocalDateTime now) throws JSONException {
        List<LocalDateTime> next = store.optBoolean("appointmentBased")
                ? appointmentTimes(store, employeeId, new ArrayList<>(), store.optInt("defaultMinutes", 20), now, 1)
                : new ArrayList<>();
        return next.isEmpty() ? "" : next.get(0).format(DATE_TIME);
    }

    /** The first of the staff with no guest between time and time + minutes, or -1. */
    private long freeEmployee(JSONObject store, List<Long> staff, LocalDateTime time, int minutes) throws JSONException {
        for (long id : staff) {
            boolean free = true;
            for (Entry entry : queue(store.getLong("id"))) {
                if (entry.servedBy == id && entry.start != null && entry.start.isBefore(time.plusMinutes(minutes))
                        && entry.start.plusMinutes(entry.minutes).isAfter(time)) {
                    free = false;
                }
            }
            if (free) {
                return id;
            }
        }
        return -1;
    }

    private JSONObject checkIn(JSONObject store, JSONObject body, LocalDateTime now) throws Failure, JSONException {
        if (store.optBoolean("checkInDisabled") || store.optInt("stateFlag") != 0) {
            throw new Failure(403, "Online check-in is not available at this location");
        }
        Entry entry = new Entry();
        entry.storeId = store.getLong("id");
        entry.employeeId = body.optLong("employeeId", -1);
        if (entry.employeeId > 0 && employee(store, entry.employeeId) == null) {
            throw new Failure(400, "Unknown employee");
        }
        entry.productIds = longs(body.optJSONArray("productIds"));
        JSONObject form = body.optJSONObject("form") != null ? body.getJSONObject("form") : new JSONObject();
        int party = Math.max(1, form.optInt("guests", form.optInt("numberOfCustomers", 1)));
        entry.minutes = serviceMinutes(store, entry.productIds) * party;
        entry.name = (form.optString("name") + " " + form.optString("lastName")).trim();
        if (store.optBoolean("appointmentBased")) {
            String time = body.optString("appointmentTime");
            entry.appointment = time.isEmpty() ? null : LocalDateTime.parse(time, DATE_TIME);
            long free = entry.appointment == null ? -1
                    : freeEmployee(store, staffFor(store, entry.employeeId, entry.productIds), entry.appointment, entry.minutes);
            if (free < 0 || !entry.appointment.isAfter(now)) {
                throw new Failure(409, "That appointment time is no longer available");
            }
            entry.servedBy = free;
            entry.start = entry.appointment;
        } else {
            if (staffFor(store, entry.employeeId, entry.productIds).isEmpty()) {
                throw new Failure(409, "No one here offers that service");
            }
            int status = storeStatus(store, now);
            if (status < 0) {
                throw new Failure(409, status == CLOSED ? "The store is closed"
                        : status == CLOSING_SOON ? "The store is closing soon" : "The wait list is full");
            }
        }
        entry.id = nextCheckInId++;
        checkins.put(entry.id, entry);
        schedule(store, now);
        return entryJson(entry, now);
    }

    private Entry entry(String id, LocalDateTime now) throws Failure, JSONException {
        Entry entry = checkins.get(Long.parseLong(id));
        if (entry != null) {
            schedule(stores.get(entry.storeId), now);
        }
        if (entry == null || !checkins.containsKey(entry.id)) {
            throw new Failure(404, "Check-in not found");
        }
        return entry;
    }

    /**
     * A check-in and its place in the queue: status (QueueState ordinal), estimated wait,
     * appointment time and whether the guest, with no one ahead, has been told they are next.
     */
    private JSONObject entryJson(Entry entry, LocalDateTime now) throws JSONException {
        JSONObject store = stores.get(entry.storeId);
        int ahead = 0;
        for (Entry other : queue(entry.storeId)) {
            if (other.id != entry.id && other.start.isAfter(now) && other.start.isBefore(entry.start)) {
                ahead++;
            }
        }
        boolean started = entry.state != CANCELLED && !entry.start.isAfter(now);
        // The guest next in line is told once their turn is at most five minutes away, and invited
        // in where the store invites (after confirming arrival, where it asks for that).
        boolean notified = entry.state != CANCELLED && ahead == 0 && minutesBetween(now, entry.start) <= 5;
        int state = started ? SERVING : entry.state;
        if (notified && !started && store.optBoolean("inviteEnabled")
                && (!store.optBoolean("requireArrivalConfirmationBeforeInvite") || entry.state >= CONFIRMED)) {
            state = INVITED;
        }
        JSONObject employee = employee(store, entry.employeeId);
        return new JSONObject().put("objectId", idJson(entry.id)).put("storeId", entry.storeId)
                .put("name", entry.name).put("status", state).put("notified", notified)
                .put("estimatedWaitMinutes", minutesBetween(now, entry.start))
                .put("appointmentTime", entry.appointment == null ? "" : entry.appointment.format(DATE_TIME))
                .put("requestedEmployee", employee == null ? null : employeeJson(store, employee, now));
    }

    // endregion

    /**
     * Places and store addresses matching the text, best first: an exact match, then names found
     * whole in the text (the longest first), then names holding every word of the text.
     */
    private JSONArray geocode(String text) throws JSONException {
        String wanted = normalize(text);
        List<Object[]> matches = new ArrayList<>();
        List<JSONObject> places = new ArrayList<>();
        JSONArray known = data.getJSONArray("places");
        for (int i = 0; i < known.length(); i++) {
            places.add(known.getJSONObject(i));
        }
        for (JSONObject store : stores.values()) {
            for (String name : new String[] {store.getString("street") + ", " + store.getString("city"), store.getString("zipCode")}) {
                places.add(new JSONObject().put("name", name).put("latitude", store.get("latitude"))
                        .put("longitude", store.get("longitude")));
            }
        }
        for (JSONObject place : places) {
            String name = place.getString("name");
            int score = 0;
            for (String key : new String[] {normalize(name), normalize(name.split(",")[0])}) {
                if (wanted.replace(" ", "").equals(key.replace(" ", ""))) {
                    score = Math.max(score, 3000 + key.length());
                } else if ((" " + wanted + " ").contains(" " + key + " ")) {
                    score = Math.max(score, 2000 + key.length());
                } else if (!wanted.isEmpty() && (" " + key + " ").contains(" " + wanted + " ")) {
                    score = Math.max(score, 1000);
                }
            }
            if (score > 0) {
                matches.add(new Object[] {score, place});
            }
        }
        matches.sort((a, b) -> (Integer) b[0] - (Integer) a[0]);
        JSONArray answer = new JSONArray();
        for (Object[] match : matches.subList(0, Math.min(5, matches.size()))) {
            JSONObject place = (JSONObject) match[1];
            answer.put(new JSONObject().put("address", place.getString("name"))
                    .put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude")));
        }
        return answer;
    }

    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }
}
