/*
 * Exercises the sale-order and store operation plugins by formatting scenario text, passing it to
 * Scenarios.run and asserting on the returned result. Each scenario may preload data and cache,
 * then names a run: the plugin class built from PKG, the entity, the operation, and either inline
 * bills or ids of preloaded bills. The result is read for its success flag, its messages, the
 * bills it holds by entity and id, its store and its source-to-target links. The tests cover
 * import, credit adjustment save and audit, store stock bills, mall and evaluation settings,
 * oversell and reservation. Dates come from day() relative to today, so rules that depend on dates
 * hold whatever day the tests run.
 */
package kd.occ.ocpos.opplugin.saleorder;

import static kd.occ.ocpos.opplugin.saleorder.Scenarios.bill;
import static kd.occ.ocpos.opplugin.saleorder.Scenarios.bills;
import static kd.occ.ocpos.opplugin.saleorder.Scenarios.messages;
import static kd.occ.ocpos.opplugin.saleorder.Scenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** Import, credit adjustment, store stock bills, mall settings, oversell and reservation. */
class StoreAndSettingsJobsTest {

    /**
     * Ends with a dot so that a relative plugin name such as "inventory.StoreCheckOp" can be
     * appended to form a class name inside the package.
     */
    private static final String PKG = "kd.occ.ocpos.opplugin.saleorder.";

    private static JSONObject run(String scenario) {
        return Scenarios.run(scenario);
    }

    /**
     * Gives an ISO yyyy-MM-dd string, for example day(-1) is yesterday; scenarios use it wherever
     * a rule compares against today.
     */
    private static String day(int offset) {
        return LocalDate.now().plusDays(offset).toString();
    }

