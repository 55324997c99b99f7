/*
 * Keeps a warehouse inventory in one SQLite database: warehouses, materials, per-warehouse stock,
 * a ledger of stock movements and tool loans, a field-change log (adjust), a recycle bin, an audit
 * log, memos, key/value settings and user accounts. inbound, outbound, transfer, scrap and
 * stocktake each write a ledger row and change stock inside one transaction. editLedger,
 * deleteLedger and the stocktake-batch methods reverse or re-pull stock from what the ledger and
 * adjust tables recorded. Tool loans write only ledger rows tied together by batch_id and leave
 * stock alone. Most queries copy rows into an in-memory MatrixCursor through toMemoryCursor, and
 * list queries re-sort them in Java with Ui.naturalCompare. onCreate builds the schema, migrate
 * patches it on every writable open, and get hands out one shared instance until resetInstance
 * closes it.
 */
package com.gartedor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "warehouse.db";
    private static final int DB_VERSION = 9;
    /**
     * Process-wide shared helper. get creates it lazily and resetInstance clears it, both under
     * the class lock, so all callers of get share one connection pool until a reset.
     */
    private static DatabaseHelper INSTANCE;

    /**
     * These codes are what ledger.type stores. getLedgerCursor maps Chinese search words onto
     * them, and applyStock, isToolType and the SQL filters compare against them, so renaming a
     * value orphans every ledger row already written with the old text.
     */
    public static final String T_IN = "IN";
    public static final String T_OUT = "OUT";
    public static final String T_TRANSFER = "TRANSFER";
    public static final String T_SCRAP = "SCRAP";
    public static final String T_STOCKTAKE = "STOCKTAKE";
    public static final String T_TOOL_OUT = "TOOL_OUT";
    public static final String T_TOOL_IN = "TOOL_IN";

    // 工具借还列表筛选：1=借出中，2=已还清
    public static final int TOOL_TAB_OPEN = 1;
    /**
     * Filter values for getToolLoanCursor. Any other int, 0 included, passes every loan row
     * through unfiltered.
     */
    public static final int TOOL_TAB_RETURNED = 2;

    /** 类型是否为工具借还（不增减库存） */
    public static boolean isToolType(String t) {
        // A null type gives false. editLedger and deleteLedger use this to skip stock rollback;
        // applyStock would ignore tool types anyway, since it only acts on IN, OUT, SCRAP and
        // TRANSFER.
        return T_TOOL_OUT.equals(t) || T_TOOL_IN.equals(t);
    }

    // settings 表中登记领用人列表的键名
    public static final String KEY_BORROWERS = "borrowers";

    /**
     * Passing the application context means the helper never keeps an Activity alive; the null
     * factory gives default SQLite cursors.
     */
    public DatabaseHelper(Context ctx) {
        super(ctx.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Only the first call's context matters; later calls return the cached instance and ignore
     * ctx. synchronized keeps two threads racing on the first call from building two helpers over
     * the same file.
     */
    public static synchronized DatabaseHelper get(Context ctx) {
        if (INSTANCE == null) INSTANCE = new DatabaseHelper(ctx.getApplicationContext());
        return INSTANCE;
    }

    /** 关闭旧连接并丢弃单例，下次 get 时重建连接 */
    public static synchronized void resetInstance() {
        // An exception from close is swallowed so the reference is still cleared; the next get
        // then builds a new helper and opens the file afresh.
        if (INSTANCE != null) {
            try { INSTANCE.close(); } catch (Exception ignored) {}
            INSTANCE = null;
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh-install schema. SQLiteOpenHelper calls onOpen right after onCreate, so migrate
        // runs next and adds material.photo, which this statement does not declare, through
        // ensureColumn.
        db.execSQL("CREATE TABLE warehouse (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "location TEXT, " +
                "note TEXT, " +
                "created INTEGER)");

        db.execSQL("CREATE TABLE material (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code TEXT, name TEXT NOT NULL, spec TEXT, unit TEXT, " +
                "category TEXT, price REAL DEFAULT 0, " +
                "default_warehouse_id INTEGER, location TEXT, " +
                "warn_qty REAL DEFAULT 1, " +
                "note TEXT, created INTEGER)");

        // UNIQUE(material_id, warehouse_id) allows one stock row per pair; changeStock, setStock
        // and getStockAt all look a pair up and treat the first match as the only one.
        db.execSQL("CREATE TABLE stock (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "material_id INTEGER NOT NULL, " +
                "warehouse_id INTEGER NOT NULL, " +
                "qty REAL DEFAULT 0, " +
                "UNIQUE(material_id, warehouse_id))");

        // material_name, spec and unit are copied from material when the row is written
        // (materialSnapshot); updateMaterial later rewrites material_name only. wh_from and wh_to
        // hold NULL for "no warehouse", and batch_id groups tool loans and stocktake runs.
        db.execSQL("CREATE TABLE ledger (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type TEXT NOT NULL, " +
                "material_id INTEGER, material_name TEXT, spec TEXT, unit TEXT, " +
                "wh_from INTEGER, wh_to INTEGER, " +
                "qty REAL DEFAULT 0, " +
                "recipient TEXT, recipient_unit TEXT, operator TEXT, " +
                "reason TEXT, ts INTEGER, batch_id INTEGER, note TEXT)");

        // One row per changed field. Stocktake rows with field 盘点差异 keep the pre-count stock in
        // old_val as text, which getStockAtBeforeStocktake parses back when a count is edited or
        // deleted.
        db.execSQL("CREATE TABLE adjust (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ledger_id INTEGER, material_id INTEGER, " +
                "field TEXT, old_val TEXT, new_val TEXT, " +
                "operator TEXT, ts INTEGER, note TEXT)");

        // Besides user settings this table holds the warn_default_1 one-shot flag and the
        // borrowers JSON list.
        db.execSQL("CREATE TABLE settings (" +
                "key TEXT PRIMARY KEY, value TEXT)");

        // username is UNIQUE under the default binary collation, while findUser matches with
        // COLLATE NOCASE, so two names differing only in case can both be inserted but findUser
        // returns one of them.
        db.execSQL("CREATE TABLE user (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "username TEXT UNIQUE NOT NULL, pass TEXT NOT NULL, " +
                "role TEXT, perms TEXT, active INTEGER DEFAULT 1, " +
                "pending INTEGER DEFAULT 0, can_edit_time INTEGER DEFAULT 0, " +
                "created INTEGER)");

        // 回收站：已删除的条目（物资含库存+台账JSON快照；台账含单条JSON快照）
        db.execSQL("CREATE TABLE trash (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "kind TEXT, ref_id INTEGER, title TEXT, payload TEXT, " +
                "user_name TEXT, ts INTEGER)");
        // 操作日志
        db.execSQL("CREATE TABLE audit (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ts INTEGER, user_name TEXT, action TEXT, detail TEXT)");
        // 备忘录（自由文本）
        db.execSQL("CREATE TABLE memo (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "content TEXT NOT NULL, updated_at INTEGER)");
    }

    /**
     * Upgrades do nothing version-specific: migrate only adds what is missing, so any old layout
     * converges on the current one without losing rows.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db);
    }

    /**
     * Routing downgrades to migrate replaces SQLiteOpenHelper's default downgrade exception, so
     * opening a file written by a newer schema still succeeds.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrate(db);
    }

    /** 每次以可写方式打开库都幂等补齐缺失的表/字段 */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only connection cannot run DDL, so migrate is only attempted when the database is
        // writable; onOpen then repeats it after onUpgrade, which is harmless because every step
        // is idempotent.
        if (!db.isReadOnly()) migrate(db);
    }

    /**
     * Order matters: tables are ensured first, then ensureColumn adds columns to tables that older
     * schemas created, and only then can ensureWarnDefaultOne rely on material.warn_qty and the
     * settings table existing.
     */
    private void migrate(SQLiteDatabase db) {
        // 用 IF NOT EXISTS 兜底补齐所有表，缺哪张建哪张，完全保留现有数据
        db.execSQL("CREATE TABLE IF NOT EXISTS warehouse (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, " +
                "location TEXT, " +
                "note TEXT, " +
                "created INTEGER)");

        // IF NOT EXISTS leaves an existing material table untouched, so this column list only
        // applies when the table is missing; older tables get their columns from the ensureColumn
        // calls below.
        db.execSQL("CREATE TABLE IF NOT EXISTS material (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "code TEXT, name TEXT NOT NULL, spec TEXT, unit TEXT, " +
                "category TEXT, price REAL DEFAULT 0, " +
                "default_warehouse_id INTEGER, location TEXT, " +
                "warn_qty REAL DEFAULT 1, " +
                "note TEXT, photo TEXT, created INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS stock (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "material_id INTEGER NOT NULL, " +
                "warehouse_id INTEGER NOT NULL, " +
                "qty REAL DEFAULT 0, " +
                "UNIQUE(material_id, warehouse_id))");

        db.execSQL("CREATE TABLE IF NOT EXISTS ledger (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "type TEXT NOT NULL, " +
                "material_id INTEGER, material_name TEXT, spec TEXT, unit TEXT, " +
                "wh_from INTEGER, wh_to INTEGER, " +
                "qty REAL DEFAULT 0, " +
                "recipient TEXT, recipient_unit TEXT, operator TEXT, " +
                "reason TEXT, ts INTEGER, batch_id INTEGER, supplier TEXT, note TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS adjust (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ledger_id INTEGER, material_id INTEGER, " +
                "field TEXT, old_val TEXT, new_val TEXT, " +
                "operator TEXT, ts INTEGER, note TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS settings (" +
                "key TEXT PRIMARY KEY, value TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS user (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "username TEXT UNIQUE NOT NULL, pass TEXT NOT NULL, " +
                "role TEXT, perms TEXT, active INTEGER DEFAULT 1, " +
                "pending INTEGER DEFAULT 0, can_edit_time INTEGER DEFAULT 0, " +
                "created INTEGER)");
        // 删除遗留的 supplier 表（幂等）
        db.execSQL("DROP TABLE IF EXISTS supplier");

        // 低版本可能缺下列表，补建（不丢数据）
        db.execSQL("CREATE TABLE IF NOT EXISTS trash (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, ref_id INTEGER, " +
                "title TEXT, payload TEXT, user_name TEXT, ts INTEGER)");
        // Trash, audit and memo are only created here for databases that predate them; onCreate
        // builds them for new installs.
        db.execSQL("CREATE TABLE IF NOT EXISTS audit (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, user_name TEXT, action TEXT, detail TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS memo (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL, updated_at INTEGER)");
        // 幂等补齐字段（旧库可能缺这些列），加列会被 ensureColumn 防重复执行
        ensureColumn(db, "material", "photo", "TEXT");
        ensureColumn(db, "material", "default_warehouse_id", "INTEGER");
        ensureColumn(db, "ledger", "batch_id", "INTEGER");
        // SQLite's ADD COLUMN fills existing rows with the declared default, so older accounts
        // read pending=0 and can_edit_time=0 and older materials warn_qty=1; plain TEXT or INTEGER
        // columns come back NULL.
        ensureColumn(db, "user", "pending", "INTEGER DEFAULT 0");
        ensureColumn(db, "user", "can_edit_time", "INTEGER DEFAULT 0");
        ensureColumn(db, "material", "location", "TEXT");
        ensureColumn(db, "material", "warn_qty", "REAL DEFAULT 1");
        // 预警数缺省=1：已有记录若预警数<=0 则一次性抬为1
        ensureWarnDefaultOne(db);
    }

    /** 把现存预警数为空或<=0的记录一次性抬到1（settings 中记标志，只执行一次） */
    private void ensureWarnDefaultOne(SQLiteDatabase db) {
        // Runs on every writable open but changes data once: after the flag row exists it returns
        // early, so a warn_qty later set to 0 on purpose stays 0. Any exception is swallowed and,
        // with no flag written, the update is tried again next open.
        try {
            boolean done = false;
            Cursor c = db.rawQuery("SELECT value FROM settings WHERE key='warn_default_1'", null);
            // Only the exact text "1" counts as done; a missing row or other value lets the update
            // run.
            if (c.moveToFirst()) done = "1".equals(c.getString(0));
            c.close();
            if (done) return;
            // NULL and non-positive values become 1. Example: warn_qty 0, -2 and NULL all become 1
            // while 5 is kept.
            db.execSQL("UPDATE material SET warn_qty=1 WHERE warn_qty IS NULL OR warn_qty<=0");
            db.execSQL("INSERT OR REPLACE INTO settings(key,value) VALUES('warn_default_1','1')");
        } catch (Exception ignored) {}
    }

    private void ensureColumn(SQLiteDatabase db, String table, String column, String type) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean has = false;
        while (c.moveToNext()) {
            if (column.equals(c.getString(1))) { has = true; break; }
        }
        c.close();
        // The name match is exact and case-sensitive; ADD COLUMN runs only when no existing column
        // matches, so repeating the call is a no-op.
        if (!has) db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
    }

    // ===== 工具方法 =====

    private long now() { return System.currentTimeMillis(); }

    // ===== 材料扩展信息（material.photo 列）=====

    /** 读取物资的扩展信息（当前有 photo 列）*/
    public Cursor getMaterialExt(long id) {
        // Returns a live database cursor with one column, the photo path or "" for NULL; an
        // unknown id gives an empty cursor. The caller closes it.
        return getReadableDatabase().rawQuery(
                "SELECT COALESCE(photo,'') FROM material WHERE _id=?",
                new String[]{String.valueOf(id)});
    }

    /** 写回物资扩展信息（photo 列，null 存空串）*/
    public void setMaterialExt(long id, String photo) {
        // Null is saved as "" so a cleared photo reads back the same as one never set; an unknown
        // id updates no row.
        ContentValues v = new ContentValues();
        v.put("photo", photo == null ? "" : photo);
        getWritableDatabase().update("material", v, "_id=?", new String[]{String.valueOf(id)});
    }

    // ===== 操作日志（审计）=====

    /** 记录一条操作日志。action 为空则不记；失败静默不影响业务。 */
    public void logAudit(String userName, String action, String detail) {
        // An empty or null action writes nothing. Every failure is swallowed so an audit problem
        // never interrupts the operation being logged.
        if (action == null || action.isEmpty()) return;
        try {
            ContentValues v = new ContentValues();
            v.put("user_name", userName == null ? "" : userName);
            v.put("action", action);
            v.put("detail", detail == null ? "" : detail);
            v.put("ts", now());
            SQLiteDatabase sqlDatabase = getWritableDatabase();
            // After the insert the table is trimmed to the 2000 highest _id values; with 2001 rows
            // the lowest id is deleted. Trimming by _id, not ts, keeps the newest inserts even if
            // clocks move.
            sqlDatabase.insert("audit", null, v);
            // 只留最近 2000 条，防库膨胀
            sqlDatabase.execSQL("DELETE FROM audit WHERE _id NOT IN (SELECT _id FROM audit ORDER BY _id DESC LIMIT 2000)");
        } catch (Exception ignored) {}
    }

    /** 操作日志查询：search 非空则在 操作/明细/操作人 中模糊过滤；按时间倒序。 */
    public Cursor getAuditCursor(String search) {
        SQLiteDatabase sqlDatabase = getReadableDatabase();
        String s = search == null ? "" : search.trim();
        // A null or all-space search lists everything, newest ts first with _id breaking ties.
        if (s.isEmpty()) {
            return sqlDatabase.rawQuery(
                    "SELECT _id, ts, user_name, action, detail FROM audit ORDER BY ts DESC, _id DESC", null);
        }
        // The user's text becomes the middle of a LIKE pattern, so % and _ typed by the user act
        // as wildcards; SQLite LIKE also ignores ASCII case.
        String lk = "%" + s + "%";
        return sqlDatabase.rawQuery(
                "SELECT _id, ts, user_name, action, detail FROM audit " +
                        "WHERE action LIKE ? OR detail LIKE ? OR user_name LIKE ? ORDER BY ts DESC, _id DESC",
                new String[]{lk, lk, lk});
    }

    // ===== 回收站 =====

    /** 写一条回收站快照（恢复靠 payload 里的原始行 JSON）。返回新回收站条目的 id。 */
    public long insertTrash(String kind, long refId, String title, String payload, String userName) {
        // Null title, payload and user name are stored as "", which restoreTrash reads as a
        // missing snapshot when it is the payload. Returns -1 if the insert fails.
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("ref_id", refId);
        v.put("title", title == null ? "" : title);
        v.put("payload", payload == null ? "" : payload);
        v.put("user_name", userName == null ? "" : userName);
        v.put("ts", now());
        return getWritableDatabase().insert("trash", null, v);
    }

    public Cursor getTrashCursor() {
        // A live cursor, not a memory copy: the caller must close it. Several columns are COALESCE
        // expressions named after the expression text, so read them by index.
        return getReadableDatabase().rawQuery(
                "SELECT _id, kind, ref_id, COALESCE(title,''), COALESCE(payload,''), COALESCE(user_name,''), ts FROM trash ORDER BY ts DESC, _id DESC", null);
    }

    public void deleteTrash(long trashId) {
        // Removes the snapshot for good; the matching material or ledger data cannot be restored
        // afterwards.
        getWritableDatabase().delete("trash", "_id=?", new String[]{String.valueOf(trashId)});
    }

    /**
     * Empties the whole recycle bin at once.
     */
    public void clearTrash() { getWritableDatabase().delete("trash", null, null); }

    // ===== 回收站 · 物资/台账序列化 =====
    // payload JSON 格式：
    //   物资  {"material":{...全列}, "stock":[...], "ledger":[...]}
    //   台账  {"ledger":{...全列}}

    /** 把当前游标一行转成 JSON 对象（列名 -> 按类型取值），供快照用 */
    private JSONObject rowJson(Cursor c) throws Exception {
        // Each column is keyed by name and typed from SQLite's storage class: INTEGER as long,
        // FLOAT as double, anything else through getString. NULL is kept as JSONObject.NULL so
        // insertRow writes an explicit NULL back instead of letting a column default apply.
        JSONObject o = new JSONObject();
        for (int i = 0; i < c.getColumnCount(); i++) {
            String col = c.getColumnName(i);
            if (c.isNull(i)) { o.put(col, JSONObject.NULL); continue; }
            int t = c.getType(i);
            if (t == android.database.Cursor.FIELD_TYPE_INTEGER) o.put(col, c.getLong(i));
            else if (t == android.database.Cursor.FIELD_TYPE_FLOAT) o.put(col, c.getDouble(i));
            else o.put(col, c.getString(i));
        }
        return o;
    }

    /** 打包一项物资为快照 JSON（物资行+其所有库存+其所有台账）。失败返回 null */
    public String packMaterial(long materialId) {
        // The material row, its stock rows and its ledger rows go under "material", "stock" and
        // "ledger"; adjust rows are not packed. A missing material just leaves out the "material"
        // key. Any exception gives null, which insertTrash stores as "" and restoreTrash then
        // refuses.
        try {
            JSONObject root = new JSONObject();
            Cursor cm = getReadableDatabase().rawQuery("SELECT * FROM material WHERE _id=?", new String[]{String.valueOf(materialId)});
            if (cm.moveToFirst()) root.put("material", rowJson(cm));
            cm.close();
            JSONArray st = new JSONArray();
            Cursor cs = getReadableDatabase().rawQuery("SELECT * FROM stock WHERE material_id=?", new String[]{String.valueOf(materialId)});
            while (cs.moveToNext()) st.put(rowJson(cs));
            cs.close();
            root.put("stock", st);
            JSONArray lg = new JSONArray();
            Cursor cl = getReadableDatabase().rawQuery("SELECT * FROM ledger WHERE material_id=?", new String[]{String.valueOf(materialId)});
            while (cl.moveToNext()) lg.put(rowJson(cl));
            cl.close();
            root.put("ledger", lg);
            // All three reads use the readable connection outside any transaction, so the snapshot
            // reflects the database at each query.
            return root.toString();
        } catch (Exception e) { return null; }
    }

    /** 打包一条台账为快照 JSON。失败返回 null */
    public String packLedger(long ledgerId) {
        // An unknown id produces "{}"; restoreTrash then parses it, finds no "ledger" key, inserts
        // nothing and still removes the trash entry.
        try {
            JSONObject root = new JSONObject();
            Cursor cl = getReadableDatabase().rawQuery("SELECT * FROM ledger WHERE _id=?", new String[]{String.valueOf(ledgerId)});
            if (cl.moveToFirst()) root.put("ledger", rowJson(cl));
            cl.close();
            return root.toString();
        } catch (Exception e) { return null; }
    }

    /** 删除物资前落快照到回收站。title 存物资名 */
    public void trashMaterial(long materialId, String userName) {
        // The snapshot reads the live rows, so this must run before deleteMaterial; afterwards
        // packMaterial would find nothing but empty arrays. A material with a NULL or missing name
        // gets an empty title.
        String name = "";
        Cursor c = getReadableDatabase().rawQuery("SELECT name FROM material WHERE _id=?", new String[]{String.valueOf(materialId)});
        if (c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        c.close();
        insertTrash("material", materialId, name, packMaterial(materialId), userName);
    }

    /** 删除台账前落快照。title 存「物资 类型」 */
    public void trashLedger(long ledgerId, String userName) {
        String title = "";
        Cursor c = getReadableDatabase().rawQuery("SELECT material_name, type FROM ledger WHERE _id=?", new String[]{String.valueOf(ledgerId)});
        if (c.moveToFirst()) {
            String mn = c.getString(0) == null ? "" : c.getString(0);
            String tp = c.getString(1) == null ? "" : c.getString(1);
            // Known type codes become Chinese labels for the title; unknown codes stay as stored.
            // Example: an OUT row for material X gives the title "X 出库".
            if (T_IN.equals(tp)) tp = "入库"; else if (T_OUT.equals(tp)) tp = "出库";
            else if (T_TRANSFER.equals(tp)) tp = "调拨"; else if (T_SCRAP.equals(tp)) tp = "报废";
            else if (T_STOCKTAKE.equals(tp)) tp = "盘点"; else if (T_TOOL_OUT.equals(tp)) tp = "工具借出"; else if (T_TOOL_IN.equals(tp)) tp = "工具归还";
            title = mn + " " + tp;
        }
        c.close();
        // As with trashMaterial, call this before deleteLedger, which removes the row this
        // snapshot reads.
        insertTrash("ledger", ledgerId, title, packLedger(ledgerId), userName);
    }

    /** 把一行 JSON 按列写回表（INSERT OR REPLACE 保ID，数字按类型回写） */
    private void insertRow(SQLiteDatabase db, String table, JSONObject row) throws Exception {
        // Keys are taken as column names, so a snapshot column that no longer exists makes the
        // insert fail. CONFLICT_REPLACE keeps the snapshot's _id; a row that now holds that _id,
        // or a stock row with the same material and warehouse pair, is deleted and replaced.
        ContentValues cv = new ContentValues();
        java.util.Iterator<String> it = row.keys();
        while (it.hasNext()) {
            String col = it.next();
            Object val = row.get(col);
            if (val == null || val == JSONObject.NULL) { cv.putNull(col); continue; }
            // org.json parses whole numbers as Integer or Long and decimals as Double; both
            // integer kinds go in as long and both floating kinds as double, and anything else is
            // written as text.
            if (val instanceof Integer || val instanceof Long) cv.put(col, ((Number) val).longValue());
            else if (val instanceof Double || val instanceof Float) cv.put(col, ((Number) val).doubleValue());
            else cv.put(col, String.valueOf(val));
        }
        db.insertWithOnConflict(table, null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** 从回收站还原一条：material 恢复 物资+库存+台账；ledger 恢复 单条台账。返回给 UI 提示的结果文字。
     *  全部写入在同一事务内完成，成功后删除该回收站条目。
     */
    public String restoreTrash(long trashId) {
        // Kind and payload are read before the transaction, so the two early returns below leave
        // nothing half done.
        String kind = null, payload = null;
        Cursor c = getReadableDatabase().rawQuery("SELECT kind, COALESCE(payload,'') FROM trash WHERE _id=?", new String[]{String.valueOf(trashId)});
        if (c.moveToFirst()) { kind = c.getString(0); payload = c.getString(1); }
        c.close();
        if (kind == null) return "条目不存在";
        // An empty payload comes from a snapshot that failed to pack; there is nothing to insert,
        // so the entry stays in the trash.
        if (payload == null || payload.isEmpty()) return "快照缺失，无法还原";
        try {
            JSONObject root = new JSONObject(payload);
            SQLiteDatabase db = getWritableDatabase();
            // All inserts and the trash-entry delete share one transaction: if any insertRow
            // throws, endTransaction rolls back, the exception reaches the outer catch and the
            // trash entry survives for another try.
            db.beginTransaction();
            try {
                // Material first, then its stock and ledger rows. Restored stock rows carry the
                // quantities from snapshot time, not anything moved since.
                if ("material".equals(kind)) {
                    JSONObject mat = root.optJSONObject("material");
                    if (mat != null) insertRow(db, "material", mat);
                    JSONArray st = root.optJSONArray("stock");
                    if (st != null) for (int i = 0; i < st.length(); i++) insertRow(db, "stock", st.getJSONObject(i));
                    JSONArray lg = root.optJSONArray("ledger");
                    if (lg != null) for (int i = 0; i < lg.length(); i++) insertRow(db, "ledger", lg.getJSONObject(i));
                } else if ("ledger".equals(kind)) {
                    // A single restored ledger row does not change stock; only the row returns, as
                    // the result message tells the user.
                    JSONObject lg = root.optJSONObject("ledger");
                    if (lg != null) insertRow(db, "ledger", lg);
                }
                // Deleting the trash entry inside the same transaction means a restored item
                // cannot be restored twice.
                db.delete("trash", "_id=?", new String[]{String.valueOf(trashId)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return "material".equals(kind) ? "已还原物资（含库存与台账）" : "已还原台账记录（库存请在台账页核对）";
        } catch (Exception e) {
            // The message falls back to toString when the exception has no message, so the user
            // always sees some cause.
            return "还原失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    // ===== 仓库CRUD =====

    public long insertWarehouse(String name, String location, String note) {
        // name is NOT NULL in the schema, so a null name makes insert return -1 instead of an id.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("location", location);
        v.put("note", note);
        v.put("created", now());
        return db.insert("warehouse", null, v);
    }

    /**
     * All three fields are overwritten; passing null clears location or note.
     */
    public void updateWarehouse(long id, String name, String location, String note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("location", location);
        v.put("note", note);
        db.update("warehouse", v, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Stock rows for the warehouse go first, then the warehouse; ledger rows that point at it stay
     * and later show as 已删除仓库 in queries that join on it.
     */
    public void deleteWarehouse(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("stock", "warehouse_id=?", new String[]{String.valueOf(id)});
        db.delete("warehouse", "_id=?", new String[]{String.valueOf(id)});
    }

    public Cursor getAllWarehouses() {
        // 全部仓库（含各仓总库存），按名称自然序(1<2<10)
        Cursor orig = getReadableDatabase().rawQuery(
                "SELECT _id, name, location, note, " +
                "(SELECT COALESCE(SUM(s.qty),0) FROM stock s WHERE s.warehouse_id=warehouse._id) AS total " +
                "FROM warehouse", null);
        // The SQL has no ORDER BY because the rows are re-sorted in memory next; total is 0 for a
        // warehouse with no stock rows.
        Cursor mem = toMemoryCursor(orig, new String[]{"_id", "name", "location", "note", "total"});
        // Column 1 is the name and numIdx -1 turns off the has-stock grouping, so the result is
        // purely name order.
        return resortCursor(mem, new String[]{"_id", "name", "location", "note", "total"}, 1, -1);
    }

    /** 仓库选择器：该物资有库存(qty>0)的仓库排前，无库存的排后；两组内都按名称自然序(1<2<10) */
    public Cursor getWarehousesStockFirst(long materialId) {
        // A warehouse with no stock row for the material gets qty 0 from COALESCE, so every
        // warehouse appears once.
        Cursor orig = getReadableDatabase().rawQuery(
                "SELECT w._id, w.name, COALESCE((SELECT s.qty FROM stock s WHERE s.warehouse_id=w._id AND s.material_id=?),0) AS qty " +
                "FROM warehouse w", new String[]{String.valueOf(materialId)});
        // numIdx 2 is qty: warehouses holding more than 1e-9 of the material sort first. Example:
        // A with 0 and B with 3 gives B, A even though A sorts first by name.
        return resortCursor(toMemoryCursor(orig, new String[]{"_id", "name", "qty"}),
                new String[]{"_id", "name", "qty"}, 1, 2);
    }

    /** 全部仓库带该物资库存量(qty)，只按仓库名称自然序排 */
    public Cursor getWarehousesAscForMaterial(long materialId) {
        // Same rows as getWarehousesStockFirst, but numIdx -1 makes the order name-only.
        Cursor orig = getReadableDatabase().rawQuery(
                "SELECT w._id, w.name, COALESCE((SELECT s.qty FROM stock s WHERE s.warehouse_id=w._id AND s.material_id=?),0) AS qty " +
                "FROM warehouse w", new String[]{String.valueOf(materialId)});
        return resortCursor(toMemoryCursor(orig, new String[]{"_id", "name", "qty"}),
                new String[]{"_id", "name", "qty"}, 1, -1);
    }

    /** 内存重排仓库列：numIdx>=0 时优先排「有库存」(该列值>0)，再按名称自然序(1<2<10)。
     *  numIdx=库存量列下标（0-based）；<0 表示只按名称排。 */
    private Cursor resortCursor(Cursor c, String[] colNames, final int nameIdx, final int numIdx) {
        // Values are copied by position, so colNames must list the cursor's columns in the same
        // order. NULL and BLOB both become null; a null name sorts as "".
        List<Object[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            Object[] r = new Object[colNames.length];
            for (int i = 0; i < colNames.length; i++) {
                int t = c.getType(i);
                if (t == android.database.Cursor.FIELD_TYPE_INTEGER) r[i] = c.getLong(i);
                else if (t == android.database.Cursor.FIELD_TYPE_FLOAT) r[i] = c.getDouble(i);
                else if (t == android.database.Cursor.FIELD_TYPE_STRING) r[i] = c.getString(i);
                else r[i] = null;
            }
            rows.add(r);
        }
        c.close();
        // Collections.sort is stable, so rows equal on both keys keep the order the SQL returned
        // them in.
        Collections.sort(rows, (a, b) -> {
            if (numIdx >= 0) {
                double qa = a[numIdx] instanceof Number ? ((Number) a[numIdx]).doubleValue() : 0;
                double qb = b[numIdx] instanceof Number ? ((Number) b[numIdx]).doubleValue() : 0;
                // The 1e-9 threshold treats floating residue such as 1e-12 left by repeated adds
                // and subtracts as empty stock, and a negative quantity also counts as empty.
                boolean ha = qa > 1e-9, hb = qb > 1e-9;
                if (ha != hb) return ha ? -1 : 1;
            }
            String na = a[nameIdx] == null ? "" : String.valueOf(a[nameIdx]);
            String nb = b[nameIdx] == null ? "" : String.valueOf(b[nameIdx]);
            return Ui.naturalCompare(na, nb);
        });
        // The input cursor is already closed; the sorted rows are returned as a new in-memory
        // cursor with the same column names.
        MatrixCursor mc = new MatrixCursor(colNames);
        for (Object[] r : rows) mc.addRow(r);
        return mc;
    }

    /**
     * Returns "" for an unknown id; the caller cannot tell a missing warehouse from an empty name.
     */
    public String getWarehouseName(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT name FROM warehouse WHERE _id=?", new String[]{String.valueOf(id)});
        String name = "";
        if (c.moveToFirst()) name = c.getString(0);
        c.close();
        return name;
    }

    /** 获取全部：id→名称，一次查库供本地查找 */
    public Map<Long, String> getAllWarehouseNameMap() {
        // One query for all warehouses; lookups for ids not in the map return null.
        Cursor c = getReadableDatabase().rawQuery("SELECT _id, name FROM warehouse", null);
        Map<Long, String> m = new HashMap<>();
        while (c.moveToNext()) m.put(c.getLong(0), c.getString(1));
        c.close();
        return m;
    }

    // ===== 材料CRUD =====

    public long insertMaterial(String code, String name, String spec, String unit,
                               String category, double price, long warehouseId, String location, String note, double warnQty) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("code", code);
        v.put("name", name);
        v.put("spec", spec);
        v.put("unit", unit);
        v.put("category", category);
        v.put("price", price);
        // An id of 0 or less is stored as NULL, which resortMaterials sorts after every real
        // warehouse id.
        if (warehouseId > 0) v.put("default_warehouse_id", warehouseId);
        else v.putNull("default_warehouse_id");
        v.put("location", location);
        // warn_qty is stored as given; the one-time raise to 1 in migrate has already run, so a 0
        // here stays 0 and keeps the material off the warning list.
        v.put("warn_qty", warnQty);
        v.put("note", note);
        v.put("created", now());
        return db.insert("material", null, v);
    }

    public void updateMaterial(long id, String code, String name, String spec, String unit,
                               String category, double price, long warehouseId, String location, String note, double warnQty) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("code", code);
        v.put("name", name);
        v.put("spec", spec);
        v.put("unit", unit);
        v.put("category", category);
        v.put("price", price);
        if (warehouseId > 0) v.put("default_warehouse_id", warehouseId);
        else v.putNull("default_warehouse_id");
        v.put("location", location);
        v.put("warn_qty", warnQty);
        v.put("note", note);
        // The two updates are not in one transaction. Only material_name is copied to the ledger;
        // spec and unit in older ledger rows keep their snapshot values.
        db.update("material", v, "_id=?", new String[]{String.valueOf(id)});
        // 改名时同步回写该物资所有台账里的物资名
        db.execSQL("UPDATE ledger SET material_name=? WHERE material_id=?", new String[]{name, String.valueOf(id)});
    }

    /**
     * Stock, ledger and adjust rows for the material are deleted with it in one transaction, so no
     * orphan rows stay behind if a step fails. The trash is not written here; call trashMaterial
     * first for a restorable copy.
     */
    public void deleteMaterial(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("stock", "material_id=?", new String[]{String.valueOf(id)});
            db.delete("ledger", "material_id=?", new String[]{String.valueOf(id)});
            db.delete("adjust", "material_id=?", new String[]{String.valueOf(id)});
            db.delete("material", "_id=?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 删库存一行（按 stock._id）。台账流水不回滚。 */
    public void deleteStockRecord(long stockId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // With the row gone getStockAt reports 0 for that pair, and the next changeStock
            // recreates it holding only its delta.
            db.delete("stock", "_id=?", new String[]{String.valueOf(stockId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The location text lives in material.note, the same column getMaterialLocation reads and the
     * material lists sort by; material.location is a separate field set only through
     * insertMaterial and updateMaterial. Null is saved as "".
     */
    public void setMaterialLocation(long id, String note) {
        // 存位置写入物资的 note 列
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("note", note == null ? "" : note);
        db.update("material", v, "_id=?", new String[]{String.valueOf(id)});
    }

    /** 改物资「默认仓库」 */
    public void setMaterialWarehouse(long id, long warehouseId) {
        // The id is written as given; unlike insertMaterial, 0 is stored as 0 rather than NULL,
        // and getMaterialDefaultWarehouseId reads both back as 0.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("default_warehouse_id", warehouseId);
        db.update("material", v, "_id=?", new String[]{String.valueOf(id)});
    }

    /** 某物资全局总库存（跨仓求和） */
    public double getTotalStockOfMaterial(long materialId) {
        // Sums every warehouse's row, so a negative row lowers the total; a material with no stock
        // rows gives 0.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(qty),0) FROM stock WHERE material_id=?",
                new String[]{String.valueOf(materialId)});
        double t = 0;
        if (c.moveToFirst()) t = c.getDouble(0);
        c.close();
        return t;
    }

    /** 物资行：按默认仓库id升序(无仓库排后面) > 位置(note，有位置在前，自然序) > 名称自然序。warehouseIdx/noteIdx/nameIdx 为列下标 */
    private Cursor resortMaterials(Cursor c, String[] cols, final int warehouseIdx, final int noteIdx, final int nameIdx) {
        // Unlike resortCursor, NULL is kept as null so a missing default warehouse can be told
        // apart from a value; it then counts as Long.MAX_VALUE and sorts last.
        List<Object[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            Object[] r = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                if (c.isNull(i)) { r[i] = null; continue; }
                int t = c.getType(i);
                if (t == android.database.Cursor.FIELD_TYPE_INTEGER) r[i] = c.getLong(i);
                else if (t == android.database.Cursor.FIELD_TYPE_FLOAT) r[i] = c.getDouble(i);
                else if (t == android.database.Cursor.FIELD_TYPE_STRING) r[i] = c.getString(i);
                else r[i] = null;
            }
            rows.add(r);
        }
        c.close();
        Collections.sort(rows, new java.util.Comparator<Object[]>() {
            @Override public int compare(Object[] a, Object[] b) {
                if (warehouseIdx >= 0) {
                    // Warehouses compare by id, not name. Example rows (wh 2), (wh 1, note "B3"),
                    // (wh null), (wh 1, note "") sort as wh 1 B3, wh 1 empty note, wh 2, wh null.
                    long wa = a[warehouseIdx] == null ? Long.MAX_VALUE : ((Number) a[warehouseIdx]).longValue();
                    long wb = b[warehouseIdx] == null ? Long.MAX_VALUE : ((Number) b[warehouseIdx]).longValue();
                    if (wa != wb) return wa < wb ? -1 : 1;
                }
                String na = a[noteIdx] == null ? "" : String.valueOf(a[noteIdx]).trim();
                String nb = b[noteIdx] == null ? "" : String.valueOf(b[noteIdx]).trim();
                // Notes are trimmed first, so a note of spaces counts as empty and goes after
                // every row with real text in the same warehouse.
                boolean ea = na.isEmpty(), eb = nb.isEmpty();
                if (ea != eb) return ea ? 1 : -1;       // 有位置排前、无位置排后
                int n = Ui.naturalCompare(na, nb); if (n != 0) return n;   // 位置组内按自然序
                String sa = a[nameIdx] == null ? "" : String.valueOf(a[nameIdx]);
                String sb = b[nameIdx] == null ? "" : String.valueOf(b[nameIdx]);
                return Ui.naturalCompare(sa, sb);
            }
        });
        MatrixCursor mc = new MatrixCursor(cols);
        for (Object[] r : rows) mc.addRow(r);
        return mc;
    }

    /**
     * The SQL ORDER BY is replaced by resortMaterials; indexes 7, 8 and 2 point at
     * default_warehouse_id, note and name in this column list and must change with it.
     */
    public Cursor getAllMaterials(String keyword) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor orig;
        // A blank keyword lists every material; otherwise the trimmed text is matched anywhere in
        // name, code, spec or category.
        if (keyword != null && !keyword.trim().isEmpty()) {
            String kw = "%" + keyword.trim() + "%";
            orig = db.rawQuery(
                    "SELECT m._id, m.code, m.name, m.spec, m.unit, m.category, m.price, m.default_warehouse_id, m.note, m.location " +
                    "FROM material m LEFT JOIN warehouse w ON w._id=m.default_warehouse_id " +
                    "WHERE m.name LIKE ? OR m.code LIKE ? OR m.spec LIKE ? OR m.category LIKE ? " +
                    "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name",
                    new String[]{kw, kw, kw, kw});
        } else {
            orig = db.rawQuery(
                    "SELECT m._id, m.code, m.name, m.spec, m.unit, m.category, m.price, m.default_warehouse_id, m.note, m.location " +
                    "FROM material m LEFT JOIN warehouse w ON w._id=m.default_warehouse_id " +
                    "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name", null);
        }
        Cursor mem = toMemoryCursor(orig, new String[]{
                "_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "location"});
        return resortMaterials(mem, new String[]{"_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "location"}, 7, 8, 2);
    }

    /**
     * An unknown id gives an empty cursor; the columns follow the SELECT order, with warn_qty
     * before location.
     */
    public Cursor getMaterial(long id) {
        Cursor orig = getReadableDatabase().rawQuery(
                "SELECT _id, code, name, spec, unit, category, price, default_warehouse_id, note, warn_qty, location FROM material WHERE _id=?",
                new String[]{String.valueOf(id)});
        return toMemoryCursor(orig, new String[]{"_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "warn_qty", "location"});
    }

    /**
     * total sums every warehouse; warn_qty NULL reads as 0. The same 7, 8, 2 index rule applies as
     * in getAllMaterials.
     */
    public Cursor getMaterialsWithStock(String keyword) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor orig;
        if (keyword != null && !keyword.trim().isEmpty()) {
            String kw = "%" + keyword.trim() + "%";
            orig = db.rawQuery(
                    "SELECT m._id, m.code, m.name, m.spec, m.unit, m.category, m.price, m.default_warehouse_id, m.note, " +
                    "COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) AS total, COALESCE(m.warn_qty,0) AS warn_qty, m.location " +
                    "FROM material m LEFT JOIN warehouse w ON w._id=m.default_warehouse_id " +
                    "WHERE m.name LIKE ? OR m.code LIKE ? OR m.spec LIKE ? OR m.category LIKE ? " +
                    "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name",
                    new String[]{kw, kw, kw, kw});
        } else {
            orig = db.rawQuery(
                    "SELECT m._id, m.code, m.name, m.spec, m.unit, m.category, m.price, m.default_warehouse_id, m.note, " +
                    "COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) AS total, COALESCE(m.warn_qty,0) AS warn_qty, m.location " +
                    "FROM material m LEFT JOIN warehouse w ON w._id=m.default_warehouse_id " +
                    "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name", null);
        }
        Cursor mem = toMemoryCursor(orig, new String[]{
                "_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "total", "warn_qty", "location"});
        return resortMaterials(mem, new String[]{"_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "total", "warn_qty", "location"}, 7, 8, 2);
    }

    /** 全部物资（含预警数、创建时间、总库存） */
    public Cursor getMaterialsWithStockFull() {
        // Lists every material, zero stock included; created is the millisecond time from
        // insertMaterial.
        Cursor orig = getReadableDatabase().rawQuery(
                "SELECT m._id, m.code, m.name, m.spec, m.unit, m.category, m.price, m.default_warehouse_id, m.note, " +
                "COALESCE(m.warn_qty,0) AS warn_qty, m.created, COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) AS total, m.location " +
                "FROM material m LEFT JOIN warehouse w ON w._id=m.default_warehouse_id " +
                "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name", null);
        return resortMaterials(toMemoryCursor(orig, new String[]{
                "_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "warn_qty", "created", "total", "location"}),
                new String[]{"_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "warn_qty", "created", "total", "location"}, 7, 8, 2);
    }

    /** 预警物资：预警数>0 且 总库存 <= 预警数；按缺口(预警数-总库存)降序，再按名称 */
    public Cursor getWarnMaterials() {
        // Only materials with warn_qty above 0 and total at or below it. Example: warn 5, total 2
        // has a gap of 3 and is listed; warn 5, total 6 is not; warn 0 is never listed.
        Cursor orig = getReadableDatabase().rawQuery(
                "SELECT m._id, m.code, m.name, m.spec, m.unit, m.category, m.price, m.default_warehouse_id, m.note, " +
                "COALESCE(m.warn_qty,0) AS warn_qty, m.created, COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) AS total, m.location " +
                "FROM material m WHERE COALESCE(m.warn_qty,0) > 0 " +
                "AND COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) <= COALESCE(m.warn_qty,0) " +
                "ORDER BY (COALESCE(m.warn_qty,0) - COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0)) DESC, m.name", null);
        // No Java re-sort here, so the gap-descending order from SQL is what callers get.
        return toMemoryCursor(orig, new String[]{
                "_id", "code", "name", "spec", "unit", "category", "price", "default_warehouse_id", "note", "warn_qty", "created", "total", "location"});
    }

    // ===== 库存操作 =====

    private void changeStock(long materialId, long warehouseId, double delta) {
        // Read then write on the writable connection. A call made inside a caller's transaction on
        // the same connection joins that transaction; on its own each statement commits
        // separately.
        SQLiteDatabase db = getWritableDatabase();
        // 查当前库存
        Cursor c = db.rawQuery(
                "SELECT qty FROM stock WHERE material_id=? AND warehouse_id=?",
                new String[]{String.valueOf(materialId), String.valueOf(warehouseId)});
        // An existing row gets old + delta; otherwise a new row starts at delta, so a negative
        // delta on a missing pair creates a negative row.
        if (c.moveToFirst()) {
            double old = c.getDouble(0);
            ContentValues v = new ContentValues();
            v.put("qty", old + delta);
            db.update("stock", v,
                    "material_id=? AND warehouse_id=?",
                    new String[]{String.valueOf(materialId), String.valueOf(warehouseId)});
        } else {
            // The stock UNIQUE constraint makes this insert fail and return -1 if another writer
            // created the pair between the read and here.
            ContentValues v = new ContentValues();
            v.put("material_id", materialId);
            v.put("warehouse_id", warehouseId);
            v.put("qty", delta);
            db.insert("stock", null, v);
        }
        c.close();
    }

    /** 直接将库存设置为绝对值（盘点用） */
    private void setStock(long materialId, long warehouseId, double newQty) {
        // Unlike changeStock, the current quantity is ignored: the row is overwritten with newQty,
        // or created with it.
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery(
                "SELECT _id FROM stock WHERE material_id=? AND warehouse_id=?",
                new String[]{String.valueOf(materialId), String.valueOf(warehouseId)});
        ContentValues v = new ContentValues();
        v.put("material_id", materialId);
        v.put("warehouse_id", warehouseId);
        v.put("qty", newQty);
        if (c.moveToFirst()) {
            db.update("stock", v, "_id=?", new String[]{String.valueOf(c.getLong(0))});
        } else {
            db.insert("stock", null, v);
        }
        c.close();
    }

    /**
     * No row means 0. outbound, transfer, scrap and stocktake all read their starting figure here
     * before opening their transactions.
     */
    public double getStockAt(long materialId, long warehouseId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT qty FROM stock WHERE material_id=? AND warehouse_id=?",
                new String[]{String.valueOf(materialId), String.valueOf(warehouseId)});
        double qty = 0;
        if (c.moveToFirst()) qty = c.getDouble(0);
        c.close();
        return qty;
    }

    /** 库存明细查询：只列库存>0 的记录，可按关键字/仓库/位置/备注筛选；按仓库 > 备注 > 名称排序。 */
    public Cursor getStockCursor(String keyword) { return getStockCursor(keyword, 0, null, null); }
    public Cursor getStockCursor(String keyword, long warehouseId, String location) { return getStockCursor(keyword, warehouseId, location, null); }
    /**
     * Conditions and their ? arguments are appended in the same order, so each list lines up with
     * its placeholders.
     */
    public Cursor getStockCursor(String keyword, long warehouseId, String location, String materialNote) {
        SQLiteDatabase db = getReadableDatabase();
        List<String> conds = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // 只展示库存>0（有实物）
        conds.add("s.qty > 0");
        // The keyword also matches the warehouse name, which the material-only queries do not
        // search.
        if (keyword != null && !keyword.trim().isEmpty()) {
            String kw = "%" + keyword.trim() + "%";
            conds.add("(m.name LIKE ? OR m.code LIKE ? OR w.name LIKE ? OR m.spec LIKE ?)");
            args.add(kw); args.add(kw); args.add(kw); args.add(kw);
        }
        if (warehouseId > 0) {
            conds.add("s.warehouse_id=?");
            args.add(String.valueOf(warehouseId));
        }
        // The location argument is matched against m.location, while the output column aliased
        // location carries m.note.
        if (location != null && !location.trim().isEmpty()) {
            conds.add("m.location LIKE ?");
            args.add("%" + location.trim() + "%");
        }
        if (materialNote != null && !materialNote.trim().isEmpty()) {
            conds.add("m.note LIKE ?");
            args.add("%" + materialNote.trim() + "%");
        }
        // LEFT JOINs keep stock rows whose material or warehouse has been deleted, showing the
        // placeholder names instead of dropping them.
        String sql = "SELECT s._id, COALESCE(m.name,'已删除物资') AS mname, COALESCE(m.code,'') AS code, COALESCE(m.spec,'') AS spec, " +
                "COALESCE(m.unit,'') AS unit, COALESCE(w.name,'已删除仓库') AS wname, s.qty, COALESCE(m.warn_qty,0) AS warn_qty, COALESCE(m.note,'') AS location " +
                "FROM stock s LEFT JOIN material m ON m._id=s.material_id " +
                "LEFT JOIN warehouse w ON w._id=s.warehouse_id ";
        if (!conds.isEmpty()) sql += "WHERE " + TextUtils.join(" AND ", conds) + " ";
        // Ordering is plain SQL here, not Ui.naturalCompare, so "10" sorts before "2" in notes and
        // names.
        sql += "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name ASC";
        Cursor orig = db.rawQuery(sql, args.toArray(new String[0]));
        return toMemoryCursor(orig, new String[]{"_id", "mname", "code", "spec", "unit", "wname", "qty", "warn_qty", "location"});
    }

    /**
     * Unlike getStockCursor this keeps zero and negative rows; mid is 0 when the material row is
     * gone.
     */
    public Cursor getStockByWarehouse(long warehouseId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT s._id, COALESCE(m.name,'已删除物资') AS mname, COALESCE(m.code,'') AS code, " +
                        "COALESCE(m.spec,'') AS spec, COALESCE(m.unit,'') AS unit, s.qty, COALESCE(m._id,0) AS mid " +
                        "FROM stock s LEFT JOIN material m ON m._id=s.material_id " +
                        "WHERE s.warehouse_id=? ORDER BY m.note IS NULL, m.note, m.name",
                new String[]{String.valueOf(warehouseId)});
        return toMemoryCursor(c, new String[]{"_id", "mname", "code", "spec", "unit", "qty", "mid"});
    }

    // ===== 按物资汇总（跨仓） =====

    /** 所有有库存的物资（跨仓求和；指定仓库时只算该仓）。可按关键字/备注筛选 */
    public Cursor getTotalStockByMaterial(String keyword) { return getTotalStockByMaterial(keyword, 0, null); }
    /**
     * Through the one-argument overload warehouseId is 0, which sums every warehouse.
     */
    public Cursor getTotalStockByMaterial(String keyword, long warehouseId, String materialNote) {
        SQLiteDatabase db = getReadableDatabase();
        // warehouseId is a long, so pasting it into the SQL cannot add anything but a number. When
        // it is set, total counts only that warehouse.
        String whCond = warehouseId > 0 ? " AND s.warehouse_id=" + warehouseId : "";
        String sql = "SELECT m._id, m.name, m.code, m.spec, m.unit, " +
                "COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id" + whCond + "),0) AS total, " +
                "COALESCE(m.warn_qty,0) AS warn_qty FROM material m ";
        List<String> conds = new ArrayList<>();
        List<String> args = new ArrayList<>();
        // 仅显示有库存(qty>0)的物资；指定仓库时要求该仓有库存
        if (warehouseId > 0) conds.add("EXISTS (SELECT 1 FROM stock sx WHERE sx.material_id=m._id AND sx.warehouse_id=" + warehouseId + " AND sx.qty>0)");
        else conds.add("EXISTS (SELECT 1 FROM stock sx WHERE sx.material_id=m._id AND sx.qty>0)");
        if (keyword != null && !keyword.trim().isEmpty()) {
            String kw = "%" + keyword.trim() + "%";
            conds.add("(m.name LIKE ? OR m.code LIKE ? OR m.spec LIKE ?)");
            args.add(kw); args.add(kw); args.add(kw);
        }
        if (materialNote != null && !materialNote.trim().isEmpty()) {
            conds.add("m.note LIKE ?");
            args.add("%" + materialNote.trim() + "%");
        }
        // The join is appended after the FROM clause but before WHERE; it is only used to order by
        // the default warehouse id.
        sql += "LEFT JOIN warehouse w ON w._id=m.default_warehouse_id ";
        if (!conds.isEmpty()) sql += "WHERE " + TextUtils.join(" AND ", conds) + " ";
        sql += "ORDER BY w._id IS NULL, w._id, m.note IS NULL, m.note, m.name";
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        return toMemoryCursor(c, new String[]{"_id", "name", "code", "spec", "unit", "total", "warn_qty"});
    }

    /** 某物资的出库历史（台账 OUT，按时间倒序） */
    public Cursor getMaterialOutHistory(long materialId) {
        // Only OUT rows; SCRAP is left out. wh_name is null when the source warehouse was deleted.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT l._id, l.ts, l.qty, l.unit, l.recipient, l.recipient_unit, l.operator, l.reason, w.name AS wh_name " +
                "FROM ledger l LEFT JOIN warehouse w ON w._id=l.wh_from " +
                "WHERE l.type=? AND l.material_id=? ORDER BY l.ts DESC, l._id DESC",
                new String[]{T_OUT, String.valueOf(materialId)});
        return toMemoryCursor(c, new String[]{"_id", "ts", "qty", "unit", "recipient", "recipient_unit", "operator", "reason", "wh_name"});
    }

    /**
     * Returns 0 when the stock row does not exist.
     */
    public long getMaterialIdByStock(long stockId) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT material_id FROM stock WHERE _id=?",
                new String[]{String.valueOf(stockId)});
        long mid = 0;
        if (c.moveToFirst()) mid = c.getLong(0);
        c.close();
        return mid;
    }

    /** 领用人统计：按 (recipient,recipient_unit) 汇总出库总数量与次数，数量多到少；仅 type=OUT */
    public Cursor getRecipientStats() {
        // NULL and empty recipients are skipped; grouping on the pair means one person listed
        // under two units shows as two rows.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT l.recipient, l.recipient_unit, COALESCE(SUM(l.qty),0) AS total_qty, COUNT(*) AS cnt " +
                "FROM ledger l WHERE l.type=? AND COALESCE(l.recipient,'')<>'' " +
                "GROUP BY l.recipient, l.recipient_unit " +
                "ORDER BY total_qty DESC, cnt DESC", new String[]{T_OUT});
        return toMemoryCursor(c, new String[]{"recipient", "recipient_unit", "total_qty", "cnt"});
    }

    // ===== 台账操作（核心） =====

    /** 取物资的当前快照列 */
    private String[] materialSnapshot(long materialId) {
        // Unknown ids keep "" in all three slots, but a NULL spec or unit in an existing row comes
        // back as null.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT name, spec, unit FROM material WHERE _id=?",
                new String[]{String.valueOf(materialId)});
        String[] s = {"", "", ""};
        if (c.moveToFirst()) {
            s[0] = c.getString(0);
            s[1] = c.getString(1);
            s[2] = c.getString(2);
        }
        c.close();
        return s;
    }

    /**
     * batchId 0 means batch_id is left out, so the column stays NULL.
     */
    private long insertLedger(String type, long materialId,
                              long whFrom, long whTo, double qty,
                              String recipient, String recipientUnit,
                              String operator, String reason, String note, long ts) {
        return insertLedger(type, materialId, whFrom, whTo, qty, recipient, recipientUnit, operator, reason, note, ts, 0);
    }

    /** 插入台账（ts<=0 用当前时间）。batchId>0 时写入 batch_id 列，否则不写 */
    private long insertLedger(String type, long materialId,
                              long whFrom, long whTo, double qty,
                              String recipient, String recipientUnit,
                              String operator, String reason, String note, long ts, long batchId) {
        // The snapshot is read before the insert so the ledger keeps the material's name, spec and
        // unit as they are now.
        String[] snap = materialSnapshot(materialId);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("material_id", materialId);
        v.put("material_name", snap[0]);
        v.put("spec", snap[1]);
        v.put("unit", snap[2]);
        // Warehouse ids of 0 or less become NULL; readers using getLong then see 0 again.
        v.put("wh_from", whFrom > 0 ? whFrom : null);
        v.put("wh_to", whTo > 0 ? whTo : null);
        v.put("qty", qty);
        v.put("recipient", recipient);
        v.put("recipient_unit", recipientUnit);
        v.put("operator", operator);
        v.put("reason", reason);
        // ts of 0 or less means now; the back-dated overloads of inbound and the others pass the
        // user's business time here.
        v.put("ts", ts > 0 ? ts : now());
        v.put("note", note);
        if (batchId > 0) v.put("batch_id", batchId);
        return db.insert("ledger", null, v);
    }

    /**
     * sign is +1 to apply a row and -1 to reverse it. Example: TRANSFER of 4 from warehouse 1 to 2
     * with sign -1 adds 4 to warehouse 1 and takes 4 from warehouse 2.
     */
    private void applyStock(String type, long materialId,
                            long whFrom, long whTo, double qty, double sign) {
        // STOCKTAKE and both tool types match no branch and change nothing; stocktake stock is set
        // through setStock or changeStock instead.
        if (T_IN.equals(type)) {
            changeStock(materialId, whTo, qty * sign);
        } else if (T_OUT.equals(type) || T_SCRAP.equals(type)) {
            changeStock(materialId, whFrom, -qty * sign);
        } else if (T_TRANSFER.equals(type)) {
            changeStock(materialId, whFrom, -qty * sign);
            changeStock(materialId, whTo, qty * sign);
        }
    }

    /** 入库：qty>0 */
    public boolean inbound(long materialId, long warehouseId,
                           double qty, String operator, String reason, String note) {
        return inbound(materialId, warehouseId, qty, operator, reason, note, now());
    }

    /** 入库（带业务时间 ts）。 */
    public boolean inbound(long materialId, long warehouseId,
                           double qty, String operator, String reason, String note, long ts) {
        // Only a non-positive qty returns false; a failed insert throws out of the transaction and
        // nothing is committed.
        if (qty <= 0) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertLedger(T_IN, materialId, 0, warehouseId, qty,
                    "", "", operator, reason, note, ts);
            // The ledger row and the stock change commit together or not at all.
            applyStock(T_IN, materialId, 0, warehouseId, qty, 1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /** 出库：校验库存≥qty。 */
    public boolean outbound(long materialId, long warehouseId, double qty,
                            String recipient, String recipientUnit, String operator,
                            String reason, String note) {
        return outbound(materialId, warehouseId, qty, recipient, recipientUnit, operator, reason, note, now());
    }

    /** 出库（带业务时间 ts）。 */
    public boolean outbound(long materialId, long warehouseId, double qty,
                            String recipient, String recipientUnit, String operator,
                            String reason, String note, long ts) {
        // The availability check reads stock before the transaction starts. Example: stock 5, qty
        // 5 passes and leaves 0; qty 5.5 returns false.
        if (qty <= 0) return false;
        double stock = getStockAt(materialId, warehouseId);
        if (stock < qty) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertLedger(T_OUT, materialId, warehouseId, 0, qty,
                    recipient, recipientUnit, operator, reason, note, ts);
            applyStock(T_OUT, materialId, warehouseId, 0, qty, 1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /** 调拨：校验 fromStock≥qty, fromId≠toId。reason固定“物资调拨”。 */
    public boolean transfer(long materialId, long fromId, long toId,
                            double qty, String operator, String note) {
        return transfer(materialId, fromId, toId, qty, operator, note, now());
    }

    /** 调拨（带业务时间 ts）。 */
    public boolean transfer(long materialId, long fromId, long toId,
                            double qty, String operator, String note, long ts) {
        // Moving to the same warehouse would subtract and add on one row, leaving stock unchanged
        // behind a ledger entry, so it is refused.
        if (qty <= 0 || fromId == toId) return false;
        double fromStock = getStockAt(materialId, fromId);
        if (fromStock < qty) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertLedger(T_TRANSFER, materialId, fromId, toId, qty,
                    "", "", operator, "物资调拨", note, ts);
            applyStock(T_TRANSFER, materialId, fromId, toId, qty, 1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /** 报废：校验库存≥qty。 */
    public boolean scrap(long materialId, long warehouseId,
                         double qty, String operator, String reason, String note) {
        return scrap(materialId, warehouseId, qty, operator, reason, note, now());
    }

    /** 报废（带业务时间 ts）。 */
    public boolean scrap(long materialId, long warehouseId,
                         double qty, String operator, String reason, String note, long ts) {
        // Same check and transaction as outbound, but with no recipient; the row is typed SCRAP.
        if (qty <= 0) return false;
        double stock = getStockAt(materialId, warehouseId);
        if (stock < qty) return false;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertLedger(T_SCRAP, materialId, warehouseId, 0, qty,
                    "", "", operator, reason, note, ts);
            applyStock(T_SCRAP, materialId, warehouseId, 0, qty, 1);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    // ===== 工具借还（不写 stock）=====

    /** 登记借出：不改库存，仅记 TOOL_OUT 台账并以 batchId 串联。返回 batchId（失败返回 -1）。 */
    public long toolLend(long materialId, double qty, String recipient, String recipientUnit,
                         String operator, String note, long ts) {
        // No check against getToolAvailQty is made here; stock is never touched by a loan.
        if (materialId <= 0 || qty <= 0) return -1;
        // batch_id 用借出毫秒作组号，撞上已存借出批次则+1
        long batchId = now();
        while (toolBatchExists(batchId)) batchId++;
        // The loan records the material's default warehouse, or NULL when it has none.
        long whFrom = getMaterialDefaultWarehouseId(materialId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertLedger(T_TOOL_OUT, materialId, whFrom, 0, qty,
                    recipient == null ? "" : recipient, recipientUnit == null ? "" : recipientUnit,
                    operator == null ? "" : operator, "工具借出", note == null ? "" : note, ts, batchId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The returned batch id is the key toolReturn, getToolLoanDetail and deleteLedger use to
        // find this loan.
        return batchId;
    }

    /**
     * Only TOOL_OUT rows are checked, so a stocktake batch that happens to share the number does
     * not block it. Example: two loans in the same millisecond; the second finds the first and
     * moves to that time + 1.
     */
    private boolean toolBatchExists(long batchId) {
        Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM ledger WHERE batch_id=? AND type=?",
                new String[]{String.valueOf(batchId), T_TOOL_OUT});
        boolean e = c.moveToFirst(); c.close(); return e;
    }

    /** 批次已归还数（SUM 该批全部 TOOL_IN 明细） */
    public double getToolReturnedQty(long batchId) {
        // Returns 0 for a batch with no returns yet.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(qty),0) FROM ledger WHERE batch_id=? AND type=?",
                new String[]{String.valueOf(batchId), T_TOOL_IN});
        double q = 0; if (c.moveToFirst()) q = c.getDouble(0); c.close(); return q;
    }

    /** 某工具物资在外未还数：累计 TOOL_OUT - 累计 TOOL_IN（按 material_id 汇总，跨批次）。 */
    public double getToolOutstandingQty(long materialId) {
        // Counts every batch of the material together. Example: loans of 3 and 2 with 4 returned
        // gives 1.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(CASE WHEN type=? THEN qty ELSE -qty END),0) FROM ledger WHERE material_id=? AND type IN (?,?)",
                new String[]{T_TOOL_OUT, String.valueOf(materialId), T_TOOL_OUT, T_TOOL_IN});
        double q = 0; if (c.moveToFirst()) q = c.getDouble(0); c.close();
        // Negative sums, possible when TOOL_IN rows outnumber loans, report as 0.
        return Math.max(0, q);   // 保底不出负
    }

    /** 某工具物资可用数 = 总库存 − 在外未还（不小于0） */
    public double getToolAvailQty(long materialId) {
        // Example: stock 5 with 1 out gives 4; stock 2 with 3 out gives 0, not -1.
        return Math.max(0, getTotalStockOfMaterial(materialId) - getToolOutstandingQty(materialId));
    }

    /** 批次原始借出数（首条 TOOL_OUT 的 qty），供归还时校验「不得大于借出数」 */
    public double getToolLentQty(long batchId) {
        // Ordering by _id picks the first loan row of the batch; a missing batch gives 0.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT qty FROM ledger WHERE batch_id=? AND type=? ORDER BY _id ASC",
                new String[]{String.valueOf(batchId), T_TOOL_OUT});
        double q = 0; if (c.moveToFirst()) q = c.getDouble(0); c.close(); return q;
    }

    /** 归还：基于批次沿用原借出物资/仓库/领用人，qty 不得超「剩余未还=借出数−已还」。 */
    public boolean toolReturn(long batchId, double qty, String operator, String note, long ts) {
        // Copies material, recipient and unit from the batch's first TOOL_OUT row so a return
        // never needs them re-entered.
        if (batchId <= 0 || qty <= 0) return false;
        Cursor c = getReadableDatabase().rawQuery(
                // wh_from 为 0 时再回落到物资 default_warehouse_id
                "SELECT material_id, material_name, spec, unit, qty, recipient, recipient_unit, wh_from FROM ledger WHERE batch_id=? AND type=? ORDER BY _id ASC",
                new String[]{String.valueOf(batchId), T_TOOL_OUT});
        if (!c.moveToFirst()) { c.close(); return false; }
        long materialId = c.getLong(0);
        double lentQty = c.getDouble(4);
        String recipient = c.getString(5) == null ? "" : c.getString(5);
        String recipientUnit = c.getString(6) == null ? "" : c.getString(6);
        // A NULL wh_from reads as 0 here, which sends the lookup to the material's current default
        // warehouse.
        long whFrom = c.getLong(7);
        c.close();
        if (whFrom <= 0) whFrom = getMaterialDefaultWarehouseId(materialId);
        // Example: lent 5 with 3 already back leaves 2; returning 2 is accepted, 2.5 refused. The
        // 1e-9 allowance absorbs floating error so an exact remainder still passes.
        double remain = lentQty - getToolReturnedQty(batchId);
        if (qty > remain + 1e-9) return false;   // 超过剩余未还，拒绝
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            insertLedger(T_TOOL_IN, materialId, whFrom, 0, qty,
                    recipient, recipientUnit, operator == null ? "" : operator, "工具归还", note == null ? "" : note, ts, batchId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /** 借出列表：每笔 batch 一行 TOOL_OUT，附已还数量、最近归还时间与仓库名。
     *  filter：0=全部  1=借出中(在外=借出数-已还 >0)  2=已还清(在外=0) */
    public Cursor getToolLoanCursor(String search, int filter) {
        // One output row per TOOL_OUT ledger row; toolLend writes one per batch.
        SQLiteDatabase db = getReadableDatabase();
        String s = search == null ? "" : search.trim();
        List<String> args = new ArrayList<>();
        String where = "";
        if (!s.isEmpty()) {
            where = "AND (o.material_name LIKE ? OR o.recipient LIKE ? OR o.recipient_unit LIKE ? OR o.operator LIKE ? OR o.note LIKE ?) ";
            String kw = "%" + s + "%";
            for (int i = 0; i < 5; i++) args.add(kw);
        }
        // The TOOL_OUT and TOOL_IN literals in this SQL must stay equal to T_TOOL_OUT and
        // T_TOOL_IN. The warehouse shown is wh_from, or the material's default when wh_from is
        // missing.
        String sql = "SELECT o.batch_id, o.material_id, o.material_name, o.spec, o.unit, o.qty, o.recipient, o.recipient_unit, o.ts, o.note, " +
                "COALESCE((SELECT SUM(r.qty) FROM ledger r WHERE r.batch_id=o.batch_id AND r.type='TOOL_IN'),0) AS ret_qty, " +
                "COALESCE((SELECT MAX(r.ts) FROM ledger r WHERE r.batch_id=o.batch_id AND r.type='TOOL_IN'),0) AS ret_ts, " +
                "COALESCE(o._id,0) AS oid, " +
                "COALESCE(w.name,'') AS wh_name " +
                "FROM ledger o LEFT JOIN material m ON m._id=o.material_id " +
                "LEFT JOIN warehouse w ON w._id=CASE WHEN o.wh_from>0 THEN o.wh_from ELSE COALESCE(m.default_warehouse_id,0) END " +
                "WHERE o.type='TOOL_OUT' " + where +
                "ORDER BY o.ts DESC, o._id DESC";
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        // Output names differ from the SQL: qty becomes lend_qty, ts lend_ts and note lend_note;
        // values are copied by position.
        MatrixCursor out = new MatrixCursor(new String[]{
                "batch_id", "material_id", "material_name", "spec", "unit",
                "lend_qty", "recipient", "recipient_unit", "lend_ts", "lend_note", "ret_qty", "ret_ts", "oid", "wh_name"});
        List<Object[]> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // Filtering happens in Java because outstanding depends on the ret_qty subquery.
            // Example: lent 5, returned 5 gives 0, so the row shows under TOOL_TAB_RETURNED only.
            double outQty = c.getDouble(5), retQty = c.getDouble(10);
            double outstanding = outQty - retQty;   // 在外=借出-已还
            if (filter == TOOL_TAB_OPEN && outstanding <= 1e-9) continue;   // 借出中(在外>0)
            if (filter == TOOL_TAB_RETURNED && outstanding > 1e-9) continue;    // 已还清(在外=0)
            rows.add(new Object[]{c.getLong(0), c.getLong(1), c.getString(2), c.getString(3), c.getString(4), outQty,
                    c.getString(6), c.getString(7), c.getLong(8), c.getString(9), retQty, c.getLong(11), c.getLong(12), c.getString(13)});
        }
        c.close();
        for (Object[] r : rows) out.addRow(r);
        return out;
    }

    /** 工具批次明细：该批 OUT+IN 按时间升序。 */
    public Cursor getToolLoanDetail(long batchId) {
        // Both loan and return rows of the batch, oldest first; the type column tells them apart.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, type, qty, recipient, recipient_unit, operator, ts, note FROM ledger WHERE batch_id=? AND type IN (?,?) ORDER BY ts ASC, _id ASC",
                new String[]{String.valueOf(batchId), T_TOOL_OUT, T_TOOL_IN});
        return toMemoryCursor(c, new String[]{"_id", "type", "qty", "recipient", "recipient_unit", "operator", "ts", "note"});
    }

    /** 盘点：把该仓该物资库存设为实盘数，记台账；有差异时记一条「盘点差异」变更。 */
    public void stocktake(long warehouseId, long materialId,
                          double actualQty, String operator, String note) {
        // Uses the current time and batch 0, so a single count gets a batch of its own.
        stocktake(warehouseId, materialId, actualQty, operator, note, now());
    }

    /** 盘点（带业务时间 ts）。 */
    public void stocktake(long warehouseId, long materialId,
                          double actualQty, String operator, String note, long ts) {
        stocktake(0, warehouseId, materialId, actualQty, operator, note, ts);
    }

    /** 盘点（指定批次号；batchId<=0 时用当前时间作批次号）。 */
    public void stocktake(long batchId, long warehouseId, long materialId,
                          double actualQty, String operator, String note, long ts) {
        // sysQty is read before the transaction and later saved as the old value of the difference
        // record.
        double sysQty = getStockAt(materialId, warehouseId);
        double diff = actualQty - sysQty;
        // Passing one batchId from nextStocktakeBatchId to several calls groups their rows into
        // one batch in getStocktakeGroups.
        long batchNo = batchId <= 0 ? now() : batchId;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The ledger stores the counted figure, not the difference. Example: system 8, counted
            // 6 gives ledger qty 6, stock 6 and an adjust row "8.0" to "6.0".
            long ledgerId = insertLedger(T_STOCKTAKE, materialId, warehouseId, 0, actualQty,
                    "", "", operator, "库存盘点", note, ts, batchNo);
            setStock(materialId, warehouseId, actualQty);
            // With no difference no adjust row is written, and getStockAtBeforeStocktake then
            // falls back to the ledger qty, which equals the prior stock in that case.
            if (Math.abs(diff) > 1e-9) {
                logAdjust(ledgerId, materialId, "盘点差异",
                        String.valueOf(sysQty), String.valueOf(actualQty),
                        operator, note);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ===== 盘点批次 =====

    /** 分配一个盘点批次号（=当前毫秒时间） */
    public long nextStocktakeBatchId() {
        // Two calls within the same millisecond return the same number.
        return now();
    }

    /** 盘点批次列表（每批一行） */
    public Cursor getStocktakeGroups() {
        // Grouped by batch; operator and ts are bare columns, so SQLite takes them from one row of
        // the group. total_qty sums counted figures and wh_from is the lowest warehouse id in the
        // batch.
        return toMemoryCursor(getReadableDatabase().rawQuery(
                "SELECT batch_id AS _id, COUNT(*) AS item_count, operator, ts, SUM(qty) AS total_qty, MIN(wh_from) AS wh_from " +
                        "FROM ledger WHERE type=? AND batch_id IS NOT NULL AND batch_id > 0 GROUP BY batch_id ORDER BY ts DESC",
                new String[]{T_STOCKTAKE}),
                new String[]{"_id", "item_count", "operator", "ts", "total_qty", "wh_from"});
    }

    /** 获取某盘点批次的盘点仓库id（取第一条；无则 0） */
    public long getStocktakeGroupWhFrom(long batchId) {
        // With no ORDER BY any row of the batch may answer; no row or a NULL wh_from gives 0.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT wh_from FROM ledger WHERE type=? AND batch_id=? LIMIT 1",
                new String[]{T_STOCKTAKE, String.valueOf(batchId)});
        long wid = 0; if (c.moveToFirst()) wid = c.getLong(0); c.close(); return wid;
    }

    /** 盘点批次差异总和：Σ(实盘qty - 对应物资该仓当前库存) */
    public double getStocktakeGroupDiff(long batchId) {
        // Compares each count with today's stock, not the stock before the count. Example: counted
        // 6, stock since moved to 4, adds +2. Rows whose stock row is gone give NULL, which SUM
        // skips.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(l.qty - (SELECT s.qty FROM stock s WHERE s.material_id=l.material_id AND s.warehouse_id=l.wh_from)),0) FROM ledger l WHERE l.type=? AND l.batch_id=?",
                new String[]{T_STOCKTAKE, String.valueOf(batchId)});
        double d = 0; if (c.moveToFirst()) d = c.getDouble(0); c.close(); return d;
    }

    /** 盘点批次明细。system_qty=该物资在盘点仓的当前库存 */
    public Cursor getStocktakeGroupItems(long batchId) {
        // system_qty is live stock and NULL when no stock row exists; code is "" once the material
        // is deleted.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT l._id, l.material_id, l.material_name, COALESCE((SELECT m.code FROM material m WHERE m._id=l.material_id), '') AS code, l.spec, l.unit, l.wh_from, l.qty AS actual_qty, " +
                        "l.operator, l.ts, l.note, " +
                        "(SELECT qty FROM stock WHERE material_id=l.material_id AND warehouse_id=l.wh_from) AS system_qty " +
                        "FROM ledger l WHERE l.type=? AND l.batch_id=? ORDER BY l.material_name",
                new String[]{T_STOCKTAKE, String.valueOf(batchId)});
        return toMemoryCursor(c, new String[]{"_id", "material_id", "material_name", "code", "spec", "unit", "wh_from", "actual_qty",
                "operator", "ts", "note", "system_qty"});
    }

    /** 某物资在指定若干仓库的库存合计：SUM(qty)；null/空→0 */
    public double getStockByMaterials(long materialId, List<Long> warehouseIds) {
        if (warehouseIds == null || warehouseIds.isEmpty()) return 0;
        // The ids are longs, so the joined text holds only digits and commas. Example: [1, 3]
        // gives IN (1,3).
        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < warehouseIds.size(); i++) {
            if (i > 0) idList.append(",");
            idList.append(warehouseIds.get(i));
        }
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(qty),0) FROM stock WHERE material_id=? AND warehouse_id IN (" + idList + ")",
                new String[]{String.valueOf(materialId)});
        double t = 0; if (c.moveToFirst()) t = c.getDouble(0); c.close();
        return t;
    }

    /** 某物资在指定若干仓库的分仓存量：[{warehouseId,qty},...]；null/空→空列表 */
    public List<double[]> getStockDetailByMaterials(long materialId, List<Long> warehouseIds) {
        // Each entry is {warehouse id, qty}, the id widened to double; warehouses with no stock
        // row for the material are absent.
        List<double[]> out = new ArrayList<>();
        if (warehouseIds == null || warehouseIds.isEmpty()) return out;
        StringBuilder idList = new StringBuilder();
        for (int i = 0; i < warehouseIds.size(); i++) {
            if (i > 0) idList.append(",");
            idList.append(warehouseIds.get(i));
        }
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT warehouse_id, qty FROM stock WHERE material_id=? AND warehouse_id IN (" + idList + ")",
                new String[]{String.valueOf(materialId)});
        while (c.moveToNext()) out.add(new double[]{c.getLong(0), c.getDouble(1)});
        c.close();
        return out;
    }

    /** 一件物资的存货分仓详情（按仓库名自然排序）：[仓库名,库存量] 列表，只含库存>0 */
    public List<String[]> getStockDistribution(long materialId) {
        // The inner JOIN drops rows whose warehouse was deleted, and qty > 0 drops empty ones.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT w.name, s.qty FROM stock s JOIN warehouse w ON w._id=s.warehouse_id WHERE s.material_id=? AND s.qty > 0",
                new String[]{String.valueOf(materialId)});
        List<String[]> arr = new ArrayList<>();
        while (c.moveToNext()) {
            String name = c.getString(0) == null ? "" : c.getString(0);
            double q = c.getDouble(1);
            // Whole numbers print without decimals: 3.0 becomes "3" while 2.5 stays "2.5".
            long whole = (long) q;   // 整数显示为整，有小数保留小数
            String qs = q == whole ? String.valueOf(whole) : String.valueOf(q);
            arr.add(new String[]{name, qs});
        }
        c.close();
        Collections.sort(arr, (a, b) -> Ui.naturalCompare(a[0], b[0]));
        return arr;
    }

    /** 一件物资的存货分仓详情文本：「仓库:数量; 仓库:数量 单位」，无库存返回 "-"。 */
    public String getStockDistributionText(long materialId) {
        // Example: [A, 3] and [B, 2.5] with unit 个 give "A:3; B:2.5 个".
        List<String[]> arr = getStockDistribution(materialId);
        if (arr.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.size(); i++) {
            if (i > 0) sb.append("; ");
            sb.append(arr.get(i)[0]).append(":").append(arr.get(i)[1]);   // 「名:量」
        }
        String unit = getMaterialUnit(materialId);   // 单位追加在末尾
        if (!unit.isEmpty()) sb.append(" ").append(unit);
        return sb.toString();
    }

    /** 分仓升序版：按仓库名自然序(1,2,...,10)排，格式同 getStockDistributionText。 */
    public String getStockDistributionTextAsc(long materialId) {
        // The list from getStockDistribution is already in this order, so the output matches
        // getStockDistributionText.
        List<String[]> arr = getStockDistribution(materialId);
        if (arr.isEmpty()) return "-";
        Collections.sort(arr, (a, b) -> Ui.naturalCompare(a[0], b[0]));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.size(); i++) {
            if (i > 0) sb.append("; ");
            sb.append(arr.get(i)[0]).append(":").append(arr.get(i)[1]);   // 「名:量」
        }
        String unit = getMaterialUnit(materialId);   // 单位追加在末尾
        if (!unit.isEmpty()) sb.append(" ").append(unit);
        return sb.toString();
    }

    /** 物资位置（存于 material.note 列）；查不到返回空串 */
    public String getMaterialLocation(long materialId) {
        // Reads material.note, the column setMaterialLocation writes; an unknown id gives "".
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(note,'') FROM material WHERE _id=?",
                new String[]{String.valueOf(materialId)});
        String loc = "";
        if (c.moveToFirst() && c.getString(0) != null) loc = c.getString(0);
        c.close();
        return loc;
    }

    /** 物资默认仓库id（无则 0） */
    public long getMaterialDefaultWarehouseId(long materialId) {
        // NULL and unknown ids both give 0, so callers cannot tell them apart.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(default_warehouse_id,0) FROM material WHERE _id=?",
                new String[]{String.valueOf(materialId)});
        long w = 0; if (c.moveToFirst()) w = c.getLong(0); c.close();
        return w;
    }

    /** 物资单位；查不到返回空串 */
    public String getMaterialUnit(long materialId) {
        // NULL unit and unknown id both give "", which the distribution text then leaves off.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(unit,'') FROM material WHERE _id=?",
                new String[]{String.valueOf(materialId)});
        String u = "";
        if (c.moveToFirst() && c.getString(0) != null) u = c.getString(0);
        c.close();
        return u;
    }

    /** 删除盘点批次：每条按盘前库存回滚库存差异、清 adjust，再删该批全部盘点台账 */
    public void deleteStocktakeGroup(long batchId) {
        // These steps are not in one transaction; stock changes made before a failure stay.
        Cursor cur = getReadableDatabase().rawQuery(
                "SELECT _id, material_id, wh_from, qty FROM ledger WHERE type=? AND batch_id=?",
                new String[]{T_STOCKTAKE, String.valueOf(batchId)});
        while (cur.moveToNext()) {
            long lid = cur.getLong(0), mid = cur.getLong(1), wid = cur.getLong(2);
            // The prior stock comes from the adjust old value or, failing that, the counted
            // figure, which then makes the shift 0.
            double oldQ = getStockAtBeforeStocktake(lid, mid, wid);
            if (oldQ < 0) oldQ = cur.getDouble(3);
            // Shifting relative to current stock keeps movements made after the count. Example:
            // prior 8, counted 6, then 1 issued leaves 5; the shift of +2 brings it to 7.
            double shift = oldQ - cur.getDouble(3);
            if (Math.abs(shift) > 1e-9) changeStock(mid, wid, shift);
            // The adjust rows go first because, once the ledger rows are deleted below, their
            // ledger_id values point at nothing.
            getWritableDatabase().delete("adjust", "ledger_id=?", new String[]{String.valueOf(lid)});
        }
        cur.close();
        getWritableDatabase().delete("ledger", "type=? AND batch_id=?", new String[]{T_STOCKTAKE, String.valueOf(batchId)});
    }

    /** 修改某条盘点的实盘数：库存拉到新实盘数，并按盘前库存重记「盘点差异」 */
    public boolean updateStocktakeItem(long ledgerId, double newActualQty, String newNote, String newOperator) {
        // Ledger ts and warehouse are not changed; only qty, note and operator are rewritten.
        Cursor cur = getReadableDatabase().rawQuery(
                "SELECT material_id, wh_from, qty FROM ledger WHERE _id=? AND type=?",
                new String[]{String.valueOf(ledgerId), T_STOCKTAKE});
        if (!cur.moveToFirst()) { cur.close(); return false; }
        long mid = cur.getLong(0), wid = cur.getLong(1);
        double oldQ = cur.getDouble(2);
        cur.close();
        // 盘前库存：取 adjust 中记录的旧值，没有则用原实盘数
        double priorQty = getStockAtBeforeStocktake(ledgerId, mid, wid);
        // When no difference was recorded the old count was equal to the prior stock, so it serves
        // as that figure.
        if (priorQty < 0) priorQty = oldQ;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("qty", newActualQty);
        v.put("note", newNote);
        v.put("operator", newOperator);
        db.update("ledger", v, "_id=?", new String[]{String.valueOf(ledgerId)});
        // Stock is pulled to the new count from wherever it is now, so movements after the
        // original count are overwritten. Example: current 5, new count 7 gives a shift of +2.
        double shift = newActualQty - getStockAt(mid, wid);   // 实盘-当前库存
        if (Math.abs(shift) > 1e-9) changeStock(mid, wid, shift);
        double diff = newActualQty - priorQty;   // 相对盘前库存的差异（可负）
        // The old difference record is replaced. If the new count equals the prior stock none is
        // written, and the fallback to ledger qty then gives the same prior value.
        db.delete("adjust", "ledger_id=? AND field='盘点差异'", new String[]{String.valueOf(ledgerId)});
        if (Math.abs(diff) > 1e-9)
            logAdjust(ledgerId, mid, "盘点差异", String.valueOf(priorQty), String.valueOf(newActualQty), newOperator, newNote);
        return true;
    }

    /** 该盘点条的盘前库存：从 adjust「盘点差异」记录取旧值；没有则退回台账 qty；都没有返回 -1 */
    private double getStockAtBeforeStocktake(long ledgerId, long mid, long wid) {
        // Returns -1 when neither source yields a value, which callers read as "use the ledger
        // qty".
        SQLiteDatabase db = getReadableDatabase();
        double old = -1;
        Cursor a = db.rawQuery("SELECT old_val FROM adjust WHERE ledger_id=? AND field='盘点差异'", new String[]{String.valueOf(ledgerId)});
        // old_val is stored text such as "8.0"; a value that does not parse leaves -1 and moves on
        // to the fallback.
        if (a.moveToFirst()) { try { old = Double.parseDouble(a.getString(0)); } catch (Exception ignored) {} }
        a.close();
        if (old < 0) {   // 无差异记录：退回台账 qty
            Cursor l = db.rawQuery("SELECT qty FROM ledger WHERE _id=?", new String[]{String.valueOf(ledgerId)});
            if (l.moveToFirst()) { try { old = l.getDouble(0); } catch (Exception ignored) {} }
            l.close();
        }
        return old;
    }

    /**
     * 编辑台账：改数量/领用人/单位/事由/备注/仓库/时间，记变更并回写库存。
     * OUT/SCRAP/TRANSFER：新出库仓库存（同仓时加回原数量）须 ≥ 新数量。
     * 常规类型先按原值回滚库存再按新值应用；工具类型不动库存；
     * STOCKTAKE 不改仓库，把原盘点仓库存直接拉到新盘点值。
     */
    public boolean editLedger(long id, double newQty, String newRecipient,
                              String newRecipientUnit, String newReason, String newNote,
                              long newWhFrom, long newWhTo, String operator, long ts) {
        // Reads the row before any change; an unknown id returns false with nothing written. None
        // of the writes below share a transaction.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT type, material_id, wh_from, wh_to, qty, recipient, recipient_unit, reason, note, batch_id FROM ledger WHERE _id=?",
                new String[]{String.valueOf(id)});
        if (!c.moveToFirst()) { c.close(); return false; }
        String type = c.getString(0);
        long mid = c.getLong(1);
        long oldWf = c.getLong(2);
        long oldWt = c.getLong(3);
        double oldQty = c.getDouble(4);
        String oldRec = c.getString(5) == null ? "" : c.getString(5);
        String oldRecU = c.getString(6) == null ? "" : c.getString(6);
        String oldReason = c.getString(7) == null ? "" : c.getString(7);
        // A NULL batch_id becomes 0, which turns the tool checks below off.
        long batchId = c.isNull(9) ? 0 : c.getLong(9);
        c.close();

        boolean stocktake = T_STOCKTAKE.equals(type);
        if (!stocktake) {
            if (T_OUT.equals(type) || T_SCRAP.equals(type) || T_TRANSFER.equals(type)) {
                // Example: an OUT of 3 from warehouse 1 that now holds 2; moving it to 5 still in
                // warehouse 1 allows 2 + 3 = 5, while moving it to warehouse 2 holding 4 is
                // refused.
                double stock = getStockAt(mid, newWhFrom) + (newWhFrom == oldWf ? oldQty : 0);   // 同仓时原数量可回用
                // This check runs before the rollback, so a refusal leaves stock untouched.
                if (stock + 1e-9 < newQty) return false;
            }
            // 常规(非工具)类型：先回滚原账；工具类型不动库存
            if (!isToolType(type)) applyStock(type, mid, oldWf, oldWt, oldQty, -1);
        }
        // Tool checks only apply to tool types, which skip the rollback above, so a false return
        // here never leaves stock half reversed.
        if (T_TOOL_OUT.equals(type) && batchId > 0 && newQty + 1e-9 < getToolReturnedQty(batchId)) return false;  // 借出数不得小于已还数
        if (T_TOOL_IN.equals(type) && batchId > 0) {
            double lent = getToolLentQty(batchId);
            // Example: lent 5, returns of 2 and 1 with this row being the 1; others 2, so this row
            // may rise to 3.
            double otherReturned = getToolReturnedQty(batchId) - oldQty;   // 本条以外的已还数
            if (newQty > lent - otherReturned + 1e-9) return false;   // 归还数不得超剩余未还
        }
        // 记录变更日志
        if (Math.abs(newQty - oldQty) > 1e-9) logAdjust(id, mid, "数量", String.valueOf(oldQty), String.valueOf(newQty), operator, "");
        // newRecipient, newRecipientUnit and newReason must be non-null because equals is called
        // on them. Note, warehouse and time changes are saved without an adjust row.
        if (!newRecipient.equals(oldRec)) logAdjust(id, mid, "领用人", oldRec, newRecipient, operator, "");
        if (!newRecipientUnit.equals(oldRecU)) logAdjust(id, mid, "领用单位", oldRecU, newRecipientUnit, operator, "");
        if (!newReason.equals(oldReason)) logAdjust(id, mid, "事由", oldReason, newReason, operator, "");
        // 写回台账
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("qty", newQty);
        v.put("recipient", newRecipient);
        v.put("recipient_unit", newRecipientUnit);
        v.put("reason", newReason);
        v.put("note", newNote);
        // ts of 0 or less stamps the edit time over the original business time.
        v.put("ts", ts > 0 ? ts : now());
        // 盘点不改仓库；其它类型写入新仓库
        if (!stocktake) { v.put("wh_from", newWhFrom > 0 ? newWhFrom : null); v.put("wh_to", newWhTo > 0 ? newWhTo : null); }
        db.update("ledger", v, "_id=?", new String[]{String.valueOf(id)});
        // 重新应用
        if (!stocktake) {
            // Reapplying with the new values after the -1 rollback turns the pair into a net
            // change. Example: IN of 5 to warehouse 1 edited to 7 gives -5 then +7, net +2.
            applyStock(type, mid, newWhFrom, newWhTo, newQty, 1);
        } else {
            // 盘点：把原盘点仓库存拉到新盘点值
            double shift = newQty - getStockAt(mid, oldWf);
            // A stocktake row is not reversed: stock at its warehouse is set to the new count from
            // the current figure, and its 盘点差异 record keeps its old values.
            if (Math.abs(shift) > 1e-9) changeStock(mid, oldWf, shift);
        }
        return true;
    }

    /** 删除台账一条记录并还原库存（OUT/SCRAP: +qty回原仓；IN: -qty；TRANSFER: 反向；STOCKTAKE: 恢复盘前库存；
     *  工具类型不动库存，删 TOOL_OUT 时连带删该批全部 TOOL_IN 归还记录） */
    public void deleteLedger(long id) {
        // Missing ids return quietly. The stock reversal runs without checking the result, so
        // deleting an IN of 5 from a warehouse holding 3 leaves -2.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT type, material_id, wh_from, wh_to, qty, batch_id FROM ledger WHERE _id=?",
                new String[]{String.valueOf(id)});
        if (!c.moveToFirst()) { c.close(); return; }
        String type = c.getString(0);
        long mid = c.getLong(1), wf = c.getLong(2), wt = c.getLong(3);
        double qty = c.getDouble(4);
        long batchId = c.isNull(5) ? 0 : c.getLong(5);
        c.close();
        if (!isToolType(type)) {
            if (!T_STOCKTAKE.equals(type)) {
                applyStock(type, mid, wf, wt, qty, -1);
            } else {
                // 盘点：按盘前库存与盘点值的差回调库存
                double prior = getStockAtBeforeStocktake(id, mid, wf);
                // Like deleteStocktakeGroup: prior stock comes from the adjust record, else the
                // counted figure, giving a shift of 0.
                if (prior < 0) prior = qty;
                double shift = prior - qty;
                if (Math.abs(shift) > 1e-9) changeStock(mid, wf, shift);
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        // 删除借出记录时连带删该批全部 TOOL_IN 归还记录及其 adjust，避免留下孤儿
        if (T_TOOL_OUT.equals(type) && batchId > 0) {
            // Return ids are gathered first so their adjust rows can be removed before the return
            // rows themselves.
            Cursor retCur = db.rawQuery("SELECT _id FROM ledger WHERE batch_id=? AND type=?",
                    new String[]{String.valueOf(batchId), T_TOOL_IN});
            java.util.List<String> retIds = new java.util.ArrayList<>();
            while (retCur.moveToNext()) retIds.add(String.valueOf(retCur.getLong(0)));
            retCur.close();
            for (String rid : retIds) db.delete("adjust", "ledger_id=?", new String[]{rid});
            // Deleting a lone TOOL_IN needs no cascade; it only lowers getToolReturnedQty for its
            // batch.
            db.delete("ledger", "batch_id=? AND type=?", new String[]{String.valueOf(batchId), T_TOOL_IN});
        }
        // adjust rows are removed before the ledger row so none is left pointing at a deleted id.
        db.delete("adjust", "ledger_id=?", new String[]{String.valueOf(id)});
        db.delete("ledger", "_id=?", new String[]{String.valueOf(id)});
    }

    private void logAdjust(long ledgerId, long materialId, String field,
                           String oldVal, String newVal, String operator, String note) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("ledger_id", ledgerId);
        v.put("material_id", materialId);
        v.put("field", field);
        v.put("old_val", oldVal);
        v.put("new_val", newVal);
        v.put("operator", operator);
        // ts is when the change was logged, not the ledger row's business time.
        v.put("ts", now());
        v.put("note", note);
        db.insert("adjust", null, v);
    }

    /** 单条台账记录 */
    public Cursor getLedger(long ledgerId) {
        // batch_id is not selected here; getLedgerCursor carries it.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, type, material_id, material_name, spec, unit, wh_from, wh_to, qty, recipient, recipient_unit, operator, reason, ts, note FROM ledger WHERE _id=?",
                new String[]{String.valueOf(ledgerId)});
        return toMemoryCursor(c, new String[]{"_id", "type", "material_id", "material_name", "spec", "unit", "wh_from", "wh_to", "qty", "recipient", "recipient_unit", "operator", "reason", "ts", "note"});
    }

    /** 台账明细查询（倒序） */
    public Cursor getLedgerCursor(String search, String typeFilter) {
        SQLiteDatabase db = getReadableDatabase();
        List<String> args = new ArrayList<>();
        // 中文类型关键字换成对应 type 代码再做模糊搜索
        if (search != null && !search.trim().isEmpty()) {
            // Only exact Chinese words are swapped for type codes; other text is searched as
            // typed. "TOOL" matches both TOOL_OUT and TOOL_IN through l.type LIKE.
            String s = search.trim();
            if ("入库".equals(s)) search = T_IN;
            else if ("出库".equals(s) || "领用".equals(s)) search = T_OUT;
            else if ("调拨".equals(s)) search = T_TRANSFER;
            else if ("报废".equals(s) || "废旧".equals(s) || "废旧处理".equals(s)) search = T_SCRAP;
            else if ("盘点".equals(s)) search = T_STOCKTAKE;
            else if ("工具".equals(s) || "借还".equals(s) || "工具借还".equals(s)) search = "TOOL";   // 匹配 TOOL_OUT 与 TOOL_IN
            else if ("借出".equals(s)) search = T_TOOL_OUT;
            else if ("归还".equals(s)) search = T_TOOL_IN;
        }
        // 类型筛选：TOOL_OUT包含借还(OUT+IN)；否则精确
        String where = "";
        if (typeFilter != null && !typeFilter.isEmpty()) {
            // A typeFilter of TOOL_OUT stands for every tool row, loans and returns; any other
            // value must match exactly.
            if ("TOOL_OUT".equals(typeFilter)) {
                where = "WHERE l.type IN (?,?) ";
                args.add("TOOL_OUT"); args.add("TOOL_IN");
            } else { where = "WHERE l.type=? "; args.add(typeFilter); }
        }
        // Type arguments are added before the seven keyword arguments, matching the placeholder
        // order in the WHERE clause.
        if (search != null && !search.trim().isEmpty()) {
            String kw = "%" + search.trim() + "%";
            where += where.isEmpty() ? "WHERE " : "AND ";
            where += "(l.material_name LIKE ? OR l.recipient LIKE ? OR l.recipient_unit LIKE ? OR l.reason LIKE ? OR l.operator LIKE ? OR l.note LIKE ? OR l.type LIKE ?) ";
            for (int i = 0; i < 7; i++) args.add(kw);
        }
        // mat_location is the material's note column, read live, and "" once the material is
        // deleted.
        String sql = "SELECT l._id, l.type, l.material_name, l.spec, l.unit, l.wh_from, l.wh_to, " +
                "l.qty, l.recipient, l.recipient_unit, l.operator, l.reason, l.ts, l.note, " +
                "COALESCE((SELECT m.note FROM material m WHERE m._id=l.material_id),'') AS mat_location, " +
                "l.material_id, l.batch_id " +
                "FROM ledger l " + where +
                "ORDER BY l.ts DESC, l._id DESC";
        Cursor orig = db.rawQuery(sql, args.toArray(new String[0]));
        return toMemoryCursor(orig, new String[]{"_id", "type", "material_name", "spec", "unit",
                "wh_from", "wh_to", "qty", "recipient", "recipient_unit", "operator",
                "reason", "ts", "note", "mat_location", "material_id", "batch_id"});
    }

    /** 出库类(OUT/SCRAP)台账中去重的领用人(recipient)，附次数与数量合计。 */
    public Cursor getDistinctRecipients(String prefix) {
        // The prefix is matched anywhere in the text, not only at the start. Null or blank matches
        // every non-NULL recipient, empty strings included.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT recipient, COUNT(*) c, SUM(qty) q FROM ledger WHERE type IN (?,?) AND recipient LIKE ? GROUP BY recipient ORDER BY recipient",
                new String[]{T_OUT, T_SCRAP, prefix == null || prefix.trim().isEmpty() ? "%" : "%" + prefix.trim() + "%"});
        return toMemoryCursor(c, new String[]{"recipient", "c", "q"});
    }

    /** 出库类(OUT/SCRAP)台账中去重的领用单位(recipient_unit)，附次数与数量合计。 */
    public Cursor getDistinctUnits(String prefix) {
        // Same matching as getDistinctRecipients, grouped on recipient_unit.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT recipient_unit, COUNT(*) c, SUM(qty) q FROM ledger WHERE type IN (?,?) AND recipient_unit LIKE ? GROUP BY recipient_unit ORDER BY recipient_unit",
                new String[]{T_OUT, T_SCRAP, prefix == null || prefix.trim().isEmpty() ? "%" : "%" + prefix.trim() + "%"});
        return toMemoryCursor(c, new String[]{"recipient_unit", "c", "q"});
    }

    // ===== 变更记录 =====

    public Cursor getAdjustmentsCursor() {
        // Newest change first; material_id is not selected.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT a._id, a.ledger_id, a.field, a.old_val, a.new_val, " +
                        "a.operator, a.ts, a.note FROM adjust a ORDER BY a.ts DESC",
                null
        );
        return toMemoryCursor(c,
                new String[]{"_id", "ledger_id", "field", "old_val", "new_val",
                        "operator", "ts", "note"});
    }

    /** 盘点历史（按时间倒序） */
    public Cursor getStocktakeHistoryCursor() {
        // Every stocktake row across all batches, newest first.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, type, material_name, spec, unit, wh_from, wh_to, qty, recipient, recipient_unit, operator, reason, ts, note " +
                        "FROM ledger WHERE type=? ORDER BY ts DESC",
                new String[]{T_STOCKTAKE});
        return toMemoryCursor(c, new String[]{"_id", "type", "material_name", "spec", "unit", "wh_from", "wh_to",
                "qty", "recipient", "recipient_unit", "operator", "reason", "ts", "note"});
    }

    // ===== 报废记录 =====

    /** type=SCRAP 的台账，按时间正序 */
    public Cursor getScrapRecords() {
        // 含出库仓库名(wh_name)、物资位置(location)与当前总库存(total)
        return getReadableDatabase().rawQuery(
                "SELECT l.material_name AS material_name, COALESCE(m.spec,'') AS spec, " +
                        "COALESCE(m.unit,'') AS unit, " +
                        "COALESCE((SELECT w.name FROM warehouse w WHERE w._id=l.wh_from),'已删除仓库') AS wh_name, " +
                        "COALESCE(m.location,'') AS location, " +
                        "l.qty AS qty, " +
                        "COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=l.material_id),0) AS total, " +
                        "COALESCE(l.operator,'') AS operator, COALESCE(l.reason,'') AS reason, l.ts AS ts, " +
                        "COALESCE(l.note,'') AS note " +
                        "FROM ledger l LEFT JOIN material m ON m._id=l.material_id " +
                        "WHERE l.type=? ORDER BY l.ts",
                new String[]{T_SCRAP});
    }

    /** 滞留预警：库存>0 且 超 days 天没入库/出库/调拨/报废过（STOCKTAKE/TOOL 不算进出）。最久不动排最前 */
    public Cursor getStaleMaterials(int days) {
        // 最近一次活动(IN/OUT/TRANSFER/SCRAP)早于此时间即为滞留
        long threshold = System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000;
        // The threshold is days × 86,400,000 ms computed in long, so large day counts do not
        // overflow int; it is bound as text and cast back. A material with no IN, OUT, TRANSFER or
        // SCRAP row gets last_ts 0, so it is always stale and sorts first. The caller closes this
        // live cursor.
        return getReadableDatabase().rawQuery(
                "SELECT m._id AS _id, m.name AS name, COALESCE(m.spec,'') AS spec, COALESCE(m.unit,'') AS unit, " +
                        "COALESCE(m.price,0) AS price, COALESCE(m.location,'') AS location, " +
                        "COALESCE((SELECT w.name FROM warehouse w WHERE w._id=m.default_warehouse_id),'') AS wh_name, " +
                        "COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) AS total, " +
                        "COALESCE((SELECT MAX(l.ts) FROM ledger l WHERE l.material_id=m._id AND l.type IN (?,?,?,?)),0) AS last_ts " +
                        "FROM material m " +
                        "WHERE COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) > 0 " +
                        "AND COALESCE((SELECT MAX(l.ts) FROM ledger l WHERE l.material_id=m._id AND l.type IN (?,?,?,?)),0) < CAST(? AS INTEGER) " +
                        "ORDER BY last_ts ASC, (COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) * COALESCE(m.price,0)) DESC",
                new String[]{T_IN, T_OUT, T_TRANSFER, T_SCRAP, T_IN, T_OUT, T_TRANSFER, T_SCRAP, String.valueOf(threshold)});
    }

    /** 报废损耗统计：按物资汇总 入库总量/报废量，报废量多的在前 */
    public Cursor getScrapStats() {
        // Grouped per material_id; the name uses a ledger snapshot name when not empty, else the
        // current material name. Only materials with some scrap appear, and the caller closes the
        // cursor.
        return getReadableDatabase().rawQuery(
                "SELECT COALESCE(NULLIF(l.material_name,''), COALESCE(m.name,'')) AS name, " +
                        "COALESCE(m.unit,'') AS unit, " +
                        "COALESCE(SUM(CASE WHEN l.type=? THEN l.qty ELSE 0 END),0) AS in_qty, " +
                        "COALESCE(SUM(CASE WHEN l.type=? THEN l.qty ELSE 0 END),0) AS scrap_qty " +
                        "FROM ledger l LEFT JOIN material m ON m._id=l.material_id " +
                        "WHERE l.type IN (?,?) GROUP BY l.material_id " +
                        "HAVING COALESCE(SUM(CASE WHEN l.type=? THEN l.qty ELSE 0 END),0) > 0 " +
                        "ORDER BY scrap_qty DESC",
                new String[]{T_IN, T_SCRAP, T_IN, T_SCRAP, T_SCRAP});
    }

    // ===== 月度趋势数据 =====

    public static class TrendPoint {
        /**
         * Month key like "2024-05" style yyyy-MM in local time, used to order the points.
         */
        public String month;   // yyyy-MM
        public double inQty;
        public double outQty;  // OUT+SCRAP
    }

    /** 月度出入库趋势（OUT + SCRAP 合并为"出库"） */
    public List<TrendPoint> getMonthlyTrend() {
        // Every IN, OUT and SCRAP row is read and summed in Java, since the month key depends on
        // the device time zone.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, type, qty FROM ledger WHERE type IN (?,?,?)",
                new String[]{T_IN, T_OUT, T_SCRAP});
        // Months use the device's local time zone.
        Map<String, TrendPoint> map = new java.util.TreeMap<>();
        // A TreeMap orders keys as text, and yyyy-MM text sorts in time order; months without rows
        // are not filled in.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM", Locale.CHINA);
        while (c.moveToNext()) {
            long ts = c.getLong(0);
            String type = c.getString(1);
            double qty = c.getDouble(2);
            cal.setTimeInMillis(ts);
            String month = sdf.format(cal.getTime());
            TrendPoint tp = map.get(month);
            if (tp == null) { tp = new TrendPoint(); tp.month = month; map.put(month, tp); }
            // The query only returns IN, OUT and SCRAP, so every non-IN row is OUT or SCRAP and
            // counts as outgoing.
            if (T_IN.equals(type)) tp.inQty += qty;
            else tp.outQty += qty;
        }
        c.close();
        return new ArrayList<>(map.values());
    }

    /** 总库存量（全仓 stock SUM） */
    public double getTotalStockQty() {
        // Includes negative stock rows, which lower the total.
        Cursor c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(qty),0) FROM stock", null);
        double q = 0; if (c.moveToFirst()) q = c.getDouble(0); c.close(); return q;
    }
    /** 物资品种数（material 总行数） */
    public int getMaterialCount() {
        // Counts every material row, including those with no stock.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM material", null);
        int n = 0; if (c.moveToFirst()) n = c.getInt(0); c.close(); return n;
    }
    /** 今日入库量（无则0） */
    public double getTodayInQty() { return getTodayQty(T_IN); }
    /** 今日出库量（OUT+SCRAP，无则0） */
    public double getTodayOutQty() { return getTodayQty(T_OUT) + getTodayQty(T_SCRAP); }

    /** 今日某类型数量合计（0点时间戳~次日0点） */
    private double getTodayQty(String type) {
        // Today runs from local midnight for 86,400,000 ms; rows are matched by their business ts,
        // not when they were entered.
        SQLiteDatabase db = getReadableDatabase();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0); cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0); cal.set(java.util.Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();
        Cursor c = db.rawQuery("SELECT COALESCE(SUM(qty),0) FROM ledger WHERE type=? AND ts>=? AND ts<?",
                new String[]{type, String.valueOf(start), String.valueOf(start + 86400000L)});
        double q = 0; if (c.moveToFirst()) q = c.getDouble(0); c.close(); return q;
    }

    /**
     * Day label in MM-dd local time with no year.
     */
    public static class DayPoint {
        public String day;     // MM-dd
        public double inQty;
        public double outQty;  // OUT+SCRAP
    }

    /** 最近N日出入库（出库=OUT+SCRAP）。先铺满N天的日序列（无数据=0），再累加台账。 */
    public List<DayPoint> getDailyTrend(int days) {
        // days of 0 or less builds no keys, so every row is skipped and the list is empty.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts, type, qty FROM ledger WHERE type IN (?,?,?)", new String[]{T_IN, T_OUT, T_SCRAP});
        // Pre-filled from days-1 days ago up to today, so days = 7 gives 7 keys ending today. Keys
        // carry no year, so entries older than the window, the same date in another year among
        // them, are skipped.
        Map<String, DayPoint> map = new LinkedHashMap<>();
        java.util.Calendar cal = java.util.Calendar.getInstance();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd", Locale.CHINA);
        // 先按 days 天铺满日序列（无数据=0）
        for (int i = days - 1; i >= 0; i--) {
            // Resetting to now on each pass makes each label exactly i days back, from days - 1
            // days ago up to today.
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(java.util.Calendar.DATE, -i);
            String day = sdf.format(cal.getTime());
            DayPoint dp = new DayPoint(); dp.day = day; map.put(day, dp);
        }
        while (c.moveToNext()) {
            long ts = c.getLong(0); String type = c.getString(1); double qty = c.getDouble(2);
            cal.setTimeInMillis(ts);
            String day = sdf.format(cal.getTime());
            DayPoint dp = map.get(day);
            // days * 86400000L is computed as long. A row must both have a label in the map and
            // fall within the last days × 24 hours.
            if (dp == null || System.currentTimeMillis() - ts >= days * 86400000L) continue;  // 窗口外的日期不计
            if (T_IN.equals(type)) dp.inQty += qty;
            else dp.outQty += qty;
        }
        c.close();
        return new ArrayList<>(map.values());
    }

    // ===== 备份与恢复 =====

    /** 导出全部业务表为 JSON（不含 user 表）。 */
    public JSONObject exportAll() throws JSONException {
        // trash, audit, memo, settings and user are not exported; importReplace reads back exactly
        // the five tables written here.
        JSONObject root = new JSONObject();
        root.put("app", "大明智仓管家");
        // A fixed 9 written separately from DB_VERSION; importReplace does not read it.
        root.put("version", 9);
        root.put("exportedAt", now());
        root.put("warehouse", tableToJson("warehouse"));
        root.put("material", tableToJson("material"));
        root.put("stock", tableToJson("stock"));
        root.put("ledger", tableToJson("ledger"));
        root.put("adjust", tableToJson("adjust"));
        // 附带每个物资一行的汇总视图（总库存+预警），导入时不读取
        root.put("stockByMaterial", stockByMaterialJson());
        return root;
    }

    /** 每个物资一行(总库存+预警)的汇总 JSON */
    private JSONArray stockByMaterialJson() throws JSONException {
        // Reporting view only: one object per material ordered by name.
        JSONArray arr = new JSONArray();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT m.code, m.name, m.spec, m.unit, COALESCE((SELECT SUM(s.qty) FROM stock s WHERE s.material_id=m._id),0) AS total, COALESCE(m.warn_qty,0) AS warn_qty "
                        + "FROM material m ORDER BY m.name", null);
        while (c.moveToNext()) {
            JSONObject mobj = new JSONObject();
            mobj.put("code", c.isNull(0) ? "" : c.getString(0));
            mobj.put("name", c.getString(1));
            mobj.put("spec", c.isNull(2) ? "" : c.getString(2));
            mobj.put("unit", c.isNull(3) ? "" : c.getString(3));
            double total = c.getDouble(4);
            double warn = c.getDouble(5);
            mobj.put("totalStock", total);
            mobj.put("warnQty", warn);
            // Same rule as getWarnMaterials: warned only when warn is above 0 and total is at or
            // below it.
            mobj.put("warn", warn > 0 && total <= warn);
            arr.put(mobj);
        }
        c.close();
        return arr;
    }

    private JSONArray tableToJson(String table) throws JSONException {
        JSONArray arr = new JSONArray();
        // The table name is pasted into the SQL, so callers pass fixed table names.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        String[] cols = c.getColumnNames();
        while (c.moveToNext()) {
            JSONObject row = new JSONObject();
            for (String col : cols) {
                int idx = c.getColumnIndex(col);
                // NULL stays JSONObject.NULL so the key survives and jsonToTable writes an
                // explicit NULL.
                if (c.isNull(idx)) {
                    row.put(col, JSONObject.NULL);
                } else {
                    int type = c.getType(idx);
                    switch (type) {
                        case android.database.Cursor.FIELD_TYPE_INTEGER:
                            row.put(col, c.getLong(idx)); break;
                        case android.database.Cursor.FIELD_TYPE_FLOAT:
                            row.put(col, c.getDouble(idx)); break;
                        case android.database.Cursor.FIELD_TYPE_STRING:
                            row.put(col, c.getString(idx)); break;
                        default:
                            row.put(col, c.getString(idx)); break;
                    }
                }
            }
            arr.put(row);
        }
        c.close();
        return arr;
    }

    /** 导入(全量替换)业务表；不触及 user 表。 */
    public void importReplace(JSONObject root) throws JSONException {
        // All deletes and inserts share one transaction: a missing array makes getJSONArray throw,
        // the transaction rolls back, and the old data stays.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Dependent tables are emptied first and parent tables filled first, so adjust and
            // ledger rows never exist without their material during the run.
            db.execSQL("DELETE FROM adjust");
            db.execSQL("DELETE FROM ledger");
            db.execSQL("DELETE FROM stock");
            db.execSQL("DELETE FROM material");
            db.execSQL("DELETE FROM warehouse");

            // Rows keep their exported _id values, so ledger, stock and adjust references still
            // match after import.
            jsonToTable(db, root.getJSONArray("warehouse"), "warehouse");
            jsonToTable(db, root.getJSONArray("material"), "material");
            jsonToTable(db, root.getJSONArray("stock"), "stock");
            jsonToTable(db, root.getJSONArray("ledger"), "ledger");
            jsonToTable(db, root.getJSONArray("adjust"), "adjust");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ===== 备忘录 =====

    /** 备忘录一条（id + 内容 + 修改时间戳） */
    public static class MemoRow { public long id; public String content; public long updatedAt; }

    /** 全部备忘录，按修改时间降序 */
    public List<MemoRow> getAllMemos() {
        // Newest first; a NULL content reads as "".
        List<MemoRow> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, content, updated_at FROM memo ORDER BY updated_at DESC, _id DESC", null);
        while (c.moveToNext()) {
            MemoRow m = new MemoRow();
            m.id = c.getLong(0); m.content = c.isNull(1) ? "" : c.getString(1); m.updatedAt = c.getLong(2);
            out.add(m);
        }
        c.close();
        return out;
    }

    /** 单条备忘录，不存在返回 null */
    public MemoRow getMemo(long id) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, content, updated_at FROM memo WHERE _id=?", new String[]{String.valueOf(id)});
        MemoRow m = null;
        // On a fresh cursor moveToNext behaves like moveToFirst; an unknown id returns null.
        if (c.moveToNext()) {
            m = new MemoRow(); m.id = c.getLong(0); m.content = c.isNull(1) ? "" : c.getString(1); m.updatedAt = c.getLong(2);
        }
        c.close();
        return m;
    }

    /** 新增一条备忘录，返回新 id */
    public long insertMemo(String content) {
        // Null content is stored as "" because the column is NOT NULL.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("content", content == null ? "" : content);
        cv.put("updated_at", System.currentTimeMillis());
        return db.insert("memo", null, cv);
    }

    /** 更新一条备忘录内容 + 修改时间，返回受影响行数 */
    public int updateMemo(long id, String content) {
        // Returns 0 when the id does not exist; updated_at is refreshed on every call.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("content", content == null ? "" : content);
        cv.put("updated_at", System.currentTimeMillis());
        return db.update("memo", cv, "_id=?", new String[]{String.valueOf(id)});
    }

    /** 删除一条备忘录，返回受影响行数 */
    public int deleteMemo(long id) {
        // Returns 0 for an unknown id.
        return getWritableDatabase().delete("memo", "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * A plain insert: a row whose keys are not columns, or whose _id already exists, makes insert
     * return -1 and is skipped without stopping the import.
     */
    private void jsonToTable(SQLiteDatabase db, JSONArray arr, String table) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject row = arr.getJSONObject(i);
            ContentValues cv = new ContentValues();
            Iterator<String> it = row.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object val = row.get(key);
                // Mirrors tableToJson: NULL, whole numbers and decimals keep their types, and
                // anything else, such as a boolean, goes in as text.
                if (val == JSONObject.NULL) {
                    cv.putNull(key);
                } else if (val instanceof Long) {
                    cv.put(key, (Long) val);
                } else if (val instanceof Integer) {
                    cv.put(key, (Integer) val);
                } else if (val instanceof Double) {
                    cv.put(key, (Double) val);
                } else {
                    cv.put(key, val.toString());
                }
            }
            db.insert(table, null, cv);
        }
    }

    // ===== 诊断 =====

    /** 数据库文件路径 */
    public String databasePath() { return getReadableDatabase().getPath(); }

    /** 各业务表行数转储（自诊用） */
    public String dumpCounts() {
        // Row counts only for the five business tables that export covers.
        StringBuilder sb = new StringBuilder();
        sb.append("db=").append(databasePath()).append("\n");
        sb.append("warehouse=").append(count("warehouse")).append("\n");
        sb.append("material=").append(count("material")).append("\n");
        sb.append("stock=").append(count("stock")).append("\n");
        sb.append("ledger=").append(count("ledger")).append("\n");
        sb.append("adjust=").append(count("adjust")).append("\n");
        return sb.toString();
    }
    /**
     * The table name is pasted into the SQL, so only fixed names are passed.
     */
    private int count(String table) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null);
        int n = 0; if (c.moveToFirst()) n = c.getInt(0); c.close(); return n;
    }
    /** 单表行数：仓库总数/台账总数 */
    public int countWarehouse() { return count("warehouse"); }
    public int countLedger() { return count("ledger"); }

    /** 备份：把当前库文件拷到指定文件。
     *  先尝试 wal_checkpoint(TRUNCATE) 把 WAL 写回主文件，再拷主文件（存在 -wal/-shm 时一并拷）。
     *  返回 true=拷贝成功，false=库文件不存在或拷贝失败。 */
    public boolean backupDatabaseCopy(File destFile) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            try { db.execSQL("PRAGMA wal_checkpoint(TRUNCATE)"); } catch (Exception ignored) {}
            java.io.File src = new java.io.File(db.getPath());
            // Returns false when the main database file is not found on disk.
            if (!src.exists()) return false;
            copyFile(src, destFile);
            // The -wal and -shm companions are copied next to the destination under the same
            // suffixes; failures here are ignored while the main copy still counts.
            copyFileIfExists(src.getPath() + "-wal", destFile.getPath() + "-wal");
            copyFileIfExists(src.getPath() + "-shm", destFile.getPath() + "-shm");
            return true;
        } catch (Exception e) {
            android.util.Log.e("DatabaseHelper", "backupDatabaseCopy 失败", e);
            return false;
        }
    }

    /**
     * Overwrites the destination; try-with-resources closes both streams even when a read or write
     * throws.
     */
    private static void copyFile(File from, File to) throws Exception {
        try (java.io.FileInputStream fis = new java.io.FileInputStream(from);
             java.io.FileOutputStream fos = new java.io.FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
        }
    }

    /**
     * A missing source is skipped quietly, and copy errors are swallowed.
     */
    private static void copyFileIfExists(String from, String to) {
        java.io.File src = new java.io.File(from);
        if (!src.exists()) return;
        try { copyFile(src, new java.io.File(to)); } catch (Exception ignored) {}
    }

    // ===== 设置 =====

    public void setSetting(String key, String value) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("key", key);
            cv.put("value", value);
            // replace inserts or overwrites by the key primary key; errors are swallowed, so a
            // failed save is silent.
            db.replace("settings", null, cv);
        } catch (Exception ignored) {}
    }

    public String getSetting(String key, String defaultValue) {
        try {
            Cursor c = getReadableDatabase().rawQuery(
                    "SELECT value FROM settings WHERE key=?", new String[]{key});
            String value = defaultValue;
            if (c.moveToFirst()) value = c.getString(0);
            c.close();
            // A missing row or a NULL value both return defaultValue, as does any exception.
            return value != null ? value : defaultValue;
        } catch (Exception e) { return defaultValue; }
    }

    /** 登记的领用人：List<new String[]{name, unit}>，存于 settings JSON。
     *  无登记时返回内置列表（Ui.BORROWER_UNIT_BUILTIN）。 */
    public List<String[]> getBorrowers() {
        List<String[]> out = new ArrayList<>();
        String json = getSetting(KEY_BORROWERS, "");
        // Entries that are not objects or have a blank name are dropped; unparseable JSON is
        // ignored.
        if (json != null && !json.trim().isEmpty()) {
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i); if (o == null) continue;
                    String n = o.optString("name", "").trim(), u = o.optString("unit", "").trim();
                    // Saving an empty list stores "[]", which reads back as empty and so returns
                    // the built-in list.
                    if (!n.isEmpty()) out.add(new String[]{n, u});
                }
            } catch (Exception ignored) {}
        }
        // 无有效登记时用内置列表
        return out.isEmpty() ? builtinBorrowers() : out;
    }

    public void setBorrowers(List<String[]> list) {
        JSONArray arr = new JSONArray();
        try {
            for (String[] p : list) {
                // Rows with a null or blank name are skipped; names and units are trimmed and a
                // null unit becomes "".
                if (p == null || p[0] == null || p[0].trim().isEmpty()) continue;
                JSONObject o = new JSONObject();
                o.put("name", p[0].trim());
                o.put("unit", p[1] == null ? "" : p[1].trim());
                arr.put(o);
            }
        } catch (Exception ignored) {}
        setSetting(KEY_BORROWERS, arr.toString());
    }

    /** 内置领用人列表：取自 Ui.BORROWER_UNIT_BUILTIN（名→单位）。 */
    public static List<String[]> builtinBorrowers() {
        // Each map entry becomes {key, value}, in the map's own iteration order.
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, String> e : Ui.BORROWER_UNIT_BUILTIN.entrySet()) out.add(new String[]{e.getKey(), e.getValue()});
        return out;
    }

    // ===== 用户管理 =====

    /** 字符串的 SHA-256 hex（小写） */
    public static String sha256Hex(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            // Text is hashed as UTF-8 bytes; a null input throws inside the try and comes out as a
            // RuntimeException.
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** 密码哈希：sha256("damingwms::"+用户名+"::"+明文)。按用户名加盐使相同密码的用户哈希不同。 */
    public static String hashPassword(String username, String plain) {
        // The username is part of the input as given, so "Admin" and "admin" hash differently;
        // build the hash from the stored username when checking a password.
        return sha256Hex("damingwms::" + username + "::" + plain);
    }

    /** 一行账号：active=是否可登录；perms=权限串；pending=待审批；canEditTime=可改业务时间 */
    public static class UserRow { public long id; public String username, pass, role, perms; public boolean active; public long created; public boolean pending; public boolean canEditTime; }

    /** 设置账号是否可修改业务时间（user.can_edit_time） */
    public void updateUserCanEditTime(long id, boolean on) {
        // Stored as 1 or 0; an unknown id changes nothing.
        ContentValues cv = new ContentValues(); cv.put("can_edit_time", on ? 1 : 0);
        getWritableDatabase().update("user", cv, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Every account in creation order, including the stored pass value.
     */
    public List<UserRow> queryUsers() {
        List<UserRow> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, username, pass, role, perms, active, created, pending, can_edit_time FROM user ORDER BY _id ASC", null);
        while (c.moveToNext()) {
            UserRow u = new UserRow();
            u.id = c.getLong(0); u.username = c.getString(1); u.pass = c.getString(2);
            u.role = c.getString(3); u.perms = c.getString(4); u.active = c.getInt(5) != 0;
            u.created = c.getLong(6); u.pending = c.getInt(7) != 0; u.canEditTime = c.getInt(8) != 0;
            out.add(u);
        }
        c.close();
        return out;
    }

    /** 按用户名（trim + 忽略大小写）查询；无则返回 null。 */
    public UserRow findUser(String username) {
        if (username == null) return null;
        // The name is trimmed; NOCASE in SQLite only folds ASCII letters, so non-Latin names must
        // match exactly.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, username, pass, role, perms, active, created, pending, can_edit_time FROM user WHERE username=? COLLATE NOCASE LIMIT 1", new String[]{username.trim()});
        UserRow u = null;
        if (c.moveToFirst()) {
            u = new UserRow();
            u.id = c.getLong(0); u.username = c.getString(1); u.pass = c.getString(2);
            u.role = c.getString(3); u.perms = c.getString(4); u.active = c.getInt(5) != 0;
            u.created = c.getLong(6); u.pending = c.getInt(7) != 0; u.canEditTime = c.getInt(8) != 0;
        }
        c.close();
        return u;
    }

    /**
     * A count of 0 tells callers no account exists yet.
     */
    public int countUsers() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM user", null);
        int n = 0;
        if (c.moveToFirst()) n = c.getInt(0);
        c.close();
        return n;
    }

    public long insertUser(String username, String pass, String role, String perms, boolean active, boolean pending, boolean canEditTime) {
        ContentValues cv = new ContentValues();
        // Username is trimmed and must be non-null; a duplicate name breaks the UNIQUE constraint
        // and insert returns -1. pass is stored exactly as passed.
        cv.put("username", username.trim());
        cv.put("pass", pass);
        cv.put("role", role);
        cv.put("perms", perms);
        cv.put("active", active ? 1 : 0);
        cv.put("pending", pending ? 1 : 0);
        cv.put("can_edit_time", canEditTime ? 1 : 0);
        cv.put("created", now());
        return getWritableDatabase().insert("user", null, cv);
    }

    /**
     * These three setters write one column each and do nothing for an unknown id.
     */
    public void updateUserPass(long id, String pass) { ContentValues cv = new ContentValues(); cv.put("pass", pass); getWritableDatabase().update("user", cv, "_id=?", new String[]{String.valueOf(id)}); }
    public void updateUserPerms(long id, String perms) { ContentValues cv = new ContentValues(); cv.put("perms", perms); getWritableDatabase().update("user", cv, "_id=?", new String[]{String.valueOf(id)}); }
    public void updateUserActive(long id, boolean active) { ContentValues cv = new ContentValues(); cv.put("active", active ? 1 : 0); getWritableDatabase().update("user", cv, "_id=?", new String[]{String.valueOf(id)}); }

    /** 同时改 active 与 pending */
    public void updateUserStatus(long id, boolean active, boolean pending) {
        // Both flags are written in one update, so they never get out of step with each other.
        ContentValues cv = new ContentValues();
        cv.put("active", active ? 1 : 0);
        cv.put("pending", pending ? 1 : 0);
        getWritableDatabase().update("user", cv, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Deletes one account; an unknown id changes nothing.
     */
    public void deleteUser(long id) { getWritableDatabase().delete("user", "_id=?", new String[]{String.valueOf(id)}); }

    /**
     * Errors are swallowed, so callers get no signal when the delete fails.
     */
    public void deleteAllUsers() { try { getWritableDatabase().delete("user", null, null); } catch (Exception ignored) {} }

    /** 把游标按指定列复制进内存 MatrixCursor，并关闭原游标（缺失的列填 null） */
    private Cursor toMemoryCursor(Cursor orig, String[] columns) {
        // Copies every row into memory and closes the source, so the returned cursor holds no
        // database resources. A null source gives an empty cursor with the requested columns.
        MatrixCursor mc = new MatrixCursor(columns);
        if (orig != null) {
            while (orig.moveToNext()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Columns are matched by name, not position, so the SQL must alias each column
                    // to the requested name; an unmatched name fills the slot with null.
                    int idx = orig.getColumnIndex(columns[i]);
                    if (idx < 0) { row[i] = null; continue; }
                    int type = orig.getType(idx);
                    switch (type) {
                        case android.database.Cursor.FIELD_TYPE_INTEGER:
                            row[i] = orig.getLong(idx); break;
                        case android.database.Cursor.FIELD_TYPE_FLOAT:
                            row[i] = orig.getDouble(idx); break;
                        case android.database.Cursor.FIELD_TYPE_STRING:
                            row[i] = orig.getString(idx); break;
                        case android.database.Cursor.FIELD_TYPE_BLOB:
                            row[i] = orig.getBlob(idx); break;
                        default:
                            row[i] = null; break;
                    }
                }
                mc.addRow(row);
            }
            orig.close();
        }
        return mc;
    }
}
