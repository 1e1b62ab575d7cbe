// Part of the stand-in for the app's web backend, which can't be had: the farm records kept per farmer
// (in memory), driven by one table of record kinds for the /dairy/* uploads, the list downloads, the
// deletions, and the figures computed from them (KPIs, loan history).
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps every farmer's records in memory and answers uploads, downloads, deletions, KPI sections,
 * the loan history and the catalog merge from them. Each of those entry points is synchronized on
 * the instance, so they take turns over the shared tables and the one id counter for all farmers
 * and kinds.
 */
final class Records {
    /**
     * Turns each computed out map into the JSON tree added to a download array.
     */
    private static final Gson GSON = new Gson();
    /**
     * Splits an expression ending in "+digits" into its base and the day count. Group 1 is greedy,
     * so it takes every '|' alternative: "heat_date|service_date|date+18" gives
     * "heat_date|service_date|date" and "18".
     */
    private static final Pattern PLUS = Pattern.compile("(.*)\\+(\\d+)$");
    /**
     * Tried in this order, so a heat date wins over a service date, which wins over a plain date.
     */
    private static final String SERVICE = "heat_date|service_date|date";
    /**
     * Resolves a row's cow_id to the matched cow row's own id. A cow named by its code or name
     * (the cow kind's key fields) and one named by id thus give the same value, and a cow_id
     * matching no cow gives "".
     */
    private static final String COW = "cow_id@cow._id";
    /** The fields of a feed inventory item and of a farm store item, kept apart as the app uploads them apart. */
    private static final String STOCK = "item=item|name name=item|name stock=stock|qty unit unit_price=unit_price|unitPrice reorder"
            + " item_id category item_code=item_id item_name=item|name forr desc active";
    /** The fields of a feeding and of a farm store consumption, kept apart as the app uploads them apart. */
    private static final String CONSUMPTION = "item=item_id@stock.item|item_id@store.item|item_id item_id date group no_of_cows"
            + " quantity_per_head total_quantity quantity=total_quantity cost";

    /**
     * One record kind. tables: the app's local table names a deletion names; uploads: the upload
     * paths (without "/dairy/"); outs: "path:array" pairs the kind is downloaded from; fields:
     * "out=expr" (a trailing # on out sends a number). An expr is alternatives joined by '|', the
     * first non-empty wins; each is a stored upload parameter, "_id" (the row id), "'text", "$fn"
     * (computed), and may go on through "@kind.field" lookups of the row whose id (or key field)
     * equals the value so far; a trailing "+N" adds N days to a date. keys: the fields a lookup
     * also matches; dateField: the out field date1/date2 filter on; cow: the expr giving the cow's
     * id that cowID filters on.
     */
    static final class Kind {
        final String name, dateField, cow;
        final List<String> tables, uploads, keys;
        /**
         * Each outs entry is {path, array name}. Each fields entry is {out name, expression, "#"
         * or null}, kept in spec order, which is also the key order of every JSON row.
         */
        final List<String[]> outs = new ArrayList<>(), fields = new ArrayList<>();

        Kind(String name, String tables, String uploads, String downloads, String fieldSpec, String keys, String dateField, String cow) {
            this.name = name;
            this.tables = words(tables);
            this.uploads = words(uploads);
            this.keys = words(keys);
            this.dateField = dateField;
            this.cow = cow;
            // "android_cow_health:deaths" becomes {"android_cow_health", "deaths"}. An empty
            // downloads string gives no entries, so such a kind (skipped) can be uploaded and
            // deleted but never listed.
            for (String o : words(downloads)) outs.add(o.split(":"));
            for (String f : words(fieldSpec)) {
                // A field with no '=' is its own expression: "name" becomes {"name", "name",
                // null}, while "bweight#=birth_weight|bweight" becomes {"bweight",
                // "birth_weight|bweight", "#"}.
                int eq = f.indexOf('=');
                String out = eq < 0 ? f : f.substring(0, eq);
                boolean num = out.endsWith("#");
                if (num) out = out.substring(0, out.length() - 1);
                fields.add(new String[]{out, eq < 0 ? out : f.substring(eq + 1), num ? "#" : null});
            }
        }
    }

