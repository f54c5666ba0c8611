/*
 * SQLite helper for "ldpro4.db", version 1, which creates four tables and one empty settings row.
 * GetData and QueryData run raw SQL. Update_TinNhanGoc parses a message's nd_phantich lines into
 * phan_tich JSON plus an error line. NhapSoChiTiet then turns phan_tich into one tbl_soctS row per
 * number. That order is required, because NhapSoChiTiet reads the phan_tich that Update_TinNhanGoc
 * writes. SendSMS splits long texts into parts.
 */
package tormeza.ldpro4.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app database: messages (tbl_tinnhanS), customers (tbl_kh_new), one row per bet number
 * (tbl_soctS) and the settings row (tbl_setting).
 */
public class Database extends SQLiteOpenHelper {
    /**
     * One "<numbers>x<amount>" group of a nd_phantich line, e.g. "12,x100" or "12,34 x10".
     */
    private static final Pattern NHOM_SO = Pattern.compile("(\\d+(?:[,\\s]+\\d+)*[,\\s]*)x\\s*(\\d+)");
    /**
     * A bet line is "<word>:<groups>". For example, "det: 12,x100" gives group 1 "det" and group 2
     * " 12,x100".
     */
    private static final Pattern DONG_CUOC = Pattern.compile("^(\\w+)\\s*:(.*)$");

    public JSONObject json = new JSONObject();
    public JSONObject json_Tralai = new JSONObject();

