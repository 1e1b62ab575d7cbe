// Stands in for the app's web backend (www.<U>.appspot.com, <U>.appspot.com, www-dot-<U>.appspot.com and the
// *.example hosts), which can't be had: a small in-memory server on 127.0.0.1 (http and https) that keeps
// accounts and farm records per farmer and answers each endpoint the app calls, from what it stored. New
// accounts start on a 14-day trial; the subscription check answers from the payments stored, and nothing here
// stores one (M-Pesa requests are accepted and never confirmed), vouchers and licence keys are refused.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend {
    private static final Gson GSON = new Gson();
    private static final int TRIAL_DAYS = 14;
    private static final String[] PACKAGES = {"BASIC", "SILVER", "GOLD"};
    private static final int[] PRICES = {500, 1000, 1500};
    /** Module title, description, the first package (index) that includes it. */
    private static final String[][] MODULES = {
            {"EVENTS", "News, events and training", "0"},
            {"VENDORS", "Vendors and cooperatives", "0"},
            {"UPLOAD PHOTOS", "Photos of cows and forum posts", "1"},
            {"EXPERTS", "Requests to experts and vets", "1"},
            {"BUY/SELL COWS", "Buying and selling cows", "1"},
            {"LOANS", "Dairy loans", "2"},
            {"INSURANCE", "Livestock insurance", "2"}};
    private static final String[] USER_FIELDS = {"code", "tel", "box_code", "county", "id_no", "last_name", "po_box",
            "first_name", "middle_name", "location", "latitude", "longitude", "user_name", "email", "farm", "farm_name",
            "date", "group", "password", "town", "mobile", "gender", "residence", "selected_package"};

    private static final Records RECORDS = new Records();
    /** farmerID -> account fields. */
    private static final Map<String, Map<String, String>> ACCOUNTS = new LinkedHashMap<>();
    /** What the app posts outside the record tables, by kind then farmer: orders, loans, requests... */
    private static final Map<String, Map<String, List<Map<String, String>>>> POSTS = new HashMap<>();
    /**
     * Lists published for every farmer (news, events, experts, organisations, the dairy feeds catalog "feeds" with each
     * feed's "constituents"...); nothing in the app adds to them.
     */
    private static final Map<String, JsonArray> LISTS = new HashMap<>();
    /** farmerID -> ids of the events the farmer registered for. */
    private static final Map<String, Set<String>> EVENTS = new HashMap<>();
    private static long nextFarmer = 4800000000000001L, nextPost = 1;
    private static boolean started;

    private Backend() {
    }

    public static synchronized void start() {
        if (started) return;
        try {
            InetAddress local = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.getInteger("backend.httpPort", 80)), 0);
            serve(http);
            String store = System.getProperty("backend.keystore");
            if (store != null && !store.isEmpty()) {
                char[] pw = System.getProperty("backend.keystorePassword", "").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), null, null);
                ctx.createSSLEngine();
                HttpsServer https = HttpsServer.create(new InetSocketAddress(local, Integer.getInteger("backend.httpsPort", 443)), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ctx));
                serve(https);
            }
            started = true;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend listening on 127.0.0.1:" + Integer.getInteger("backend.httpPort", 80));
        new CountDownLatch(1).await();
    }

    private static void serve(HttpServer server) {
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json", body;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            Object reply = route(path, params(ex));
            if (reply == null) {
                status = 404;
                body = "{\"success\":0,\"message\":\"Not found\"}";
            } else if (reply instanceof String) {
                type = "text/html";
                body = (String) reply;
            } else body = reply.toString();
        } catch (RuntimeException e) {
            status = 500;
            body = error(e.toString()).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Query string and body (form-encoded or a JSON object); a repeated name keeps its first non-empty value. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(type);
        Charset cs = m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        String text = new String(ex.getRequestBody().readAllBytes(), cs).trim();
        if (text.startsWith("{")) {
            try {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet())
                    if (!e.getValue().isJsonNull())
                        put(p, e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                return p;
            } catch (RuntimeException ignored) {
            }
        }
        form(text, cs, p);
        return p;
    }

    private static void form(String s, Charset cs, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            put(p, URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), cs));
        }
    }

    private static void put(Map<String, String> p, String k, String v) {
        if (!p.containsKey(k) || p.get(k).isEmpty()) p.put(k, v);
    }

    static synchronized Object route(String path, Map<String, String> p) {
        String farmer = p.getOrDefault("farmerID", "");
        if (path.startsWith("/dairy/") || path.equals("/farmersDailyFeedingData")) {
            Records.Kind k = Records.uploadKind(path);
            if (k == null) return null;
            return farmer.isEmpty() ? error("farmerID is required") : RECORDS.upload(k, farmer, p);
        }
        if (Records.isDownload(path)) {
            JsonObject r = RECORDS.download(path, farmer, p);
            if (path.equals("/android_dairy_feeds_catalog")) RECORDS.catalog(farmer, r.getAsJsonArray("stock_data"), listOf("feeds"));
            return r;
        }
        if (path.startsWith("/android_kpi_")) return RECORDS.kpi(path.substring(13), farmer);
        switch (path) {
            case "/admin/signup_farmer": return signUp(p);
            case "/android_validate_user": return validate(p);
            case "/change_user_password": {
                Map<String, String> a = ACCOUNTS.get(farmer);
                if (a == null || p.getOrDefault("password", "").isEmpty()) return error("Failed");
                a.put("password", p.get("password").toUpperCase());
                return ok("Password changed");
            }
            case "/android_recover_access_details": {
                Map<String, String> a = find(p.get("mobile"), p.get("email"));
                if (a == null) return error("User not found");
                Map<String, String> sms = new LinkedHashMap<>();
                sms.put("to", a.get("mobile"));
                sms.put("text", "Your login details: mobile " + a.get("mobile") + ", password " + a.get("password"));
                store("sms", a.get("farmerID"), sms);
                JsonObject r = ok("Your access details will be sent by SMS");
                r.add("user_data", array(user(a)));
                return r;
            }
            case "/android_read_users_account": return error("Invalid key");
            case "/android_check_farmer_subscriptions": {
                Map<String, String> a = ACCOUNTS.get(farmer);
                LocalDate now = LocalDate.now();
                JsonArray payments = new JsonArray();
                double paid = 0;
                for (Map<String, String> s : posts("payments", farmer)) {
                    if (!(now.getMonthValue() + "/" + now.getYear()).equals(s.get("month_paid") + "/" + s.get("year_paid"))) continue;
                    JsonObject o = new JsonObject();
                    for (String f : new String[]{"month_paid", "year_paid", "paid_by", "transaction_no"}) o.addProperty(f, s.get(f));
                    o.addProperty("amount", Records.num(s.get("amount")));
                    o.addProperty("row_id", s.get("_id"));
                    payments.add(o);
                    paid += Records.num(s.get("amount"));
                }
                int bill = a == null ? 0 : price(a.get("selected_package"));
                JsonObject r = a == null ? error("Unknown farmer") : ok(paid >= bill ? "Paid" : "Payment incomplete");
                r.addProperty("payment_status", a != null && paid >= bill ? "Complete" : "Incomplete");
                r.addProperty("bill", bill);
                r.addProperty("amount_paid", paid);
                r.add("payments_data", payments);
                return r;
            }
            case "/android_smartcow_packages": {
                JsonObject r = ok(null);
                JsonArray a = new JsonArray();
                for (String name : PACKAGES) a.add(packageData(name));
                r.add("packages_data", a);
                return r;
            }
            case "/android_upgrade_farmer_package": {
                Map<String, String> a = ACCOUNTS.get(farmer);
                String name = p.getOrDefault("package", "").toUpperCase(Locale.ROOT);
                if (a == null || price(name) == 0) return error("Failed to upgrade");
                a.put("selected_package", name);
                JsonObject r = ok("Package changed to " + name);
                r.add("packages_data", packageData(name));
                r.add("payments_data", new JsonArray());
                r.addProperty("bill", price(name));
                r.addProperty("amount_paid", 0);
                return r;
            }
            case "/android_deletions": return RECORDS.delete(farmer, p);
            case "/android_dairy_feeds_constituents": {
                JsonObject feed = find(listOf("feeds"), "row_id", p.getOrDefault("feedID", ""));
                JsonObject r = feed == null ? error("No such feed") : ok(null), o = new JsonObject();
                JsonArray a = new JsonArray();
                if (feed != null) {
                    o.addProperty("row_id", str(feed, "row_id"));
                    o.addProperty("item", str(feed, "item_name"));
                    if (feed.get("constituents") instanceof JsonObject)
                        for (Map.Entry<String, JsonElement> e : feed.getAsJsonObject("constituents").entrySet()) o.add(e.getKey(), e.getValue());
                    a.add(o);
                }
                r.add("feeds_data", a);
                return r;
            }
            case "/android_check_historical_data": return RECORDS.history(farmer);
            case "/android_help": return list("help_data", LISTS.get("help"));
            case "/android_chain_experts": return list("experts_data", LISTS.get("experts"));
            case "/android_chain_news": return list("news_data", LISTS.get("news"));
            case "/android_youtube_videos": return list("videosdata", LISTS.get("videos"));
            case "/android_get_loan_information_topics": return list("topics", LISTS.get("loan_topics"));
            case "/android_read_messages": return error("No messages");
            case "/android_farmers_events": {
                JsonArray events = new JsonArray();
                for (JsonElement e : listOf("events")) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("isRegistered", EVENTS.getOrDefault(farmer, Set.of()).contains(str(o, "id")));
                    events.add(o);
                }
                JsonObject r = list("eventsdata", events);
                r.add("events_data", events);
                return r;
            }
            case "/eventConfirmationsData": {
                String event = p.getOrDefault("eventID", ""), response = p.getOrDefault("response", "");
                if (farmer.isEmpty() || event.isEmpty() || response.isEmpty()) return error("Failed to update");
                Set<String> mine = EVENTS.computeIfAbsent(farmer, f -> new HashSet<>());
                if (response.equals("UNREGISTER")) mine.remove(event);
                else mine.add(event);
                store("event_confirmations", farmer, p);
                return ok("Updated");
            }
            case "/android_organizations": {
                String vendor = p.getOrDefault("row_id", "");
                if (vendor.isEmpty()) {
                    String category = p.getOrDefault("category", "");
                    JsonArray a = new JsonArray();
                    for (JsonElement e : listOf("organizations"))
                        if (category.isEmpty() || category.equals("ALL") || category.equalsIgnoreCase(str(e, "category"))) a.add(e);
                    return list("organizations_list", a);
                }
                JsonObject r = list("field_agents", of("field_agents", vendor));
                r.add("orders_data", vendorOrders(farmer, vendor));
                r.add("catalog_data", of("catalog", vendor));
                r.add("distributors_data", of("distributors", vendor));
                r.add("news_data", of("news", vendor));
                r.add("eventsdata", of("events", vendor));
                return r;
            }
            case "/android_chain_cooperatives": {
                String co = Records.first(p.get("cooperative_id"), p.get("row_id"));
                if (co.isEmpty()) return list("cooperatives_list", LISTS.get("cooperatives"));
                JsonObject r = list("milk_data", of("cooperative_milk", co));
                r.add("orders_data", vendorOrders(farmer, co));
                r.add("payments_data", of("cooperative_payments", co));
                r.add("catalog_data", of("catalog", co));
                return r;
            }
            case "/android_vendors_catalog": {
                JsonObject r = list("catalog_data", of("catalog", p.getOrDefault("row_id", "")));
                r.add("semen_catalog_list", of("semen_catalog", p.getOrDefault("row_id", "")));
                return r;
            }
            case "/android_farmers_orders_to_vendors": return list("orders_data", vendorOrders(farmer, p.getOrDefault("row_id", "")));
            case "/android_chain_search_item": {
                String item = p.getOrDefault("item", "").toLowerCase(Locale.ROOT), category = p.getOrDefault("category", "");
                JsonArray a = new JsonArray();
                for (JsonElement e : listOf("catalog"))
                    if (str(e, "item_name").toLowerCase(Locale.ROOT).contains(item) && (category.isEmpty() || category.equalsIgnoreCase(str(e, "category"))))
                        a.add(e);
                return list("items_list", a);
            }
            case "/chainProductSalesData": {
                if (farmer.isEmpty() || p.getOrDefault("item_id", "").isEmpty()) return error("Incomplete order");
                return ok(null, "id", store("orders", farmer, p));
            }
            case "/android_farmer_orders_history": {
                JsonArray a = new JsonArray();
                for (Map<String, String> o : posts("orders", farmer)) {
                    JsonObject c = new JsonObject();
                    JsonObject item = find(listOf("catalog"), "row_id", o.get("item_id"));
                    c.addProperty("item_id", o.get("item_id"));
                    c.addProperty("date", o.getOrDefault("date", ""));
                    c.addProperty("quantity", Records.num(o.get("quantity")));
                    c.addProperty("unit_price", Records.num(o.get("unit_price")));
                    c.addProperty("payment_mode", o.getOrDefault("payment_mode", ""));
                    c.addProperty("order_no", o.getOrDefault("order_no", ""));
                    c.addProperty("item_name", Records.first(o.get("item_name"), str(item, "item_name"), o.get("item_id")));
                    c.addProperty("category", str(item, "category"));
                    c.addProperty("unit", str(item, "unit"));
                    c.addProperty("status", o.get("status"));
                    c.addProperty("vendor", str(find(listOf("organizations"), "row_id", o.get("outlet_id")), "company"));
                    c.addProperty("organization_id", o.getOrDefault("outlet_id", ""));
                    a.add(c);
                }
                return list("sales_orders_list", a);
            }
            case "/inukaCustomersData": return application("loans", farmer, p);
            case "/android_farmers_insurance_applications": return application("insurance", farmer, p);
            case "/checkIfFarmerHasLoanApplication": {
                JsonArray a = new JsonArray();
                List<Map<String, String>> loans = posts("loans", farmer);
                for (int i = loans.size() - 1; i >= 0; i--) {
                    JsonObject l = new JsonObject();
                    l.addProperty("loan_type", loans.get(i).getOrDefault("loan_type", ""));
                    l.addProperty("status", loans.get(i).get("status"));
                    l.addProperty("date", loans.get(i).get("applied"));
                    l.addProperty("amount", Records.num(loans.get(i).get("amount")));
                    a.add(l);
                }
                return list("loandata", a);
            }
            case "/android_get_loan_information": {
                StringBuilder html = new StringBuilder();
                if ("true".equals(p.get("terms"))) html.append("<h3>Loan terms</h3><p>No loan terms have been published.</p>");
                html.append("<h3>Your loan applications</h3>");
                List<Map<String, String>> loans = posts("loans", farmer);
                if (loans.isEmpty()) html.append("<p>None yet.</p>");
                for (Map<String, String> l : loans)
                    html.append("<p>").append(esc(l.getOrDefault("loan_type", ""))).append(": KES ").append(esc(l.getOrDefault("amount", "")))
                            .append(" over ").append(esc(l.getOrDefault("repayment", ""))).append(" months, applied ").append(l.get("applied"))
                            .append(", ").append(l.get("status")).append("</p>");
                return html.toString();
            }
            case "/inukaLoanInquiriesData": {
                if (farmer.isEmpty() || p.getOrDefault("question", "").isEmpty()) return error("Failed");
                store("inquiries", farmer, p);
                JsonObject r = new JsonObject();
                r.addProperty("success", 0);
                r.addProperty("message", "Sent");
                return r;
            }
            case "/expertsServiceRequestsData": return application("service_requests", farmer, p);
            case "/android_expert_monitor_records": return application("monitor_requests", farmer, p);
            case "/sendChatNotificationToExpert": return application("chat_notifications", farmer, p);
            case "/android_farmers_service_request_history": {
                JsonArray a = new JsonArray();
                Map<String, String> me = ACCOUNTS.getOrDefault(farmer, Map.of());
                for (Map<String, String> s : posts("service_requests", farmer)) {
                    JsonObject o = new JsonObject();
                    o.add("farmerID", id(farmer));
                    o.addProperty("expert", str(find(listOf("experts"), "expertID", s.get("expertID")), "name"));
                    o.addProperty("service", s.getOrDefault("service", ""));
                    o.add("expertID", id(s.getOrDefault("expertID", "")));
                    o.addProperty("payment_mode", s.getOrDefault("payment_mode", ""));
                    o.addProperty("farmer", me.getOrDefault("user_name", ""));
                    o.addProperty("date", s.getOrDefault("date", ""));
                    a.add(o);
                }
                return list("servicesdata", a);
            }
            case "/add_farmer_voucher_code": return error("Invalid voucher code");
            case "/oauth/v1/generate": {
                JsonObject r = new JsonObject();
                // Unlike the M-Pesa API, which grants a token only for a consumer key and secret
                // sent as Basic authorization, any request here gets a fresh random token;
                // expires_in is the same text "3599" that the API returns.
                r.addProperty("access_token", Long.toHexString(Double.doubleToLongBits(Math.random())));
                r.addProperty("expires_in", "3599");
                return r;
            }
            case "/mpesa/stkpush/v1/processrequest": {
                // Only Amount and PhoneNumber are checked, where the M-Pesa API also requires a
                // bearer token and fields such as BusinessShortCode, Password, Timestamp and
                // CallBackURL; a bad request here gets this server's success 0 reply with HTTP 200
                // rather than the API's errorCode and errorMessage.
                if (p.getOrDefault("Amount", "").isEmpty() || p.getOrDefault("PhoneNumber", "").isEmpty()) return error("Invalid request");
                String checkout = "ws_CO_" + store("mpesa", "all", p);
                JsonObject r = new JsonObject();
                r.addProperty("MerchantRequestID", "MR_" + checkout.substring(6));
                r.addProperty("CheckoutRequestID", checkout);
                r.addProperty("ResponseCode", "0");
                r.addProperty("ResponseDescription", "Success. Request accepted for processing");
                r.addProperty("CustomerMessage", "Success. Request accepted for processing");
                return r;
            }
            case "/mpesa/stkpushquery/v1/query": {
                String checkout = p.getOrDefault("CheckoutRequestID", "");
                JsonObject r = new JsonObject();
                // A known request answers ResultCode 4999 on every query, while the M-Pesa API
                // moves on to a final code such as 0 for a completed payment; an unknown id gets
                // ResponseCode 1 here instead of the API's errorCode and errorMessage reply, and
                // no token or Password is checked.
                boolean known = posts("mpesa", "all").stream().anyMatch(m -> checkout.equals("ws_CO_" + m.get("_id")));
                r.addProperty("ResponseCode", known ? "0" : "1");
                r.addProperty("CheckoutRequestID", checkout);
                r.addProperty("ResultCode", known ? "4999" : "1");
                r.addProperty("ResultDesc", known ? "The transaction is still under processing" : "Unknown request");
                return r;
            }
            default: return null;
        }
    }

    // ---- accounts ----
    // Passwords are kept upper-cased, and a given one is upper-cased before it is compared, as the app tells the
    // farmer (RequestAccount, SignIn).

    private static JsonObject signUp(Map<String, String> p) {
        String mobile = p.getOrDefault("mobile", "").trim(), password = p.getOrDefault("password", "").toUpperCase();
        String first = p.getOrDefault("first_name", "").trim(), second = p.getOrDefault("second_name", "").trim();
        if (phone(mobile).isEmpty() || password.isEmpty() || first.isEmpty()) return error("Mobile, password and name are required");
        Map<String, String> a = find(mobile, null);
        if (a != null) {
            if (!password.equals(a.get("password"))) return error("An account with this mobile number already exists");
            JsonObject r = user(a);
            r.addProperty("success", 2);
            r.addProperty("message", "Account already exists");
            r.add("packages_data", packageData(a.get("selected_package")));
            return r;
        }
        a = new LinkedHashMap<>();
        String farmer = String.valueOf(nextFarmer++);
        for (String f : USER_FIELDS) a.put(f, p.getOrDefault(f, "").trim());
        LocalDate today = LocalDate.now();
        a.put("farmerID", farmer);
        a.put("mobile", mobile);
        a.put("password", password);
        a.put("first_name", first);
        a.put("middle_name", second);
        a.put("last_name", second);
        a.put("user_name", (first + " " + second).trim());
        a.put("farm_name", a.get("farm"));
        a.put("code", String.format("%06d", ACCOUNTS.size() + 1));
        a.put("date", today.getDayOfMonth() + "/" + today.getMonthValue() + "/" + today.getYear());
        a.put("selected_package", PACKAGES[0]);
        a.put("remarks", p.getOrDefault("remarks", ""));
        ACCOUNTS.put(farmer, a);
        JsonObject r = user(a);
        r.addProperty("success", 1);
        r.addProperty("message", "Account created");
        r.add("packages_data", packageData(a.get("selected_package")));
        return r;
    }

    private static JsonObject validate(Map<String, String> p) {
        Map<String, String> a = find(p.get("mobile"), p.get("email"));
        JsonObject r;
        if (a == null) {
            r = error("User not found");
            r.addProperty("status_code", 404);
        } else if (p.getOrDefault("password", "").isEmpty() || !p.get("password").toUpperCase().equals(a.get("password"))) {
            r = error("Incorrect password");
            r.addProperty("status_code", 400);
        } else {
            r = ok("Signed in");
            r.addProperty("status_code", 100);
            r.add("user_data", array(user(a)));
            r.add("packages_data", packageData(a.get("selected_package")));
        }
        return r;
    }

    private static Map<String, String> find(String mobile, String email) {
        String phone = phone(mobile);
        for (Map<String, String> a : ACCOUNTS.values())
            if (!phone.isEmpty() && phone.equals(phone(a.get("mobile")))
                    || email != null && !email.trim().isEmpty() && email.trim().equalsIgnoreCase(a.get("email"))) return a;
        return null;
    }

    /** Digits of a Kenyan phone number in the 0-prefixed form: +254 712 345678, 254712345678, 712345678 -> 0712345678. */
    private static String phone(String s) {
        String d = s == null ? "" : s.replaceAll("\\D", "");
        if (d.startsWith("254") && d.length() == 12) return "0" + d.substring(3);
        return d.length() == 9 ? "0" + d : d;
    }

    /** The user record as the app reads it; the trial ends 14 days after the sign-up date. */
    private static JsonObject user(Map<String, String> a) {
        JsonObject u = new JsonObject();
        u.addProperty("farmerID", Long.parseLong(a.get("farmerID")));
        for (String f : USER_FIELDS) u.addProperty(f, a.getOrDefault(f, ""));
        LocalDate since = Records.date(a.get("date"));
        boolean trial = since != null && ChronoUnit.DAYS.between(since, LocalDate.now()) <= TRIAL_DAYS;
        u.addProperty("category", trial ? "TRIAL" : "PERMANENT");
        u.addProperty("paid", 0);
        return u;
    }

    private static int price(String pkg) {
        for (int i = 0; i < PACKAGES.length; i++) if (PACKAGES[i].equals(pkg)) return PRICES[i];
        return 0;
    }

    private static JsonObject packageData(String pkg) {
        int level = 0;
        for (int i = 0; i < PACKAGES.length; i++) if (PACKAGES[i].equals(pkg)) level = i;
        JsonObject o = new JsonObject();
        o.addProperty("package", PACKAGES[level]);
        o.addProperty("pricing", PRICES[level]);
        JsonArray modules = new JsonArray();
        for (int i = 0; i < MODULES.length; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("title", MODULES[i][0]);
            m.addProperty("icon", 0);
            m.addProperty("id", i + 1);
            m.addProperty("desc", MODULES[i][1]);
            m.addProperty("access", level >= Integer.parseInt(MODULES[i][2]));
            modules.add(m);
        }
        o.add("modules", modules);
        return o;
    }

    // ---- posts and lists ----

    private static List<Map<String, String>> posts(String kind, String farmer) {
        return POSTS.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(farmer, f -> new ArrayList<>());
    }

    private static String store(String kind, String farmer, Map<String, String> p) {
        Map<String, String> row = new LinkedHashMap<>(p);
        String id = String.valueOf(nextPost++);
        row.put("_id", id);
        row.put("status", "Pending");
        row.put("applied", LocalDate.now().toString());
        posts(kind, farmer).add(row);
        return id;
    }

    /** Loan, insurance and service applications: stored; the app reads HTTP 200 as accepted. */
    private static JsonObject application(String kind, String farmer, Map<String, String> p) {
        if (farmer.isEmpty()) return error("farmerID is required");
        return ok("Received", "id", store(kind, farmer, p));
    }

    private static JsonArray vendorOrders(String farmer, String vendor) {
        JsonArray a = new JsonArray();
        for (Map<String, String> o : posts("orders", farmer)) {
            if (!vendor.equals(o.get("outlet_id"))) continue;
            JsonObject v = new JsonObject();
            v.addProperty("organization_id", vendor);
            v.addProperty("quantity", Records.num(o.get("quantity")));
            v.addProperty("date", o.getOrDefault("date", ""));
            v.addProperty("item_name", Records.first(o.get("item_name"), str(find(listOf("catalog"), "row_id", o.get("item_id")), "item_name"), o.get("item_id")));
            v.addProperty("total_cost", Records.num(o.get("total_cost")));
            v.addProperty("delivery_status", o.get("status"));
            a.add(v);
        }
        return a;
    }

    private static JsonArray listOf(String name) {
        return LISTS.computeIfAbsent(name, n -> new JsonArray());
    }

    /** The items of a published list that belong to one organisation. */
    private static JsonArray of(String name, String organization) {
        JsonArray a = new JsonArray();
        for (JsonElement e : listOf(name)) if (organization.equals(str(e, "organization_id"))) a.add(e);
        return a;
    }

    private static JsonObject find(JsonArray a, String key, String value) {
        for (JsonElement e : a) if (value != null && value.equals(str(e, key))) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonElement e, String key) {
        if (e == null || !e.isJsonObject()) return "";
        JsonElement v = e.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    // ---- replies ----

    private static JsonObject list(String key, JsonArray items) {
        JsonObject r = ok(null);
        r.add(key, items == null ? new JsonArray() : items);
        return r;
    }

    private static JsonObject ok(String message, String... more) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        if (message != null) r.addProperty("message", message);
        for (int i = 0; i + 1 < more.length; i += 2) r.addProperty(more[i], more[i + 1]);
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", 0);
        r.addProperty("message", message);
        return r;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    /** A numeric id as a JSON number (the app reads it as a Long), else as text. */
    private static JsonElement id(String s) {
        return s.matches("\\d{1,18}") ? GSON.toJsonTree(Long.parseLong(s)) : GSON.toJsonTree(s);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