    /**
     * Order matters here. uploadKind returns the first kind listing a path. delete removes the id
     * from every kind listing the named table, so feed_stock reaches both stock and store and
     * feed_consumption both consumption kinds. download fills arrays kind by kind in this order.
     */
    static final List<Kind> KINDS = Arrays.asList(
            new Kind("cow", "cow_records", "cow_records",
                    "android_cow_records:cows android_preload_main_records:cows android_read_cows:cows",
                    "cowcode=code cowname=name name code breed sire dam lactations bweight#=birth_weight|bweight color category group"
                            + " ksb_no source grand_sire grand_dam dob milk_target grade", "code name", null, "_id"),
            new Kind("death", "death_records", "deaths", "android_cow_health:deaths android_cow_records:deathsdata",
                    "date cause cow_id code=cow_id cow=cow_id@cow.name cowcode=cow_id cowname=cow_id@cow.name"
                            + " name=cow_id@cow.name idd=_id", "", "date", COW),
            new Kind("cow_sale", "cows_sold", "cow_sales", "android_cow_records:salesdata",
                    "date cost client cow_id cowname=cow_id@cow.name cowcode=cow_id", "", "date", COW),
            new Kind("milk", "milk_records", "milk_entry", "android_milk_production:milkdata",
                    "date m1 m2 m3 cow_id code=cow_id@cow.code cowcode=cow_id@cow.code cow=cow_id@cow.name cowname=cow_id@cow.name",
                    "", "date", COW),
            new Kind("calf_milk", "calf_feeding_milk", "calf_daily_feeding", "android_calf_feeding:milkdata",
                    "date m1 m2 m3 cow_id code=cow_id@cow.code cowcode=cow_id@cow.code cow=cow_id@cow.name cowname=cow_id@cow.name",
                    "", "date", COW),
            new Kind("milk_sale", "milk_sales", "daily_milk_sales", "android_milk_sales:sales_data",
                    "date period client_id=client_id|consumer_id name=client_id@client.name|consumer_id@client.name"
                            + " qty#=quantity quantity cost#=$saleCost", "", "date", null),
            new Kind("milk_consumption", "milk_consumption_records", "daily_milk_consumption", "android_milk_sales:consumption_data",
                    "date period client_id=client_id|consumer_id name=client_id@client.name|consumer_id@client.name"
                            + " qty#=quantity quantity cost#=$saleCost", "", "date", null),
            new Kind("milk_payment", "milk_payments", "milk_payments", "android_milk_payments:payments_data",
                    "date client_id amount payment_mode transaction_no name=client_id@client.name", "", "date", null),
            new Kind("client", "clients client consumers", "clients consumers",
                    "android_clients:clientsdata android_preload_main_records:clientsdata",
                    "name contact location unitcost=unit_price|unitcost unit_price=unit_price|unitcost category=category|type"
                            + " type=type|category", "name", null, null),
            new Kind("stock", "feed_stock", "farmersFeedsInventoryData feed_items_and_stock",
                    "android_dairy_feeds_catalog:stock_data android_preload_main_records:stock_data", STOCK, "item_id item name", null, null),
            new Kind("store", "feed_stock", "farmStoreData", "android_farm_store:stock_data", STOCK, "item_id item name", null, null),
            new Kind("consumption", "feed_consumption", "farmersDailyFeedingData",
                    "android_farmers_daily_feeding:consumption_data android_farmers_daily_feeding:feeding_data", CONSUMPTION, "", "date", null),
            new Kind("store_consumption", "feed_consumption", "farmStoreConsumptionData",
                    "android_farm_store_consumption:consumption_data android_farm_store_consumption:feeding_data", CONSUMPTION, "", "date", null),
            new Kind("order", "feed_orders", "new_feed_order farmStorePurchasesData farmStoreOrdersData",
                    "android_farmers_feeds_purchases:purchases_data",
                    "item=item_id@stock.item|item_id@store.item|item_id item_id date qty=quantity quantity unit_price supplier=supplier_name|supplier"
                            + " organization=supplier_name|supplier supplier_id organization_id=supplier_id", "", "date", null),
            new Kind("fprogram", "feed_program", "farmersFeedingProgramData", "android_farmers_feeding_program:programs_data",
                    "item=item_id@stock.item|item_id name=item_id@stock.item|item_id item_id date group no_of_cows"
                            + " quantity_per_head total_quantity qty#=total_quantity cost period", "", "date", null),
            new Kind("treatment", "treatment_records", "treatments", "android_cow_health:treatments",
                    "cow=cow_id@cow.name code=cow_id@cow.code cow_id vet cost# drug_cost# vet_cost# treatment diagnosis date"
                            + " disease=disease_id@disease.name disease_id", "", "date", COW),
            new Kind("disease", "disease_records", "farmerDiseaseSuggestion", "android_cow_health:diseases_data",
                    "name remarks disease_id symptoms cause treatment prevention", "disease_id name", null, null),
            new Kind("vaccination", "vaccination_records", "vaccination", "android_cow_health:vaccinations",
                    "name=cow_id@cow.name code=cow_id@cow.code cow_id vaccine cost date=date1|date next_vaccine=date2", "", "date", COW),
            new Kind("deworm", "deworming_records", "deworming", "android_cow_health:deworming",
                    "name=cow_id@cow.name code=cow_id@cow.code cow_id dewormer cost date=date1|date next_date=date2", "", "date", COW),
            new Kind("expense", "expense_records", "expenses", "android_expenses:expenses_data", "item date cost category", "", "date", null),
            new Kind("fuel", "fuel", "daily_fuel", "android_expenses:fuel_data", "vehicle date cost", "", "date", null),
            new Kind("breeding", "ai_records", "breeding", "android_breeding:breedingdata",
                    "cow_id cowcode=cow_id@cow.code cowname=cow_id@cow.name bullname=bullname|semen_id@semen.bullname"
                            + " bullcode=bullcode|semen_id@semen.bullcode cost semen_id vet option service_date=" + SERVICE
                            + " heat_check1=" + SERVICE + "+18 heat_check2=" + SERVICE + "+40 pd_date=" + SERVICE + "+60"
                            + " date_due=" + SERVICE + "+283 steaming_date=" + SERVICE + "+237 drying_date=" + SERVICE + "+223"
                            + " open_days=$openDays times_served=$timesServed inbred_status=$inbred pd_result=$pdResult"
                            + " calving_status=$calvingStatus", "", "service_date", COW),
            new Kind("calved", "calving_records calved", "maternity", "android_breeding:calved_data",
                    "date cow_id cowname=cow_id@cow.name cowcode=cow_id@cow.code calf_name bullname=insemination_id@breeding.bullname"
                            + " bullcode=insemination_id@breeding.bullcode sex weight breed calf_code color insemination_id", "", "date", COW),
            new Kind("abortion", "abortion_records", "abortions", "android_breeding:abortions_data",
                    "cause cost date insemination_id option vet code=insemination_id@breeding.cow_id@cow.code"
                            + " name=insemination_id@breeding.cow_id@cow.name", "", "date", "insemination_id@breeding." + COW),
            new Kind("pd", "pd_records", "pregnancy_diagnosis", "android_breeding:pd_data",
                    "pd_date=date date code=insemination_id@breeding.cow_id@cow.code name=insemination_id@breeding.cow_id@cow.name"
                            + " results=result|results result=result|results cost vet insemination_id", "", "pd_date",
                    "insemination_id@breeding." + COW),
            new Kind("skipped", "skipped_ai", "skipped_inseminations", "", "cow_id cow=cow_id@cow.name remarks date", "", "date", COW),
            new Kind("drying", "drying", "drying", "android_cow_drying:drying_data",
                    "date insemination=insemination_id@breeding.cow_id@cow.name insemination_id remarks", "", "date",
                    "insemination_id@breeding." + COW),
            new Kind("semen", "semen_records semen", "semen", "android_breeding:semen_data", "bullname bullcode straws cost breed",
                    "bullcode", null, null),
            new Kind("repeat", "repeats", "repeat", "android_read_breeding:repeats_data",
                    "cow=cow_id@cow.name|cow bull=bull|bullname|bullcode cost date idd=_id", "", "date", COW),
            new Kind("weight", "weight_records", "weight_recording", "android_weight_recording:weights_data",
                    "cow_id cowcode=cow_id@cow.code cowname=cow_id@cow.name weight height date age_in_months=$age"
                            + " variance=$variance status=$weightStatus", "", "date", COW),
            new Kind("wtarget", "weight_targets", "weight_targets", "android_weight_recording:targets_data",
                    "months target=weight|target weight=weight|target", "months", null, null),
            new Kind("postmortem", "postmortem_records", "post_mortem", "android_cow_health:postmortem_data",
                    "results date cost vet death_id code=death_id@death.cow_id@cow.code name=death_id@death.cow_id@cow.name",
                    "", "date", "death_id@death." + COW),
            new Kind("calf_feeding", "calf_feeding", "calf_other_daily_feeding", "android_calf_feeding:feeding_data",
                    "cow_id=calf_id|cow_id cowcode=calf_id@cow.code cowname=calf_id@cow.name quantity date item_id"
                            + " item=item_id@stock.item", "", "date", "calf_id@cow._id"),
            new Kind("staff", "staff", "staff_records", "android_staff:staff_data", "name contact id=id|id_no date dept salary",
                    "name id", "date", null),
            new Kind("advance", "advances", "advances", "android_employee_advances:advances_data",
                    "name=employee_id@staff.name|name employee_id amount date", "", "date", null),
            new Kind("income", "income", "income", "android_other_income:income_data", "item cost date", "", "date", null),
            new Kind("calendar", "calendar", "farm_calendar", "android_farm_calendar:calendar_data", "event desc date", "", "date", null));