    public Database(Context context) {
        // The version is 1 and onUpgrade is empty, so a schema change here reaches only freshly
        // created databases.
        super(context, "ldpro4.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NhapSoChiTiet reads this table by column position (1 ngay_nhan, 3 type_kh, 4 ten_kh, 5
        // so_dienthoai, 7 so_tin_nhan, 15 phan_tich), and inserts elsewhere list values by
        // position, so the column order must stay as it is.
        db.execSQL("CREATE TABLE tbl_tinnhanS (id INTEGER PRIMARY KEY AUTOINCREMENT, ngay_nhan TEXT, gio_nhan TEXT, " +
                "type_kh INTEGER, ten_kh TEXT, so_dienthoai TEXT, use_app TEXT, so_tin_nhan INTEGER, nd_goc TEXT, " +
                "nd_sua TEXT, nd_phantich TEXT, phat_hien_loi TEXT, tinh_tien INTEGER, ok_tn INTEGER, del_sms INTEGER, " +
                "phan_tich TEXT)");
        db.execSQL("CREATE TABLE tbl_kh_new (ten_kh TEXT, sdt TEXT, use_app TEXT, room_id TEXT, type_kh INTEGER, " +
                "cai_dat TEXT, tra_lai TEXT)");
        db.execSQL("CREATE TABLE tbl_soctS (id INTEGER PRIMARY KEY AUTOINCREMENT, ngay_nhan TEXT, type_kh INTEGER, " +
                "ten_kh TEXT, so_dienthoai TEXT, so_tin_nhan INTEGER, the_loai TEXT, so_chon TEXT, diem INTEGER, " +
                "diem_quydoi INTEGER, diem_ton INTEGER, tong_tien INTEGER)");
        // A single row. MainActivity reads its columns by position, and updates without a Where
        // clause change exactly this row.
        db.execSQL("CREATE TABLE tbl_setting (link TEXT, matrix_user TEXT, matrix_pwd TEXT, matrix_homeserver TEXT)");
        db.execSQL("INSERT INTO tbl_setting VALUES ('', '', '', '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor GetData(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    public void QueryData(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * DatabaseNew builds and sends the whole reply; the base has nothing to add.
     */
    public void TralaiSO(int Id) {
    }

    /**
     * Reads the message's nd_phantich ("det: 12,x100 34,x50" a line) into phan_tich, one entry
     * per group keyed "1", "2", …; phat_hien_loi keeps the first line that is no bet, else 'ko'.
     */
    public void Update_TinNhanGoc(int id, int type_kh) {
        Cursor rs = getReadableDatabase().rawQuery("Select nd_phantich From tbl_tinnhanS Where id = ? And type_kh = ?",
                new String[]{String.valueOf(id), String.valueOf(type_kh)});
        // When no message matches both id and type_kh, nothing is written.
        if (!rs.moveToFirst()) {
            rs.close();
            return;
        }
        String noiDung = rs.isNull(0) ? "" : rs.getString(0);
        rs.close();
        JSONObject phanTich = new JSONObject();
        String loi = "ko";
        try {
            // Trace: "det: 12,x100 34,x50" matches the line pattern with "det" and " 12,x100
            // 34,x50". The groups found are "12,x100" (numbers "12,", amount 100) and "34,x50",
            // which become entries "1" and "2" with so_luong 1 each.
            for (String line : noiDung.split("\n")) {
                if (line.trim().isEmpty()) continue;
                Matcher dong = DONG_CUOC.matcher(line.trim());
                boolean hopLe = dong.matches();
                if (hopLe) {
                    Matcher nhom = NHOM_SO.matcher(dong.group(2));
                    int cuoi = 0;
                    while (nhom.find()) {
                        // Text between two groups must be blank. In "det: 12,x100 abc 34,x50" the
                        // "abc" marks the line as an error, yet both groups are still stored.
                        hopLe &= dong.group(2).substring(cuoi, nhom.start()).trim().isEmpty();
                        cuoi = nhom.end();
                        String[] so = nhom.group(1).trim().split("[,\\s]+");
                        JSONObject item = new JSONObject();
                        item.put("du_lieu", nhom.group().trim());
                        item.put("the_loai", dong.group(1));
                        item.put("dan_so", String.join(",", so) + ",");
                        item.put("so_tien", Integer.parseInt(nhom.group(2)));
                        item.put("so_luong", so.length);
                        // Keys run on across lines, so the second line's first group continues the
                        // count where the first line ended.
                        phanTich.put(String.valueOf(phanTich.length() + 1), item);
                    }
                    // At least one group is needed, and nothing may follow the last one; "det:
                    // abc" is an error line.
                    hopLe &= cuoi > 0 && dong.group(2).substring(cuoi).trim().isEmpty();
                }
                // Only the first bad line is kept.
                if (!hopLe && loi.equals("ko")) loi = line.trim();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when nothing parsed, storing "{}" with 'ko', or the error line.
        getWritableDatabase().execSQL("Update tbl_tinnhanS Set phan_tich = ?, phat_hien_loi = ? Where id = ?",
                new Object[]{phanTich.toString(), loi, id});
    }

    /**
     * Writes one tbl_soctS row per number of each phan_tich entry; entries may be objects or JSON
     * text (the reply stores them as text).
     */
    public void NhapSoChiTiet(int id) {
        Cursor rs = getReadableDatabase().rawQuery("Select * From tbl_tinnhanS Where id = ?", new String[]{String.valueOf(id)});
        try {
            // With no row or a null phan_tich, nothing is written; the return inside try still
            // closes the cursor through finally.
            if (!rs.moveToFirst() || rs.isNull(15)) return;
            JSONObject phanTich = new JSONObject(rs.getString(15));
            Iterator<String> keys = phanTich.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject item = phanTich.optJSONObject(key);
                if (item == null) item = new JSONObject(phanTich.getString(key));
                int soTien = item.getInt("so_tien");
                // For "12,34," the split gives "12" and "34"; blank pieces such as a stray space
                // are skipped.
                for (String so : item.getString("dan_so").split(",")) {
                    if (so.trim().isEmpty()) continue;
                    // All four amount columns get the group's amount. For example, "12,34 x10"
                    // writes two rows, each with 10 in diem, diem_quydoi, diem_ton and tong_tien.
                    getWritableDatabase().execSQL("Insert Into tbl_soctS (ngay_nhan, type_kh, ten_kh, so_dienthoai, so_tin_nhan, " +
                                    "the_loai, so_chon, diem, diem_quydoi, diem_ton, tong_tien) Values (?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{rs.getString(1), rs.getInt(3), rs.getString(4), rs.getString(5), rs.getInt(7),
                                    item.getString("the_loai"), so.trim(), soTien, soTien, soTien, soTien});
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            rs.close();
        }
    }

    /**
     * 160 characters fit one SMS; a longer text goes in parts of 153, as each part carries a
     * header.
     */
    public void SendSMS(String sdt, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        // Counts characters, not encoded size. Example: a 400-character text goes as three parts
        // of 153, 153 and 94.
        if (text.length() <= 160) {
            smsManager.sendTextMessage(sdt, null, text, null, null);
            return;
        }
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 153) {
            parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        }
        smsManager.sendMultipartTextMessage(sdt, null, parts, null, null);
    }
}