    /**
     * Compares by numeric value, not by scale: 5, "5.00" and 5.0 all strip to 5. A missing value
     * becomes "null", which BigDecimal rejects with a NumberFormatException rather than failing
     * the assertion.
     */
    private static void assertNum(String expected, Object actual) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), new BigDecimal(String.valueOf(actual)).stripTrailingZeros());
    }

    private static void assertOk(JSONObject result) {
        // The messages go in as the failure text, so a failing run shows why the plugin refused
        // it.
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
    }

    private static void assertFailed(JSONObject result) {
        assertFalse(result.getBooleanValue("success"));
    }

    /**
     * Joins the plain numeric form of each field with spaces, for example 100.00, 1 and 5 give
     * "100 1 5"; toPlainString is needed because stripTrailingZeros turns 100 into 1E+2.
     */
    private static String nums(JSONObject owner, String... fields) {
        List<String> values = new java.util.ArrayList<>();
        for (String field : fields) {
            values.add(new BigDecimal(String.valueOf(owner.get(field))).stripTrailingZeros().toPlainString());
        }
        return String.join(" ", values);
    }

    /**
     * Every credit audit scenario keeps its overdue totals on credit account 70, so this reads
     * them in amount, times, days order.
     */
    private static String overdue(JSONObject result) {
        return nums(bill(result, "ocdbd_credit_accountinfo", 70), "overdueamount", "overduetimes", "overduedays");
    }

    /**
     * The reference field must be present; getJSONObject yields null for a missing key and the
     * call on it then throws.
     */
    private static long id(JSONObject owner, String reference) {
        return owner.getJSONObject(reference).getLongValue("id");
    }

    /**
     * Keeps the order in which the result lists the bills, which several tests compare against.
     */
    private static List<String> billnos(JSONObject result, String entity) {
        return bills(result, entity).stream().map(b -> b.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Branch B01 (owner 9) has salers 501 and 502 and cashiers 503 and 504; branch B02 (owner 8)
     * owns 500, both saler and cashier. The import tests rely on 501 and 503 being the first saler
     * and first cashier of B01.
     */
    private static final String CHANNEL_USERS = """
            ocdbd_channeluser: [
              { id: 500, owner: { id: 8, number: "B02", enable: "1", status: "C" }, enable: "1", issaler: true, iscashier: true, usernumber: "S3" },
              { id: 501, owner: { id: 9, number: "B01", enable: "1", status: "C" }, enable: "1", issaler: true, usernumber: "S1" },
              { id: 502, owner: { id: 9, number: "B01", enable: "1", status: "C" }, enable: "1", issaler: true, usernumber: "S2" },
              { id: 503, owner: { id: 9, number: "B01", enable: "1", status: "C" }, enable: "1", iscashier: true, usernumber: "C1" },
              { id: 504, owner: { id: 9, number: "B01", enable: "1", status: "C" }, enable: "1", iscashier: true, usernumber: "C2" } ]
            """;

    /**
     * The cache text goes under cache.ocpos and the rows under an import run, which takes rows
     * instead of bills; arguments fill the placeholders in the order users, cache, PKG, rows.
     */
    private static String importScenario(String cache, String rows) {
        return """
                { data: { %s }, cache: { ocpos: { %s } },
                  run: { kind: "import", plugin: "%sInitImportOp", entity: "ocpos_saleorder", rows: [ %s ] } }
                """.formatted(CHANNEL_USERS, cache, PKG, rows);
    }

    /**
     * The row names only its branch, so saler and cashier default to 501 and 503, the goods row
     * saler follows 501, and billtype 1 in the cache yields basebilltype 1, biztype A and sale
     * status S.
     */
    @Test
    void importTakesSalerAndCashierFromBranchAndSavesInitBill() {
        JSONObject result = run(importScenario("type: 'ocpos_saleorder_init', billtype: 1",
                "{ billno: 'I1', salebranchid: { number: 'B01' }, goodsentryentity: [ { saleqty: 1 } ] }"));

        assertOk(result);
        JSONObject order = bills(result, "ocpos_saleorder").get(0);
        assertTrue(order.getBooleanValue("isinitbill"));
        assertEquals(501L, id(order, "saler"));
        assertEquals(503L, id(order, "cashier"));
        assertEquals(501L, id(row(order, "goodsentryentity", 0), "goodssaler"));
        assertEquals(1L, id(order, "basebilltype"));
        assertEquals("A", order.getString("biztype"));
        assertEquals("S", order.getString("salestatus"));
    }

    /**
     * The same row is imported under three caches to show that the cached type alone chooses the
     * bill fields.
     */
    @Test
    void importTypeDecidesBillFieldsAndAnUncachedTypeIsLoggedNotSaved() {
        String row = "{ billno: 'I1', salebranchid: { number: 'B01' }, goodsentryentity: [ { saleqty: 1 } ] }";

        // With an empty cache the row cannot be imported: the run fails with one message prefixed
        // by the row index and nothing is saved.
        JSONObject none = run(importScenario("", row));
        assertFailed(none);
        assertEquals(1, messages(none).size());
        assertTrue(messages(none).get(0).startsWith("row 0: "), messages(none).toString());
        assertTrue(bills(none, "ocpos_saleorder").isEmpty());

        // The re_init type needs no billtype entry and yields basebilltype 8, biztype B and
        // receivingtype 2.
        JSONObject ret = bills(run(importScenario("type: 'ocpos_saleorder_re_init'", row)), "ocpos_saleorder").get(0);
        assertEquals(8L, id(ret, "basebilltype"));
        assertEquals("B", ret.getString("biztype"));
        assertEquals(2L, id(ret, "receivingtype"));

        // Billtype 5 marks every goods row as booked.
        JSONObject reserve = bills(run(importScenario("type: 'ocpos_saleorder_init', billtype: 5", row)), "ocpos_saleorder").get(0);
        assertEquals(5L, id(reserve, "basebilltype"));
        assertTrue(row(reserve, "goodsentryentity", 0).getBooleanValue("isbook"));
    }

    /**
     * KEEP names S2 and C2 of B01, which are kept; its second goods row has no saler and gets the
     * default 501, not the order's 502. UNKNOWN names a user that does not exist and OTHERBRANCH
     * names S3 of B02; both fall back to 501 and 503.
     */
    @Test
    void importKeepsSalerAndCashierOfTheBranchOtherwiseTakesTheDefault() {
        JSONObject result = run(importScenario("type: 'ocpos_saleorder_init', billtype: 1", """
                { billno: "KEEP", salebranchid: { number: "B01" }, saler: { number: "S2" }, cashier: { number: "C2" },
                  goodsentryentity: [ { goodssaler: { number: "S2" } }, { saleqty: 1 } ] },
                { billno: "UNKNOWN", salebranchid: { number: "B01" }, saler: { number: "X9" }, cashier: { number: "X9" } },
                { billno: "OTHERBRANCH", salebranchid: { number: "B01" }, saler: { number: "S3" }, cashier: { number: "S3" } }
                """));

        List<JSONObject> orders = bills(result, "ocpos_saleorder");
        // Saved orders follow the order of the rows.
        assertEquals(List.of("KEEP", "UNKNOWN", "OTHERBRANCH"), billnos(result, "ocpos_saleorder"));
        assertEquals(502L, id(orders.get(0), "saler"));
        assertEquals(504L, id(orders.get(0), "cashier"));
        assertEquals(502L, id(row(orders.get(0), "goodsentryentity", 0), "goodssaler"));
        assertEquals(501L, id(row(orders.get(0), "goodsentryentity", 1), "goodssaler"));
        // The sublist covers UNKNOWN and OTHERBRANCH, the two rows whose names are replaced.
        for (JSONObject order : orders.subList(1, 3)) {
            assertEquals(501L, id(order, "saler"));
            assertEquals(503L, id(order, "cashier"));
        }
    }

    /**
     * Bills are given inline with no preloaded data, so only the save validation is exercised.
     */
    private static String creditSave(String bills) {
        return """
                { run: { plugin: "%screditadjust.Save", entity: "ocpos_creditadjust", operation: "save", bills: [ %s ] } }
                """.formatted(PKG, bills);
    }

    /**
     * A new receivable date of yesterday is refused and the bill is not stored at all.
     */
    @Test
    void creditAdjustSaveRefusesNewReceivableDateBeforeToday() {
        JSONObject result = run(creditSave("{ entryentity: [ { receivabledate: '%s', newreceivabledate: '%s' } ] }"
                .formatted(day(-10), day(-1))));

        assertFailed(result);
        assertEquals(List.of("新应收日期不能小于当前日期。"), messages(result));
        assertTrue(bills(result, "ocpos_creditadjust").isEmpty());
    }

    /**
     * TODAY shows that the current date is allowed. NOORIGINAL saves although its new date is five
     * days past, so the refusal only applies to rows that carry a receivabledate.
     */
    @Test
    void creditAdjustSaveAcceptsTodayAndRowsWithoutOriginalDate() {
        JSONObject result = run(creditSave("""
                { billno: "TODAY", entryentity: [ { receivabledate: "%s", newreceivabledate: "%s" } ] },
                { billno: "NOORIGINAL", entryentity: [ { newreceivabledate: "%s" } ] }
                """.formatted(day(-3), day(0), day(-5))));

        assertOk(result);
        assertEquals(List.of("TODAY", "NOORIGINAL"), billnos(result, "ocpos_creditadjust"));
    }

    /**
     * Preloads one sale order (id 1) with the given finance rows, the credit account and the
     * adjustment bills, then audits the adjustment bills by id.
     */
    private static String creditAudit(String finRows, String account, String adjustBills, String ids) {
        return """
                { data: { ocpos_saleorder: [ { id: 1, finentity: [ %s ] } ],
                  ocdbd_credit_accountinfo: [ %s ],
                  ocpos_creditadjust: [ %s ] },
                  run: { plugin: "%screditadjust.Audit", entity: "ocpos_creditadjust", operation: "audit", ids: [ %s ] } }
                """.formatted(finRows, account, adjustBills, PKG, ids);
    }

    /**
     * Entries on account 70, all credit checked: 11 owes 200 and is 10 days overdue, 12 owes 100
     * and is 5 days overdue, 13 owes 50 and is 8 days overdue.
     */
    private static final String THREE_OVERDUE = """
            { id: 11, creditaccountid: { id: 70 }, receivabledate: "%s", iscreditcheck: true, notsettleamount: 200 },
            { id: 12, creditaccountid: { id: 70 }, receivabledate: "%s", iscreditcheck: true, notsettleamount: 100 },
            { id: 13, creditaccountid: { id: 70 }, receivabledate: "%s", iscreditcheck: true, notsettleamount: 50 }
            """.formatted(day(-10), day(-5), day(-8));

    /**
     * Consistent with THREE_OVERDUE: 200 + 100 + 50 = 350, three overdue entries, and 10 days from
     * the oldest entry.
     */
    private static final String ACCOUNT = "{ id: 70, overdueamount: 350, overduetimes: 3, overduedays: 10 }";

    @Test
    void creditAdjustAuditReducesOverdueAndMovesReceivableDate() {
        // Entries 11 and 13 are adjusted in one bill: overdue days count only from entry 12, left overdue.
        JSONObject result = run(creditAudit(THREE_OVERDUE, ACCOUNT, """
                { id: 5, entryentity: [ { id: 51, finentryid: 11, newreceivabledate: '%1$s' },
                    { id: 53, finentryid: 13, newreceivabledate: '%1$s' } ] }""".formatted(day(5)), "5"));

        // Removing entries 11 and 13 leaves entry 12 only: amount 350 - 200 - 50 = 100, one time,
        // 5 days.
        assertOk(result);
        assertEquals("100 1 5", overdue(result));
        JSONObject order = bill(result, "ocpos_saleorder", 1);
        // Indexes 0 and 2 are entries 11 and 13; each takes the new date and leaves credit
        // checking.
        for (int i : new int[] {0, 2}) {
            assertEquals(day(5), row(order, "finentity", i).getString("receivabledate"));
            assertFalse(row(order, "finentity", i).getBooleanValue("iscreditcheck"));
        }
        // Entry 12 is not in the bill, so its date and credit check flag are left unchanged.
        assertEquals(day(-5), row(order, "finentity", 1).getString("receivabledate"));
        assertTrue(row(order, "finentity", 1).getBooleanValue("iscreditcheck"));
    }

    /**
     * Bill 5 points at finance entry 999, which does not exist, yet bill 6 is still applied. Of
     * bill 6's entries only 11 counts toward the account: 12 is due in three days and 13 is not
     * credit checked.
     */
    @Test
    void creditAdjustAuditCountsOnlyOverdueCheckedEntriesAndGoesOnWithTheNextBill() {
        String finRows = """
                { id: 11, creditaccountid: { id: 70 }, receivabledate: "%s", iscreditcheck: true, notsettleamount: 200 },
                { id: 12, creditaccountid: { id: 70 }, receivabledate: "%s", iscreditcheck: true, notsettleamount: 50 },
                { id: 13, creditaccountid: { id: 70 }, receivabledate: "%s", iscreditcheck: false, notsettleamount: 30 }
                """.formatted(day(-10), day(3), day(-3));
        String adjusts = """
                { id: 5, entryentity: [ { id: 50, finentryid: 999, newreceivabledate: "%1$s" } ] },
                { id: 6, entryentity: [ { id: 61, finentryid: 11, newreceivabledate: "%1$s" },
                    { id: 62, finentryid: 12, newreceivabledate: "%1$s" },
                    { id: 63, finentryid: 13, newreceivabledate: "%1$s" } ] }
                """.formatted(day(9));
        // The account starts at 200, 1, 10, matching entry 11 alone, so moving it clears
        // everything.
        JSONObject result = run(creditAudit(finRows, "{ id: 70, overdueamount: 200, overduetimes: 1, overduedays: 10 }",
                adjusts, "5, 6"));

        // Success is not asserted here; the test checks only the final account and entries.
        assertEquals("0 0 0", overdue(result));
        JSONObject order = bill(result, "ocpos_saleorder", 1);
        // Every entry in bill 6 is moved and unchecked, including 12 and 13, which never counted
        // as overdue.
        for (int i = 0; i < 3; i++) {
            assertEquals(day(9), row(order, "finentity", i).getString("receivabledate"));
            assertFalse(row(order, "finentity", i).getBooleanValue("iscreditcheck"));
        }
    }

    /**
     * Bills are given inline and saved through the store check plugin.
     */
    private static String storeCheck(String bills) {
        return """
                { run: { plugin: "%sinventory.StoreCheckOp", entity: "ocpos_store_check", operation: "save", bills: [ %s ] } }
                """.formatted(PKG, bills);
    }

    /**
     * Expected push types: GAIN has a positive gain only (A), LOSS a positive loss only (B), BOTH
     * has both (C), and NONE has gain -1 and loss 0, which count as neither (D).
     */
    @Test
    void storeCheckSetsPushTypeFromGainAndLoss() {
        JSONObject result = run(storeCheck("""
                { billno: "GAIN", billentry: [ { gainqty: 2, material: { id: 1 } }, { lossqty: 0, material: { id: 1 } } ] },
                { billno: "LOSS", billentry: [ { lossqty: 1.5, material: { id: 1 } } ] },
                { billno: "BOTH", billentry: [ { gainqty: 1, material: { id: 1 } }, { lossqty: 1, material: { id: 1 } } ] },
                { billno: "NONE", billentry: [ { gainqty: -1, lossqty: 0, material: { id: 1 } } ] }
                """));

        assertOk(result);
        List<String> pushTypes = bills(result, "ocpos_store_check").stream().map(b -> b.getString("pushtype")).collect(Collectors.toList());
        assertEquals(List.of("A", "B", "C", "D"), pushTypes);
    }

    /**
     * In NOLOT the second row has a lot-controlled material and no lot, so that bill is refused
     * with a message naming row 2. LOT saves because its row without a lot uses material 3, which
     * has no lot control.
     */
    @Test
    void storeCheckRefusesLotMaterialWithoutLot() {
        JSONObject result = run(storeCheck("""
                { billno: "NOLOT", billentry: [ { gainqty: 1, lot: "L1", material: { id: 2, enablelot: true } },
                    { gainqty: 1, material: { id: 2, enablelot: true } } ] },
                { billno: "LOT", billentry: [ { gainqty: 1, lot: "L1", material: { id: 2, enablelot: true } },
                    { gainqty: 1, material: { id: 3 } } ] }
                """));

        assertFailed(result);
        assertEquals(List.of("盘点明细第2行，批号商品未录入批号。"), messages(result));
        assertEquals(List.of("LOT"), billnos(result, "ocpos_store_check"));
    }

    /**
     * Uses indexed placeholders: 1 plugin, 2 entity, 3 stored bills, 4 ids, 5 PKG. The bills are
     * preloaded under their own entity and audited by id.
     */
    private static String audit(String plugin, String entity, String stored, String ids) {
        return """
                { data: { "%2$s": [ %3$s ] },
                  run: { plugin: "%5$s%1$s", entity: "%2$s", operation: "audit", ids: [ %4$s ] } }
                """.formatted(plugin, entity, stored, ids, PKG);
    }

    /**
     * Requires exactly one bill of the target entity, in status C, and a link from the given
     * source bill to that bill's id.
     */
    private static void assertPushedAndAudited(JSONObject result, String source, long sourceId, String target) {
        List<JSONObject> targets = bills(result, target);
        assertEquals(1, targets.size(), target);
        assertEquals("C", targets.get(0).getString("billstatus"));
        long targetId = targets.get(0).getLongValue("id");
        // A link matches only if source entity, source id, target entity and target id are all
        // equal.
        assertTrue(result.getJSONArray("links").stream().map(JSONObject.class::cast).anyMatch(link ->
                source.equals(link.getString("source")) && link.getLongValue("sourceId") == sourceId
                        && target.equals(link.getString("target")) && link.getLongValue("targetId") == targetId), target);
    }

    /**
     * Bill 1 has the type that the test expects to push a purchase-in bill; bill 2 with type 99
     * pushes nothing, which the single link confirms.
     */
    @Test
    void purRefundApplyAuditMakesAuditedPurInBill() {
        JSONObject result = run(audit("inventory.StorePurRefundApplyAudit", "ocpos_store_purrefapply", """
                { id: 1, billstatus: "B", billtype: { id: 1169520497860536320 }, billentry: [ { id: 11, qty: 3 } ] },
                { id: 2, billstatus: "B", billtype: { id: 99 } }
                """, "1, 2"));

        assertOk(result);
        assertPushedAndAudited(result, "ocpos_store_purrefapply", 1, "im_purinbill");
        // The pushed entry takes quantity 3 from source entry 11.
        assertNum("3", row(bills(result, "im_purinbill").get(0), "billentry", 0).get("qty"));
        assertEquals("C", bill(result, "ocpos_store_purrefapply", 1).getString("billstatus"));
        assertEquals(1, result.getJSONArray("links").size());
    }

    /**
     * Each row gives the plugin, its entity, a bill type that pushes, and the exact failure
     * message expected.
     */
    @Test
    void auditsWhosePushMakesNoBillFailAndStoreNothing() {
        String[][] cases = {
                {"inventory.StorePurRefundApplyAudit", "ocpos_store_purrefapply", "1169520497860536320", "审核失败，采购入单下推失败"},
                {"inventory.StoreReceiveAudit", "ocpos_store_receive", "1153534418477108224", "审核失败，分步调入单下推失败"},
                {"inventory.storedelivery.StoreDeliveryAudit", "ocpos_store_delivery", "1173164848679414784", "审核失败，分步调出单下推失败"}};
        for (String[] c : cases) {
            // the bill is not stored, so the push finds no source
            JSONObject result = run("""
                    { run: { plugin: "%s%s", entity: "%s", operation: "audit", bills: [ { billtype: { id: %s } } ] } }
                    """.formatted(PKG, c[0], c[1], c[2]));
            // The failure message also serves as the assertion text, so a failing case names
            // itself.
            assertFalse(result.getBooleanValue("success"), c[3]);
            assertEquals(List.of(c[3]), messages(result));
            // A failed audit leaves the store empty, with no source or pushed bill written.
            assertTrue(result.getJSONObject("store").isEmpty(), c[3]);
        }
    }

    /**
     * Three source bills share id 7 under different entities, with serials 81 (transfer out), 82
     * (other in), and 83 and 84 (purchase in). Receive bills 1 to 4 have distinct bill types.
     * extraData follows the receive list, so it must begin with a comma.
     */
    private static String receiveSave(String extraData, String links, String ids) {
        return """
                { data: {
                    im_transoutbill: [ { id: 7, billentry: [ { id: 71, snentryentity: [ { id: 711, snmainfile: { id: 81 } } ] } ] } ],
                    im_otherinbill: [ { id: 7, billentry: [ { id: 72, snentryentity: [ { id: 721, snmainfile: { id: 82 } } ] } ] } ],
                    im_purinbill: [ { id: 7, billentry: [ { id: 73, snentryentity: [ { id: 731, snmainfile: { id: 83 } },
                    { id: 732, snmainfile: { id: 84 } } ] } ] } ],
                    ocpos_store_receive: [ { id: 1, billtype: { id: 1153534418477108224 } }, { id: 2, billtype: { id: 1142844869962777600 } },
                    { id: 3, billtype: { id: 1145072539484278784 } }, { id: 4, billtype: { id: 5 } } ] %s },
                  links: [ %s ],
                  run: { plugin: "%sinventory.StoreReceiveSave", entity: "ocpos_store_receive", operation: "save", ids: [ %s ] } }
                """.formatted(extraData, links, PKG, ids);
    }

    /**
     * Every link starts from source id 7, so the entity alone decides which source bill is meant.
     */
    private static String link(String source, long target) {
        return "{ source: '%s', sourceId: 7, target: 'ocpos_store_receive', targetId: %d }".formatted(source, target);
    }

    /**
     * Renders each relation as bill id, bill entity, source id, source entity and serial; missing
     * strings print as null and missing longs as 0.
     */
    private static List<String> relations(JSONObject result) {
        return bills(result, "ocpos_billsnrelation").stream().map(r -> r.getLongValue("billid") + " " + r.getString("billentity") + " "
                + r.getLongValue("srcbillid") + " " + r.getString("srcbillentity") + " " + id(r, "snmainfile")).collect(Collectors.toList());
    }

    /**
     * Receive 3 is linked to the purchase-in bill, so it gets one relation for each of its
     * serials, 83 and 84.
     */
    @Test
    void storeReceiveSaveMakesSerialRelationsFromLinkedSource() {
        JSONObject result = run(receiveSave("", link("im_purinbill", 3), "3"));

        assertOk(result);
        assertEquals(List.of("3 ocpos_store_receive 7 im_purinbill 83", "3 ocpos_store_receive 7 im_purinbill 84"), relations(result));
    }

    /**
     * Receive 3 is linked to the purchase-in source, and receives 1, 2 and 4 are each linked to
     * all three sources, so only the bill type decides which source they take.
     */
    @Test
    void storeReceiveSaveTakesSerialsOfTheSourceKindOfItsBillTypeAndOnlyOnce() {
        List<String> links = new java.util.ArrayList<>(List.of(link("im_purinbill", 3)));
        for (long target : new long[] {1, 2, 4}) {
            for (String source : List.of("im_transoutbill", "im_otherinbill", "im_purinbill")) {
                links.add(link(source, target));
            }
        }
        // Relation 900 already exists for receive 3 with serial 83.
        JSONObject result = run(receiveSave(", ocpos_billsnrelation: [ { id: 900, billid: 3, snmainfile: { id: 83 } } ]",
                String.join(",", links), "1, 2, 3, 4"));

        // The existing relation prints first with null entities and source 0, since it carries
        // only bill id and serial. Receive 3 gains nothing, not even for serial 84. Receive 1
        // takes only the transfer-out serial and receive 2 only the other-in serial; receive 4
        // takes none.
        assertEquals(List.of("3 null 0 null 83", "1 ocpos_store_receive 7 im_transoutbill 81",
                "2 ocpos_store_receive 7 im_otherinbill 82"), relations(result));
    }

    /**
     * Each of bills 1 to 3 pushes one target bill chosen by its type; bill 4, type 5, pushes
     * nothing.
     */
    @Test
    void storeReceiveAuditPushesByBillType() {
        JSONObject result = run(audit("inventory.StoreReceiveAudit", "ocpos_store_receive", """
                { id: 1, billstatus: "B", billtype: { id: 1153534418477108224 } },
                { id: 2, billstatus: "B", billtype: { id: 1142844869962777600 } },
                { id: 3, billstatus: "B", billtype: { id: 1145072539484278784 } },
                { id: 4, billstatus: "B", billtype: { id: 5 } }
                """, "1, 2, 3, 4"));

        assertOk(result);
        assertPushedAndAudited(result, "ocpos_store_receive", 1, "im_transinbill");
        assertPushedAndAudited(result, "ocpos_store_receive", 2, "im_otherinbill");
        assertPushedAndAudited(result, "ocpos_store_receive", 3, "im_purinbill");
        assertEquals(3, result.getJSONArray("links").size());
        assertEquals("C", bill(result, "ocpos_store_receive", 4).getString("billstatus"));
    }

    /**
     * Bills are given inline and saved through the store delivery plugin.
     */
    private static String deliverySave(String bills) {
        return """
                { run: { plugin: "%sinventory.storedelivery.StoreDeliverySave", entity: "ocpos_store_delivery", operation: "save",
                  bills: [ %s ] } }
                """.formatted(PKG, bills);
    }

    /**
     * BAD row 1 has a blank lot, which counts as missing. Row 2 has only a produce date and row 3
     * only an expiry date. Row 4 has neither and gets both messages, produce date first. Messages
     * use each row's seq.
     */
    @Test
    void storeDeliverySaveChecksLotAndShelfLifePerRow() {
        JSONObject result = run(deliverySave("""
                { billno: "BAD", entryentity: [
                    { seq: 1, material: { id: 1, enablelot: true }, lotnumber: "  " },
                    { seq: 2, material: { id: 2, enableshelflifemgr: true }, producedate: "2024-01-01" },
                    { seq: 3, material: { id: 2, enableshelflifemgr: true }, expirydate: "2025-01-01" },
                    { seq: 4, material: { id: 3, enableshelflifemgr: true } } ] },
                { billno: "GOOD", entryentity: [
                    { seq: 1, material: { id: 3, enablelot: true, enableshelflifemgr: true }, lotnumber: "L",
                      producedate: "2024-01-01", expirydate: "2025-01-01" },
                    { seq: 2, material: { id: 4 } } ] }
                """));

        assertEquals(List.of("第1行商品对应物料启用了批号控制，请填写批号。",
                "第2行商品对应物料启用了保质期控制，请填写到期日期。",
                "第3行商品对应物料启用了保质期控制，请填写生产日期。",
                "第4行商品对应物料启用了保质期控制，请填写生产日期。",
                "第4行商品对应物料启用了保质期控制，请填写到期日期。"), messages(result));
        // Only GOOD is stored; BAD is refused as a whole.
        assertEquals(List.of("GOOD"), billnos(result, "ocpos_store_delivery"));
    }

    /**
     * Each bill type pushes its own target: bill 1 an other-out bill, bill 2 a transfer-out bill.
     */
    @Test
    void storeDeliveryAuditPushesByBillType() {
        JSONObject result = run(audit("inventory.storedelivery.StoreDeliveryAudit", "ocpos_store_delivery", """
                { id: 1, billstatus: "B", billtype: { id: 1173164380335041536 } },
                { id: 2, billstatus: "B", billtype: { id: 1173164848679414784 } }
                """, "1, 2"));

        assertOk(result);
        assertPushedAndAudited(result, "ocpos_store_delivery", 1, "im_otheroutbill");
        assertPushedAndAudited(result, "ocpos_store_delivery", 2, "im_transoutbill");
    }

    /**
     * The data text goes into the data object as given, so callers pass entity keys and arrays, or
     * an empty string.
     */
    private static String save(String plugin, String entity, String data, String bills) {
        return """
                { data: { %s }, run: { plugin: "%s%s", entity: "%s", operation: "save", bills: [ %s ] } }
                """.formatted(data, PKG, plugin, entity, bills);
    }

    /**
     * Fills every delivery field; deliverytime 2025-01-05 is the date that the install date checks
     * compare against.
     */
    private static final String DELIVERY = """
            distributionmode: { id: 1 }, isdelivery: true, deliverytime: "2025-01-05", customername: "n",
            customerphone: "1", admindivisionid: "5", customeraddress: "a" """;

    /**
     * OK is stored while BAD, which is marked for installation with no install date, is refused,
     * so the whole run reports failure.
     */
    @Test
    void itemsEditSaveStoresCompleteOrderAndRefusesIncompleteOne() {
        JSONObject result = run(save("itemsedit.SaveDataOp", "ocpos_saleorder", "",
                "{ billno: 'OK', %s }, { billno: 'BAD', isinstall: true }".formatted(DELIVERY)));

        assertFailed(result);
        assertEquals(List.of("请填写“安装日期”。"), messages(result));
        assertEquals(List.of("OK"), billnos(result, "ocpos_saleorder"));
    }

    @Test
    void itemsEditValidatorChecks() {
        // Both parameters belong to org 2: branch 3 does not allow gifts to exceed the deposit,
        // and branch 4 allows it.
        String data = "ocpos_store_sysparam: [ { id: 900, branch: { id: 3 }, org: { id: 2 }, isallowgiftexcess: false },"
                + " { id: 901, branch: { id: 4 }, org: { id: 2 }, isallowgiftexcess: true } ]";
        // The gift value 11 is one more than the deposit sumamount 10.
        String gift = "ispresent: true, bizorgid: { id: 2 }, ischeckpresent: true, sumamount: 10, giftvalue: 11";
        // Each case pairs one bill with its expected messages joined by a bar; an empty
        // expectation means the bill must save.
        String[][] cases = {
                {"{ isdelivery: true, admindivisionid: '0' }",
                        "请填写“配送模式”。|请填写“配送日期”。|请填写“收货人”。|请填写“手机号”。|请填写“行政区划”。|请填写“详细收货地址”。"},
                {"{ isselfpickup: true }", "请填写“自提时间”。|请填写“库存组织”。"},
                {"{ inventoryorgid: { id: 4 } }", "请填写“仓库”。"},
                {"{ isbook: true }", "请填写“预订取订日期”。|请填写“预订类型”。"},
                {"{ isbook: true, basebilltype: { id: 8 } }", ""},
                {"{ materialinv: { enableserial: true } }", "请填写“序列号”。"},
                {"{ materialinv: { enableserial: true }, saleoption: '0' }", ""},
                {"{ materialinv: { enableserial: true }, snmainfile: { id: 6 } }", ""},
                {"{ %s, isinstall: true, installtime: '2025-01-04' }".formatted(DELIVERY), "安装日期不能小于配送日期，请重新调整。"},
                {"{ %s, isinstall: true, installtime: '2025-01-06', basebilltype: { id: 8 } }".formatted(DELIVERY),
                        "安装日期不能大于配送日期，请重新调整。"},
                {"{ %s, salebranchid: { id: 3 } }".formatted(gift), "赠品金额超过订金，不允许赠送，请重新选择或重新维护订金。"},
                {"{ %s, salebranchid: { id: 4 } }".formatted(gift), ""},
                {"{ %s, salebranchid: { id: 3 }, giftvalue: 10 }".formatted(gift.replace(", giftvalue: 11", "")), ""}};
        // Each case runs alone against the same parameter data, so its messages come only from its
        // own bill.
        for (String[] c : cases) {
            JSONObject result = run(save("itemsedit.SaveDataOp", "ocpos_saleorder", data, c[0]));
            assertEquals(c[1], String.join("|", messages(result)), c[0]);
            // Success must hold exactly when no message is expected.
            assertEquals(c[1].isEmpty(), result.getBooleanValue("success"), c[0]);
        }
    }

    /**
     * One entry with exactly one default among its score rows, which is what the validator
     * accepts.
     */
    private static final String EVALUATE_OK = """
            { billno: "E1", servicetype: "1", entryentity: [ { evaluatetext: "快", subentryentity: [ { isdefault: true }, { score: 3 } ] } ] }""";

    @Test
    void evaluationSettingsSaveStoresSettingsWithOneDefaultScore() {
        JSONObject result = run(save("olsevaluate.SaveOp", "ocpos_olsevaluate", "", EVALUATE_OK));

        assertOk(result);
        assertEquals(List.of("E1"), billnos(result, "ocpos_olsevaluate"));
    }

    /**
     * E2 has no service type, two defaults in one table, an entry with no score table and one
     * whose only row is not default. E3 has no service type. E1 still saves beside them.
     */
    @Test
    void evaluationSettingsValidatorChecks() {
        JSONObject result = run(save("olsevaluate.SaveOp", "ocpos_olsevaluate", "", EVALUATE_OK + """
                , { billno: "E2", entryentity: [ { evaluatetext: "好", subentryentity: [ { isdefault: true }, { isdefault: true } ] },
                    { evaluatetext: "坏" },
                    { evaluatetext: "中", subentryentity: [ { isdefault: false } ] } ] },
                  { billno: "E3" }
                """));

        // Within a bill, the service type is checked before the entries, and an entry with no
        // score table gets the same message as one without a default.
        assertEquals(List.of("请输入服务类型。", "评价内容好对应打分表,只允许选择一个默认评分。", "评价内容坏对应打分表,请选择默认分值。",
                "评价内容中对应打分表,请选择默认分值。", "请输入服务类型。"), messages(result));
        assertEquals(List.of("E1"), billnos(result, "ocpos_olsevaluate"));
    }

    /**
     * M1 is an audited default setting for classification standard 40 and branch 3; later saves
     * are checked against it.
     */
    private static final String DEFAULT_MALL = """
            ocpos_olspersonalized: [ { id: 1, billno: "M1", isdefault: true, billstatus: "C", classstanderedid: { id: 40 },
              branchid: [ { id: 11, fbasedataid: { id: 3 } } ] } ]""";

    /**
     * M2 uses branch 4, so it does not overlap M1. Its second entry points at first entry u1, and
     * its label row has both a label and a picture.
     */
    @Test
    void mallSettingsSaveStoresValidSettings() {
        JSONObject result = run(save("olspersonalized.SaveOp", "ocpos_olspersonalized", DEFAULT_MALL, """
                { billno: "M2", classstanderedid: { id: 40 }, branchid: [ { fbasedataid: { id: 4 } } ],
                  firstentryentity: [ { seq: 1, uid: "u1", firstitemclassid: { id: 1, name: "鞋" } } ],
                  secondentryentity: [ { seq: 1, parententryuid: "u1", isitemlable: true,
                    thirdentryentity: [ { seq: 1, itemlableid: { id: 5 }, picture: "p.png" } ] } ] }
                """));

        assertOk(result);
        // The preloaded M1 is listed together with the newly saved M2.
        assertEquals(List.of("M1", "M2"), billnos(result, "ocpos_olspersonalized"));
    }

    @Test
    void mallSettingsValidatorChecks() {
        // With no default setting stored, the save is refused and M0 is not kept.
        JSONObject noDefault = run(save("olspersonalized.SaveOp", "ocpos_olspersonalized", "", "{ billno: 'M0' }"));
        assertEquals(List.of("暂无默认配置单据，需创建默认配置单局。"), messages(noDefault));
        assertTrue(bills(noDefault, "ocpos_olspersonalized").isEmpty());

        // Faults in M3: it claims to be default while M1 already is, entry u1 has no class, and
        // second rows 1 to 3 are each incomplete. Row 4 passes because it names a class.
        JSONObject result = run(save("olspersonalized.SaveOp", "ocpos_olspersonalized", DEFAULT_MALL, """
                { billno: "M3", isdefault: true, classstanderedid: { id: 40 }, branchid: [ { fbasedataid: { id: 3 } } ],
                  firstentryentity: [ { seq: 1, uid: "u1" }, { seq: 2, uid: "u2", firstitemclassid: { id: 2, name: "帽" } } ],
                  secondentryentity: [ { seq: 1, parententryuid: "u2" },
                    { seq: 2, parententryuid: "u1", isitembrand: true },
                    { seq: 3, parententryuid: "u2", isitemlable: true, isitembrand: true, thirdentryentity: [ { seq: 1 } ] },
                    { seq: 4, parententryuid: "u2", seconditemclassid: { id: 9 } } ] }
                """));
        // Right-side rows are numbered within their first-level class: seq 2 is row 1 under u1,
        // which has no class name, and seq 3 is row 2 under u2. The duplicate store and standard
        // check comes last.
        assertEquals(List.of("单据M3:已存在默认配置单据，只允许配置一张。",
                "商城左侧一级分类单据体第1行:一级分类不能为空。",
                "商品一级分类'帽'下:右侧标题配置单据体第1行:分类、品牌、标签不能均为空。",
                "商品一级分类''下:右侧标题配置单据体第1行:对应右侧图片配置单据体不能为空。",
                "商品一级分类'帽'下:右侧标题配置单据体第2行:对应右侧图片配置单据体第1行:商品标签不能为空。",
                "商品一级分类'帽'下:右侧标题配置单据体第2行:对应右侧图片配置单据体第1行:商品品牌不能为空。",
                "商品一级分类'帽'下:右侧标题配置单据体第2行:对应右侧图片配置单据体第1行:图片不能为空。",
                "所选适用门店+商品分类标准与单据M1存在重复配置。"), messages(result));
        assertEquals(List.of("M1"), billnos(result, "ocpos_olspersonalized"));
    }

    /**
     * Policy 60 entry 61 allows 5 units and starts at the given occupied quantity. S1 row 11 uses
     * 3; in S2 only row 22, with secondQty, is bound to the policy, and row 21's 9 units are not.
     */
    private static String oversell(String plugin, String occupied, String secondQty) {
        return """
                { data: { ocpos_oversalepolicy: [ { id: 60, entryentity: [ { id: 61, oversaleqty: 5, occupyqty: %s } ] } ],
                  ocpos_saleorder: [
                  { id: 1, billno: "S1", goodsentryentity: [ { id: 11, seq: 1, oversalepolicyid: 60, oversalepolicyentryid: 61, baseunitqty: 3 } ] },
                  { id: 2, billno: "S2", goodsentryentity: [ { id: 21, seq: 1, baseunitqty: 9 },
                      { id: 22, seq: 2, oversalepolicyid: 60, oversalepolicyentryid: 61, baseunitqty: %s } ] } ] },
                  run: { plugin: "%soversale.%s", entity: "ocpos_saleorder", operation: "oversaleoccupy", ids: [ 1, 2 ] } }
                """.formatted(occupied, secondQty, PKG, plugin);
    }

    private static Object occupyQty(JSONObject result) {
        return row(bill(result, "ocpos_oversalepolicy", 60), "entryentity", 0).get("occupyqty");
    }

    /**
     * Occupying from 0 adds 3 + 2 = 5, exactly the quota; releasing from 5 subtracts the same 5,
     * back to 0.
     */
    @Test
    void oversellOccupyAndReleaseMoveOccupiedQty() {
        JSONObject occupied = run(oversell("Occupancy", "0", "2"));
        assertOk(occupied);
        assertNum("5", occupyQty(occupied));

        JSONObject released = run(oversell("Release", "5", "2"));
        assertOk(released);
        assertNum("0", occupyQty(released));
    }

    @Test
    void oversellOverQuotaFailsAndRollsBackTheOrdersThatFit() {
        // From 1, S1 brings it to 4, but S2's 2 would make 6, above 5. The run fails and the
        // quantity returns to 1, so S1's part is undone as well.
        JSONObject result = run(oversell("Occupancy", "1", "2"));

        assertFailed(result);
        assertEquals(List.of("单据S2商品明细第2行超出超卖数量"), messages(result));
        assertNum("1", occupyQty(result));
    }

    /**
     * Balances and orders are preloaded, and the reserve plugin runs on the given order ids.
     */
    private static String reserve(String plugin, String stock, String orders, String ids) {
        return """
                { data: { im_invbalance: [ %s ], ocpos_saleorder: [ %s ] },
                  run: { plugin: "%sreserve.%s", entity: "ocpos_saleorder", operation: "reserve", ids: [ %s ] } }
                """.formatted(stock, orders, PKG, plugin, ids);
    }

    /**
     * Ids are built by appending digits: order 1 has goods entry 11 and delivery row 111, and
     * order 2 has 21 and 211. Every delivery row uses material 7 and warehouse 8.
     */
    private static String order(long id, String delivery) {
        return """
                { id: %1$d, billno: "S%1$d", goodsentryentity: [ { id: %1$d1, seq: 1, salesorderdelivery: [
                    { id: %1$d11, deliverymaterial: { id: 7 }, invid: { id: 8 }, %2$s } ] } ] }
                """.formatted(id, delivery);
    }

    /**
     * Balance 90 holds 10 base units of material 7 in warehouse 8; the reserved quantity is filled
     * in per test.
     */
    private static final String STOCK = "{ id: 90, material: { id: 7 }, warehouse: { id: 8 }, baseqty: 10, reserveqty: %s }";

    private static JSONObject delivery(JSONObject result, long orderId) {
        return row(row(bill(result, "ocpos_saleorder", orderId), "goodsentryentity", 0), "salesorderdelivery", 0);
    }

    @Test
    void reserveOccupyAndReleaseMoveStockAndDeliveryReserve() {
        // Reserving 6 base units on top of 4 gives 10, all the stock. The delivery row is flagged
        // and records 2 sale and 6 base units.
        JSONObject occupied = run(reserve("Occupancy", STOCK.formatted(4), order(1, "deliversaleqty: 2, deliverybaseunitqty: 6"), "1"));
        assertOk(occupied);
        assertNum("10", bill(occupied, "im_invbalance", 90).get("reserveqty"));
        assertTrue(delivery(occupied, 1).getBooleanValue("deliveryisreserve"));
        assertEquals("2 6", nums(delivery(occupied, 1), "deliveryreserveqty", "deliveryreservebaseqty"));

        // Releasing the same 6 from a balance at 10 leaves 4 and zeroes the row.
        JSONObject released = run(reserve("Release", STOCK.formatted(10),
                order(1, "deliveryisreserve: true, deliveryreserveqty: 2, deliveryreservebaseqty: 6"), "1"));
        assertOk(released);
        assertNum("4", bill(released, "im_invbalance", 90).get("reserveqty"));
        assertFalse(delivery(released, 1).getBooleanValue("deliveryisreserve"));
        assertEquals("0 0", nums(delivery(released, 1), "deliveryreserveqty", "deliveryreservebaseqty"));
    }

    @Test
    void reserveOccupyWithoutEnoughStockOfThatLotFailsAndReservesNoOrderOfTheBatch() {
        String lots = """
                { id: 90, material: { id: 7 }, warehouse: { id: 8 }, lot: "L1", baseqty: 10, reserveqty: 4 },
                { id: 91, material: { id: 7 }, warehouse: { id: 8 }, lot: "L2", baseqty: 50, reserveqty: 0 }""";
        // L1 has 10 - 4 = 6 free, so asking 7 of L1 fails even though L2 has 50. Without a lot, 60
        // exceeds both L2's 50 and the total free of 56.
        String[] deliveries = {"deliversaleqty: 2, deliverybaseunitqty: 7, deliverylotnum: 'L1'",
                "deliversaleqty: 2, deliverybaseunitqty: 60"};
        for (String d : deliveries) {
            JSONObject result = run(reserve("Occupancy", lots, order(1, d), "1"));
            assertFalse(result.getBooleanValue("success"), d);
            assertEquals(List.of("单据S1商品明细第1行库存不足，不能预留"), messages(result));
            assertNum("4", bill(result, "im_invbalance", 90).get("reserveqty"));
            assertNum("0", bill(result, "im_invbalance", 91).get("reserveqty"));
            assertFalse(delivery(result, 1).getBooleanValue("deliveryisreserve"));
        }

        // the first order fits, the second does not: neither stays reserved
        JSONObject batch = run(reserve("Occupancy", STOCK.formatted(4), order(1, "deliversaleqty: 1, deliverybaseunitqty: 3") + ","
                + order(2, "deliversaleqty: 5, deliverybaseunitqty: 60"), "1, 2"));
        // Order 1 would fit (4 + 3 = 7 of 10), but order 2 wants 60; the balance stays at 4 and
        // order 1 is not flagged.
        assertFailed(batch);
        assertEquals(List.of("单据S2商品明细第1行库存不足，不能预留"), messages(batch));
        assertNum("4", bill(batch, "im_invbalance", 90).get("reserveqty"));
        assertFalse(delivery(batch, 1).getBooleanValue("deliveryisreserve"));
    }

    @Test
    void reserveReleaseCancelledLeavesTheStoreAsBefore() {
        // The balance holds 6 reserved. Order 1 reserved 6 base units and order 2 reserved 7.
        JSONObject result = run(reserve("Release", STOCK.formatted(6),
                order(1, "deliveryisreserve: true, deliveryreserveqty: 2, deliveryreservebaseqty: 6") + ","
                        + order(2, "deliveryisreserve: true, deliveryreserveqty: 1, deliveryreservebaseqty: 7"), "1, 2"));

        // Order 2's reserve cannot be found, and its failure also undoes order 1's release: the
        // balance stays at 6 and order 1 keeps its flag and 6 base units.
        assertFailed(result);
        assertEquals(List.of("单据S2商品明细第1行找不到预留的库存"), messages(result));
        assertNum("6", bill(result, "im_invbalance", 90).get("reserveqty"));
        assertTrue(delivery(result, 1).getBooleanValue("deliveryisreserve"));
        assertNum("6", delivery(result, 1).get("deliveryreservebaseqty"));
    }
}
