/*
 * Keeps the farm's records in one SQLite database whose tables are all generated from SCHEMA. Each
 * entry is parsed once into a Table, onCreate builds the tables from it, and query selects columns
 * in the same order, so readers take values by position. The add methods go through save, which
 * normalises values with put and dbDate and replaces older rows. list, one, number and rows read
 * data back, giving empty results when an argument is null. refreshMilkTotal, refreshSaleTotals
 * and changeStock keep milk totals, sale totals and stock in step as milk records, sales,
 * purchases and feedings change.
 */
package com.apps.intersofteagles.myherd.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apps.intersofteagles.myherd.Models.v2.Module;
import com.apps.intersofteagles.myherd.POJOs.Abortion;
import com.apps.intersofteagles.myherd.POJOs.Advance;
import com.apps.intersofteagles.myherd.POJOs.Breeding;
import com.apps.intersofteagles.myherd.POJOs.CFeeding;
import com.apps.intersofteagles.myherd.POJOs.Calved;
import com.apps.intersofteagles.myherd.POJOs.Calving;
import com.apps.intersofteagles.myherd.POJOs.CartItem;
import com.apps.intersofteagles.myherd.POJOs.Client;
import com.apps.intersofteagles.myherd.POJOs.Consumption;
import com.apps.intersofteagles.myherd.POJOs.Cow;
import com.apps.intersofteagles.myherd.POJOs.Cow_sale;
import com.apps.intersofteagles.myherd.POJOs.Death;
import com.apps.intersofteagles.myherd.POJOs.Deworm;
import com.apps.intersofteagles.myherd.POJOs.Disease;
import com.apps.intersofteagles.myherd.POJOs.Drying;
import com.apps.intersofteagles.myherd.POJOs.Expense;
import com.apps.intersofteagles.myherd.POJOs.FCalendar;
import com.apps.intersofteagles.myherd.POJOs.FProgram;
import com.apps.intersofteagles.myherd.POJOs.Fuel;
import com.apps.intersofteagles.myherd.POJOs.Milk_payment;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;
import com.apps.intersofteagles.myherd.POJOs.Milk_sale;
import com.apps.intersofteagles.myherd.POJOs.Order;
import com.apps.intersofteagles.myherd.POJOs.OtherIncome;
import com.apps.intersofteagles.myherd.POJOs.PDiagnostics;
import com.apps.intersofteagles.myherd.POJOs.PMRecords;
import com.apps.intersofteagles.myherd.POJOs.Plevel;
import com.apps.intersofteagles.myherd.POJOs.Repeat;
import com.apps.intersofteagles.myherd.POJOs.Semen;
import com.apps.intersofteagles.myherd.POJOs.Skipped;
import com.apps.intersofteagles.myherd.POJOs.Staff;
import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.POJOs.Subscription;
import com.apps.intersofteagles.myherd.POJOs.Treatment;
import com.apps.intersofteagles.myherd.POJOs.Vaccination;
import com.apps.intersofteagles.myherd.POJOs.Value;
import com.apps.intersofteagles.myherd.POJOs.WRecording;
import com.apps.intersofteagles.myherd.POJOs.WTarget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The farm's local records. Dates are stored as yyyy-MM-dd whatever form the screens hand in.
 * Records waiting for upload have status "unsent" and become "sent" once the server has them; the
 * server id sits in each table's id column ("none" before the first upload). Records are saved by
 * replacing the row with the same natural key (or the same server id).
 */
public class DbHandler extends SQLiteOpenHelper {
    /**
     * Raising DB_VERSION makes onUpgrade drop and rebuild every table.
     */
    private static final String DB_NAME = "myherd.db";
    private static final int DB_VERSION = 1;

    /**
     * UNSENT marks rows waiting for upload and SENT rows the server already has. NONE is the
     * server id of a row never uploaded, which save and addDelete treat as having no id.
     */
    private static final String SENT = "sent", UNSENT = "unsent", NONE = "none";

    /**
     * Table, columns in the order the POJOs' fromCursor read them (":d" a date, ":r" a real, ":i"
     * an integer), natural key columns, server id column.
     */
    private static final String[][] SCHEMA = {
            {"cow_records", "name,dob,bw,breed,lactations,color,grp,category,sire,dam,cowcode,status,id,source,"
                    + "grand_sire,grand_dam,ksb,active_status,target,grade", "cowcode", "id"},
            {"death_records", "date:d,name,cause,code,status,idd", "name", "idd"},
            {"cows_sold", "name,date:d,client,cost,code,status,idd", "name", "idd"},
            {"milk_records", "id,name,am:r,noon:r,pm:r,total:r,date:d,status,idd", "id,date", "idd"},
            {"calf_feeding_milk", "id,name,am:r,noon:r,pm:r,total:r,date:d,status,idd", "id,date", "idd"},
            {"milk_production", "date:d,total:r", "date", ""},
            {"milk_sales", "name,date:d,amount,cost,status,idd,period", "name,date,period", "idd"},
            {"milk_consumption_records", "name,date:d,amount,cost,status,idd,period", "name,date,period", "idd"},
            {"milk_sale_totals", "date:d,litres:r,sold:r", "date", ""},
            {"milk_payments", "client_id,name,date:d,amount,idd,payment_mode,transaction_no,status", "client_id,date", "idd"},
            {"clients", "name,contact,location,unit_price,type,status,idd", "name", "idd"},
            {"feed_stock", "name,qty,unit,unit_price,reorder,status,idd,category,item_id,active:i", "name", "idd"},
            {"feed_orders", "name,date:d,amount,cost,supplier,status,idd,supplier_id", "name,date", "idd"},
            {"feed_consumption", "name,date:d,total_quantity,grp,status,idd,no_of_cows,quantity_per_head,cost", "name,date", "idd"},
            {"feed_program", "id,grp,total_quantity,status,idd,no_of_cows,quantity_per_head,cost,started:d", "id,grp", "idd"},
            {"calf_feeding", "name,id,date:d,quantity,status,idd,item_id", "id,date,item_id", "idd"},
            {"treatment_records", "name,vet,cost:r,treatment,diagnosis,date:d,status,idd,disease_id,drug_cost:r,vet_cost:r", "name,date", "idd"},
            {"disease_records", "disease_id,name,remarks,status,cause,symptoms,treatment,prevention", "name", "disease_id"},
            {"vaccination_records", "name,cost,vaccine,date:d,date2:d,status,idd", "name,date", "idd"},
            {"deworming_records", "name,date:d,dewormer,cost,date2:d,status,idd", "name,date", "idd"},
            {"ai_records", "name,code,cow_id,date:d,cost,bull_name,bull_code,semen_id,vet,hc1:d,hc2:d,pdate:d,date_due:d,"
                    + "steaming_date:d,drying_date:d,status,level,open_days,times_served,inbred_status,pd_result,calving_status,idd",
                    "name,date", "idd"},
            {"semen_records", "bull_name,bull_code,breed,straws,cost,status,idd", "bull_code", "idd"},
            {"calving_records", "calf_name,cow,insemination_id,weight,calf_code,color,sex,date:d,status,idd,breed", "cow,date,calf_code", "idd"},
            {"pd_records", "name,insemination_id,date:d,result,status,idd,cost,vet", "insemination_id,date", "idd"},
            {"abortion_records", "name,insemination_id,option,date:d,cause,cost,vet,status,idd", "insemination_id", "idd"},
            {"repeats", "name,date:d,cost,bull,status,idd", "name,date", "idd"},
            {"drying", "date:d,insemination,insemination_id,remarks,row_id,status", "insemination_id", "row_id"},
            {"skipped_ai", "cow,cow_id,date:d,remarks,row_id,status", "cow_id,date", "row_id"},
            {"expense_records", "date:d,name,cost,status,idd,category", "name,date", "idd"},
            {"fuel", "date:d,vehicle,cost,status,idd", "vehicle,date", "idd"},
            {"income", "date:d,name,cost,status,idd", "name,date", "idd"},
            {"calendar", "date:d,event,description,status,idd", "event,date", "idd"},
            {"staff", "name,contact,id_no,dept,date:d,salary,status,idd", "name", "idd"},
            {"advances", "date:d,name,amount,status,idd", "name,date", "idd"},
            {"weight_records", "farmerId,name,id,weight,date:d,age,variance,status,upload_status,idd,height", "id,date", "idd"},
            {"weight_targets", "farmerId,months,weight,status,row_id", "months", "row_id"},
            {"postmortem_records", "farmerId,id,name,cow_id,date:d,cost,vet,results,status,idd", "id", "idd"},
            {"cart", "item_id,date,quantity:r,unit_price:r,payment_mode,order_no,item_name,category,unit,status,vendor,"
                    + "organization_id", "item_id", ""},
            {"deletions", "row_id,type,tbl", "", ""},
            {"tags", "tag", "tag", ""},
            {"modules", "title,icon:i,id:i,description,has_access:i,parent", "title", ""},
            {"subscriptions", "month,year,amount:r,paid_by,transaction_no,row_id", "", "row_id"},
    };

    /**
     * Key column names some callers use for a table's real column.
     */
    private static final String[][] ALIASES = {
            {"milk_payments", "client", "client_id"},
            {"drying", "drying", "insemination_id"},
            {"skipped_ai", "skipped_ai", "cow_id"},
            {"death_records", "id", "idd"},
    };

    /**
     * Filled once from SCHEMA when the class loads. table() looks names up here, so a table
     * missing from SCHEMA can be neither read nor written.
     */
    private static final Map<String, Table> TABLES = new HashMap<>();

    static {
        for (String[] t : SCHEMA) {
            TABLES.put(t[0], new Table(t[0], t[1], t[2], t[3]));
        }
    }

    /**
     * One parsed SCHEMA entry. cols and types are parallel arrays in column order, key holds the
     * natural key columns (empty when there are none) and idCol names the server id column (empty
     * when there is none).
     */
    private static final class Table {
        final String name, idCol;
        final String[] cols, types, key;

        Table(String name, String columns, String key, String idCol) {
            this.name = name;
            this.idCol = idCol;
            this.key = key.isEmpty() ? new String[0] : key.split(",");
            String[] parts = columns.split(",");
            cols = new String[parts.length];
            types = new String[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // "am:r" splits into column am and type r; a part without a colon gets type "",
                // which onCreate stores as TEXT.
                String[] p = parts[i].split(":");
                cols[i] = p[0];
                types[i] = p.length > 1 ? p[1] : "";
            }
        }

        /**
         * The position of a column in the SELECT that query builds, or -1 when the table has no
         * such column.
         */
        int index(String col) {
            return Arrays.asList(cols).indexOf(col);
        }

        /**
         * Lists the columns explicitly, quoted and in SCHEMA order, so every reader can take
         * values by index.
         */
        String select() {
            StringBuilder sb = new StringBuilder();
            for (String c : cols) {
                sb.append(sb.length() == 0 ? "" : ",").append(q(c));
            }
            return sb.toString();
        }
    }

    /**
     * Turns the cursor's current row, with its columns in SCHEMA order, into one object; list
     * calls it once for each row.
     */
    private interface Reader<T> {
        T read(Cursor c);
    }