    /**
     * Farmer id, then kind name, then row id, then the row's fields. The inner LinkedHashMap keeps
     * first-insertion order, so downloads and key lookups see rows in the order they were first
     * saved, and an update leaves a row in place.
     */
    private final Map<String, Map<String, LinkedHashMap<String, Map<String, String>>>> data = new HashMap<>();
    /**
     * Shared by all farmers and kinds, so a generated id is unique across the whole store, not per
     * farmer.
     */
    private long nextId = 100001;

    /**
     * Null or blank input gives an empty list. Otherwise the trimmed text is split on any run of
     * whitespace into a fixed-size list, so "a  b" gives two words.
     */
    static List<String> words(String s) {
        return s == null || s.trim().isEmpty() ? new ArrayList<>() : Arrays.asList(s.trim().split("\\s+"));
    }

    /**
     * "/dairy/milk_entry" gives "milk_entry", which selects milk. Any other path just loses its
     * first character, so the path must not be empty. A path that no kind lists gives null.
     */
    static Kind uploadKind(String path) {
        String p = path.startsWith("/dairy/") ? path.substring(7) : path.substring(1);
        for (Kind k : KINDS) if (k.uploads.contains(p)) return k;
        return null;
    }

    /**
     * True when any kind lists the path, with a leading '/' added, among its downloads; for
     * example "/android_breeding".
     */
    static boolean isDownload(String path) {
        for (Kind k : KINDS) for (String[] o : k.outs) if (path.equals("/" + o[0])) return true;
        return false;
    }

    /**
     * Throws rather than returning null, so kind names used in expressions and computed functions
     * must match an entry of KINDS.
     */
    static Kind kind(String name) {
        for (Kind k : KINDS) if (k.name.equals(name)) return k;
        throw new IllegalArgumentException(name);
    }

