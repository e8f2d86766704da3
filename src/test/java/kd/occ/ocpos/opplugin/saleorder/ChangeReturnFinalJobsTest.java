/*
 * Drives the change, return and final sale order operation plugins end to end through
 * Scenarios.run, seeding bills as JSON and asserting on the bills the run leaves behind. Each test
 * builds a data document, names a plugin class in the saleorder package, an entity, an operation
 * and the bill ids, then reads the outcome with the bill, bills, row and messages helpers. The
 * unsubmit tests chain off a submit result through runOn, so the second operation starts from the
 * quantities the first one wrote. Most assertions inspect source order 10, which returnData seeds
 * with a single goods row and a single delivery row.
 */
package kd.occ.ocpos.opplugin.saleorder;

import static kd.occ.ocpos.opplugin.saleorder.Scenarios.bill;
import static kd.occ.ocpos.opplugin.saleorder.Scenarios.bills;
import static kd.occ.ocpos.opplugin.saleorder.Scenarios.messages;
import static kd.occ.ocpos.opplugin.saleorder.Scenarios.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * Change and return submit / unsubmit / audit, final audit, their delivery-status checks, and the
 * per-bill loops that go on with the next bill, run through the start.
 */
class ChangeReturnFinalJobsTest {

    /**
     * Prefix joined to the short plugin names to form fully qualified class names in the run
     * document.
     */
    private static final String PKG = "kd.occ.ocpos.opplugin.saleorder.";

    private static final String CHANGE = "ocpos_salechange";

    private static final String RETURN = "ocpos_saleorder_return";

    /**
     * Source sale order entity whose rows the change, return and final operations write back into.
     */
    private static final String ORDER = "ocpos_saleorder";

    /**
     * The document is assembled by text substitution: data is embedded raw and ids is a JSON array
     * literal such as "[1, 2]", so both must already be valid JSON.
     */
    private static JSONObject run(String data, String plugin, String entity, String operation, String ids) {
        return Scenarios.run("""
                { "data": %s,
                  "run": { "kind": "operation", "plugin": "%s", "entity": "%s", "operation": "%s", "ids": %s } }"""
                .formatted(data, PKG + plugin, entity, operation, ids));
    }

    /** Runs the next operation on the store another run left behind. */
    private static JSONObject runOn(JSONObject previous, String plugin, String entity, String operation, String ids) {
        // Serialises the earlier result's store back into data, so a following unsubmit starts
        // from the quantities and statuses that submit wrote.
        return run(previous.getJSONObject("store").toJSONString(), plugin, entity, operation, ids);
    }

    /**
     * Source order 10: goods row 101 (returned gifts {@code retGift}) with delivery row 1011
     * (returned {@code retQty}, delivery status {@code status}); and one change or return bill 1
     * returning 2 of it as a gift row, the status it saw being 1.
     */
    private static String returnData(String entity, String billFields, int retGift, int retQty, int status) {
        // Format order matters: retGift, retQty and status fill source order 10, then entity and
        // billFields fill bill 1. A non-empty billFields must end with a comma, because it is
        // spliced directly in front of goodsentryentity.
        return """
                { "ocpos_saleorder": [ { "id": 10, "goodsentryentity": [ { "id": 101, "retgiftqty": %d,
                      "salesorderdelivery": [ { "id": 1011, "returnqty": %d, "deliverystatus": { "id": %d } } ] } ] } ],
                  "%s": [ { "id": 1, "sourcebillid": 10, %s "goodsentryentity": [
                      { "id": 11, "saleoption": "0", "ispresent": true, "entrysrcbillid": 10, "srcbillentryid": 101, "saleqty": 2,
                        "salesorderdelivery": [ { "id": 111, "srcdeliveryentryid": 1011, "deliversaleqty": 2, "srcdeliverystatus": { "id": 1 } } ] } ] } ] }"""
                .formatted(retGift, retQty, status, entity, billFields);
    }

    /**
     * Walks by index to the first goods row and its first delivery row; seeding another row ahead
     * of them would shift what every caller checks.
     */
    private static JSONObject delivery(JSONObject result, long orderId) {
        return row(row(bill(result, ORDER, orderId), "goodsentryentity", 0), "salesorderdelivery", 0);
    }

    /**
     * Compares with compareTo rather than equals, so a scale difference such as 3 against 3.00
     * still passes; a missing field fails with the field name in the message.
     */
    private static void assertQty(String expected, JSONObject row, String field) {
        BigDecimal actual = row.getBigDecimal(field);
        assertTrue(actual != null && new BigDecimal(expected).compareTo(actual) == 0,
                field + ": expected " + expected + " but was " + actual);
    }