    public DbHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Type r gives REAL, i gives INTEGER and everything else gives TEXT, dates included. Dates
        // still compare correctly as text because they are stored as yyyy-MM-dd.
        for (Table t : TABLES.values()) {
            StringBuilder sb = new StringBuilder("CREATE TABLE ").append(q(t.name)).append(" (");
            for (int i = 0; i < t.cols.length; i++) {
                String type = t.types[i].equals("r") ? "REAL" : t.types[i].equals("i") ? "INTEGER" : "TEXT";
                sb.append(i == 0 ? "" : ", ").append(q(t.cols[i])).append(' ').append(type);
            }
            db.execSQL(sb.append(")").toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table in the schema, unsent rows included, and recreates them all empty.
        for (String t : TABLES.keySet()) {
            db.execSQL("DROP TABLE IF EXISTS " + q(t));
        }
        onCreate(db);
    }

    public void closeDb() {
        close();
    }

    // ----------------------------------------------------------------------------------------
    // Shared helpers

    private static String q(String identifier) {
        // Wraps a table or column name in double quotes, the SQL form of an identifier.
        return "\"" + identifier + "\"";
    }

    private static Table table(String name) {
        // An unknown name throws IllegalArgumentException; hasUnsent checks TABLES first so that
        // it can answer false instead.
        Table t = TABLES.get(name);
        if (t == null) throw new IllegalArgumentException("No table " + name);
        return t;
    }

    /**
     * The real column a caller's key name stands for, or null when the table has no such column.
     */
    private static String column(Table t, String name) {
        // ALIASES are checked before real columns. Example: column(milk_payments, "client") gives
        // client_id. A name that is neither an alias nor a column gives null, and the update and
        // delete methods then change nothing.
        if (name == null) return null;
        for (String[] a : ALIASES) {
            if (a[0].equals(t.name) && a[1].equals(name)) return a[2];
        }
        return t.index(name) >= 0 ? name : null;
    }

    private static String[] args(Object... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // String.valueOf turns a null into the text "null", so a null passed here is bound as
            // that text and not as SQL NULL.
            out[i] = String.valueOf(values[i]);
        }
        return out;
    }

    /**
     * Stores one value in the form its column type asks for. Dates go through dbDate. Reals are
     * stored as doubles when they parse, while text that does not parse, such as "n/a", is kept as
     * text. A Boolean becomes 1 or 0, a Number in an integer column becomes a long, and anything
     * else is stored as text, so 2.5 in an untyped column is stored as "2.5".
     */
    private static void put(ContentValues cv, String col, String type, Object v) {
        if (v == null) {
            cv.putNull(col);
        } else if (type.equals("d")) {
            cv.put(col, dbDate(v.toString()));
        } else if (type.equals("r")) {
            Double d = v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : parse(v.toString());
            if (d == null) cv.put(col, v.toString());
            else cv.put(col, d);
        } else if (v instanceof Boolean) {
            cv.put(col, (Boolean) v ? 1 : 0);
        } else if (v instanceof Number && type.equals("i")) {
            cv.put(col, ((Number) v).longValue());
        } else {
            cv.put(col, v.toString());
        }
    }

    /**
     * When an argument is null, list returns an empty list, one returns null, remove deletes
     * nothing, number gives 0 and rows is empty, all without running the query.
     */
    private static boolean hasNull(String... a) {
        for (String s : a) {
            if (s == null) return true;
        }
        return false;
    }

    /**
     * Lenient number reading for text columns: " 12.5 " gives 12.5, while null or text such as
     * "abc" gives 0.
     */
    private static double num(String s) {
        Double d = s == null ? null : parse(s);
        return d == null ? 0 : d;
    }