    /**
     * Creates the farmer's map and the kind's table on first use. Even a read or a lookup leaves
     * an empty table behind, and callers never get null.
     */
    private LinkedHashMap<String, Map<String, String>> table(String farmer, String kind) {
        return data.computeIfAbsent(farmer, f -> new HashMap<>()).computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    synchronized JsonObject upload(Kind k, String farmer, Map<String, String> p) {
        // farmerID and row_id are not copied into the row; every other parameter is. Any key
        // containing "date" whose value parses is stored as yyyy-MM-dd: date "5/3/2024" is stored
        // as "2024-03-05", while an unparseable date is kept as sent.
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String key = e.getKey();
            if (key.equals("farmerID") || key.equals("row_id")) continue;
            LocalDate d = key.contains("date") ? date(e.getValue()) : null;
            row.put(key, d != null ? d.toString() : e.getValue());
        }
        LinkedHashMap<String, Map<String, String>> t = table(farmer, k.name);
        String id = p.get("row_id");
        // An empty row id, "none" and "null" all mean a new record.
        boolean given = id != null && !id.isEmpty() && !id.equals("none") && !id.equals("null");
        if (given) {
            Map<String, String> old = t.get(id);
            // An update merges: sent fields replace old ones and fields not sent are kept. The row
            // keeps its _id and its place in the table.
            if (old != null) old.putAll(row);
            else {
                // A given id with no row yet creates the row under that id. The reply still says
                // "Record updated", since the message follows whether an id was sent, not whether
                // a row existed.
                row.put("_id", id);
                t.put(id, row);
                // A numeric client id of up to 15 digits pushes the counter past it: "100500"
                // makes the next generated id at least 100501, so later new rows cannot land on
                // it.
                if (id.matches("\\d{1,15}")) nextId = Math.max(nextId, Long.parseLong(id) + 1);
            }
        } else {
            // The counter only grows, so ids freed by deletion are not handed out again.
            id = String.valueOf(nextId++);
            row.put("_id", id);
            t.put(id, row);
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        r.addProperty("id", id);
        r.addProperty("message", given ? "Record updated" : "Record saved");
        return r;
    }

    synchronized JsonObject delete(String farmer, Map<String, String> p) {
        String table = p.getOrDefault("table", "");
        // The id is the first non-empty of row_id, name and code. It is compared only with row
        // ids, never with key fields.
        String id = first(p.get("row_id"), p.get("name"), p.get("code"));
        boolean done = false;
        // Removes the id from every kind whose local tables include the sent table name. Success
        // is 1 if at least one removal happened, and an unknown table gives 0 with "No such
        // record".
        for (Kind k : KINDS) if (k.tables.contains(table) && table(farmer, k.name).remove(id) != null) done = true;
        JsonObject r = new JsonObject();
        r.addProperty("success", done ? 1 : 0);
        r.addProperty("message", done ? "Deleted" : "No such record");
        return r;
    }

    synchronized JsonObject download(String path, String farmer, Map<String, String> p) {
        // Each (kind, out) pair naming this path adds rows under its array name. If an earlier
        // pair already made that array, it is reused. Every matching array is present even when
        // empty. date1 and date2 are parsed once, and cowID is compared as plain text.
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        LocalDate d1 = date(p.get("date1")), d2 = date(p.get("date2"));
        String cow = p.get("cowID");
        for (Kind k : KINDS) {
            for (String[] o : k.outs) {
                if (!path.equals("/" + o[0])) continue;
                JsonArray a = r.has(o[1]) ? r.getAsJsonArray(o[1]) : new JsonArray();
                // Sold and dead cows are left out of cow lists only; other kinds keep the rows of
                // those cows.
                Set<String> gone = k.name.equals("cow") ? gone(farmer) : Set.of();
                for (Map<String, String> row : table(farmer, k.name).values()) {
                    if (gone.contains(row.get("_id"))) continue;
                    Map<String, Object> out = out(farmer, k, row);
                    // Applies only to kinds with a dateField, and only when a bound is given.
                    // Bounds are inclusive, and a row whose date won't parse is dropped: with
                    // date1 2024-03-01, a row dated 2024-03-01 stays and an undated row goes.
                    if (k.dateField != null && (d1 != null || d2 != null)) {
                        LocalDate d = date(String.valueOf(out.get(k.dateField)));
                        if (d == null || d1 != null && d.isBefore(d1) || d2 != null && d.isAfter(d2)) continue;
                    }
                    // Compares cowID with the kind's cow expression, which resolves to the cow's
                    // row id (for the cow kind, the row's own id). Kinds with no cow expression
                    // ignore cowID.
                    if (cow != null && !cow.isEmpty() && k.cow != null && !cow.equals(eval(farmer, row, k.cow))) continue;
                    a.add(GSON.toJsonTree(out));
                }
                r.add(o[1], a);
            }
        }
        // Paths that return a milkdata array (milk production and calf milk) also get top-level
        // totals, computed from the rows left after filtering.
        if (r.has("milkdata")) milkSummary(r, r.getAsJsonArray("milkdata"));
        return r;
    }

    private static void milkSummary(JsonObject r, JsonArray milk) {
        // Sums m1+m2+m3 per cow_id, and rounds each figure to a whole number. One cow with 5+4 and
        // 6 and another with 8 give total 23, highest 15, lowest 8, average round(11.5) = 12 and
        // no_of_cows 2. With no rows every figure is 0 and date is "".
        Map<String, Double> perCow = new HashMap<>();
        String last = "";
        for (int i = 0; i < milk.size(); i++) {
            JsonObject m = milk.get(i).getAsJsonObject();
            double litres = num(m.get("m1").getAsString()) + num(m.get("m2").getAsString()) + num(m.get("m3").getAsString());
            perCow.merge(m.get("cow_id").getAsString(), litres, Double::sum);
            // Dates compare as text, which orders correctly because upload stores parsed dates as
            // yyyy-MM-dd.
            if (m.get("date").getAsString().compareTo(last) > 0) last = m.get("date").getAsString();
        }
        double total = perCow.values().stream().mapToDouble(Double::doubleValue).sum();
        r.addProperty("date", last);
        r.addProperty("total", Math.round(total));
        r.addProperty("highest", Math.round(perCow.values().stream().mapToDouble(Double::doubleValue).max().orElse(0)));
        r.addProperty("lowest", Math.round(perCow.values().stream().mapToDouble(Double::doubleValue).min().orElse(0)));
        r.addProperty("average", perCow.isEmpty() ? 0 : Math.round(total / perCow.size()));
        r.addProperty("no_of_cows", perCow.size());
    }

    private Map<String, Object> out(String farmer, Kind k, Map<String, String> row) {
        // Evaluates each field expression against the stored row in spec order. '#' fields become
        // numbers, with an empty value becoming 0; the others stay strings, "" when nothing
        // resolved. row_id is always added last from the row's _id.
        Map<String, Object> o = new LinkedHashMap<>();
        for (String[] f : k.fields) {
            String v = eval(farmer, row, f[1]);
            o.put(f[0], f[2] == null ? v : number(v));
        }
        o.put("row_id", row.get("_id"));
        return o;
    }

    /** The out rows of a kind (for cows, the herd still on the farm). */
    private List<Map<String, Object>> rows(String farmer, String kind) {
        // Serves the KPI figures, which therefore see every stored row of the kind regardless of
        // date, apart from the cows left out below.
        List<Map<String, Object>> l = new ArrayList<>();
        Set<String> gone = kind.equals("cow") ? gone(farmer) : new HashSet<>();
        for (Map<String, String> row : table(farmer, kind).values())
            if (!gone.contains(row.get("_id"))) l.add(out(farmer, kind(kind), row));
        return l;
    }

    /** Ids of cows sold or dead. */
    private Set<String> gone(String farmer) {
        // Each sale or death adds the row id its cow_id resolves to. One matching no cow adds "",
        // which no cow row id equals, because an empty row_id always gets a generated id.
        Set<String> s = new HashSet<>();
        for (String k : new String[]{"cow_sale", "death"})
            for (Map<String, String> row : table(farmer, k).values()) s.add(eval(farmer, row, COW));
        return s;
    }

    String eval(String farmer, Map<String, String> row, String expr) {
        // The "+N" suffix is checked before splitting on '|', so it applies to whichever
        // alternative wins. With no heat_date and service_date 2024-01-10,
        // "heat_date|service_date|date+18" gives "2024-01-28". A base that is not a date gives "".
        Matcher m = PLUS.matcher(expr);
        if (m.matches()) {
            LocalDate d = date(eval(farmer, row, m.group(1)));
            return d == null ? "" : d.plusDays(Long.parseLong(m.group(2))).toString();
        }
        // Without a suffix, the first alternative with a non-empty result wins; "" means none did.
        for (String alt : expr.split("\\|")) {
            String v = chain(farmer, row, alt);
            if (v != null && !v.isEmpty()) return v;
        }
        return "";
    }

    private String chain(String farmer, Map<String, String> row, String alt) {
        if (alt.startsWith("$")) return computed(alt.substring(1), farmer, row);
        if (alt.startsWith("'")) return alt.substring(1);
        String[] parts = alt.split("@");
        String v = row.get(parts[0]);
        for (int i = 1; i < parts.length && v != null; i++) {
            String[] kf = parts[i].split("\\.");
            Map<String, String> r = lookup(farmer, kf[0], v);
            v = r == null ? null : r.get(kf[1]);
        }
        return v;
    }

    private Map<String, String> lookup(String farmer, String kind, String value) {
        // Tries the value as a row id first, then each key field of the kind in listed order.
        // Comparison ignores case and the first row in table order wins, so "k12" finds the cow
        // with code "K12". Kinds without key fields, such as breeding and death, are found by id
        // only.
        if (value == null || value.isEmpty()) return null;
        LinkedHashMap<String, Map<String, String>> t = table(farmer, kind);
        if (t.containsKey(value)) return t.get(value);
        for (String key : kind(kind).keys)
            for (Map<String, String> r : t.values()) if (value.equalsIgnoreCase(r.get(key))) return r;
        return null;
    }

    private List<Map<String, String>> raw(String farmer, String kind, String field, String value) {
        // Matches the stored field exactly, with case, without resolving lookups. The value must
        // be the very string the linking record holds, such as a breeding row id, and must not be
        // null.
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : table(farmer, kind).values()) if (value.equals(r.get(field))) l.add(r);
        return l;
    }

