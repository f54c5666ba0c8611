/*
 * Robolectric tests of DatabaseNew, each on a new instance. Each test adds customers and received
 * messages through the TestSupport helpers, runs DatabaseNew's processing calls, and checks the
 * stored rows with SQL through value(). They cover the automatic return reply made by TralaiSO,
 * the xien multiplier that updateTinNhanS and updateSoCTs apply, and a message that has a line
 * that is no bet among bet lines.
 */
package tormeza.ldpro4.data;

import android.telephony.SmsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tormeza.ldpro4.TestSupport.TRA_LAI_DET;
import static tormeza.ldpro4.TestSupport.addCustomer;
import static tormeza.ldpro4.TestSupport.receive;
import static tormeza.ldpro4.TestSupport.today;
import static tormeza.ldpro4.TestSupport.value;

@RunWith(RobolectricTestRunner.class)
public class DatabaseNewTest {
    DatabaseNew db;

    @Before
    public void setUp() {
        db = new DatabaseNew(RuntimeEnvironment.getApplication());
    }

    @Test
    public void autoReturnRepliesBySmsOnceAndOnlyWithTraLaiSettings() throws Exception {
        addCustomer(db, "A", "0901", "sms", "", "{}", TRA_LAI_DET);
        // receive stores customer A's message and returns its row id, which is what TralaiSO
        // takes.
        int id = receive(db, "A", "0901", 1, "det: 12,x100 34,x50");
        db.TralaiSO(id);

        // Rows with type_kh = 2 are the replies in these tests. The expected text cuts 12 from
        // x100 to x70 and leaves 34 at x50.
        assertEquals("Tra lai 1:\ndet: 12,x70 34,x50", value(db, "Select nd_goc From tbl_tinnhanS Where type_kh = 2"));
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The shadow keeps only the last SMS sent. trim() drops any whitespace around the sent
        // text before it is compared.
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("0901", sent.getDestinationAddress());
        assertEquals("Tra lai 1:\ndet: 12,x70 34,x50", sent.getText().trim());
        // The reply's bet rows hold the same amount as its text: 70 points on 12.
        assertEquals("70", value(db, "Select sum(diem) From tbl_soctS Where type_kh = 2 And so_chon = '12'"));

        // The last SMS is cleared first, so a null below means the second TralaiSO call sent
        // nothing. The single reply row shows the reply is made once per message.
        sms.clearLastSentTextMessageParams();
        db.TralaiSO(id);
        assertNull(sms.getLastSentTextMessageParams());
        assertEquals("1", value(db, "Select count(*) From tbl_tinnhanS Where type_kh = 2"));

        // Customer B has "{}" settings instead of TRA_LAI_DET, so its message gets no reply and
        // the count of reply rows stays at 1.
        addCustomer(db, "B", "0902", "sms", "", "{}", "{}");
        db.TralaiSO(receive(db, "B", "0902", 1, "det: 12,x100"));
        assertEquals("1", value(db, "Select count(*) From tbl_tinnhanS Where type_kh = 2"));
    }

    @Test
    public void xienMultiplierScalesOnlyInModeThree() throws Exception {
        // Both customers use a xien_nhan_n of 2. X is in xien_nhan mode 3 and Y in mode 1, so only
        // X's amounts should change.
        addCustomer(db, "X", "0903", "sms", "", "{\"caidat_tg\": {\"xien_nhan\": 3, \"xien_nhan_n\": 2}}", "{}");
        addCustomer(db, "Y", "0904", "sms", "", "{\"caidat_tg\": {\"xien_nhan\": 1, \"xien_nhan_n\": 2}}", "{}");
        for (String sdt : new String[]{"0903", "0904"}) {
            receive(db, sdt.equals("0903") ? "X" : "Y", sdt, 1, "xi: 12,34 x10");
            // These two calls turn each stored message into parsed text and bet rows. Any
            // multiplier shows in nd_phantich, in phan_tich and in tbl_soctS.
            db.updateTinNhanS(sdt, 1, today(), 1);
            db.updateSoCTs(sdt, 1, today(), "xi", 1);
        }
        // Mode 3 doubles X's x10: 10 × 2 = 20 in the parsed text, in so_tien of entry "1" and in
        // every diem row, whose max and min are both 20.
        assertEquals("xi: 12,34 x20", value(db, "Select nd_phantich From tbl_tinnhanS Where so_dienthoai = '0903'"));
        JSONObject entry = new JSONObject(value(db, "Select phan_tich From tbl_tinnhanS Where so_dienthoai = '0903'")).getJSONObject("1");
        assertEquals(20, entry.getInt("so_tien"));
        assertEquals("20/20", value(db, "Select max(diem) || '/' || min(diem) From tbl_soctS Where so_dienthoai = '0903'"));

        // In mode 1, Y's amount stays at 10 everywhere.
        assertEquals("xi: 12,34 x10", value(db, "Select nd_phantich From tbl_tinnhanS Where so_dienthoai = '0904'"));
        assertEquals("10/10", value(db, "Select max(diem) || '/' || min(diem) From tbl_soctS Where so_dienthoai = '0904'"));
    }

    @Test
    public void lineThatIsNoBetIsReportedAndTheBetsBesideItAreRead() throws Exception {
        // There are three lines: a det bet, a line that is no bet, and a xien bet.
        int id = receive(db, "A", "0901", 1, "det: 12,x100\nchao anh\nxi: 12,34 x10");
        // The line that is no bet is kept word for word in phat_hien_loi, and parsing goes on past
        // it.
        assertEquals("chao anh", value(db, "Select phat_hien_loi From tbl_tinnhanS Where id = " + id));
        JSONObject phanTich = new JSONObject(value(db, "Select phan_tich From tbl_tinnhanS Where id = " + id));
        // phan_tich is keyed by bet, not by line, so it holds 2 entries and the xien line is under
        // "2". dan_so lists each number with a trailing comma.
        assertEquals(2, phanTich.length());
        assertEquals("12,34,", phanTich.getJSONObject("2").getString("dan_so"));
        // The two bet lines together give three rows in tbl_soctS.
        assertEquals("3", value(db, "Select count(*) From tbl_soctS"));
    }
}