    /**
     * Returns null instead of throwing on anything Double.valueOf rejects, so callers can tell
     * non-numeric text apart from 0.
     */
    private static Double parse(String s) {
        try {
            return Double.valueOf(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Saves a row given in column order, replacing the row with the same natural key and the row
     * with the same server id.
     */
    private void save(String tableName, Object... values) {
        Table t = table(tableName);
        ContentValues cv = new ContentValues();
        // values must hold at least one entry per column, in SCHEMA order. Fewer entries throw
        // ArrayIndexOutOfBoundsException, and extra ones are ignored.
        for (int i = 0; i < t.cols.length; i++) {
            put(cv, t.cols[i], t.types[i], values[i]);
        }
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the insert share one transaction: if insertOrThrow fails, endTransaction
        // runs without setTransactionSuccessful and the deleted rows come back.
        db.beginTransaction();
        try {
            List<String> parts = new ArrayList<>();
            List<String> a = new ArrayList<>();
            if (t.key.length > 0) {
                Object[] v = new Object[t.key.length];
                for (int i = 0; i < v.length; i++) {
                    // Key values are read back from cv after put, so a date key is compared in its
                    // stored form, e.g. "5/3/2024" as 2024-03-05.
                    v[i] = cv.get(t.key[i]);
                }
                String[] w = keyWhere(t.key, v);
                parts.add("(" + w[0] + ")");
                a.addAll(Arrays.asList(w).subList(1, w.length));
            }
            if (!t.idCol.isEmpty()) {
                Object id = cv.get(t.idCol);
                // A "none" id is left out of the match; otherwise saving one never-uploaded row
                // would delete every other row still waiting with "none".
                if (id != null && !NONE.equals(id.toString())) {
                    parts.add(q(t.idCol) + "=?");
                    a.add(id.toString());
                }
            }
            if (!parts.isEmpty()) {
                // Example for milk_records with idd "77": it deletes where ("id"=? AND "date"=?)
                // OR "idd"=? and then inserts, so the row is replaced whether the cow and day or
                // the server id matched. For tables with neither a key nor an id column, such as
                // deletions, save only inserts.
                db.delete(q(t.name), join(parts, " OR "), a.toArray(new String[0]));
            }
            db.insertOrThrow(q(t.name), null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A condition matching each column to its value (null values with IS NULL), followed by the
     * arguments it takes.
     */
    private static String[] keyWhere(String[] cols, Object... values) {
        List<String> out = new ArrayList<>();
        StringBuilder k = new StringBuilder();
        // Slot 0 is kept for the condition and filled in once it is built, with the arguments
        // following it. Example: cols {cow, date, calf_code} with values {"C1", "2024-03-05",
        // null} give "cow"=? AND "date"=? AND "calf_code" IS NULL, plus the arguments C1 and
        // 2024-03-05.
        out.add("");
        for (int i = 0; i < cols.length; i++) {
            k.append(i == 0 ? "" : " AND ").append(q(cols[i]));
            if (values[i] == null) {
                k.append(" IS NULL");
            } else {
                k.append("=?");
                out.add(values[i].toString());
            }
        }
        out.set(0, k.toString());
        return out.toArray(new String[0]);
    }

    private static String join(List<String> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            sb.append(sb.length() == 0 ? "" : sep).append(p);
        }
        return sb.toString();
    }

    /**
     * where and order are inserted as SQL text, so order may carry a LIMIT, as one() uses; only a
     * is bound as arguments.
     */
    private Cursor query(String tableName, String where, String order, String... a) {
        Table t = table(tableName);
        String sql = "SELECT " + t.select() + " FROM " + q(t.name)
                + (where == null ? "" : " WHERE " + where)
                + (order == null ? "" : " ORDER BY " + order);
        return getReadableDatabase().rawQuery(sql, a);
    }

    private <T> List<T> list(String tableName, String where, String order, Reader<T> reader, String... a) {
        List<T> out = new ArrayList<>();
        if (hasNull(a)) return out;
        Cursor c = query(tableName, where, order, a);
        try {
            // The cursor is closed even when the reader throws.
            while (c.moveToNext()) {
                out.add(reader.read(c));
            }
        } finally {
            c.close();
        }
        return out;
    }

    private <T> T one(String tableName, String where, Reader<T> reader, String... a) {
        // rowid DESC picks the most recently inserted match. Because save deletes and re-inserts,
        // that is the most recently saved row.
        List<T> found = list(tableName, where, "rowid DESC LIMIT 1", reader, a);
        return found.isEmpty() ? null : found.get(0);
    }

    private void remove(String tableName, String where, String... a) {
        if (hasNull(a)) return;
        // A null where deletes every row of the table, which clear and clearDeletions rely on.
        getWritableDatabase().delete(q(table(tableName).name), where, a);
    }

    private double number(String sql, String... a) {
        if (hasNull(a)) return 0;
        Cursor c = getReadableDatabase().rawQuery(sql, a);
        try {
            // No row, or a NULL such as SUM over no rows, gives 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Every column is read as text; NULLs stay null in the array.
     */
    private List<String[]> rows(String sql, String... a) {
        List<String[]> out = new ArrayList<>();
        if (hasNull(a)) return out;
        Cursor c = getReadableDatabase().rawQuery(sql, a);
        try {
            while (c.moveToNext()) {
                String[] row = new String[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getString(i);
                }
                out.add(row);
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Builds a filter on date and its arguments: every date for a null or "ALL" start, one day for a
     * null or "all" end, otherwise the days from start to end.
     */
    private static final class Range {
        /**
         * where is SQL with ? placeholders, and args holds their values in the same order.
         */
        final String where;
        final List<String> args = new ArrayList<>();

        /**
         * Example: Range("date", "5/3/2024", "all") gives "date"=? with 2024-03-05. Both checks
         * ignore case, so "all" and "ALL" act alike in either position.
         */
        Range(String column, String from, String to) {
            if (from == null || from.equalsIgnoreCase("ALL")) {
                where = "1=1";
            } else if (to == null || to.equalsIgnoreCase("all")) {
                where = q(column) + "=?";
                args.add(dbDate(from));
            } else {
                where = q(column) + " BETWEEN ? AND ?";
                args.add(dbDate(from));
                args.add(dbDate(to));
            }
        }

        Range(String from, String to) {
            this("date", from, to);
        }

        /**
         * Extra arguments go after the range's own, matching filters written as r.where + " AND
         * id=?".
         */
        String[] with(String... more) {
            List<String> all = new ArrayList<>(args);
            all.addAll(Arrays.asList(more));
            return all.toArray(new String[0]);
        }
    }

    /**
     * The filter for a statistics period: "m" takes key as the two-digit month of this year, any
     * other period takes key as the start of the stored date.
     */
    private static String[] period(String key, String period) {
        // With period "m", key "03" matches dates in March of the current year. Otherwise LIKE
        // matches a prefix: key "2024" matches the whole year and "2024-03" one month.
        if ("m".equals(period)) {
            return new String[]{"strftime('%Y-%m', date)=?", Calendar.getInstance().get(Calendar.YEAR) + "-" + key};
        }
        return new String[]{"date LIKE ?", key + "%"};
    }

    /**
     * The filter of a chart: a two-digit month of this year, or the day of an epoch-millisecond
     * text.
     */
    private static String[] chartKey(String key) {
        // More than two digits means epoch milliseconds, such as a picked day; a key such as "03"
        // goes to the month filter.
        if (key != null && key.length() > 2 && key.matches("\\d+")) {
            return new String[]{"date=?", dbDate(key)};
        }
        return period(key, "m");
    }

    /**
     * values arrive newest first because the queries sort by date DESC, so cutting to the first
     * limit keeps the newest days. A limit of 0 or -1 keeps all of them, and reversing afterwards
     * gives chart order, oldest first.
     */
    private static List<Value> newestFirst(List<Value> values, int limit, boolean newestFirst) {
        if (limit > 0 && values.size() > limit) {
            values = new ArrayList<>(values.subList(0, limit));
        }
        if (!newestFirst) Collections.reverse(values);
        return values;
    }

    // ----------------------------------------------------------------------------------------
    // Dates

    private static final String DB_FORMAT = "yyyy-MM-dd";

    /**
     * A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is shared.
     * Locale.ENGLISH keeps month names such as Mar the same on every device.
     */
    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /**
     * Normalises first and then parses strictly, so text that dbDate cannot read, and returns
     * unchanged, gives null instead of a guessed date.
     */
    private static Date toDate(String s) {
        String d = dbDate(s);
        try {
            SimpleDateFormat f = new SimpleDateFormat(DB_FORMAT, Locale.ENGLISH);
            f.setLenient(false);
            return f.parse(d);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored form yyyy-MM-dd of a date given as yyyy-MM-dd (with or without time), d/M/yyyy,
     * epoch milliseconds or dd MMM yyyy. Anything else is returned as given.
     */
    private static String dbDate(String s) {
        if (s == null) return null;
        String t = s.trim();
        try {
            // Nine or more digits are taken as epoch milliseconds and formatted in the device's
            // time zone.
            if (t.matches("\\d{9,}")) {
                return format(DB_FORMAT, new Date(Long.parseLong(t)));
            }
            if (t.matches("\\d{4}-\\d{1,2}-\\d{1,2}.*")) {
                // Only the year, month and day are kept. For "2024-3-5 10:00" the second dash is
                // at index 6, so the text is cut to 9 characters, "2024-3-5 ", stripped to
                // "2024-3-5" and stored as 2024-03-05.
                String[] p = t.substring(0, Math.min(t.indexOf('-', 5) + 3, t.length())).replaceAll("[^0-9-]", "").split("-");
                return ymd(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
            }
            // d/M/yyyy puts the day first, so "5/3/2024" becomes 2024-03-05.
            if (t.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
                String[] p = t.split("/");
                return ymd(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0]));
            }
            if (t.matches("\\d{1,2} [A-Za-z]{3,} \\d{4}")) {
                return format(DB_FORMAT, new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).parse(t));
            }
        } catch (ParseException | RuntimeException ignored) {
        }
        // Anything unrecognised, or anything that fails to parse, comes back trimmed but otherwise
        // unchanged.
        return t;
    }

    /**
     * GregorianCalendar is lenient, so out-of-range parts roll over: (2024, 2, 31) gives
     * 2024-03-02.
     */
    private static String ymd(int year, int month, int day) {
        return format(DB_FORMAT, new GregorianCalendar(year, month - 1, day).getTime());
    }

    private static String today() {
        // Uses the device's time zone, while SQL 'now' in the queries is UTC, so around midnight
        // the two can name different days.
        return format(DB_FORMAT, new Date());
    }

    /**
     * A stored date as shown in lists, e.g. "5 Mar 2024".
     */
    public static String displayDate(String date) {
        Date d = toDate(date);
        return d == null ? date : format("d MMM yyyy", d);
    }

    /**
     * A picked d/M/yyyy date as shown in the from/to fields, e.g. "05 Mar 2024"; retrieveDate turns it
     * back into the stored form.
     */
    public static String smartDate(String date) {
        Date d = toDate(date);
        return d == null ? date : format("dd MMM yyyy", d);
    }

    public static String retrieveDate(String shown) {
        return dbDate(shown);
    }

    /**
     * A stored date in the d/M/yyyy form sent to the server.
     */
    public static String onlineDate(String date) {
        Date d = toDate(date);
        return d == null ? date : format("d/M/yyyy", d);
    }

    public static String getDate(String date) {
        return dbDate(date);
    }

    /**
     * The two-digit period key of a month (1 for January) that the statistics take with period
     * "m".
     */
    public static String month(int month) {
        // Example: 3 gives "03" and 11 gives "11".
        return month < 10 ? "0" + month : "" + month;
    }

    /**
     * The number of days from date1 to date2, both counted.
     */
    public static int getDays(String date1, String date2) {
        Date a = toDate(date1), b = toDate(date2);
        if (a == null || b == null) return 0;
        // Rounding absorbs days of 23 or 25 hours around clock changes. Example: 2024-03-01 and
        // 2024-03-05 are 4 days apart, so the result is 5. The order of the two dates does not
        // matter, and an unreadable date gives 0.
        return (int) Math.abs(Math.round((b.getTime() - a.getTime()) / 86400000.0)) + 1;
    }

    /**
     * A short chart label of a date, e.g. "5 Mar".
     */
    public static String getLabel(String date) {
        Date d = toDate(date);
        return d == null ? date : format("d MMM", d);
    }

    // ----------------------------------------------------------------------------------------
    // Sync and housekeeping

    private static String unsentWhere(String table) {
        // weight_records tracks uploads in upload_status, because getWRecording filters its status
        // column as a growth status; every other table uses status.
        return table.equals("weight_records")
                ? "upload_status='unsent'" : "status='unsent'";
    }

    public boolean hasUnsent(String table) {
        // An unknown or null table name answers false instead of throwing.
        if (table == null || !TABLES.containsKey(table)) return false;
        return number("SELECT COUNT(*) FROM " + q(table(table).name) + " WHERE " + unsentWhere(table)) > 0;
    }

    public Cursor getUnsent(String table) {
        return getUnsent(table, null);
    }

    /**
     * The unsent rows of a table in column order; extraCriteria is an SQL condition added with
     * AND.
     */
    public Cursor getUnsent(String table, String extraCriteria) {
        // extraCriteria is inserted as SQL text. Rows come in rowid order, which is the order of
        // their last save.
        String where = unsentWhere(table) + (extraCriteria == null ? "" : " AND (" + extraCriteria + ")");
        return query(table, where, "rowid");
    }

    public Cursor getUnsent2(String table) {
        return getUnsent(table, null);
    }

    public Cursor getUnsentDryings() {
        return getUnsent("drying", null);
    }

    public Cursor getUnsentSkipped() {
        return getUnsent("skipped_ai", null);
    }

    /**
     * Sets upload_status in weight_records, and status in every other table, on each row whose key
     * column (after ALIASES) equals keyValue. An unknown column or a null value changes nothing.
     */
    public void updateStatus(String table, String keyColumn, String keyValue, String status) {
        Table t = table(table);
        String col = column(t, keyColumn);
        if (col == null || keyValue == null) return;
        ContentValues cv = new ContentValues();
        cv.put(column(t, "upload_status") != null ? "upload_status" : "status", status);
        getWritableDatabase().update(q(t.name), cv, q(col) + "=?", args(keyValue));
    }

    public void updateStatus(String table, String col1, String val1, String col2, String val2, String status) {
        Table t = table(table);
        String c1 = column(t, col1), c2 = column(t, col2);
        if (c1 == null || c2 == null || val1 == null || val2 == null) return;
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        // The second value is normalised when its column is a date, so
        // updateStatus("milk_records", "id", "C1", "date", "5/3/2024", "sent") matches the stored
        // 2024-03-05.
        getWritableDatabase().update(q(t.name), cv, q(c1) + "=? AND " + q(c2) + "=?",
                args(val1, t.types[t.index(c2)].equals("d") ? dbDate(val2) : val2));
    }

    /**
     * Deletes the local rows where col1 is val1 (and col2 is val2 when given). The server deletion
     * is queued separately with addDelete.
     */
    public void delete(String col1, String col2, String val1, String val2, String table, String rowId) {
        Table t = table(table);
        String c1 = column(t, col1), c2 = column(t, col2);
        if (c1 == null || val1 == null) return;
        // Without a known second column and value, the delete filters on col1 alone, which can
        // remove several rows.
        if (c2 != null && val2 != null) {
            remove(table, q(c1) + "=? AND " + q(c2) + "=?", val1, t.types[t.index(c2)].equals("d") ? dbDate(val2) : val2);
        } else {
            remove(table, q(c1) + "=?", val1);
        }
    }

    /**
     * Queues the deletion of a server row; records never uploaded have nothing to delete there.
     */
    public void addDelete(String rowId, String serverTable) {
        if (rowId == null || NONE.equals(rowId)) return;
        // Each queued row holds the server id, the type "n" and the server table. The deletions
        // table has no key, so queuing the same id twice keeps two rows.
        save("deletions", rowId, "n", serverTable);
    }

    /**
     * Queued deletions: column 0 the server row id, 1 the delete type, 2 the table.
     */
    public Cursor getDeletions() {
        // rowid order returns the deletions in the order they were queued.
        return query("deletions", null, "rowid");
    }

    public void clearDeletions() {
        remove("deletions", null);
    }

    /**
     * Empties every table but keeps the tables themselves.
     */
    public void clearDB() {
        SQLiteDatabase db = getWritableDatabase();
        for (String t : TABLES.keySet()) {
            db.delete(q(t), null, null);
        }
    }

    public void clear(String table) {
        remove(table, null);
    }

    public void addTag(String tag) {
        // tag is the key, so adding the same tag twice keeps a single row.
        if (tag != null) save("tags", tag);
    }

    public boolean tagViewed(String tag) {
        // A tag counts as viewed once addTag has stored it; a null tag is never viewed.
        return tag != null && number("SELECT COUNT(*) FROM tags WHERE tag=?", tag) > 0;
    }

    public void addModule(Module m) {
        // title is the key, so adding a module again replaces its row.
        save("modules", m.getTitle(), m.getIcon(), m.getId(), m.getDesc(), m.getHas_access(), m.getParentModule());
    }

    /**
     * The stored module of that title. A module the account's package does not list gives no
     * access.
     */
    public Module getModule(String moduleName) {
        // Icon, id and has_access are read as ints, with any non-zero has_access meaning access.
        Module m = one("modules", "title=?", c -> new Module(c.getString(0), c.getInt(1), c.getInt(2), null,
                c.getString(3), c.getInt(4) != 0, c.getString(5)), moduleName);
        // Modules are found by exact title. A missing one yields a placeholder with that title,
        // icon and id 0, and no access.
        return m != null ? m : new Module(moduleName, 0, 0, null, null, false, null);
    }

    public void addSubscription(Subscription s) {
        save("subscriptions", s.getMonth(), s.getYear(), s.getAmount(), s.getPaid_by(), s.getTransaction_no(), s.getRow_id());
    }

    /**
     * The amount paid for a month (1 for January) of a year.
     */
    public double getSubscriptionPaid(String month, String year) {
        // CAST on both sides lets "3" match "03" for the month and compares years as numbers.
        return number("SELECT SUM(amount) FROM subscriptions WHERE CAST(month AS INTEGER)=CAST(? AS INTEGER) "
                + "AND CAST(year AS INTEGER)=CAST(? AS INTEGER)", month, year);
    }

    public void addCartItem(CartItem i) {
        // item_id is the key, so adding an item already in the cart replaces its row, quantity
        // included, instead of adding to it.
        save("cart", i.getItem_id(), i.getDate(), i.getQuantity(), i.getUnit_price(), i.getPayment_mode(), i.getOrder_no(),
                i.getItem_name(), i.getCategory(), i.getUnit(), i.getStatus(), i.getVendor(), i.getOrganization_id());
    }

    public List<CartItem> getCartItems() {
        // Columns are read by position in SCHEMA order, with quantity and unit price read as
        // doubles.
        return list("cart", null, "rowid", c -> new CartItem(c.getString(0), c.getString(1), c.getDouble(2), c.getDouble(3),
                c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9),
                c.getString(10), c.getString(11)));
    }

    // ----------------------------------------------------------------------------------------
    // Cows

    public void addCow(Cow c) {
        // cowcode is the key and id the server id, so a save replaces any row matching either one.
        save("cow_records", c.getName(), c.getDob(), c.getBw(), c.getBreed(), c.getLactations(), c.getColor(), c.getGroup(),
                c.getCategory(), c.getSire(), c.getDam(), c.getCowcode(), c.getStatus(), c.getId(), c.getSource(),
                c.getGrand_sire(), c.getGrand_dam(), c.getKsb(), c.getActive_status(), c.getTarget(), c.getGrade());
    }

    /**
     * Saves an edited cow; the row under its old code is replaced, and its records follow a new
     * code or name.
     */
    public void updateCow(Cow cow, String oldCowcode, String oldName) {
        // Removing the old code first matters when the code changes: save replaces only by the new
        // code and the server id, so the row under the old code could otherwise remain.
        if (oldCowcode != null) remove("cow_records", "cowcode=?", oldCowcode);
        addCow(cow);
        SQLiteDatabase db = getWritableDatabase();
        if (oldCowcode != null && cow.getCowcode() != null && !oldCowcode.equals(cow.getCowcode())) {
            // These tables hold the cow code in their id column, and ai_records holds it in code,
            // so their rows move to the new code.
            for (String t : new String[]{"milk_records", "calf_feeding_milk", "weight_records"}) {
                db.execSQL("UPDATE " + t + " SET id=? WHERE id=?", args(cow.getCowcode(), oldCowcode));
            }
            db.execSQL("UPDATE ai_records SET code=? WHERE code=?", args(cow.getCowcode(), oldCowcode));
        }
        if (oldName != null && cow.getName() != null && !oldName.equals(cow.getName())) {
            // Records that refer to the cow by name are renamed in these tables only.
            for (String t : new String[]{"milk_records", "calf_feeding_milk", "treatment_records", "vaccination_records",
                    "deworming_records", "ai_records", "weight_records"}) {
                db.execSQL("UPDATE " + t + " SET name=? WHERE name=?", args(cow.getName(), oldName));
            }
        }
    }

    public void deleteCow(String cowcode) {
        // Only the cow's own row is removed; its milk, weight and other records stay.
        remove("cow_records", "cowcode=?", cowcode);
    }

    public void clearCows() {
        remove("cow_records", null);
    }

    public List<Cow> getCows() {
        return list("cow_records", null, "name", Cow::fromCursor);
    }

    /**
     * The cows of a category or group, e.g. C.CALF.
     */
    public List<Cow> getCows(String filter) {
        if (filter == null) return getCows();
        // Both placeholders take filter, and each comparison ignores case, so "calf" finds
        // category CALF.
        return list("cow_records", "category=? COLLATE NOCASE OR grp=? COLLATE NOCASE", "name", Cow::fromCursor,
                filter, filter);
    }

    public Cow getCowByCode(String cowcode) {
        // When several rows share a code, the latest saved one wins.
        return cowcode == null ? null : one("cow_records", "cowcode=?", Cow::fromCursor, cowcode);
    }

    public Cow getCowById(String id) {
        return id == null ? null : one("cow_records", "id=?", Cow::fromCursor, id);
    }

    public Cow getCowByName(String name) {
        return name == null ? null : one("cow_records", "name=?", Cow::fromCursor, name);
    }

    // ----------------------------------------------------------------------------------------
    // Deaths, sales, post-mortems

    public void addDeath(Death d) {
        save("death_records", d.getDate(), d.getName(), d.getCause(), d.getCode(), d.getStatus(), d.getId());
    }

    public void deleteDeath(String name, String date) {
        // The date goes through dbDate, as in every date filter here, so any accepted form matches
        // the stored yyyy-MM-dd.
        remove("death_records", "name=? AND date=?", name, dbDate(date));
    }

    public List<Death> getDeaths() {
        return list("death_records", null, "date DESC", Death::fromCursor);
    }

    /**
     * Deaths of this month.
     */
    public List<Death> getDeathsM() {
        // 'now' is UTC in SQLite, so this month is the UTC month.
        return list("death_records", "strftime('%Y-%m', date)=strftime('%Y-%m', 'now')", "date DESC", Death::fromCursor);
    }

    public Death getDeath(String deathId) {
        // Looked up by the server id in idd.
        return deathId == null ? null : one("death_records", "idd=?", Death::fromCursor, deathId);
    }

    public Death getDeath(String name, String date) {
        return name == null || date == null ? null
                : one("death_records", "name=? AND date=?", Death::fromCursor, name, dbDate(date));
    }

    public Death getDeathByCowId(String cowId) {
        return cowId == null ? null : one("death_records", "code=?", Death::fromCursor, cowId);
    }

    public void addCow_sale(Cow_sale s) {
        save("cows_sold", s.getName(), s.getDate(), s.getClient(), s.getCost(), s.getCode(), s.getStatus(), s.getId());
    }

    public void deleteCowSale(String name, String date) {
        remove("cows_sold", "name=? AND date=?", name, dbDate(date));
    }

    public Cow_sale getCowSale(String name, String date) {
        return name == null || date == null ? null
                : one("cows_sold", "name=? AND date=?", Cow_sale::fromCursor, name, dbDate(date));
    }

    public List<Cow_sale> getCowsSold(String from, String to) {
        Range r = new Range(from, to);
        return list("cows_sold", r.where, "date DESC", Cow_sale::fromCursor, r.with());
    }

    public void addPMRecord(PMRecords r) {
        save("postmortem_records", r.getFarmerId(), r.getDeath_id(), r.getName(), r.getCow_id(), r.getDate(), r.getCost(),
                r.getVet(), r.getResults(), r.getStatus(), r.getIdd());
    }

    /**
     * The post-mortem of a cow (by its id) or with that server id.
     */
    public PMRecords getPMRecord(String cowIdOrIdd) {
        // One argument is bound to both placeholders, so a value matching either a cow_id or an
        // idd finds the latest such row.
        return cowIdOrIdd == null ? null
                : one("postmortem_records", "cow_id=? OR idd=?", PMRecords::fromCursor, cowIdOrIdd, cowIdOrIdd);
    }

    public List<PMRecords> getPMRecords(String from, String to) {
        Range r = new Range(from, to);
        return list("postmortem_records", r.where, "date DESC", PMRecords::fromCursor, r.with());
    }

    // ----------------------------------------------------------------------------------------
    // Milk production

    private void saveMilk(String table, String code, String name, double am, double noon, double pm, String date,
                          String status, String id) {
        // total is always the sum of the three sessions, e.g. 4 + 3.5 + 5 = 12.5.
        save(table, code, name, am, noon, pm, am + noon + pm, date, status, id);
    }

    /**
     * Sets one session ("am", "noon" or "pm") of a cow's day and marks the day unsent.
     */
    private void insertSession(String table, String cowcode, String name, String date, String session, double litres) {
        String day = dbDate(date);
        // Reads the cow's existing day so the other two sessions survive: setting pm to 5 on a day
        // with am 4 keeps am 4. Any session text other than am or noon sets pm.
        Milk_record r = one(table, "id=? AND date=?", Milk_record::fromCursor, cowcode, day);
        double am = r == null ? 0 : r.getAM(), noon = r == null ? 0 : r.getNoon(), pm = r == null ? 0 : r.getPM();
        if ("am".equalsIgnoreCase(session)) am = litres;
        else if ("noon".equalsIgnoreCase(session)) noon = litres;
        else pm = litres;
        // A day already stored passes its getId on as the server id, so save replaces it; a new
        // day gets "none".
        saveMilk(table, cowcode, name, am, noon, pm, day, UNSENT, r == null ? NONE : r.getId());
    }

    public void insertMilk_record(String cowcode, String name, String date, String session, double litres) {
        insertSession("milk_records", cowcode, name, date, session, litres);
        // The herd total for that day is recomputed after every session.
        refreshMilkTotal(date, null, false);
    }

    public void addMilk_record(Milk_record r) {
        saveMilk("milk_records", r.getCode(), r.getName(), r.getAM(), r.getNoon(), r.getPM(), r.getDate(), r.getStatus(), r.getId());
        refreshMilkTotal(r.getDate(), null, false);
    }

    /**
     * (from, "all") gives one day; ("ALL", null) every record.
     */
    public List<Milk_record> getMilkrecords(String from, String to) {
        Range r = new Range(from, to);
        return list("milk_records", r.where, "date DESC, name", Milk_record::fromCursor, r.with());
    }

    public List<Milk_record> getMilkrecords(String cowcode, String from, String to) {
        Range r = new Range(from, to);
        // A null cowcode lists every cow's records in the range.
        if (cowcode == null) return list("milk_records", r.where, "date DESC", Milk_record::fromCursor, r.with());
        return list("milk_records", r.where + " AND id=?", "date DESC", Milk_record::fromCursor, r.with(cowcode));
    }

    public Milk_record getMilkrecord(String cowName, String date) {
        // cowName may be either the cow's name or its code.
        return cowName == null || date == null ? null
                : one("milk_records", "(name=? OR id=?) AND date=?", Milk_record::fromCursor, cowName, cowName, dbDate(date));
    }

    public void deleteMilkrecord(String code, String date) {
        remove("milk_records", "id=? AND date=?", code, dbDate(date));
        refreshMilkTotal(date, null, false);
    }

    /**
     * Keeps the herd's total of a day equal to the sum of that day's milk records; a day without
     * records keeps the total the server gave (set) or the litres added.
     */
    private void refreshMilkTotal(String date, String given, boolean set) {
        String day = dbDate(date);
        if (day == null) return;
        double n = number("SELECT COUNT(*) FROM milk_records WHERE date=?", day);
        double total;
        if (n > 0) {
            // A day with milk records always takes their sum, e.g. records of 10 and 12.5 litres
            // give 22.5, which overrides any total given for it.
            total = number("SELECT SUM(total) FROM milk_records WHERE date=?", day);
        } else if (given != null && parse(given) != null) {
            // Without records, set replaces the old total with the given one; otherwise the given
            // amount is added, e.g. an old 20 plus "5" gives 25. A day with no stored total counts
            // as 0.
            double old = number("SELECT total FROM milk_production WHERE date=?", day);
            total = set ? parse(given) : old + parse(given);
        } else {
            // With no records and no readable amount, the day's total is removed.
            remove("milk_production", "date=?", day);
            return;
        }
        save("milk_production", day, total);
    }

    public void insertMilkproduction(String litres, String date) {
        refreshMilkTotal(date, litres, false);
    }

    public void addMilkproduction(String total, String date) {
        refreshMilkTotal(date, total, true);
    }

    /**
     * Recomputes the day from its remaining milk records and removes its total when none remain.
     */
    public void deleteMilkprod(String date, double total) {
        refreshMilkTotal(date, null, false);
    }

    public void deleteMilkprod(String date, String total) {
        refreshMilkTotal(date, null, false);
    }

    public void deleteMilksummary(String date, double total) {
        refreshMilkTotal(date, null, false);
    }

    public double milkedToday() {
        // 0 when today has no stored total.
        return number("SELECT total FROM milk_production WHERE date=?", today());
    }

    /**
     * The code of the cow with the most milk over the last 30 days (or ever, when none was
     * recorded then).
     */
    public String getBestProducerCode() {
        // Dates compare as text, which works because they are stored as yyyy-MM-dd. The last 30
        // days are counted from SQLite's UTC date.
        List<String[]> best = rows("SELECT id FROM milk_records WHERE date>=date('now','-30 day') GROUP BY id "
                + "ORDER BY SUM(total) DESC LIMIT 1");
        if (best.isEmpty()) best = rows("SELECT id FROM milk_records GROUP BY id ORDER BY SUM(total) DESC LIMIT 1");
        return best.isEmpty() ? null : best.get(0)[0];
    }

    /**
     * One session column ("am", "noon", "pm" or "total") of a cow's days in a month (1 for
     * January) of this year, as numbers in date order.
     */
    public List<Object> getIndiMilkproduction(String cowcode, String column, int month) {
        // Only the four known column names are inserted into the SQL; anything else falls back to
        // total.
        String col = Arrays.asList("am", "noon", "pm", "total").contains(column) ? column : "total";
        List<Object> out = new ArrayList<>();
        for (String[] row : rows("SELECT " + col + " FROM milk_records WHERE id=? AND strftime('%Y-%m', date)=? ORDER BY date",
                cowcode, Calendar.getInstance().get(Calendar.YEAR) + "-" + month(month))) {
            out.add(num(row[0]));
        }
        return out;
    }

    /**
     * Daily litres labelled by day. With isMonth the key is a two-digit month of this year;
     * otherwise it is the day of an epoch-millisecond text or the start of a range ending at to
     * (no key: every day). A cow code limits it to that cow. The newest limit days are kept
     * (limit -1: all), newest first when newestFirst is set.
     */
    public List<Value> getPlotableMilk(int limit, boolean isMonth, String key, boolean newestFirst, String to, String cowcode) {
        String where;
        List<String> a = new ArrayList<>();
        // With no key every day is included. A month flag, or a key of nine or more digits, goes
        // to chartKey; any other key starts a Range ending at to, which also accepts "all" for a
        // single day.
        if (key == null) {
            where = "1=1";
        } else if (isMonth || key.matches("\\d{9,}")) {
            String[] k = chartKey(key);
            where = k[0];
            a.add(k[1]);
        } else {
            Range r = new Range(key, to);
            where = r.where;
            a.addAll(r.args);
        }
        String sql;
        // With a cow, litres are summed per day from its milk records; without one, the herd
        // totals in milk_production are read.
        if (cowcode != null) {
            a.add(cowcode);
            sql = "SELECT date, SUM(total) FROM milk_records WHERE " + where + " AND id=? GROUP BY date ORDER BY date DESC";
        } else {
            sql = "SELECT date, total FROM milk_production WHERE " + where + " ORDER BY date DESC";
        }
        return newestFirst(values(sql, true, a.toArray(new String[0])), limit, newestFirst);
    }

    /**
     * Values from rows of (label, value[, value2]); dates as labels become chart labels when
     * asked.
     */
    private List<Value> values(String sql, boolean dateLabels, String... a) {
        // The first column of each row is the label and later columns are values, with nulls read
        // as 0; date labels become text such as "5 Mar".
        List<Value> out = new ArrayList<>();
        for (String[] row : rows(sql, a)) {
            out.add(new Value(dateLabels ? getLabel(row[0]) : row[0], (float) num(row[1]),
                    row.length > 2 ? (float) num(row[2]) : 0));
        }
        return out;
    }

    private Value first(String sql, String... a) {
        List<Value> v = values(sql, false, a);
        // Gives "None" with zeros when no row comes back. Queries that SUM without GROUP BY return
        // one row even when nothing matches, so for them this happens only when an argument is
        // null.
        return v.isEmpty() ? new Value("None", 0, 0) : v.get(0);
    }

    /**
     * The herd's litres of a period (value).
     */
    public Value getPeriodicMilkrecords(String key, String period) {
        String[] p = period(key, period);
        // The first ? puts key in as the label, and p[1] fills the period filter.
        return first("SELECT ?, SUM(total) FROM milk_records WHERE " + p[0], key, p[1]);
    }

    /**
     * The cow (name) with the most (or, worst, the least) litres in a period.
     */
    public Value getBestProducer(String key, String period, boolean worst) {
        String[] p = period(key, period);
        // Rows are grouped by cow code, and the name shown comes from that cow's rows.
        return first("SELECT name, SUM(total) AS t FROM milk_records WHERE " + p[0] + " GROUP BY id ORDER BY t "
                + (worst ? "ASC" : "DESC") + " LIMIT 1", p[1]);
    }

    /**
     * The day (stored date) with the most (or least) litres in a period.
     */
    public Value getBestMilkDay(String key, String period, boolean worst) {
        String[] p = period(key, period);
        return first("SELECT date, total FROM milk_production WHERE " + p[0] + " ORDER BY total "
                + (worst ? "ASC" : "DESC") + " LIMIT 1", p[1]);
    }

    // ----------------------------------------------------------------------------------------
    // Calf milk

    public void insertCMilk(String cowcode, String name, String date, String session, double litres) {
        // Calf milk has no daily total, so nothing is recomputed here.
        insertSession("calf_feeding_milk", cowcode, name, date, session, litres);
    }

    public void addCMilk(Milk_record r) {
        saveMilk("calf_feeding_milk", r.getCode(), r.getName(), r.getAM(), r.getNoon(), r.getPM(), r.getDate(), r.getStatus(),
                r.getId());
    }

    public List<Milk_record> getCMilks(String from, String to, Cow calf) {
        Range r = new Range(from, to);
        // With a calf, the records are filtered on its code in the id column.
        if (calf == null) return list("calf_feeding_milk", r.where, "date DESC, name", Milk_record::fromCursor, r.with());
        return list("calf_feeding_milk", r.where + " AND id=?", "date DESC", Milk_record::fromCursor, r.with(calf.getCowcode()));
    }

    public Milk_record getCMilkrecord(String name, String date) {
        return name == null || date == null ? null
                : one("calf_feeding_milk", "(name=? OR id=?) AND date=?", Milk_record::fromCursor, name, name, dbDate(date));
    }

    public void deleteCMILK(String codeOrName, String date) {
        // codeOrName is bound twice, so either the calf's code or its name matches.
        remove("calf_feeding_milk", "(id=? OR name=?) AND date=?", codeOrName, codeOrName, dbDate(date));
    }

    // ----------------------------------------------------------------------------------------
    // Milk sales and consumption

    private static String salesTable(boolean isSale) {
        return isSale ? "milk_sales" : "milk_consumption_records";
    }

    public void addMilksale(Milk_sale s, boolean isSale) {
        save(salesTable(isSale), s.getName(), s.getDate(), s.getAmount(), s.getCost(), s.getStatus(), s.getId(), s.getPeriod());
        // Only sales feed milk_sale_totals; consumption is stored on its own.
        if (isSale) refreshSaleTotals(s.getDate(), null, null, false);
    }

    public List<Milk_sale> getMilk_sales(String from, String to, int mode, boolean isSale) {
        Range r = new Range(from, to);
        // setSale records which table the record came from.
        return list(salesTable(isSale), r.where, "date DESC, name", c -> {
            Milk_sale s = Milk_sale.fromCursor(c);
            s.setSale(isSale);
            return s;
        }, r.with());
    }

    public Milk_sale getMilksale(String name, String date, boolean isSale) {
        if (name == null || date == null) return null;
        // Matches on name and date alone, so when there are several periods that day the latest
        // saved one is returned.
        Milk_sale s = one(salesTable(isSale), "name=? AND date=?", Milk_sale::fromCursor, name, dbDate(date));
        if (s != null) s.setSale(isSale);
        return s;
    }

    public void deleteMilksale(String name, String date, String period) {
        // Without a period, every period of that client's day is removed; the day's totals are
        // recomputed either way.
        if (period == null) remove("milk_sales", "name=? AND date=?", name, dbDate(date));
        else remove("milk_sales", "name=? AND date=? AND period=?", name, dbDate(date), period);
        refreshSaleTotals(date, null, null, false);
    }

    public void deleteMilk_con(String name, String date) {
        // Consumption has no totals to recompute.
        remove("milk_consumption_records", "name=? AND date=?", name, dbDate(date));
    }

    /**
     * Keeps a day's sold litres and amount equal to the sum of that day's sales; a day without
     * sales keeps the totals the server gave (set) or the amounts added.
     */
    private void refreshSaleTotals(String date, String litres, String sold, boolean set) {
        String day = dbDate(date);
        if (day == null) return;
        // A day with sales always takes its litres from SUM(amount) and its money from SUM(cost).
        if (number("SELECT COUNT(*) FROM milk_sales WHERE date=?", day) > 0) {
            save("milk_sale_totals", day, number("SELECT SUM(amount) FROM milk_sales WHERE date=?", day),
                    number("SELECT SUM(cost) FROM milk_sales WHERE date=?", day));
            return;
        }
        double oldLitres = number("SELECT litres FROM milk_sale_totals WHERE date=?", day);
        double oldSold = number("SELECT sold FROM milk_sale_totals WHERE date=?", day);
        // Without sales the given texts apply. With set they replace the old values; otherwise
        // they are added, e.g. an old 20 litres plus "5" gives 25. A missing or unreadable value
        // keeps its old figure, and if both are missing the day is removed.
        Double l = litres == null ? null : parse(litres), s = sold == null ? null : parse(sold);
        if (l == null && s == null) {
            remove("milk_sale_totals", "date=?", day);
            return;
        }
        save("milk_sale_totals", day, l == null ? oldLitres : set ? l : oldLitres + l, s == null ? oldSold : set ? s : oldSold + s);
    }

    public void addMilksale_litres(String date, String litres) {
        refreshSaleTotals(date, litres, null, true);
    }

    public void addMilksale_sold(String date, String amount) {
        // For a day without sales, sets the amount sold and keeps its litres.
        refreshSaleTotals(date, null, amount, true);
    }

    public void insertMilk_saleLitres(String litres, String date) {
        // For a day without sales, adds to its litres sold.
        refreshSaleTotals(date, litres, null, false);
    }

    public void insertMilk_saleSold(String amount, String date) {
        refreshSaleTotals(date, null, amount, false);
    }

    /**
     * Litres sold (cow) and amount (date) over a range, as number texts.
     */
    public Calving getMilk_sales_summary(String from, String to) {
        Range r = new Range(from, to);
        // Both sums come from the daily totals rather than from individual sales, so totals given
        // by the server count too; no rows give "0.0".
        return new Calving(String.valueOf(number("SELECT SUM(litres) FROM milk_sale_totals WHERE " + r.where, r.with())),
                String.valueOf(number("SELECT SUM(sold) FROM milk_sale_totals WHERE " + r.where, r.with())));
    }

    /**
     * Daily amounts sold ("sold") or litres sold ("litres") of a month key or epoch-millisecond day,
     * the newest limit days (limit -1: all), oldest first.
     */
    public List<Value> getMilk_sales_plot(String kind, int limit, String key) {
        String[] k = chartKey(key);
        // Any kind other than "litres" plots the amount sold.
        String col = "litres".equals(kind) ? "litres" : "sold";
        return newestFirst(values("SELECT date, " + col + " FROM milk_sale_totals WHERE " + k[0] + " ORDER BY date DESC",
                true, k[1]), limit, false);
    }

    /**
     * Litres sold (value) and amount (value2) of a period.
     */
    public Value getPeriodicSales(String key, String period) {
        String[] p = period(key, period);
        // SUM without GROUP BY returns one row even for an empty period, with key as the label and
        // zeros as the values.
        return first("SELECT ?, SUM(litres), SUM(sold) FROM milk_sale_totals WHERE " + p[0], key, p[1]);
    }

    /**
     * The day (stored date) with the highest (or lowest) amount sold in a period: litres (value) and
     * amount (value2).
     */
    public Value getBestSaleDay(String key, String period, boolean worst) {
        String[] p = period(key, period);
        return first("SELECT date, litres, sold FROM milk_sale_totals WHERE " + p[0] + " ORDER BY sold "
                + (worst ? "ASC" : "DESC") + " LIMIT 1", p[1]);
    }

    /**
     * The client (name) who bought for the most (or least) in a period: litres (value) and amount
     * (value2).
     */
    public Value getBestClient(String key, String period, boolean worst) {
        String[] p = period(key, period);
        // amount holds litres and cost holds money here, so clients are ranked by money spent.
        return first("SELECT name, SUM(amount), SUM(cost) AS c FROM milk_sales WHERE " + p[0] + " GROUP BY name ORDER BY c "
                + (worst ? "ASC" : "DESC") + " LIMIT 1", p[1]);
    }

    /**
     * A client's total sales: "S" the amount, "L" the litres.
     */
    public String getMilk_salesForClient(String clientName, String kind) {
        // Any kind other than "L" sums cost.
        String col = "L".equals(kind) ? "amount" : "cost";
        return String.valueOf(number("SELECT SUM(" + col + ") FROM milk_sales WHERE name=?", clientName));
    }

    // ----------------------------------------------------------------------------------------
    // Clients and payments

    public void addClient(Client c) {
        // name is the key, so a client with the same name replaces the stored one.
        save("clients", c.getName(), c.getContact(), c.getLocation(), c.getUnit_price(), c.getType(), c.getStatus(), c.getId());
    }

    public Client getClient(String name) {
        // The name match ignores case.
        return name == null ? null : one("clients", "name=? COLLATE NOCASE", Client::fromCursor, name);
    }

    public Client getClientById(String id) {
        return id == null ? null : one("clients", "idd=?", Client::fromCursor, id);
    }

    public List<Client> getClients() {
        return list("clients", null, "name", Client::fromCursor);
    }

    /**
     * The clients of a type, "Client" or "Consumer".
     */
    public List<Client> getClientssss(String type) {
        // The type match ignores case.
        return list("clients", "type=? COLLATE NOCASE", "name", Client::fromCursor, type);
    }

    public void deleteClient(String name) {
        remove("clients", "name=?", name);
    }

    /**
     * Changes a client's contact (flag "No") or unit price (flag "Up") and marks it unsent.
     */
    public void updateClient(String name, String value, String flag) {
        ContentValues cv = new ContentValues();
        // Any flag other than "Up" changes the contact.
        cv.put("Up".equals(flag) ? "unit_price" : "contact", value);
        cv.put("status", UNSENT);
        getWritableDatabase().update("clients", cv, "name=?", args(name));
    }

    public void addMilkpayment(Milk_payment p) {
        // client_id and date form the key: one payment per client per day, so a second save on the
        // same day replaces the first.
        save("milk_payments", p.getClient_id(), p.getName(), p.getDate(), p.getAmount(), p.getId(), p.getPayment_mode(),
                p.getTransaction_no(), p.getStatus());
    }

    public Milk_payment getMilkPayment(String date, String name) {
        // name may be either the client's name or the client id.
        return date == null || name == null ? null
                : one("milk_payments", "date=? AND (name=? OR client_id=?)", Milk_payment::fromCursor, dbDate(date), name, name);
    }

    public List<Milk_payment> getMilk_payments(String from, String to, int mode) {
        Range r = new Range(from, to);
        return list("milk_payments", r.where, "date DESC", Milk_payment::fromCursor, r.with());
    }

    public String getMilk_paymentForClient(String clientId) {
        // String.valueOf turns a null id into the text "null", so the query still runs and matches
        // that text.
        return String.valueOf(number("SELECT SUM(amount) FROM milk_payments WHERE client_id=?", String.valueOf(clientId)));
    }

    // ----------------------------------------------------------------------------------------
    // Feed stock, purchases, feeding, programmes

    public void addStock(Stock s) {
        // A Boolean from isActive is stored as 1 or 0.
        save("feed_stock", s.getName(), s.getQty(), s.getUnit(), s.getUnitPrice(), s.getReoder(), s.getStatus(), s.getId(),
                s.getCategory(), s.getItem_id(), s.isActive());
    }

    public List<Stock> getStock() {
        return list("feed_stock", null, "name", Stock::fromCursor);
    }

    /**
     * The stock of the categories in an SQL list such as "'Drug','Vaccine'" (null: all).
     */
    public List<Stock> getStock(String categories) {
        // categories is inserted into the SQL as given, so it must already be a quoted list.
        return list("feed_stock", categories == null ? null : "category IN (" + categories + ")", "name", Stock::fromCursor);
    }

    public Stock getSingleStock(String nameOrItemId) {
        // One value is tried as name, item id and server id.
        return nameOrItemId == null ? null : one("feed_stock", "name=? OR item_id=? OR idd=?", Stock::fromCursor,
                nameOrItemId, nameOrItemId, nameOrItemId);
    }

    /**
     * The stock with that server id or catalogue item id.
     */
    public Stock getSingleStockById(String id) {
        // Checks the server id and the catalogue item id, but not the name.
        return id == null ? null : one("feed_stock", "idd=? OR item_id=?", Stock::fromCursor, id, id);
    }

    public double getOneStock(String name) {
        // The qty of the first row with that name, read as a number; 0 when there is no such row.
        return number("SELECT qty FROM feed_stock WHERE name=?", String.valueOf(name));
    }

    public void deleteStock(String name) {
        remove("feed_stock", "name=?", name);
    }

    /**
     * Adds to (or takes from) the quantity of the stock with that id, item id or name; the new
     * quantity waits for upload.
     */
    private void changeStock(String item, String amount) {
        Double a = amount == null ? null : parse(amount);
        if (item == null || a == null) return;
        // qty is cast to REAL before the change, so "10" minus 2.5 stores 7.5. Every row matching
        // item by server id, item id or name is changed, and an unreadable amount changes nothing.
        getWritableDatabase().execSQL("UPDATE feed_stock SET qty=CAST(qty AS REAL)+?, status=? WHERE idd=? OR item_id=? OR name=?",
                new Object[]{a, UNSENT, item, item, item});
    }

    /**
     * Saves a purchase; unless recordOnly (a purchase already counted, as downloaded or re-saved
     * ones are), its quantity goes into stock.
     */
    public void addOrder(Order o, boolean recordOnly) {
        save("feed_orders", o.getName(), o.getDate(), o.getAmount(), o.getCost(), o.getSupplier(), o.getStatus(), o.getId(),
                o.getSupplier_id());
        // Example: a purchase of "20" adds 20 to stock unless recordOnly is set.
        if (!recordOnly) changeStock(o.getName(), o.getAmount());
    }

    public List<Order> getOrders(String from, String to) {
        Range r = new Range(from, to);
        return list("feed_orders", r.where, "date DESC", Order::fromCursor, r.with());
    }

    /**
     * The purchases of stock in the categories of an SQL list (null: all).
     */
    public List<Order> getOrders(String categories) {
        // A purchase names its stock by server id or item id, so both are looked up; categories is
        // inserted as SQL text.
        return list("feed_orders", categories == null ? null : "name IN (SELECT idd FROM feed_stock WHERE category IN ("
                + categories + ") UNION SELECT item_id FROM feed_stock WHERE category IN (" + categories + "))",
                "date DESC", Order::fromCursor);
    }

    /**
     * Deletes a purchase; its quantity leaves stock again.
     */
    public void deleteOrder(String name, String date) {
        // The old record is read before removal because its amount is needed to reverse the stock,
        // e.g. a purchase of 20 takes 20 back out.
        Order old = one("feed_orders", "name=? AND date=?", Order::fromCursor, name, dbDate(date));
        remove("feed_orders", "name=? AND date=?", name, dbDate(date));
        if (old != null && old.getAmount() != null) changeStock(old.getName(), "-" + old.getAmount());
    }

    private void saveConsumption(Consumption c, String total) {
        save("feed_consumption", c.getName(), c.getDate(), total, c.getGroup(), c.getStatus(), c.getId(), c.getNo_of_cows(),
                c.getQuantity_per_head(), c.getCost());
    }

    /**
     * Saves a day's feeding of an item; unless recordOnly (downloaded or re-saved), its quantity is
     * taken from stock.
     */
    public void addConsumption(Consumption c, boolean recordOnly) {
        saveConsumption(c, c.getTotal_quantity());
        if (!recordOnly && c.getTotal_quantity() != null) changeStock(c.getName(), "-" + c.getTotal_quantity());
    }

    public List<Consumption> getConsumption(String from, String to) {
        Range r = new Range(from, to);
        return list("feed_consumption", r.where, "date DESC", Consumption::fromCursor, r.with());
    }

    public List<Consumption> getConsumption(String categories) {
        return list("feed_consumption", categories == null ? null : "name IN (SELECT idd FROM feed_stock WHERE category IN ("
                + categories + ") UNION SELECT item_id FROM feed_stock WHERE category IN (" + categories + "))",
                "date DESC", Consumption::fromCursor);
    }

    public Consumption getConsump(String itemId, String date) {
        return itemId == null || date == null ? null
                : one("feed_consumption", "name=? AND date=?", Consumption::fromCursor, itemId, dbDate(date));
    }

    public Consumption getOneConsumption(String name, String date) {
        return getConsump(name, date);
    }

    /**
     * Adds more feeding to an item's day: the new quantity goes on top of the previous total and
     * is taken from stock, and the day's cost and quantity per head grow with the total. The day's
     * record keeps its server id.
     */
    public void updateConsumption(Consumption c, String previousTotal) {
        Consumption old = getConsump(c.getName(), c.getDate());
        // A record without a server id takes the stored day's id, so save replaces that row
        // instead of adding another.
        if (old != null && (c.getId() == null || NONE.equals(c.getId()))) c.setId(old.getId());
        Double prev = previousTotal == null ? null : parse(previousTotal);
        Double now = c.getTotal_quantity() == null ? null : parse(c.getTotal_quantity());
        // Example: a previous total of "10" and a new "5" give "15.0"; if either is unreadable,
        // the other is used on its own.
        String total = prev == null ? c.getTotal_quantity() : now == null ? previousTotal : String.valueOf(prev + now);
        // Cost and quantity per head scale with the total: an old cost of 200 and 2 per head at 10
        // become 300 and 3 at 15. A previous total of 0 leaves them as given.
        if (old != null && prev != null && now != null && prev > 0) {
            c.setCost(String.valueOf(num(old.getCost()) * (prev + now) / prev));
            c.setQuantity_per_head(String.valueOf(num(old.getQuantity_per_head()) * (prev + now) / prev));
        }
        saveConsumption(c, total);
        // Only the added quantity, 5 in the example above, leaves stock.
        if (now != null) changeStock(c.getName(), String.valueOf(-now));
    }

    /**
     * Deletes a day's feeding of an item; its quantity goes back into stock.
     */
    public void deleteConsump(Consumption c) {
        Consumption old = getConsump(c.getName(), c.getDate());
        // Read before removal so that the stored quantity, not the one passed in, goes back to
        // stock.
        remove("feed_consumption", "name=? AND date=?", c.getName(), dbDate(c.getDate()));
        if (old != null && old.getTotal_quantity() != null) changeStock(old.getName(), old.getTotal_quantity());
    }

    public void addProgram(FProgram p) {
        // Item id and group form the key: one programme per item per group.
        save("feed_program", p.getItem_id(), p.getGroup(), p.getTotal_quantity(), p.getStatus(), p.getId(), p.getNo_of_cows(),
                p.getQuantity_per_head(), p.getCost(), p.getStarted());
    }

    public List<FProgram> getFeedingPrograms() {
        // Sorted by group, then by order of saving.
        return list("feed_program", null, "grp, rowid", FProgram::fromCursor);
    }

    public List<FProgram> getFeedingPrograms(String group) {
        return list("feed_program", "grp=?", "rowid", FProgram::fromCursor, group);
    }

    // ----------------------------------------------------------------------------------------
    // Calf feeding

    public void addCFeeding(CFeeding f) {
        // One row per calf, day and item.
        save("calf_feeding", f.getName(), f.getCalf_id(), f.getDate(), f.getQuantity(), f.getStatus(), f.getIdd(), f.getItem_id());
    }

    public List<CFeeding> getCFeedings() {
        return list("calf_feeding", null, "date DESC", CFeeding::fromCursor);
    }

    public List<CFeeding> getCFeedings(String calfId) {
        // calfId is matched against the id column.
        return list("calf_feeding", "id=?", "date DESC", CFeeding::fromCursor, calfId);
    }

    public CFeeding getCFeeding(String name, String date) {
        // name may be either the calf's name or its id.
        return name == null || date == null ? null
                : one("calf_feeding", "(name=? OR id=?) AND date=?", CFeeding::fromCursor, name, name, dbDate(date));
    }

    // ----------------------------------------------------------------------------------------
    // Breeding

    public void addBreeding(Breeding b) {
        // name and date form the key: one insemination per cow name per day.
        save("ai_records", b.getName(), b.getCode(), b.getCow_id(), b.getDate(), b.getCost(), b.getBull_name(), b.getBull_code(),
                b.getSemen_id(), b.getVet(), b.getHc1(), b.getHc2(), b.getPd_date(), b.getDate_due(), b.getSteaming_date(),
                b.getDrying_date(), b.getStatus(), b.getLevel(), b.getOpen_days(), b.getTimes_served(), b.getInbred_status(),
                b.getPd_result(), b.getCalving_status(), b.getId());
    }

    public List<Breeding> getBreedings(String from, String to) {
        Range r = new Range(from, to);
        return list("ai_records", r.where, "date DESC", Breeding::fromCursor, r.with());
    }

    /**
     * The insemination with that server id, or a cow's (by id) latest one.
     */
    public Breeding getBreeding(String inseminationOrCowId) {
        if (inseminationOrCowId == null) return null;
        // The third argument fills the ? in the order clause. idd=? is 1 for a server-id match, so
        // that row sorts first, ahead of the cow's own inseminations, which follow newest first.
        List<Breeding> b = list("ai_records", "idd=? OR cow_id=?", "idd=? DESC, date DESC LIMIT 1", Breeding::fromCursor,
                inseminationOrCowId, inseminationOrCowId, inseminationOrCowId);
        return b.isEmpty() ? null : b.get(0);
    }

    public Breeding getBreeding(String name, String date) {
        return name == null || date == null ? null
                : one("ai_records", "name=? AND date=?", Breeding::fromCursor, name, dbDate(date));
    }

    /**
     * Inseminations of the last 300 days, a pregnancy's span.
     */
    public List<Breeding> getRecentBreedings() {
        // Dates compare as text against SQLite's UTC date.
        return list("ai_records", "date>=date('now','-300 day')", "date DESC", Breeding::fromCursor);
    }

    public List<Breeding> getIndiBreedings(String cowName) {
        // Matched by cow name, newest first.
        return list("ai_records", "name=?", "date DESC", Breeding::fromCursor, cowName);
    }

    /**
     * Inseminations whose date_due, pdate, hc1 or hc2 falls on from (to null) or from..to; a cow found
     * negative is not due to calve.
     */
    public List<Breeding> getBreedingNoti(String column, String from, String to) {
        // Only these four column names can be inserted into the SQL; any other name gives an empty
        // list.
        if (!Arrays.asList("date_due", "pdate", "hc1", "hc2").contains(column)) return new ArrayList<>();
        Range r = new Range(column, from, to);
        return list("ai_records", r.where + " AND " + ONGOING + (column.equals("date_due") ? " AND " + NOT_NEGATIVE : ""),
                q(column), Breeding::fromCursor, r.with());
    }

    /**
     * The IS NULL checks keep rows with no status or result, because NOT IN and <> give NULL
     * rather than true when the column is NULL.
     */
    private static final String ONGOING = "(calving_status IS NULL OR calving_status NOT IN ('Aborted','Failed','Calved'))";
    private static final String NOT_NEGATIVE = "(pd_result IS NULL OR pd_result<>'Negative' COLLATE NOCASE)";

    public void deleteBreeding(String name, String date) {
        remove("ai_records", "name=? AND date=?", name, dbDate(date));
    }

    public void updateCalvingStatus(String status, String inseminationId) {
        ContentValues cv = new ContentValues();
        cv.put("calving_status", status);
        // Updates by server id; status is left unchanged.
        getWritableDatabase().update("ai_records", cv, "idd=?", args(inseminationId));
    }

    public void updatePdResult(String result, String inseminationId) {
        ContentValues cv = new ContentValues();
        cv.put("pd_result", result);
        getWritableDatabase().update("ai_records", cv, "idd=?", args(inseminationId));
    }

    /**
     * Cows (name) with an ongoing insemination not found negative whose date in that column is today
     * or later, soonest first.
     */
    private List<Calving> dues(String column) {
        // The reader takes the name from column 0 and the date from that column's position in the
        // SELECT. Dates compare as text against today's UTC date.
        return list("ai_records", q(column) + ">=date('now') AND " + ONGOING + " AND " + NOT_NEGATIVE, q(column),
                c -> new Calving(c.getString(0), c.getString(table("ai_records").index(column))));
    }

    public List<Calving> getSteaming() {
        return dues("steaming_date");
    }

    public List<Calving> getDrying() {
        return dues("drying_date");
    }

    public List<Calving> getPD() {
        return dues("pdate");
    }

    public List<Calving> getCalving() {
        return dues("date_due");
    }

    /**
     * Calvings due this month, of cows not found negative.
     */
    public List<Breeding> getDueCalving() {
        return list("ai_records", "strftime('%Y-%m', date_due)=strftime('%Y-%m', 'now') AND " + ONGOING + " AND " + NOT_NEGATIVE, "date_due",
                Breeding::fromCursor);
    }

    public void addSemen(Semen s) {
        // bull_code is the key, so one row per bull code.
        save("semen_records", s.getBull_name(), s.getBull_code(), s.getBreed(), s.getStraws(), s.getCost(), s.getStatus(), s.getId());
    }

    public List<Semen> getSemen() {
        return list("semen_records", null, "bull_name", Semen::fromCursor);
    }

    public Semen getSemen(String bullCode) {
        // Looked up by bull code; getOneSemen looks up the server id instead.
        return bullCode == null ? null : one("semen_records", "bull_code=?", Semen::fromCursor, bullCode);
    }

    public Semen getOneSemen(String semenId) {
        return semenId == null ? null : one("semen_records", "idd=?", Semen::fromCursor, semenId);
    }

    public void deleteSemen(String bullCode) {
        remove("semen_records", "bull_code=?", bullCode);
    }

    /**
     * One straw of that bull is used; the new count waits for upload.
     */
    public void deductStraws(String bullCode) {
        // MAX(..., 0) stops the count at zero: a bull with 0 straws stays at 0.
        getWritableDatabase().execSQL("UPDATE semen_records SET straws=MAX(CAST(straws AS INTEGER)-1, 0), status=? WHERE bull_code=?",
                args(UNSENT, bullCode));
    }

    public void addCalved(Calved c) {
        save("calving_records", c.getCalf_name(), c.getCow(), c.getInsemination_id(), c.getWeight(), c.getCalf_code(),
                c.getColor(), c.getSex(), c.getDate(), c.getStatus(), c.getId(), c.getBreed());
    }

    public void delCalved(Calved c) {
        // keyWhere matches a missing calf code with IS NULL; its condition and arguments are split
        // apart for remove.
        String[] w = keyWhere(new String[]{"cow", "date", "calf_code"}, c.getCow(), dbDate(c.getDate()), c.getCalf_code());
        remove("calving_records", w[0], Arrays.copyOfRange(w, 1, w.length));
    }

    /**
     * All calvings, or with "now" those of this month.
     */
    public List<Calved> getCalved(String filter) {
        // "now" selects the calvings of the current UTC month; any other filter returns all of
        // them.
        return list("calving_records", "now".equals(filter) ? "strftime('%Y-%m', date)=strftime('%Y-%m', 'now')" : null,
                "date DESC", Calved::fromCursor);
    }

    /**
     * Calvings matching an SQL condition on the calving date.
     */
    public List<Calved> getPostCalved(String where) {
        // where is inserted as SQL text.
        return list("calving_records", where, "date DESC", Calved::fromCursor);
    }

    /**
     * The calvings of a cow by name (or id).
     */
    public List<Calved> geInditCalved(String cowName) {
        // cow holds the cow's id. The subquery turns a name into ids, and cow=? also accepts an id
        // directly.
        return list("calving_records", "cow IN (SELECT id FROM cow_records WHERE name=?) OR cow=?", "date DESC",
                Calved::fromCursor, cowName, cowName);
    }

    public Calved getOneCalved(String calfCode) {
        // Calf codes are matched exactly, and the latest saved match wins.
        return calfCode == null ? null : one("calving_records", "calf_code=?", Calved::fromCursor, calfCode);
    }

    public Calved getOneCalved(String cow, String date) {
        return cow == null || date == null ? null
                : one("calving_records", "cow=? AND date=?", Calved::fromCursor, cow, dbDate(date));
    }

    public void addPDiagnostics(PDiagnostics p) {
        save("pd_records", p.getCowname(), p.getInsemination_id(), p.getDate(), p.getResult(), p.getStatus(), p.getIdd(),
                p.getCost(), p.getVet());
        // The result is also written to the insemination's pd_result, which the due lists and
        // pregnancy levels read.
        updatePdResult(p.getResult(), p.getInsemination_id());
    }

    /**
     * All diagnoses, or only the positive (or negative) ones.
     */
    public List<PDiagnostics> getPDiagnostics(boolean all, boolean positive) {
        // <> 'Positive' also drops rows whose result is NULL.
        return list("pd_records", all ? null : "result " + (positive ? "=" : "<>") + " 'Positive' COLLATE NOCASE",
                "date DESC", PDiagnostics::fromCursor);
    }

    public PDiagnostics getPDiagnostic(String inseminationId) {
        return inseminationId == null ? null
                : one("pd_records", "insemination_id=?", PDiagnostics::fromCursor, inseminationId);
    }

    /**
     * Cows confirmed pregnant (all, or the one named) with the months since service, longest
     * first.
     */
    public List<Plevel> getPregnancyLevels(String cowName) {
        boolean all = cowName == null || "ALL".equals(cowName);
        List<Plevel> out = new ArrayList<>();
        // Months are the days since service divided by 30.4 and cut to a whole number, so 95 days
        // gives 3. Sorting by ascending service date puts the longest pregnancy first.
        for (String[] r : rows("SELECT name, date, CAST((julianday('now')-julianday(date))/30.4 AS INTEGER) FROM ai_records "
                + "WHERE pd_result='Positive' COLLATE NOCASE AND " + ONGOING + (all ? "" : " AND name=?") + " ORDER BY date",
                all ? new String[0] : args(cowName))) {
            out.add(new Plevel(r[0], r[1], r[2]));
        }
        return out;
    }

    public void addAbortion(Abortion a) {
        // One abortion per insemination: a new one replaces the stored one.
        save("abortion_records", a.getCowname(), a.getInsemination_id(), a.getOption(), a.getDate(), a.getCause(), a.getCost(),
                a.getVet(), a.getStatus(), a.getIdd());
    }

    public Abortion getAbortion(String inseminationId) {
        return inseminationId == null ? null
                : one("abortion_records", "insemination_id=?", Abortion::fromCursor, inseminationId);
    }

    public List<Abortion> getAbortions(String from, String to) {
        Range r = new Range(from, to);
        return list("abortion_records", r.where, "date DESC", Abortion::fromCursor, r.with());
    }

    public void addRepeats(Repeat r) {
        save("repeats", r.getName(), r.getDate(), r.getCost(), r.getBull(), r.getStatus(), r.getId());
    }

    public List<Repeat> getRepeats(String from, String to) {
        Range r = new Range(from, to);
        return list("repeats", r.where, "date DESC", Repeat::fromCursor, r.with());
    }

    public void deleteRepeat(String name, String date) {
        remove("repeats", "name=? AND date=?", name, dbDate(date));
    }

    public void addDrying(Drying d) {
        // One drying per insemination, keyed by insemination_id.
        save("drying", d.getDate(), d.getInsemination(), d.getInsemination_id(), d.getRemarks(), d.getRow_id(), d.getStatus());
    }

    /**
     * The dryings whose column has that value, or all of them.
     */
    public List<Drying> getDryings(String column, String value) {
        return filtered("drying", column, value, Drying::fromCursor);
    }

    private <T> List<T> filtered(String tableName, String column, String value, Reader<T> reader) {
        String col = column(table(tableName), column);
        // An unknown column (after ALIASES) or a null value returns every row instead.
        if (col == null || value == null) return list(tableName, null, "date DESC", reader);
        return list(tableName, q(col) + "=?", "date DESC", reader, value);
    }

    public Drying getDrying(String date, String inseminationId) {
        return date == null || inseminationId == null ? null
                : one("drying", "date=? AND insemination_id=?", Drying::fromCursor, dbDate(date), inseminationId);
    }

    public void addSkipped(Skipped s) {
        save("skipped_ai", s.getCow(), s.getCow_id(), s.getDate(), s.getRemarks(), s.getRow_id(), s.getStatus());
    }

    public List<Skipped> getSkippeds(String column, String value) {
        return filtered("skipped_ai", column, value, Skipped::fromCursor);
    }

    // ----------------------------------------------------------------------------------------
    // Health

    /**
     * Rows of a date range, or with ("ALL", cowcode) every row of that cow.
     */
    private <T> List<T> health(String tableName, String from, String to, Reader<T> reader) {
        // A missing or ALL start together with a to value means to is a cow code, giving the rows
        // whose name belongs to that cow, e.g. ("ALL", "C1").
        if ((from == null || from.equalsIgnoreCase("ALL")) && to != null) {
            return list(tableName, "name IN (SELECT name FROM cow_records WHERE cowcode=?)", "date DESC", reader, to);
        }
        Range r = new Range(from, to);
        return list(tableName, r.where, "date DESC", reader, r.with());
    }

    public void addTreatment(Treatment t) {
        save("treatment_records", t.getName(), t.getVet(), t.getCost(), t.getTreatment(), t.getDiagnosis(), t.getDate(),
                t.getStatus(), t.getId(), t.getDisease_id(), t.getDrug_cost(), t.getVet_cost());
    }

    public List<Treatment> getTreatments(String from, String toOrCowcode) {
        return health("treatment_records", from, toOrCowcode, Treatment::fromCursor);
    }

    public Treatment getTreatment(String name, String date) {
        return name == null || date == null ? null
                : one("treatment_records", "name=? AND date=?", Treatment::fromCursor, name, dbDate(date));
    }

    public List<Treatment> getIndiTreatments(String cowName) {
        // Matched by cow name; getTreatments with ("ALL", code) finds them by cow code instead.
        return list("treatment_records", "name=?", "date DESC", Treatment::fromCursor, cowName);
    }

    public void deleteTreat(String name, String date) {
        remove("treatment_records", "name=? AND date=?", name, dbDate(date));
    }

    public void addDisease(Disease d) {
        save("disease_records", d.getRow_id(), d.getName(), d.getRemarks(), d.getStatus(), d.getCause(), d.getSymptoms(),
                d.getTreatment(), d.getPrevention());
    }

    public List<Disease> getDiseases() {
        return list("disease_records", null, "name", Disease::fromCursor);
    }

    public Disease getDisease(String diseaseId) {
        return diseaseId == null ? null : one("disease_records", "disease_id=?", Disease::fromCursor, diseaseId);
    }

    public void addVaccination(Vaccination v) {
        save("vaccination_records", v.getName(), v.getCost(), v.getVaccine(), v.getDate(), v.getDate2(), v.getStatus(), v.getId());
    }

    public List<Vaccination> getVaccinations(String from, String toOrCowcode) {
        return health("vaccination_records", from, toOrCowcode, Vaccination::fromCursor);
    }

    public Vaccination getVaccination(String name, String date) {
        return name == null || date == null ? null
                : one("vaccination_records", "name=? AND date=?", Vaccination::fromCursor, name, dbDate(date));
    }

    public List<Vaccination> getIndiVaccinations(String cowName) {
        return list("vaccination_records", "name=?", "date DESC", Vaccination::fromCursor, cowName);
    }

    public void deleteVacc(String name, String date) {
        remove("vaccination_records", "name=? AND date=?", name, dbDate(date));
    }

    public void addDeworm(Deworm d) {
        save("deworming_records", d.getName(), d.getDate(), d.getDewormer(), d.getCost(), d.getDate2(), d.getStatus(), d.getId());
    }

    public List<Deworm> getDeworms(String from, String toOrCowcode) {
        return health("deworming_records", from, toOrCowcode, Deworm::fromCursor);
    }

    public Deworm getDeworm(String name, String date) {
        return name == null || date == null ? null
                : one("deworming_records", "name=? AND date=?", Deworm::fromCursor, name, dbDate(date));
    }

    public List<Deworm> getIndiDeworms(String cowName) {
        return list("deworming_records", "name=?", "date DESC", Deworm::fromCursor, cowName);
    }

    public void deleteDewo(String name, String date) {
        remove("deworming_records", "name=? AND date=?", name, dbDate(date));
    }

    // ----------------------------------------------------------------------------------------
    // Expenses, fuel, income, calendar, staff

    public void addExpense(Expense e) {
        save("expense_records", e.getDate(), e.getItem(), e.getCost(), e.getStatus(), e.getId(), e.getCategory());
    }

    /**
     * Expenses of a range; with mode 1020 the first argument is a category instead.
     */
    public List<Expense> getExpenses(String from, String to, int mode) {
        // The category query ignores to.
        if (mode == 1020) return list("expense_records", "category=?", "date DESC", Expense::fromCursor, from);
        Range r = new Range(from, to);
        return list("expense_records", r.where, "date DESC", Expense::fromCursor, r.with());
    }

    public Expense getExpense(String item, String date) {
        if (item == null) return null;
        // Without a date, the latest saved expense of that name is returned.
        if (date == null) return one("expense_records", "name=?", Expense::fromCursor, item);
        return one("expense_records", "name=? AND date=?", Expense::fromCursor, item, dbDate(date));
    }

    public void deleteExpense(String item, String date) {
        remove("expense_records", "name=? AND date=?", item, dbDate(date));
    }

    /**
     * The total of each category in a range (item and category the category, cost the total).
     */
    public List<Expense> getExpenseCategoriesPerMonth(String from, String to) {
        Range r = new Range(from, to);
        List<Expense> out = new ArrayList<>();
        for (String[] row : rows("SELECT category, SUM(cost) FROM expense_records WHERE " + r.where
                + " GROUP BY category ORDER BY category", r.with())) {
            // Each total carries to as its date, the category as both item and category, SENT as
            // its status and NONE as its id; an unreadable sum reads as 0.
            out.add(new Expense(to, row[0], String.valueOf(num(row[1])), SENT, NONE, row[0]));
        }
        return out;
    }

    /**
     * The total of each category over all expenses.
     */
    public List<Expense> getExpenses_plotable() {
        // A null start makes the range cover every date.
        return getExpenseCategoriesPerMonth(null, null);
    }

    /**
     * Daily expense totals of a month key, the newest limit days, oldest first.
     */
    public List<Value> getExpensesPlotable(String key, int limit) {
        String[] k = chartKey(key);
        return newestFirst(values("SELECT date, SUM(cost) FROM expense_records WHERE " + k[0]
                + " GROUP BY date ORDER BY date DESC", true, k[1]), limit, false);
    }

    public void addFuel(Fuel f) {
        save("fuel", f.getDate(), f.getVehicle(), f.getCost(), f.getStatus(), f.getId());
    }

    /**
     * Reads the five fuel columns by position, in SCHEMA order.
     */
    private static Fuel fuel(Cursor c) {
        return new Fuel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4));
    }

    public List<Fuel> getFuels(String from, String to) {
        Range r = new Range(from, to);
        return list("fuel", r.where, "date DESC", DbHandler::fuel, r.with());
    }

    public Fuel getFuel(String id) {
        return id == null ? null : one("fuel", "idd=?", DbHandler::fuel, id);
    }

    public void addIncome(OtherIncome i) {
        save("income", i.getDate(), i.getItem(), i.getCost(), i.getStatus(), i.getId());
    }

    public List<OtherIncome> getOtherIncoms(String from, String to) {
        Range r = new Range(from, to);
        return list("income", r.where, "date DESC", OtherIncome::fromCursor, r.with());
    }

    /**
     * The total of each income item in a range.
     */
    public List<OtherIncome> getOtherIncomsGrouped(String from, String to) {
        Range r = new Range(from, to);
        List<OtherIncome> out = new ArrayList<>();
        for (String[] row : rows("SELECT name, SUM(cost) FROM income WHERE " + r.where + " GROUP BY name ORDER BY name", r.with())) {
            out.add(new OtherIncome(to, row[0], String.valueOf(num(row[1])), SENT, NONE));
        }
        return out;
    }

    public OtherIncome getOtherIncome(String id) {
        return id == null ? null : one("income", "idd=?", OtherIncome::fromCursor, id);
    }

    public void addCalendar(FCalendar c) {
        save("calendar", c.getDate(), c.getEvent(), c.getDesc(), c.getStatus(), c.getId());
    }

    public List<FCalendar> getCalendars() {
        // Oldest event first.
        return list("calendar", null, "date", FCalendar::fromCursor);
    }

    public FCalendar getFCalendar(String id) {
        return id == null ? null : one("calendar", "idd=?", FCalendar::fromCursor, id);
    }

    public void addStaff(Staff s) {
        save("staff", s.getName(), s.getContact(), s.getId(), s.getDept(), s.getDate(), s.getSalary(), s.getStatus(), s.getIdd());
    }

    public List<Staff> getStaff() {
        return list("staff", null, "name", Staff::fromCursor);
    }

    public Staff getStaffByName(String name) {
        return name == null ? null : one("staff", "name=? COLLATE NOCASE", Staff::fromCursor, name);
    }

    /**
     * Changes an employee's salary, department, contact and id number and marks the record unsent.
     */
    public void updateStaff(String name, String salary, String dept, String contact, String idNo) {
        // A null argument clears its column to NULL.
        ContentValues cv = new ContentValues();
        cv.put("salary", salary);
        cv.put("dept", dept);
        cv.put("contact", contact);
        cv.put("id_no", idNo);
        cv.put("status", UNSENT);
        getWritableDatabase().update("staff", cv, "name=?", args(name));
    }

    public void deleteStaff(Staff s) {
        // Removes every staff row with that name.
        remove("staff", "name=?", s.getName());
    }

    public void addAdvance(Advance a) {
        save("advances", a.getDate(), a.getName(), a.getAmount(), a.getStatus(), a.getId());
    }

    public List<Advance> getAdvances(String from, String to) {
        Range r = new Range(from, to);
        return list("advances", r.where, "date DESC", Advance::fromCursor, r.with());
    }

    public Advance getAdvence(String name, String date) {
        if (name == null) return null;
        if (date == null) return one("advances", "name=?", Advance::fromCursor, name);
        return one("advances", "name=? AND date=?", Advance::fromCursor, name, dbDate(date));
    }

    public void deleteAdvence(String name, String date) {
        remove("advances", "name=? AND date=?", name, dbDate(date));
    }

    // ----------------------------------------------------------------------------------------
    // Weight

    public void addWRecording(WRecording w) {
        // Cow id and date form the key: one weighing per cow per day.
        save("weight_records", w.getFarmerId(), w.getName(), w.getCow_id(), w.getWeight(), w.getDate(), w.getAge(),
                w.getVariance(), w.getStatus(), w.getUpload_status(), w.getIdd(), w.getHeight());
    }

    /**
     * The weighings of a cow (by code) or with that growth status; all of them for null.
     */
    public List<WRecording> getWRecording(String cowcodeOrStatus) {
        if (cowcodeOrStatus == null) return list("weight_records", null, "date DESC", WRecording::fromCursor);
        // One argument is bound to both placeholders, so it matches either a cow code or a status.
        return list("weight_records", "id=? OR status=?", "date DESC", WRecording::fromCursor, cowcodeOrStatus, cowcodeOrStatus);
    }

    public WRecording getWRecording(String cowcode, String date) {
        if (cowcode == null) return null;
        if (date == null) return one("weight_records", "id=?", WRecording::fromCursor, cowcode);
        // Without a date, the cow's latest saved weighing is returned.
        return one("weight_records", "id=? AND date=?", WRecording::fromCursor, cowcode, dbDate(date));
    }

    /**
     * The latest weighing of each cow.
     */
    public List<WRecording> getGroupWRecording() {
        // For each cow id, takes the rows on its latest date; GROUP BY w.id keeps a single rowid
        // per cow when several share that date.
        return list("weight_records", "rowid IN (SELECT w.rowid FROM weight_records w WHERE w.date="
                + "(SELECT MAX(date) FROM weight_records x WHERE x.id=w.id) GROUP BY w.id)", "name", WRecording::fromCursor);
    }

    /**
     * Weighings of the last 7 days.
     */
    public List<WRecording> getWeeklyWRecording() {
        // Today and the six days before it make 7 days, counted from SQLite's UTC date.
        return list("weight_records", "date>=date('now','-6 day')", "date DESC", WRecording::fromCursor);
    }

    public void addWTarget(WTarget t) {
        save("weight_targets", t.getFarmerId(), t.getMonths(), t.getWeight(), t.getStatus(), t.getRow_id());
    }

    public List<WTarget> getWTargets() {
        // Sorted as numbers, so "12" comes after "6".
        return list("weight_targets", null, "CAST(months AS INTEGER)", WTarget::fromCursor);
    }

    public WTarget getWTarget(String months) {
        return months == null ? null : one("weight_targets", "months=?", WTarget::fromCursor, months);
    }
}