    private String computed(String fn, String farmer, Map<String, String> row) {
        // id is this row's own id, which pd, calving and abortion records point back at through
        // insemination_id. An unknown function name throws.
        String id = row.get("_id");
        switch (fn) {
            case "saleCost":
                // Stored quantity times the client's stored unit_price, rounded to cents: quantity
                // 12 and unit_price 45 give "540". Only the client field named unit_price is read,
                // and an unknown client gives 0.
                return fmt(num(row.get("quantity")) * num(eval(farmer, row, "client_id@client.unit_price|consumer_id@client.unit_price")));
            case "timesServed":
            case "openDays": {
                String cow = eval(farmer, row, COW);
                LocalDate service = date(eval(farmer, row, SERVICE));
                // Both functions need this row's service date and give "0" without one.
                if (service == null) return "0";
                // Days from this cow's latest calving strictly before the service to the service:
                // calved 2024-01-01 and served 2024-03-31 gives 90. The result is "0" when the cow
                // has no earlier calving.
                if (fn.equals("openDays")) {
                    LocalDate calved = null;
                    for (Map<String, String> c : table(farmer, "calved").values()) {
                        LocalDate d = date(c.get("date"));
                        if (cow.equals(eval(farmer, c, COW)) && d != null && d.isBefore(service) && (calved == null || d.isAfter(calved)))
                            calved = d;
                    }
                    return calved == null ? "0" : String.valueOf(ChronoUnit.DAYS.between(calved, service));
                }
                // Counts this cow's services dated on or before this one, this row included. A
                // cow's first service gives 1, and same-day services all count.
                int n = 0;
                for (Map<String, String> b : table(farmer, "breeding").values()) {
                    LocalDate d = date(eval(farmer, b, SERVICE));
                    if (cow.equals(eval(farmer, b, COW)) && d != null && !d.isAfter(service)) n++;
                }
                return String.valueOf(n);
            }
            // "true" when the cow's sire or grand sire equals this service's bull code or bull
            // name, ignoring case. An empty sire never matches.
            case "inbred": {
                String bull = eval(farmer, row, "bullcode|semen_id@semen.bullcode"), name = eval(farmer, row, "bullname|semen_id@semen.bullname");
                for (String s : new String[]{eval(farmer, row, "cow_id@cow.sire"), eval(farmer, row, "cow_id@cow.grand_sire")})
                    if (!s.isEmpty() && (s.equalsIgnoreCase(bull) || s.equalsIgnoreCase(name))) return "true";
                return "false";
            }
            // Of the pd records holding this breeding row's id, the one with the greatest date
            // text decides. On equal dates the later one in table order wins, because of >=. A
            // record with neither result nor results keeps the answer so far, and no record gives
            // "Unconfirmed".
            case "pdResult": {
                String result = "Unconfirmed", at = "";
                for (Map<String, String> pd : raw(farmer, "pd", "insemination_id", id))
                    if (pd.getOrDefault("date", "").compareTo(at) >= 0) {
                        at = pd.getOrDefault("date", "");
                        result = first(pd.get("result"), pd.get("results"), result);
                    }
                return result;
            }
            // A calving linked to this service wins over an abortion, so a service with both shows
            // "Calved".
            case "calvingStatus":
                if (!raw(farmer, "calved", "insemination_id", id).isEmpty()) return "Calved";
                return raw(farmer, "abortion", "insemination_id", id).isEmpty() ? "Not Yet" : "Aborted";
            // Whole months from the cow's dob to this record's date: dob 2023-01-15 and weighed
            // 2023-07-14 gives 5. Either date missing gives "".
            case "age": {
                LocalDate dob = date(eval(farmer, row, "cow_id@cow.dob")), at = date(row.get("date"));
                return dob == null || at == null ? "" : String.valueOf(ChronoUnit.MONTHS.between(dob, at));
            }
            // The target is the wtarget row found by the age text, first as a row id and then by
            // its months key, so months must be stored as the same digits ("6", not "6.0"). Age 6,
            // target 150 and weight 142 give variance "-8" and "Below target". With no target,
            // variance is "" and status "No target".
            case "variance":
            case "weightStatus": {
                String age = computed("age", farmer, row);
                Map<String, String> target = age.isEmpty() ? null : lookup(farmer, "wtarget", age);
                if (target == null) return fn.equals("variance") ? "" : "No target";
                double v = num(row.get("weight")) - num(first(target.get("weight"), target.get("target")));
                if (fn.equals("variance")) return fmt(v);
                return v < 0 ? "Below target" : v > 0 ? "Above target" : "On target";
            }
            default:
                throw new IllegalArgumentException(fn);
        }
    }

    // ---- figures computed from the stored records ----

    synchronized JsonObject kpi(String which, String farmer) {
        // Fills one named section from all of the farmer's stored records, with today taken from
        // the system clock. An unknown section name gives null instead of a response.
        JsonObject r = new JsonObject();
        r.addProperty("success", 1);
        LocalDate today = LocalDate.now();
        switch (which) {
            case "herd_profile": herdProfile(farmer, r, today); break;
            case "milk_production": milkProduction(farmer, r, today); break;
            case "health": {
                // Counts and costs cover treatments dated in the current calendar year and, within
                // it, the current month. The per-cow tally that picks the most treated cow uses
                // every treatment, dated or not.
                int month = 0, year = 0;
                double monthCost = 0, yearCost = 0;
                Map<String, Integer> perCow = new HashMap<>();
                for (Map<String, Object> t : rows(farmer, "treatment")) {
                    LocalDate d = date(s(t, "date"));
                    // Keyed by the cow name shown on the treatment, so cows sharing a name are
                    // counted together.
                    perCow.merge(s(t, "cow"), 1, Integer::sum);
                    if (d == null || d.getYear() != today.getYear()) continue;
                    year++;
                    yearCost += num(s(t, "cost"));
                    if (d.getMonth() == today.getMonth()) {
                        month++;
                        monthCost += num(s(t, "cost"));
                    }
                }
                r.addProperty("monthly_treatments", month);
                r.addProperty("monthly_treatment_cost", fmt(monthCost));
                r.addProperty("annual_treatments", year);
                r.addProperty("annual_treatment_cost", fmt(yearCost));
                r.addProperty("most_treated_cow", perCow.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(""));
                break;
            }
            // Deworming reads next_date and vaccination reads next_vaccine as the date each record
            // sets for the next round.
            case "deworming": due(rows(farmer, "deworm"), "next_date", r, "last_deworming", "next_deworming",
                    "no_due_for_deworming", "no_of_overdue_deworming", today); break;
            case "vaccination": due(rows(farmer, "vaccination"), "next_vaccine", r, "last_vaccination", "next_vaccination",
                    "no_due_for_vaccinations", "no_of_overdue_vaccination", today); break;
            case "breeding": breeding(farmer, r, today); break;
            case "mortality": mortality(farmer, r); break;
            default: return null;
        }
        return r;
    }

