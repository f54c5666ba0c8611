/*
 * Adds a return-reply flow and a multiplier pass over stored messages and number details to the
 * base database. TralaiSO resets the shared json_Tralai object, then calls getMessages once for
 * each configured category. Each call reads today's received and returned totals from tbl_soctS,
 * appends grouped items to json_Tralai and returns their text. When any item was added, the reply
 * is stored as a new type 2 row in tbl_tinnhanS and sent through the customer's channel.
 * getXienNhanN reads a per-customer multiplier that updateTinNhanS and updateSoCTs apply to a
 * stored message and its detail rows; a result of 0 makes both do nothing.
 */
package tormeza.ldpro4.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import tormeza.ldpro4.MainActivity;
import tormeza.ldpro4.NotificationNewReader;

public class DatabaseNew extends Database {
    public DatabaseNew(Context context) {
        super(context);
    }

    /**
     * Quotes a value as an SQL literal, doubling any single quote inside. A null argument goes
     * through String.valueOf as the text null, so it becomes the literal 'null', not SQL NULL.
     */
    private static String sqlText(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void TralaiSO(int Id) {
        super.TralaiSO(Id);
        String noidung_traloi;
        // The base reply runs first and json_Tralai is then replaced with an empty object, so only
        // items that the getMessages calls below add reach the new row.
        json_Tralai = new JSONObject();
        Cursor row_TinNhan = GetData("Select * from tbl_tinnhanS where id = " + Id);
        row_TinNhan.moveToFirst();
        try
        {
            Cursor row_Customer;
            String AddStr = "";
            // Column 4 of the message row holds the customer name; if no customer has that name,
            // the whole reply is skipped.
            row_Customer = GetData("Select * From tbl_kh_new Where ten_kh = " + sqlText(row_TinNhan.getString(4)));
            if (row_Customer.getCount() > 0 && row_Customer.moveToFirst()) {
                // Column 6 of the customer row holds its JSON settings. Each block below is gated
                // on a dan... key being non-empty, but it reads its number list from the matching
                // so... key and passes a fixed category code.
                json = new JSONObject(row_Customer.getString(6));
                if (json.has("danDauDB") && json.getString("danDauDB").length() > 0) {
                    final String chitietso = getMessages(row_Customer.getString(0), json.getString("soDauDB"), "dea");
                    if (chitietso.length() > 0)
                        AddStr = AddStr + "\n" + chitietso;
                }
                if (json.has("danDauG1") && json.getString("danDauG1").length() > 0) {
                    final String chitietso = getMessages(row_Customer.getString(0), json.getString("soDauG1"), "dec");
                    if (chitietso.length() > 0)
                        AddStr = AddStr + "\n" + chitietso;
                }
                if (json.has("danDitG1") && json.getString("danDitG1").length() > 0) {
                    final String chitietso = getMessages(row_Customer.getString(0), json.getString("soDitG1"), "ded");
                    if (chitietso.length() > 0)
                        AddStr = AddStr + "\n" + chitietso;
                }

                if (json.has("danDet") && json.getString("danDet").length() > 0) {
                    final String chitietso = getMessages(row_Customer.getString(0), json.getString("soDet"), "det");
                    if (chitietso.length() > 0)
                        AddStr = AddStr + "\n" + chitietso;
                }

                // Only getMessages fills json_Tralai, so it stays empty when no category had a
                // positive amount left, and then nothing is stored or sent.
                if (json_Tralai.length() > 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    SimpleDateFormat ngay_nhan = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat ngay_gio = new SimpleDateFormat("HH:mm:ss");
                    ngay_nhan.setTimeZone(TimeZone.getDefault());
                    ngay_gio.setTimeZone(TimeZone.getDefault());
                    String NgayNhan = ngay_nhan.format(c.getTime());
                    String NgayGio = ngay_gio.format(c.getTime());

                    Cursor rsMax = GetData("Select max(so_tin_nhan) from tbl_tinnhanS WHERE ngay_nhan = " + sqlText(NgayNhan) + " " +
                            "AND ten_kh = " + sqlText(row_Customer.getString(0)) + " and type_kh = 2");
                    rsMax.moveToFirst();
                    // Replies count up for each customer per day, e.g. after replies 1 and 2 the
                    // next one is 3.
                    int SoThuTu = rsMax.getInt(0) + 1;
                    rsMax.close();
                    // AddStr starts each category with a newline, giving text such as "Tra lai
                    // 3:\ndea: 12,34,x50 ".
                    noidung_traloi = "Tra lai " + SoThuTu + ":" + AddStr;

                    // Sixteen values, counted from 0: the name at 4, the full text at 8, the part
                    // after the first colon twice at 9 and 10, and json_Tralai at 15.
                    // updateTinNhanS reads positions 10 and 15 of such rows back.
                    QueryData("Insert Into tbl_tinnhanS values (null, " + sqlText(NgayNhan) + ", " + sqlText(NgayGio) + "," +
                            "2, " + sqlText(row_Customer.getString(0)) + ", " + sqlText(row_Customer.getString(1)) + "," +
                            sqlText(row_Customer.getString(2)) + ", " + (SoThuTu) + ", " + sqlText(noidung_traloi.trim()) + "," +
                            sqlText(noidung_traloi.substring(noidung_traloi.indexOf(":") + 1)) + "," +
                            sqlText(noidung_traloi.substring(noidung_traloi.indexOf(":") + 1)) + ", 'ko',0,0,0, " + sqlText(json_Tralai.toString()) + ")");

                    // The insert returns no id, so the row is found again by date, type, name and
                    // full text. The embedded sequence number keeps that text apart from earlier
                    // replies of the day.
                    Cursor id = GetData("Select id From tbl_tinnhanS where ngay_nhan = " + sqlText(NgayNhan) + " " +
                            "AND type_kh = 2 " +
                            "AND ten_kh =" + sqlText(row_Customer.getString(0)) + " " +
                            "AND nd_goc = " + sqlText(noidung_traloi.trim()));
                    id.moveToFirst();
                    Update_TinNhanGoc(id.getInt(0), 2);

                    // Column 2 chooses the channel. A value containing TL sends through
                    // MainActivity on the main looper, with column 1 read as a numeric chat id. A
                    // value containing sms texts column 1. Anything else takes the notification
                    // path.
                    if (row_Customer.getString(2).indexOf("TL") > -1) {
                        long ChatID = row_Customer.getLong(1);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.sendMessage(ChatID, noidung_traloi);
                            }
                        });

                    } else if (row_Customer.getString(2).indexOf("sms") > -1) {
                        SendSMS(row_Customer.getString(1), noidung_traloi);
                    } else {
                        // Other channels need an entry for column 1 in MainActivity.json_Tinnhan;
                        // without one, a JSONException ends the method before NhapSoChiTiet runs.
                        // When its Time value is 3 or less, the reply is only queued under its own
                        // text with OK rather than sent now.
                        JSONObject jo_tinnhan = new JSONObject(MainActivity.json_Tinnhan.getString(row_Customer.getString(1)));
                        if (jo_tinnhan.getInt("Time") > 3) {
                            NotificationNewReader reader = new NotificationNewReader();
                            reader.NotificationWearReader(row_Customer.getString(1), noidung_traloi);
                        } else {
                            jo_tinnhan.put(noidung_traloi, "OK");
                            MainActivity.json_Tinnhan.put(row_Customer.getString(1), jo_tinnhan);
                        }
                    }
                    // Detail rows are written only after the reply has been handed to its channel.
                    NhapSoChiTiet(id.getInt(0));
                    id.close();
                }
            }
            row_Customer.close();

        } catch (Exception ex) {
            // Any failure ends the reply and is printed. The outer cursor is still closed below.
            ex.printStackTrace();
        }
        row_TinNhan.close();
    }

    /**
     * Builds one category's part of today's reply and appends its groups to json_Tralai.
     * danhsachso is a JSON object mapping each number to a kept-back amount, and only numbers
     * found in it are considered. Returns "" when no number has a positive amount left, otherwise
     * the category code, a colon and the groups.
     */
    public String getMessages(String tenKH, String danhsachso, String theLoai) {
        String strReturn = "";
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        SimpleDateFormat ngay_nhan = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat ngay_gio = new SimpleDateFormat("HH:mm:ss");
        ngay_nhan.setTimeZone(TimeZone.getDefault());
        ngay_gio.setTimeZone(TimeZone.getDefault());
        String NgayNhan = ngay_nhan.format(c.getTime());

        try {
            JSONObject jObjSoDuocTra = new JSONObject();
            JSONObject jObjDanhSachSo = new JSONObject(danhsachso);

            // Sums diem_ton per number, split by type_kh: type 1 counts as received (Nhan), type 2
            // as returned (Tra). In SQLite a comparison yields 1 or 0, so each Sum counts only its
            // own type.
            Cursor rs = GetData("Select the_loai, so_chon, Sum(diem_ton *(type_kh = 1)) as Nhan, Sum(diem_ton *(type_kh = 2)) As Tra \n" +
                    "FROM tbl_soctS Where ten_kh = " + sqlText(tenKH) + " AND ngay_nhan = " + sqlText(NgayNhan) + " AND the_loai = " + sqlText(theLoai) + " " +
                    "Group by so_chon " +
                    "Order by so_chon");

            while (rs.moveToNext()) {
                if (jObjDanhSachSo.has(rs.getString(1))) {
                    JSONObject jItem = new JSONObject();
                    jItem.put("So_chon", rs.getString(1));
                    jItem.put("Da_nhan", rs.getInt(2));
                    jItem.put("Da_tra", rs.getInt(3));
                    jItem.put("Khong_Tien", jObjDanhSachSo.getInt(rs.getString(1)));
                    // Example: received 100, returned 30 and kept back 20 leave 50 to return. A
                    // result of 0 or less drops the number.
                    jItem.put("Se_tra", jItem.getInt("Da_nhan") - jItem.getInt("Da_tra") - jItem.getInt("Khong_Tien"));
                    if (jItem.getInt("Se_tra") > 0) jObjSoDuocTra.put(rs.getString(1), jItem.toString());
                }
            }
            rs.close();

            // Returning here leaves json_Tralai unchanged for this category.
            if (jObjSoDuocTra.length() <= 0) return "";

            Iterator<String> keys = jObjSoDuocTra.keys();
            List<JSONObject> itemsSo = new ArrayList<JSONObject>();
            while (keys.hasNext()) {
                try {
                    itemsSo.add(new JSONObject(jObjSoDuocTra.getString(keys.next())));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Largest amount first
            Collections.sort(itemsSo, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    Integer valA = 0;
                    Integer valB = 0;
                    try {
                        valA = a.getInt("Se_tra");
                    } catch (JSONException ex) {
                        // An item without Se_tra compares as equal; every item built above has
                        // one.
                        return 0;
                    }

                    try {
                        valB = b.getInt("Se_tra");
                    } catch (JSONException ex) {
                    }
                    // Comparing b to a gives descending order. Collections.sort is stable, so
                    // equal amounts keep the order in which they were collected.
                    return valB.compareTo(valA);
                }
            });

            // Group consecutive numbers with the same amount into one entry
            int Amount = 0;
            String DanSo = "";
            // Because the list is sorted descending, Amount <= Se_tra holds for the first item
            // (Amount starts at 0) and afterwards only for equal amounts; a smaller amount flushes
            // the current group. Example: 12:50, 34:50, 56:20 gives "12,34,x50 " here, then
            // "56,x20 " after the loop.
            for (int i = 0; i < itemsSo.size(); i++) {
                JSONObject item = itemsSo.get(i);
                if (Amount <= item.getInt("Se_tra")) {
                    DanSo = DanSo + item.getString("So_chon") + ",";
                    Amount = item.getInt("Se_tra");
                } else {
                    JSONObject jObjItem = new JSONObject();
                    // split drops the trailing empty piece, so "12,34," counts as 2 numbers.
                    String[] Soluong = DanSo.split(",");
                    jObjItem.put("du_lieu", DanSo + "x" + Amount);
                    jObjItem.put("the_loai", theLoai);
                    jObjItem.put("dan_so", DanSo);
                    jObjItem.put("so_tien", Amount);
                    jObjItem.put("so_luong", Soluong.length);
                    // Keys continue from the current size, giving "1", "2", ... across all
                    // categories of one reply. Each value is stored as JSON text, not as a nested
                    // object.
                    json_Tralai.put(String.valueOf(json_Tralai.length() + 1), jObjItem.toString());

                    strReturn = strReturn + DanSo + "x" + Amount + " ";

                    DanSo = item.getString("So_chon") + ",";
                    Amount = item.getInt("Se_tra");
                }
            }

            // The loop never flushes the last group, so it is written here. Amount is positive
            // whenever DanSo is non-empty, since only positive items reach the list.
            if (DanSo.length() > 0) {
                JSONObject jObjItem = new JSONObject();
                String[] Soluong = DanSo.split(",");
                jObjItem.put("du_lieu", DanSo + "x" + Amount);
                jObjItem.put("the_loai", theLoai);
                jObjItem.put("dan_so", DanSo);
                jObjItem.put("so_tien", Amount);
                jObjItem.put("so_luong", Soluong.length);

                if (Amount > 0) {
                    json_Tralai.put(String.valueOf(json_Tralai.length() + 1), jObjItem.toString());

                    strReturn = strReturn + DanSo + "x" + Amount + " ";
                }
            }
            return theLoai + ": " + strReturn;

        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON error the text so far is returned without the category prefix, and groups
            // already put into json_Tralai stay there.
            return strReturn;
        }
    }

    /**
     * Returns the multiplier from the caidat_tg settings in column 5 of the customer with this
     * phone number, and only when xien_nhan equals 3 and xien_nhan_n exists. A missing row, bad
     * JSON or a missing key is printed and yields 0, which callers treat as no scaling.
     */
    public int getXienNhanN(String sdt) {
        int xienNhanN = 0;
        Cursor rs_KhachHang = null;

        try {
            rs_KhachHang = GetData("Select * From tbl_kh_new " +
                            "WHERE sdt =" + sqlText(sdt));
            rs_KhachHang.moveToFirst();

            JSONObject jObjCaiDat = new JSONObject(rs_KhachHang.getString(5));
            JSONObject jCaidat_tg = jObjCaiDat.getJSONObject("caidat_tg");
            if (jCaidat_tg.getInt("xien_nhan") == 3 && jCaidat_tg.has("xien_nhan_n")) {
                xienNhanN = jCaidat_tg.getInt("xien_nhan_n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs_KhachHang != null) rs_KhachHang.close();
        }
        return xienNhanN;
    }

    /**
     * Scales the xien amounts of one stored message by the customer's multiplier. It changes the
     * text in column 10 line by line and the items of the JSON in column 15, then writes both
     * back. Each call multiplies again, so running it twice on one row applies the factor twice.
     */
    public void updateTinNhanS(String sdt, int stt, String NgayNhan, int type_kh) {
        try {
            int xien_n = getXienNhanN(sdt);

            if (xien_n > 0) {
                Cursor rs = GetData("Select * from tbl_tinnhanS WHERE so_dienthoai = " + sqlText(sdt) + " " +
                        "AND ngay_nhan = " + sqlText(NgayNhan) + " AND so_tin_nhan = " + stt + " " +
                        "AND type_kh = " + type_kh);

                if (rs.getCount() > 0) {
                    rs.moveToFirst();
                    // A row with no analysis JSON is left untouched.
                    if (rs.getString(15) == null) {
                        rs.close();
                        return;
                    }

                    String noiDung = rs.getString(10);
                    JSONObject jsonObject = new JSONObject(rs.getString(15));
                    rs.close();

                    //Process ND Goc
                    String[] lines = noiDung.split("\n");
                    List<String> editedLines = new ArrayList<>();

                    for (String line : lines) {
                        if (line.contains("xi:") || line.contains("xq:") || line.contains("xn:")) {
                            // Trace with multiplier 3: "xi: 12,34x10" gives soTien "x10" and money
                            // 10, and the line becomes "xi: 12,34x30". Both replaceAll calls treat
                            // their first argument as a regular expression and replace every match
                            // in the line. A tail with no digits throws and abandons the whole
                            // update.
                            String soTien = line.substring(line.lastIndexOf("x"));
                            int money = Integer.parseInt(soTien.replaceAll("[^0-9]", ""));
                            line = line.replaceAll(soTien, soTien.replaceAll(String.valueOf(money), String.valueOf(money * xien_n)));
                        }
                        editedLines.add(line);
                    }
                    String noiDungEdited = TextUtils.join("\n", editedLines);
                    // END ND Goc

                    //Process ND Phan tich
                    Iterator<String> keys = jsonObject.keys();

                    while (keys.hasNext()) {
                        JSONObject item = jsonObject.getJSONObject(keys.next());
                        String the_loai = item.getString("the_loai");
                        // The analysis pass also matches xg, which the text pass does not. so_tien
                        // is parsed as an integer and scaled. du_lieu changes only where it
                        // contains "x " followed by the old amount, e.g. "x 10" becomes "x 30".
                        if (the_loai.contains("xi") || the_loai.contains("xn")|| the_loai.contains("xg") || the_loai.contains("xq")) {
                            String duLieu = item.getString("du_lieu");
                            String soTien = item.getString("so_tien");
                            int newAmount = Integer.parseInt(soTien) * xien_n;
                            String newDuLieu = duLieu.replaceAll("x " + soTien, "x " + newAmount);
                            item.remove("so_tien");
                            item.put("so_tien", newAmount);
                            item.remove("du_lieu");
                            item.put("du_lieu", newDuLieu);
                        }
                    }
                    //End Process ND Phan tich
                    QueryData("UPDATE tbl_tinnhanS SET phan_tich = " + sqlText(jsonObject.toString()) + ", nd_phantich = " + sqlText(noiDungEdited) + " WHERE so_dienthoai = " + sqlText(sdt) + " AND ngay_nhan = " + sqlText(NgayNhan) + " " +
                            "AND so_tin_nhan = " + stt + " AND type_kh = " + type_kh);
                }
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Multiplies the point and money columns of every tbl_soctS row that matches phone, date,
     * message number, category and type by the customer's multiplier; with 0 nothing changes. Like
     * updateTinNhanS it compounds on each call, e.g. with factor 3, diem 5 becomes 15 and then 45.
     */
    public void updateSoCTs(String sdt, int stt, String NgayNhan, String the_loai, int type_kh) {
        try {
            int xien_n = getXienNhanN(sdt);
            if (xien_n > 0) {
                QueryData("UPDATE tbl_soctS SET diem = diem * " + xien_n + ", diem_quydoi = diem_quydoi * " + xien_n + ", diem_ton = diem_ton * " + xien_n + ", tong_tien = tong_tien * " + xien_n + " " +
                        "WHERE so_dienthoai = " + sqlText(sdt) + " AND ngay_nhan = " + sqlText(NgayNhan) + " AND so_tin_nhan = " + stt + " " +
                        "AND the_loai = " + sqlText(the_loai) + " AND type_kh = " + type_kh);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