    private static void assertSuccess(JSONObject result) {
        // The run's messages become the failure text, so a refused run shows why it failed.
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
    }

    private static void assertRefused(JSONObject result) {
        // A refusal must fail the run and also carry the source-delivery-status message, so a
        // failure for any other reason does not pass as a refusal.
        assertFalse(result.getBooleanValue("success"));
        assertTrue(messages(result).stream().anyMatch(m -> m.contains("源单发货状态已变更")), messages(result).toString());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void changeSubmitAddsReturnedQtyAndGiftsToSource() {
        // Worked numbers: the source starts with returnqty 1 and retgiftqty 1, and the bill
        // returns 2 as a gift, so submit leaves both fields at 3 and moves the change bill to
        // status B.
        JSONObject result = run(returnData(CHANGE, "", 1, 1, 1), "SaleChangeSubmit", CHANGE, "submit", "[1]");
        assertSuccess(result);
        assertQty("3", delivery(result, 10), "returnqty");
        assertQty("3", row(bill(result, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
        assertEquals("B", bill(result, CHANGE, 1).getString("billstatus"));
    }

    @Test
    void changeUnsubmitTakesBackWhatSubmitAdded() {
        JSONObject submitted = run(returnData(CHANGE, "", 1, 1, 1), "SaleChangeSubmit", CHANGE, "submit", "[1]");
        // Unsubmit subtracts the same 2, bringing both fields from 3 back to 1 and the bill status
        // back to A.
        JSONObject result = runOn(submitted, "SaleChangeUnSubmit", CHANGE, "unsubmit", "[1]");
        assertSuccess(result);
        assertQty("1", delivery(result, 10), "returnqty");
        assertQty("1", row(bill(result, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
        assertEquals("A", bill(result, CHANGE, 1).getString("billstatus"));
    }

    @Test
    void changeAuditWritesBackSourceStatusMarksInitialSendRowsReturnedAndVoidsWarranties() {
        // Order 20 is the initial bill named by initialbillid; its gift, ticket and point rows,
        // tied to goods seq 1, line up with srcseq 1 of the change row. Warranty 901 points at an
        // unrelated delivery row, so only the warranty on delivery row 1011 should be voided.
        JSONObject result = run("""
                { "ocpos_saleorder": [
                    { "id": 10, "goodsentryentity": [ { "id": 101, "salesorderdelivery": [ { "id": 1011, "deliverystatus": { "id": 1 } } ] } ] },
                    { "id": 20, "goodsendentity": [ { "seq": 1, "sendgoodsseq": 1, "giftrettype": "0" } ],
                      "ticketsendentity": [ { "seq": 1, "goodsseq": 1, "ticketrettype": "0" } ],
                      "sendintegralentity": [ { "seq": 1, "insgoodsseq": 1, "pointrettype": "0" } ] } ],
                  "ocpos_electwarranty": [ { "id": 900, "deliveryentryid": 1011, "status": "A" }, { "id": 901, "deliveryentryid": 9999, "status": "A" } ],
                  "ocpos_salechange": [ { "id": 1, "sourcebillid": 10, "initialbillid": 20, "changeitemtype": "0", "goodsentryentity": [
                      { "id": 11, "saleoption": "0", "srcseq": 1, "entrysrcbillid": 10, "salesorderdelivery": [
                          { "id": 111, "srcdeliveryentryid": 1011, "srcdeliverystatus": { "id": 1 }, "wbsrcdeliverstatus": { "id": 5 } } ] } ] } ] }""",
                "SaleChangeAudit", CHANGE, "audit", "[1]");
        assertSuccess(result);
        // The written status is the change delivery row's wbsrcdeliverstatus id 5, replacing the 1
        // the source held.
        assertEquals(5, delivery(result, 10).getJSONObject("deliverystatus").getLongValue("id"));
        JSONObject initial = bill(result, ORDER, 20);
        // Each linked row on the initial order moves from return type 0 to 3.
        assertEquals("3", row(initial, "goodsendentity", 0).getString("giftrettype"));
        assertEquals("3", row(initial, "ticketsendentity", 0).getString("ticketrettype"));
        assertEquals("3", row(initial, "sendintegralentity", 0).getString("pointrettype"));
        // Warranty 900 on the returned delivery row moves from A to B, while 901 on the unrelated
        // row keeps A.
        assertEquals("B", bill(result, "ocpos_electwarranty", 900).getString("status"));
        assertEquals("A", bill(result, "ocpos_electwarranty", 901).getString("status"));
    }

    @Test
    void returnSubmitAddsReturnedQtyAndGiftsToSource() {
        // The return bill carries biztype B, which still gets the full write-back; biztypes D and
        // E are covered in the write-back rule tests.
        JSONObject result = run(returnData(RETURN, "\"biztype\": \"B\",", 1, 1, 1), "SaleReturnSubmit", RETURN, "submit", "[1]");
        assertSuccess(result);
        assertQty("3", delivery(result, 10), "returnqty");
        assertQty("3", row(bill(result, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
        assertEquals("B", bill(result, RETURN, 1).getString("billstatus"));
    }

    @Test
    void returnUnsubmitTakesBackWhatSubmitAdded() {
        JSONObject submitted = run(returnData(RETURN, "\"biztype\": \"B\",", 1, 1, 1), "SaleReturnSubmit", RETURN, "submit", "[1]");
        JSONObject result = runOn(submitted, "SaleReturnUnSubmit", RETURN, "unsubmit", "[1]");
        assertSuccess(result);
        assertQty("1", delivery(result, 10), "returnqty");
        assertQty("1", row(bill(result, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
        assertEquals("A", bill(result, RETURN, 1).getString("billstatus"));
    }

    @Test
    void returnAuditWritesBackStatusTicketsPointsGiftCloseAndVoidsWarranties() {
        // Here the gift send rows sit on source order 10, while the ticket and point rows sit on
        // initial order 20. Warranties are matched by goods row id 101, not by delivery row id as
        // in the change audit.
        JSONObject result = run("""
                { "ocpos_saleorder": [
                    { "id": 10, "goodsentryentity": [ { "id": 101, "salesorderdelivery": [ { "id": 1011, "deliverystatus": { "id": 1 } } ] } ],
                      "goodsendentity": [ { "id": 102, "sendgoodsseq": 1 }, { "id": 103, "sendgoodsseq": 2 } ] },
                    { "id": 20, "ticketsendentity": [ { "seq": 1, "goodsseq": 1, "ticketrettype": "0" } ],
                      "sendintegralentity": [ { "seq": 1, "insgoodsseq": 1, "pointrettype": "0" } ] } ],
                  "ocpos_electwarranty": [ { "id": 900, "goodsentryid": 101, "status": "A" }, { "id": 901, "goodsentryid": 999, "status": "A" } ],
                  "ocpos_saleorder_return": [ { "id": 1, "sourcebillid": 10, "initialbillid": 20, "orderstatus": "B", "goodsentryentity": [
                      { "id": 11, "srcseq": 1, "entrysrcbillid": 10, "srcbillentryid": 101, "salesorderdelivery": [
                          { "id": 111, "srcdeliveryentryid": 1011, "srcdeliverystatus": { "id": 1 }, "wbsrcdeliverstatus": { "id": 5 },
                            "signstatus": "D" } ] } ] } ] }""",
                "SaleReturnAudit", RETURN, "audit", "[1]");
        assertSuccess(result);
        // The return's own orderstatus moves from B to D on audit.
        assertEquals("D", bill(result, RETURN, 1).getString("orderstatus"));
        JSONObject source = bill(result, ORDER, 10);
        assertEquals(5, delivery(result, 10).getJSONObject("deliverystatus").getLongValue("id"));
        // Only the send row with sendgoodsseq 1, matching the return row's srcseq 1, is closed;
        // the seq 2 row gets no close status at all.
        assertEquals("B", row(source, "goodsendentity", 0).getString("giftclosestatus"));
        assertNull(row(source, "goodsendentity", 1).getString("giftclosestatus"));
        JSONObject initial = bill(result, ORDER, 20);
        assertEquals("3", row(initial, "ticketsendentity", 0).getString("ticketrettype"));
        assertEquals("3", row(initial, "sendintegralentity", 0).getString("pointrettype"));
        assertEquals("B", bill(result, "ocpos_electwarranty", 900).getString("status"));
        assertEquals("A", bill(result, "ocpos_electwarranty", 901).getString("status"));
    }

    @Test
    void finalAuditFullyPaidWritesOrderStatusAndPushesDeliveryOrderToAuditedOutbound() {
        // Order 10 links through lastbillid 30 to retail bill 30, whose two delivery rows both
        // name delivery order 40. The final bill row pays exactly its receivable of 100.00 and
        // uses bill type 9.
        JSONObject result = run("""
                { "ocpos_saleorder": [ { "id": 10, "orderstatus": "B", "goodsentryentity": [ { "id": 101, "isbook": false, "lastbillid": 30,
                      "salesorderdelivery": [ { "id": 1011, "signstatus": "D" } ] } ] } ],
                  "ocococ_retailbill": [ { "id": 30, "entryentity": [ { "id": 301, "ribilldelivery": [ { "lastbillid": 40 }, { "lastbillid": 40 } ] } ] } ],
                  "ocococ_deliveryorder": [ { "id": 40, "billno": "DO40", "customer": { "id": 7 } } ],
                  "ocpos_saleorder_final": [ { "id": 1, "basebilltype": { "id": 9 }, "sourcebillid": 10, "goodsentryentity": [
                      { "id": 11, "entrysrcbillid": 10, "srcbillentryid": 101, "linereceivableamount": 100.00, "finalpayment": 100.00 } ] } ] }""",
                "SaleFinalAudit", "ocpos_saleorder_final", "audit", "[1]");
        assertSuccess(result);
        assertEquals("D", bill(result, ORDER, 10).getString("orderstatus"));
        List<JSONObject> outbound = bills(result, "im_saloutbill");
        // Two retail delivery rows naming the same order 40 still yield a single outbound bill in
        // status C.
        assertEquals(1, outbound.size());
        assertEquals("C", outbound.get(0).getString("billstatus"));
        assertEquals(7, outbound.get(0).getJSONObject("customer").getLongValue("id"));
        // The result's links record the push from delivery order 40 to the new outbound bill's id.
        JSONObject link = result.getJSONArray("links").getJSONObject(0);
        assertEquals("ocococ_deliveryorder", link.getString("source"));
        assertEquals(40, link.getLongValue("sourceId"));
        assertEquals(outbound.get(0).getLongValue("id"), link.getLongValue("targetId"));
    }

    // ---------------------------------------------------------------- delivery-status checks

    @Test
    void submitChecksRefuseChangedSourceDeliveryStatusAndSkipChangeSources() {
        // Runs the same checks for change and return submit. Status 2 on the source differs from
        // the srcdeliverystatus 1 the bill recorded.
        for (String[] job : new String[][] { { CHANGE, "SaleChangeSubmit" }, { RETURN, "SaleReturnSubmit" } }) {
            JSONObject refused = run(returnData(job[0], "", 0, 1, 2), job[1], job[0], "submit", "[1]");
            assertRefused(refused);
            // A refused bill writes nothing back: returnqty stays 1, retgiftqty stays 0, and the
            // bill is given no status.
            assertQty("1", delivery(refused, 10), "returnqty");
            assertQty("0", row(bill(refused, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
            assertNull(bill(refused, job[0], 1).getString("billstatus"), job[1]);

            // srcbillbiztype H exempts the bill from the check, so the same mismatch submits and
            // the bill reaches B.
            JSONObject fromChange = run(returnData(job[0], "\"srcbillbiztype\": \"H\",", 0, 1, 2), job[1], job[0], "submit", "[1]");
            assertSuccess(fromChange);
            assertEquals("B", bill(fromChange, job[0], 1).getString("billstatus"), job[1]);
        }
    }

    @Test
    void auditChecksRefuseChangedSourceDeliveryStatusAndSkipChangeSources() {
        for (String[] job : new String[][] { { CHANGE, "SaleChangeAudit" }, { RETURN, "SaleReturnAudit" } }) {
            // Uses the same status mismatch with zero returned quantities, because audit refuses
            // on the status alone.
            JSONObject refused = run(returnData(job[0], "", 0, 0, 2), job[1], job[0], "audit", "[1]");
            assertRefused(refused);
            assertNull(bill(refused, job[0], 1).getString("billstatus"), job[1]);

            JSONObject fromChange = run(returnData(job[0], "\"srcbillbiztype\": \"H\",", 0, 0, 2), job[1], job[0], "audit", "[1]");
            assertSuccess(fromChange);
            // An exempted bill completes the audit and ends in status C.
            assertEquals("C", bill(fromChange, job[0], 1).getString("billstatus"), job[1]);
        }
    }

    // ---------------------------------------------------------------- write-back rules

    @Test
    void changeWriteBacksSkipSoldRowsAndReachEverySourceBothWays() {
        // Row 11 is a return row (saleoption 0) of order 10, row 12 is a sale row (saleoption 1),
        // and row 13 is a return row of another order, 30. The header's sourcebillid is 10, yet
        // each row writes back to its own entrysrcbillid.
        JSONObject submitted = run("""
                { "ocpos_saleorder": [
                    { "id": 10, "goodsentryentity": [ { "id": 101, "salesorderdelivery": [ { "id": 1011, "returnqty": 0 }, { "id": 1012, "returnqty": 0 } ] } ] },
                    { "id": 30, "goodsentryentity": [ { "id": 301, "salesorderdelivery": [ { "id": 3011, "returnqty": 1 } ] } ] } ],
                  "ocpos_salechange": [ { "id": 1, "sourcebillid": 10, "goodsentryentity": [
                      { "id": 11, "saleoption": "0", "entrysrcbillid": 10, "salesorderdelivery": [ { "srcdeliveryentryid": 1011, "deliversaleqty": 2 } ] },
                      { "id": 12, "saleoption": "1", "entrysrcbillid": 10, "salesorderdelivery": [ { "srcdeliveryentryid": 1012, "deliversaleqty": 5 } ] },
                      { "id": 13, "saleoption": "0", "entrysrcbillid": 30, "salesorderdelivery": [ { "srcdeliveryentryid": 3011, "deliversaleqty": 4 } ] } ] } ] }""",
                "SaleChangeSubmit", CHANGE, "submit", "[1]");
        assertSuccess(submitted);
        JSONObject order10 = row(bill(submitted, ORDER, 10), "goodsentryentity", 0);
        // Return rows add their quantity: 0 + 2 = 2 on delivery row 1011 and 1 + 4 = 5 on 3011,
        // while the sale row's 5 never reaches 1012.
        assertQty("2", row(order10, "salesorderdelivery", 0), "returnqty");
        assertQty("0", row(order10, "salesorderdelivery", 1), "returnqty");
        assertQty("5", delivery(submitted, 30), "returnqty");

        JSONObject unsubmitted = runOn(submitted, "SaleChangeUnSubmit", CHANGE, "unsubmit", "[1]");
        assertSuccess(unsubmitted);
        order10 = row(bill(unsubmitted, ORDER, 10), "goodsentryentity", 0);
        // Unsubmit reverses the same rows: 2 - 2 = 0 and 5 - 4 = 1, with 1012 still untouched.
        assertQty("0", row(order10, "salesorderdelivery", 0), "returnqty");
        assertQty("0", row(order10, "salesorderdelivery", 1), "returnqty");
        assertQty("1", delivery(unsubmitted, 30), "returnqty");
    }

    @Test
    void returnSubmitSkipsGiftsOfNoSourceAndRedRushReturnsAndQtyOfChangeSourcedReturns() {
        // For biztypes D and E the returned gift is not added, so retgiftqty stays 1, while
        // returnqty still rises by 2 to 3.
        for (String bizType : new String[] { "D", "E" }) {
            JSONObject result = run(returnData(RETURN, "\"biztype\": \"%s\",".formatted(bizType), 1, 1, 1),
                    "SaleReturnSubmit", RETURN, "submit", "[1]");
            assertSuccess(result);
            assertQty("1", row(bill(result, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
            assertQty("3", delivery(result, 10), "returnqty");
        }
        // A lowercase h is treated like a change source here: gifts rise to 3, but returnqty stays
        // at 1.
        JSONObject fromChange = run(returnData(RETURN, "\"biztype\": \"B\", \"srcbillbiztype\": \"h\",", 1, 1, 1),
                "SaleReturnSubmit", RETURN, "submit", "[1]");
        assertSuccess(fromChange);
        assertQty("3", row(bill(fromChange, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
        assertQty("1", delivery(fromChange, 10), "returnqty");

        // Unsubmit takes back only what submit added, so retgiftqty drops from 3 to 1 and
        // returnqty stays 1.
        JSONObject back = runOn(fromChange, "SaleReturnUnSubmit", RETURN, "unsubmit", "[1]");
        assertSuccess(back);
        assertQty("1", row(bill(back, ORDER, 10), "goodsentryentity", 0), "retgiftqty");
        assertQty("1", delivery(back, 10), "returnqty");
    }

    @Test
    void changeAuditLeavesSoldRowsAndInitialOrderOfItemType1AlonePromoteRowsByType() {
        // changeitemtype is filled in by formatted, with 0 in the first run and 1 in the second.
        // Row 11 is a return row with srcseq 7 and inisrcseq 1; row 12 is a sale row with srcseq
        // 2.
        String data = """
                { "ocpos_saleorder": [
                    { "id": 10, "goodsentryentity": [ { "id": 101, "salesorderdelivery": [
                        { "id": 1011, "deliverystatus": { "id": 1 } }, { "id": 1012, "deliverystatus": { "id": 1 } } ] } ] },
                    { "id": 20, "goodsendentity": [ { "seq": 1, "sendgoodsseq": 1, "giftrettype": "0" }, { "seq": 2, "sendgoodsseq": 2, "giftrettype": "0" } ],
                      "salesorderpromote": [ { "seq": 1, "sendgoodsseq": 1, "promotetype": "0", "promoterettype": "0" },
                                             { "seq": 2, "sendgoodsseq": 1, "promotetype": "1", "promoterettype": "0" } ] } ],
                  "ocpos_electwarranty": [ { "id": 900, "deliveryentryid": 1011, "status": "A" }, { "id": 901, "deliveryentryid": 1012, "status": "A" } ],
                  "ocpos_salechange": [ { "id": 1, "sourcebillid": 10, "initialbillid": 20, "changeitemtype": "%s", "goodsentryentity": [
                      { "id": 11, "saleoption": "0", "inisrcseq": 1, "srcseq": 7, "entrysrcbillid": 10, "salesorderdelivery": [
                          { "srcdeliveryentryid": 1011, "wbsrcdeliverstatus": { "id": 5 } } ] },
                      { "id": 12, "saleoption": "1", "srcseq": 2, "entrysrcbillid": 10, "salesorderdelivery": [
                          { "srcdeliveryentryid": 1012, "wbsrcdeliverstatus": { "id": 6 } } ] } ] } ] }""";
        JSONObject result = run(data.formatted("0"), "SaleChangeAudit", CHANGE, "audit", "[1]");
        assertSuccess(result);
        JSONObject goods = row(bill(result, ORDER, 10), "goodsentryentity", 0);
        // Only the return row's status 5 is written; the sale row's 6 never lands, so delivery row
        // 1012 keeps 1.
        assertEquals(5, row(goods, "salesorderdelivery", 0).getJSONObject("deliverystatus").getLongValue("id"));
        assertEquals(1, row(goods, "salesorderdelivery", 1).getJSONObject("deliverystatus").getLongValue("id"));
        // Only warranty 900 on the return row's delivery row is voided; 901 on the sale row's
        // delivery row keeps A.
        assertEquals("B", bill(result, "ocpos_electwarranty", 900).getString("status"));
        assertEquals("A", bill(result, "ocpos_electwarranty", 901).getString("status"));
        JSONObject initial = bill(result, ORDER, 20);
        // Initial rows are matched through inisrcseq 1, not srcseq 7. Gift row 1 and the type 0
        // promote row move to 3, while the type 1 promote row on the same seq stays 0 and gift row
        // 2 is left alone.
        assertEquals("3", row(initial, "goodsendentity", 0).getString("giftrettype"));
        assertEquals("0", row(initial, "goodsendentity", 1).getString("giftrettype"));
        assertEquals("3", row(initial, "salesorderpromote", 0).getString("promoterettype"));
        assertEquals("0", row(initial, "salesorderpromote", 1).getString("promoterettype"));

        // With changeitemtype 1 the initial order is left untouched, but the source delivery
        // status is still written.
        JSONObject itemType1 = run(data.formatted("1"), "SaleChangeAudit", CHANGE, "audit", "[1]");
        assertSuccess(itemType1);
        assertEquals("0", row(bill(itemType1, ORDER, 20), "goodsendentity", 0).getString("giftrettype"));
        assertEquals("0", row(bill(itemType1, ORDER, 20), "salesorderpromote", 0).getString("promoterettype"));
        assertEquals(5, delivery(itemType1, 10).getJSONObject("deliverystatus").getLongValue("id"));
    }

    @Test
    void returnAuditGiftRowsAddReturnedGiftsAndOnlyNonGiftReturnsCloseUnbookedGifts() {
        // Source send row 1 starts with retsendqty 1 and retsendamount 2.00; send row 2 is empty.
        // The %s receives the return's goods rows.
        String data = """
                { "ocpos_saleorder": [ { "id": 10, "goodsentryentity": [ { "id": 101 } ],
                      "goodsendentity": [ { "sendgoodsseq": 1, "retsendqty": 1, "retsendamount": 2.00 }, { "sendgoodsseq": 2 } ] } ],
                  "ocpos_saleorder_return": [ { "id": 1, "sourcebillid": 10, "goodsentryentity": [ %s ] } ] }""";
        String gift = """
                { "srcseq": 1, "ispresent": true, "saleqty": 3, "adretgiftdiscamount": 4.50, "entrysrcbillid": 10,
                  "salesorderdelivery": [ { "srcdeliveryentryid": 1011 } ] }""";
        JSONObject giftOnly = run(data.formatted(gift), "SaleReturnAudit", RETURN, "audit", "[1]");
        assertSuccess(giftOnly);
        JSONObject send = row(bill(giftOnly, ORDER, 10), "goodsendentity", 0);
        // The gift row adds saleqty 3 to 1, giving 4, and adds adretgiftdiscamount 4.50 to 2.00,
        // giving 6.50. Nothing is closed, because the bill returns only a gift row.
        assertQty("4", send, "retsendqty");
        assertQty("6.50", send, "retsendamount");
        assertNull(send.getString("giftclosestatus"));

        // The first row is a non-gift, unbooked row on seq 1; the second is booked and on seq 2.
        String goods = """
                { "srcseq": 1, "entrysrcbillid": 10, "salesorderdelivery": [ { "srcdeliveryentryid": 1011 } ] },
                { "srcseq": 2, "isbook": true, "entrysrcbillid": 10, "salesorderdelivery": [ { "srcdeliveryentryid": 1011 } ] }""";
        JSONObject withGoods = run(data.formatted(goods), "SaleReturnAudit", RETURN, "audit", "[1]");
        assertSuccess(withGoods);
        JSONObject source = bill(withGoods, ORDER, 10);
        // Only the unbooked non-gift row closes its gift row, and retsendqty stays 1 because no
        // gift row was returned.
        assertEquals("B", row(source, "goodsendentity", 0).getString("giftclosestatus"));
        assertNull(row(source, "goodsendentity", 1).getString("giftclosestatus"));
        assertQty("1", row(source, "goodsendentity", 0), "retsendqty");
    }

    @Test
    void finalAuditUnderpaidRowSkipsItsSourceAndCancelsPushOtherBillTypesDoNothing() {
        // The first final row overpays its source row (120 against 100); the second underpays
        // (99.99 against 100). The bill type id is filled in by formatted.
        String data = """
                { "ocpos_saleorder": [
                    { "id": 10, "orderstatus": "B", "goodsentryentity": [ { "id": 101, "lastbillid": 30, "salesorderdelivery": [ { "signstatus": "D" } ] } ] },
                    { "id": 11, "orderstatus": "B", "goodsentryentity": [ { "id": 111, "lastbillid": 30, "salesorderdelivery": [ { "signstatus": "D" } ] } ] } ],
                  "ocococ_retailbill": [ { "id": 30, "entryentity": [ { "ribilldelivery": [ { "lastbillid": 40 } ] } ] } ],
                  "ocococ_deliveryorder": [ { "id": 40 } ],
                  "ocpos_saleorder_final": [ { "id": 1, "basebilltype": { "id": %d }, "sourcebillid": 10, "goodsentryentity": [
                      { "entrysrcbillid": 10, "srcbillentryid": 101, "linereceivableamount": 100.00, "finalpayment": 120.00 },
                      { "entrysrcbillid": 11, "srcbillentryid": 111, "linereceivableamount": 100.00, "finalpayment": 99.99 } ] } ] }""";
        JSONObject result = run(data.formatted(9), "SaleFinalAudit", "ocpos_saleorder_final", "audit", "[1]");
        assertSuccess(result);
        // Order 10 is fully paid and moves to D, and order 11 stays B; because one row is
        // underpaid, no outbound bill is pushed at all.
        assertEquals("D", bill(result, ORDER, 10).getString("orderstatus"));
        assertEquals("B", bill(result, ORDER, 11).getString("orderstatus"));
        assertTrue(bills(result, "im_saloutbill").isEmpty());

        // With bill type 1 instead of 9, the audit succeeds but leaves order 10 at B.
        JSONObject retail = run(data.formatted(1), "SaleFinalAudit", "ocpos_saleorder_final", "audit", "[1]");
        assertSuccess(retail);
        assertEquals("B", bill(retail, ORDER, 10).getString("orderstatus"));
    }

    // ---------------------------------------------------------------- loops go on with the next bill

    @Test
    void changeAuditGoesOnAfterBillWithoutSource() {
        // Bill 1 has no sourcebillid and no delivery rows; the loop must move on so that bill 2's
        // status write-back and warranty voiding still happen.
        JSONObject result = run("""
                { "ocpos_saleorder": [ { "id": 10, "goodsentryentity": [ { "id": 101, "salesorderdelivery": [ { "id": 1011, "deliverystatus": { "id": 1 } } ] } ] } ],
                  "ocpos_electwarranty": [ { "id": 900, "deliveryentryid": 1011, "status": "A" } ],
                  "ocpos_salechange": [ { "id": 1, "goodsentryentity": [ { "id": 11, "saleoption": "0" } ] },
                    { "id": 2, "sourcebillid": 10, "goodsentryentity": [ { "id": 21, "saleoption": "0", "entrysrcbillid": 10,
                        "salesorderdelivery": [ { "srcdeliveryentryid": 1011, "wbsrcdeliverstatus": { "id": 5 } } ] } ] } ] }""",
                "SaleChangeAudit", CHANGE, "audit", "[1, 2]");
        assertSuccess(result);
        assertEquals(5, delivery(result, 10).getJSONObject("deliverystatus").getLongValue("id"));
        assertEquals("B", bill(result, "ocpos_electwarranty", 900).getString("status"));
    }

    @Test
    void finalAuditGoesOnAfterSourceOrderWithoutGoodsRows() {
        // Order 10 has no goods rows, so the row pointing at 109 finds nothing to close; order 11
        // is still processed and reaches D.
        JSONObject result = run("""
                { "ocpos_saleorder": [ { "id": 10, "orderstatus": "B" },
                    { "id": 11, "orderstatus": "B", "goodsentryentity": [ { "id": 111, "salesorderdelivery": [ { "signstatus": "D" } ] } ] } ],
                  "ocpos_saleorder_final": [ { "id": 1, "basebilltype": { "id": 9 }, "sourcebillid": 10, "goodsentryentity": [
                      { "entrysrcbillid": 10, "srcbillentryid": 109, "linereceivableamount": 50.00, "finalpayment": 50.00 },
                      { "entrysrcbillid": 11, "srcbillentryid": 111, "linereceivableamount": 100.00, "finalpayment": 100.00 } ] } ] }""",
                "SaleFinalAudit", "ocpos_saleorder_final", "audit", "[1]");
        assertSuccess(result);
        assertEquals("B", bill(result, ORDER, 10).getString("orderstatus"));
        assertEquals("D", bill(result, ORDER, 11).getString("orderstatus"));
    }

    @Test
    void creditAdjustAuditGoesOnAfterBillWithoutRows() {
        // Calls Scenarios.run directly, because the credit adjust plugin sits in a sub-package
        // that PKG does not cover.
        JSONObject result = Scenarios.run("""
                { "data": {
                    "ocpos_saleorder": [ { "id": 50, "finentity": [ { "id": 501, "receivabledate": "2020-01-01", "iscreditcheck": true,
                        "notsettleamount": 200.00, "creditaccountid": { "id": 70 } } ] } ],
                    "ocdbd_credit_accountinfo": [ { "id": 70, "overdueamount": 500.00, "overduetimes": 3, "overduedays": 9 } ],
                    "ocpos_creditadjust": [ { "id": 1 }, { "id": 2, "entryentity": [ { "finentryid": 501, "newreceivabledate": "2099-01-01" } ] } ] },
                  "run": { "kind": "operation", "plugin": "kd.occ.ocpos.opplugin.saleorder.creditadjust.Audit",
                           "entity": "ocpos_creditadjust", "operation": "audit", "ids": [1, 2] } }""");
        assertSuccess(result);
        // Adjustment 1 has no entry rows and is skipped. Adjustment 2 moves fin row 501's
        // receivable date to its new date and clears the row's credit check flag.
        JSONObject fin = row(bill(result, ORDER, 50), "finentity", 0);
        assertEquals("2099-01-01", fin.getString("receivabledate"));
        assertFalse(fin.getBooleanValue("iscreditcheck"));
        JSONObject account = bill(result, "ocdbd_credit_accountinfo", 70);
        // Taking the row off the account lowers the overdue amount 500 - 200 = 300 and the overdue
        // count 3 - 1 = 2, and resets overdue days to 0.
        assertQty("300", account, "overdueamount");
        assertEquals(2, account.getIntValue("overduetimes"));
        assertEquals(0, account.getIntValue("overduedays"));
    }
}