    private static String s(Map<String, Object> m, String k) {
        // Null or absent values give "", and numbers from '#' fields become their text, so 12
        // gives "12".
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    /** Days since the last calving of each cow (cow id -> days), from the calving records. */
    private Map<String, Long> sinceCalving(String farmer, LocalDate today) {
        // Cows are keyed by the row id their calvings resolve to, and the latest dated calving
        // wins. Undated calvings are skipped, and a calving dated after today gives a negative
        // count.
        Map<String, LocalDate> last = new HashMap<>();
        for (Map<String, String> c : table(farmer, "calved").values()) {
            LocalDate d = date(c.get("date"));
            if (d != null) last.merge(eval(farmer, c, COW), d, (a, b) -> a.isAfter(b) ? a : b);
        }
        Map<String, Long> m = new HashMap<>();
        last.forEach((cow, d) -> m.put(cow, ChronoUnit.DAYS.between(d, today)));
        return m;
    }

    private void herdProfile(String farmer, JsonObject r, LocalDate today) {
        // Counts the herd still on the farm by upper-cased category, and every category starting
        // with WEANERS counts as WEANERS. Anything that is not BULL counts as female, including
        // blank or unknown categories.
        List<Map<String, Object>> cows = rows(farmer, "cow");
        Map<String, Integer> cat = new HashMap<>();
        JsonArray ages = new JsonArray(), lactations = new JsonArray();
        JsonArray[] stages = {new JsonArray(), new JsonArray(), new JsonArray(), new JsonArray()};
        Map<String, Long> since = sinceCalving(farmer, today);
        int youngBulls = 0;
        for (Map<String, Object> c : cows) {
            String category = s(c, "category").toUpperCase();
            cat.merge(category.startsWith("WEANERS") ? "WEANERS" : category, 1, Integer::sum);
            LocalDate dob = date(s(c, "dob"));
            if (dob != null) {
                // Age is whole years from dob. A BULL under 12 months old also counts as a young
                // bull, and cows without a parsable dob appear in neither figure.
                ages.add(item(c, "age", ChronoUnit.YEARS.between(dob, today)));
                if (category.equals("BULL") && ChronoUnit.MONTHS.between(dob, today) < 12) youngBulls++;
            }
            // Only lactation counts made of digits are listed, so "2.0" or "" is skipped.
            if (s(c, "lactations").matches("\\d+")) lactations.add(item(c, "lactations", Long.parseLong(s(c, "lactations"))));
            Long days = since.get(s(c, "row_id"));
            // Only MILKER and DRY cows with a calving record are staged by days since their latest
            // calving: up to 100 early, 101 to 200 mid, 201 to 305 late, beyond that past late.
            // 150 days lands in mid.
            if (days != null && (category.equals("MILKER") || category.equals("DRY")))
                stages[days <= 100 ? 0 : days <= 200 ? 1 : days <= 305 ? 2 : 3].add(item(c, "days", days));
        }
        // lactating is milkers plus dry, and the young stock total adds the six female young-stock
        // categories.
        int total = cows.size(), bulls = n(cat, "BULL"), milkers = n(cat, "MILKER"), dry = n(cat, "DRY"), lactating = milkers + dry;
        int young = n(cat, "CALF") + n(cat, "WEANERS") + n(cat, "YEARLING") + n(cat, "BULLING") + n(cat, "HEIFER") + n(cat, "INCALF HEIFER");
        r.addProperty("total_herd", total);
        r.addProperty("females", total - bulls);
        r.addProperty("bulls", bulls);
        r.addProperty("milkers", milkers);
        r.addProperty("perc_milkers_in_herd", pct(milkers, total));
        r.addProperty("dry", dry);
        r.addProperty("lactating", lactating);
        r.addProperty("perc_lactating_in_herd", pct(lactating, total));
        r.addProperty("perc_dry_in_lactating", pct(dry, lactating));
        r.addProperty("perc_milkers_in_lactating", pct(milkers, lactating));
        r.addProperty("calves", n(cat, "CALF"));
        r.addProperty("weaners", n(cat, "WEANERS"));
        r.addProperty("yearlings", n(cat, "YEARLING"));
        r.addProperty("bulling", n(cat, "BULLING"));
        r.addProperty("no_of_open_heifers", n(cat, "HEIFER"));
        r.addProperty("incalf_heifers", n(cat, "INCALF HEIFER"));
        r.addProperty("total_female_young_stock", young);
        r.addProperty("no_of_young_bulls", youngBulls);
        r.add("herd_age_data", ages);
        r.add("lactations_data", lactations);
        r.add("early_lactation_data", stages[0]);
        r.add("mid_lactation_data", stages[1]);
        r.add("late_lactation_data", stages[2]);
        r.add("past_late_lactation_data", stages[3]);
    }

    private static JsonObject item(Map<String, Object> cow, String key, long value) {
        // One chart entry: the cow's display name and code plus one value under the given key.
        JsonObject o = new JsonObject();
        o.addProperty("name", s(cow, "cowname"));
        o.addProperty("code", s(cow, "cowcode"));
        o.addProperty(key, value);
        return o;
    }

    private static int n(Map<String, Integer> m, String k) {
        // A category that never occurred counts as 0.
        return m.getOrDefault(k, 0);
    }

    private static String pct(double part, double whole) {
        // A percentage to one decimal, shown without ".0" when whole: 7 of 20 gives "35" and 1 of
        // 3 gives "33.3". A whole of 0 gives "0".
        return whole == 0 ? "0" : fmt(Math.round(part * 1000 / whole) / 10.0);
    }

    private void milkProduction(String farmer, JsonObject r, LocalDate today) {
        // Days are keyed by stored date text and cows by display name, so two cows with one name
        // merge. Each extreme reads "key (litres L)", e.g. "2024-03-05 (42 L)", and is "" with no
        // records.
        Map<String, Double> perDay = new TreeMap<>(), perCow = new HashMap<>();
        double lastMonth = 0;
        // Last month is the whole previous calendar month: on 15 March, every record dated in
        // February counts.
        LocalDate prev = today.minusMonths(1);
        for (Map<String, Object> m : rows(farmer, "milk")) {
            double litres = num(s(m, "m1")) + num(s(m, "m2")) + num(s(m, "m3"));
            perDay.merge(s(m, "date"), litres, Double::sum);
            perCow.merge(s(m, "cowname"), litres, Double::sum);
            LocalDate d = date(s(m, "date"));
            if (d != null && d.getYear() == prev.getYear() && d.getMonth() == prev.getMonth()) lastMonth += litres;
        }
        Comparator<Map.Entry<String, Double>> byLitres = Map.Entry.comparingByValue();
        r.addProperty("highest_day", perDay.entrySet().stream().max(byLitres).map(e -> e.getKey() + " (" + fmt(e.getValue()) + " L)").orElse(""));
        r.addProperty("lowest_day", perDay.entrySet().stream().min(byLitres).map(e -> e.getKey() + " (" + fmt(e.getValue()) + " L)").orElse(""));
        r.addProperty("best_cow", perCow.entrySet().stream().max(byLitres).map(e -> e.getKey() + " (" + fmt(e.getValue()) + " L)").orElse(""));
        r.addProperty("poorest_cow", perCow.entrySet().stream().min(byLitres).map(e -> e.getKey() + " (" + fmt(e.getValue()) + " L)").orElse(""));
        r.addProperty("last_month_production", fmt(lastMonth));
        Map<String, Long> since = sinceCalving(farmer, today);
        double dim = 0;
        int milkers = 0;
        // Mean days since the latest calving over MILKER cows (any case) that have a calving
        // record, rounded to whole days.
        for (Map<String, Object> c : rows(farmer, "cow"))
            if (s(c, "category").equalsIgnoreCase("MILKER") && since.containsKey(s(c, "row_id"))) {
                dim += since.get(s(c, "row_id"));
                milkers++;
            }
        r.addProperty("average_dim", milkers == 0 ? "0" : fmt(Math.round(dim / milkers)));
        double dryDays = 0;
        int dried = 0;
        // Pairs each drying record with each calving holding the same insemination id, and counts
        // days from drying to calving when calving is not earlier. Dried 2024-01-01 and calved
        // 2024-03-01 gives 60.
        for (Map<String, String> d : table(farmer, "drying").values())
            for (Map<String, String> c : raw(farmer, "calved", "insemination_id", d.getOrDefault("insemination_id", ""))) {
                LocalDate from = date(d.get("date")), to = date(c.get("date"));
                if (from != null && to != null && !to.isBefore(from)) {
                    dryDays += ChronoUnit.DAYS.between(from, to);
                    dried++;
                }
            }
        r.addProperty("average_dry_off", dried == 0 ? "0" : fmt(Math.round(dryDays / dried)));
    }

    private static void due(List<Map<String, Object>> rows, String next, JsonObject r, String lastKey, String nextKey,
                            String dueKey, String overdueKey, LocalDate today) {
        // last is the latest record date and next is the earliest next date from today on, both
        // over all records. The due and overdue counts use only each cow's latest next date (keyed
        // by stored cow_id): due when within today to today+7 inclusive, overdue when before
        // today. A cow whose old date passed but whose newer one is two weeks out counts as
        // neither.
        LocalDate last = null, upcoming = null;
        Map<String, LocalDate> latestNext = new HashMap<>();
        for (Map<String, Object> m : rows) {
            LocalDate d = date(s(m, "date")), n = date(s(m, next));
            if (d != null && (last == null || d.isAfter(last))) last = d;
            if (n != null && !n.isBefore(today) && (upcoming == null || n.isBefore(upcoming))) upcoming = n;
            if (n != null) latestNext.merge(s(m, "cow_id"), n, (a, b) -> a.isAfter(b) ? a : b);
        }
        r.addProperty(lastKey, last == null ? "" : last.toString());
        r.addProperty(nextKey, upcoming == null ? "" : upcoming.toString());
        r.addProperty(dueKey, latestNext.values().stream().filter(n -> !n.isBefore(today) && !n.isAfter(today.plusDays(7))).count());
        r.addProperty(overdueKey, latestNext.values().stream().filter(n -> n.isBefore(today)).count());
    }

    private void breeding(String farmer, JsonObject r, LocalDate today) {
        // Reads the computed breeding fields from the out rows. A cow counts as a heifer when the
        // category of the cow named by the stored cow_id is one of the four listed, ignoring case.
        List<Map<String, Object>> ai = rows(farmer, "breeding");
        Set<String> heifers = new HashSet<>(Arrays.asList("HEIFER", "BULLING", "INCALF HEIFER", "YEARLING"));
        int pos = 0, neg = 0, inbred = 0, hAi = 0, hPos = 0, hNeg = 0, below60 = 0, below90 = 0, critical = 0;
        int[] at = new int[4];
        LocalDate nextDue = null;
        Map<String, LocalDate> serviceOf = new HashMap<>();
        for (Map<String, Object> b : ai) {
            String result = s(b, "pd_result");
            boolean heifer = heifers.contains(eval(farmer, table(farmer, "breeding").get(s(b, "row_id")), "cow_id@cow.category").toUpperCase());
            // Maps breeding row id to service date, so that calvings, which name a service by
            // insemination_id, can give a gestation length.
            serviceOf.put(s(b, "row_id"), date(s(b, "service_date")));
            if (result.equalsIgnoreCase("Positive")) {
                pos++;
                at[Math.min(3, Math.max(1, (int) num(s(b, "times_served"))) - 1)]++;
                LocalDate due = date(s(b, "date_due"));
                // The next due calving is the earliest date_due, today or later, of a positive
                // service neither calved nor aborted.
                if (s(b, "calving_status").equals("Not Yet") && due != null && !due.isBefore(today) && (nextDue == null || due.isBefore(nextDue)))
                    nextDue = due;
            } else if (result.equalsIgnoreCase("Negative")) neg++;
            if (s(b, "inbred_status").equals("true")) inbred++;
            if (heifer) {
                hAi++;
                if (result.equalsIgnoreCase("Positive")) hPos++;
                if (result.equalsIgnoreCase("Negative")) hNeg++;
            }
            // Open days of 0, meaning no earlier calving, are skipped. 1 to 59 count as below 60,
            // 60 to 90 as below 90, and above 90 as critical.
            long open = (long) num(s(b, "open_days"));
            if (open > 0) {
                if (open < 60) below60++;
                else if (open <= 90) below90++;
                else critical++;
            }
        }
        List<Map<String, Object>> calvings = rows(farmer, "calved");
        int male = 0, female = 0, twins = 0;
        // -1 marks that no value has been found yet, and it becomes "" in the response.
        long longest = -1, shortest = -1, longInt = -1, shortInt = -1;
        LocalDate lastCalving = null;
        Map<String, List<LocalDate>> perCow = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> c : calvings) {
            String sex = s(c, "sex").toLowerCase();
            // Sex is compared in lower case. Text starting with m, or "bull", is male; text
            // starting with f, or "heifer", is female; anything else counts as neither.
            if (sex.startsWith("m") || sex.equals("bull")) male++;
            else if (sex.startsWith("f") || sex.equals("heifer")) female++;
            LocalDate d = date(s(c, "date"));
            if (d == null) continue;
            // A second calving for the same cow_id on the same date counts as a twin and stays out
            // of the interval list, so twins make no 0-day interval.
            if (!seen.add(s(c, "cow_id") + "|" + d)) twins++;
            else perCow.computeIfAbsent(s(c, "cow_id"), k -> new ArrayList<>()).add(d);
            if (lastCalving == null || d.isAfter(lastCalving)) lastCalving = d;
            LocalDate service = serviceOf.get(s(c, "insemination_id"));
            if (service != null) {
                // Gestation is the days from the linked service date to the calving date.
                long g = ChronoUnit.DAYS.between(service, d);
                longest = Math.max(longest, g);
                shortest = shortest < 0 ? g : Math.min(shortest, g);
            }
        }
        // Intervals are the gaps between each cow's consecutive calving dates after sorting, so a
        // cow with one calving adds none.
        for (List<LocalDate> dates : perCow.values()) {
            dates.sort(null);
            for (int i = 1; i < dates.size(); i++) {
                long g = ChronoUnit.DAYS.between(dates.get(i - 1), dates.get(i));
                longInt = Math.max(longInt, g);
                shortInt = shortInt < 0 ? g : Math.min(shortInt, g);
            }
        }
        r.addProperty("total_inseminations", ai.size());
        r.addProperty("confirmed_pregnant", pos);
        r.addProperty("failed_Inseminations", neg);
        // Only confirmed results count: 3 positive and 1 negative give "75", and unconfirmed
        // services are left out.
        r.addProperty("conception_rate", pct(pos, pos + neg));
        r.addProperty("inbreeding_cases", inbred);
        r.addProperty("preg_at_1st_insem", at[0]);
        r.addProperty("preg_at_2nd_insem", at[1]);
        r.addProperty("preg_at_3rd_insem", at[2]);
        r.addProperty("preg_past_3rd_insem", at[3]);
        // Abortions here, and mortems below, count every stored row of their kind.
        r.addProperty("abortions", table(farmer, "abortion").size());
        r.addProperty("total_calvings", calvings.size());
        r.addProperty("male_calvings", male);
        r.addProperty("female_calvings", female);
        r.addProperty("twin_cases", twins);
        r.addProperty("longest_gestation", longest < 0 ? "" : longest + " days");
        r.addProperty("shortest_gestation", shortest < 0 ? "" : shortest + " days");
        r.addProperty("last_calving", lastCalving == null ? "" : lastCalving.toString());
        r.addProperty("next_due_calving", nextDue == null ? "" : nextDue.toString());
        r.addProperty("shortest_calving_interval", shortInt < 0 ? "" : shortInt + " days");
        r.addProperty("longest_calving_interval", longInt < 0 ? "" : longInt + " days");
        r.addProperty("open_days_below_60", below60);
        r.addProperty("open_days_below_90", below90);
        r.addProperty("critical_open_days", critical);
        r.addProperty("inseminated_heifers", hAi);
        r.addProperty("heifers_confirmed_preg", hPos);
        r.addProperty("heifers_confirmed_neg", hNeg);
        r.addProperty("heifers_conception_rate", pct(hPos, hPos + hNeg));
    }

    private void mortality(String farmer, JsonObject r) {
        // Months from dob to death sort deaths: under 6 is a calf, 6 to 23 young, 24 or more
        // mature. With either date missing, a CALF-category cow counts as a calf and any other as
        // mature. Dob 2023-01-10 and death 2023-05-01 give 3 months, a calf.
        Collection<Map<String, String>> deaths = table(farmer, "death").values();
        int calves = 0, young = 0, mature = 0;
        for (Map<String, String> d : deaths) {
            LocalDate dob = date(eval(farmer, d, "cow_id@cow.dob")), at = date(d.get("date"));
            long months = dob == null || at == null ? -1 : ChronoUnit.MONTHS.between(dob, at);
            if (months < 0 ? eval(farmer, d, "cow_id@cow.category").equalsIgnoreCase("CALF") : months < 6) calves++;
            else if (months >= 0 && months < 24) young++;
            else mature++;
        }
        r.addProperty("no_of_deaths", deaths.size());
        r.addProperty("no_of_mortems", table(farmer, "postmortem").size());
        // Deaths out of deaths plus the herd still on the farm: 2 deaths and 18 living cows give
        // "10".
        r.addProperty("mortality", pct(deaths.size(), deaths.size() + rows(farmer, "cow").size()));
        r.addProperty("no_of_calf_deaths", calves);
        r.addProperty("no_of_young_deaths", young);
        r.addProperty("no_of_mature_deaths", mature);
    }

    /** Loan eligibility: days with milk records and with milk sales over the last 90 days. */
    synchronized JsonObject history(String farmer) {
        // The window runs from 90 days back through today, both ends included, so it spans 91
        // dates.
        LocalDate end = LocalDate.now(), start = end.minusDays(90);
        JsonObject r = new JsonObject();
        int[] days = new int[2];
        // Counts distinct dates. Sales and consumption share one set, so a day with both counts
        // once, and both counts must reach 60 for "OK".
        String[][] kinds = {{"milk"}, {"milk_sale", "milk_consumption"}};
        for (int i = 0; i < 2; i++) {
            Set<LocalDate> set = new HashSet<>();
            for (String k : kinds[i])
                for (Map<String, String> row : table(farmer, k).values()) {
                    LocalDate d = date(row.get("date"));
                    if (d != null && !d.isBefore(start) && !d.isAfter(end)) set.add(d);
                }
            days[i] = set.size();
        }
        r.addProperty("success", 1);
        r.addProperty("start_date", start.toString());
        r.addProperty("end_date", end.toString());
        r.addProperty("milk_days", days[0]);
        r.addProperty("sales_days", days[1]);
        r.addProperty("status", days[0] >= 60 && days[1] >= 60 ? "OK" : "INSUFFICIENT");
        return r;
    }

    /**
     * The dairy feeds catalog as a farmer sees it: after the farmer's stock, each catalog feed the farmer holds no
     * stock of, at quantity 0.
     */
    synchronized void catalog(String farmer, JsonArray stock, JsonArray feeds) {
        // A feed is skipped when its row_id equals the item_id or the row id of any of the
        // farmer's stock rows. New entries go after the existing stock in catalog order. Each feed
        // must carry row_id and item_name, and unit, unit_price and category are copied as the
        // catalog gives them.
        Set<String> held = new HashSet<>();
        for (Map<String, String> row : table(farmer, "stock").values()) {
            held.add(row.getOrDefault("item_id", ""));
            held.add(row.get("_id"));
        }
        for (int i = 0; i < feeds.size(); i++) {
            JsonObject f = feeds.get(i).getAsJsonObject();
            String id = f.get("row_id").getAsString(), name = f.get("item_name").getAsString();
            if (held.contains(id)) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"item", "name", "item_name"}) o.addProperty(k, name);
            for (String k : new String[]{"row_id", "item_id", "item_code"}) o.addProperty(k, id);
            for (String k : new String[]{"unit", "unit_price", "category"}) o.add(k, f.get(k));
            o.addProperty("stock", "0");
            o.addProperty("reorder", "0");
            o.addProperty("active", "1");
            stock.add(o);
        }
    }

    // ---- values ----

    static LocalDate date(String s) {
        // Three forms are accepted. yyyy-M-d with anything after it: "2024-03-05 08:30" gives 5
        // March 2024. d/M/yyyy with the day first: "5/3/2024" gives the same date. Epoch
        // milliseconds of 11 to 14 digits, read in the system time zone. Impossible dates such as
        // 2024-02-30 make LocalDate.of throw and give null, as does any other text.
        if (s == null) return null;
        s = s.trim();
        try {
            Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2}).*").matcher(s);
            if (m.matches()) return LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
            m = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})").matcher(s);
            if (m.matches()) return LocalDate.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
            if (s.matches("\\d{11,14}")) return Instant.ofEpochMilli(Long.parseLong(s)).atZone(ZoneId.systemDefault()).toLocalDate();
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Null, blank and non-numeric text give 0, and surrounding spaces are ignored.
     */
    static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whole values below 1e15 in size become Long, so JSON shows 12 rather than 12.0; the rest
     * stay Double. Unparseable text gives 0.
     */
    static Number number(String s) {
        double d = num(s);
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) (long) d : (Number) d;
    }

    /**
     * Rounds to two decimals and drops a trailing ".0": 3.456 gives "3.46", 540.0 gives "540", 2.5
     * gives "2.5".
     */
    static String fmt(double d) {
        return String.valueOf(number(String.valueOf(Math.round(d * 100) / 100.0)));
    }

    /**
     * The first value that is neither null nor empty, or "" when there is none.
     */
    static String first(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return "";
    }
}
