/*
 * Exercises the sale order, return, change and final bill plugins end to end through
 * Scenarios.run: save, submit, unsubmit, audit, settle, store pick-up and receipt printing. Each
 * scenario is a JSON text block in which single quotes stand for double quotes. Saves pass new
 * bills through the bills array, while existing records sit in data. Outcomes are read back as
 * messages, the bill numbers that survive, and field values. The builders goods, cvtSale,
 * auditData, giftBill, stockRow and creditData fix the seed shapes that the assertions count on.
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

/** Sale order jobs run through the start; scenario strings may use ' for ". */
class SaleOrderJobsTest {

    private static final String PKG = "kd.occ.ocpos.opplugin.saleorder.";

    /**
     * Links are passed as a JSON array of source and target records; settle tests use them to tell
     * a change bill which downstream bills exist.
     */
    private static JSONObject run(String data, String links, String plugin, String entity, String operation,
                                  String ids, String bills) {
        // The replace runs after formatting, so single quotes in data, links and bills all become
        // double quotes; a literal apostrophe in any value would break the JSON.
        return Scenarios.run("""
            {"data":%s, "links":%s,
              "run":{"kind":"operation", "plugin":"%s", "entity":"%s", "operation":"%s", "ids":%s, "bills":%s}}"""
            .formatted(data, links, PKG + plugin, entity, operation, ids, bills).replace('\'', '"'));
    }

    private static JSONObject save(String entity, String data, String bills) {
        // Save passes no ids; the bills to save arrive through bills, and no links are given.
        return run(data, "[]", "SaleSaveOp", entity, "save", "[]", bills);
    }

    /** A goods row with one delivery row of the same quantity, inventory org and stock set. */
    private static String goods(int seq, int qty, String rowFields, String deliveryFields) {
        // qty is used twice, as saleqty and as the delivery row's deliversaleqty, so the two
        // always agree. rowFields and deliveryFields must each end with a comma when non-empty.
        return """
            {"seq":%d, "saleqty":%d, %s "salesorderdelivery":[{ %s "inventoryorgid":{"id":601}, "erpstockid":{"id":401}, "deliversaleqty":%d}]}"""
            .formatted(seq, qty, rowFields, deliveryFields, qty);
    }

    /**
     * compareTo ignores scale, so an expected "800" matches a stored 800.00.
     */
    private static void assertAmount(String expected, JSONObject object, String field) {
        BigDecimal actual = object.getBigDecimal(field);
        assertEquals(0, new BigDecimal(expected).compareTo(actual), field + " " + actual);
    }

    /** The first delivery row of the first goods row. */
    private static JSONObject delivery(JSONObject bill) {
        return row(row(bill, "goodsentryentity", 0), "salesorderdelivery", 0);
    }

    private static List<String> billNos(JSONObject result, String entity) {
        // Lists the bill numbers of one entity after a run; refused bills are absent, which is how
        // the save tests see which bills went through.
        return bills(result, entity).stream().map(b -> b.getString("billno")).toList();
    }

    // --- jobs

    @Test
    void saleOrderSaveSetsMergeFlagReturnableQtySendFlagsAndDeliveryBillId() {
        // mustretqty is seeded at 9 to show that save overwrites it with the goods quantity 3. A
        // ticket send row turns iscouponsend from false to true, and the missing point send row
        // turns isintegralsend from true to false.
        JSONObject result = save("ocpos_saleorder", "{}", """
            [{"billno":"SO-1", "iscouponsend":false, "isintegralsend":true,
                "goodsentryentity":[%s], "ticketsendentity":[{"goodsseq":1}]}]"""
            .formatted(goods(1, 3, "'mustretqty':9,", "")));
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        JSONObject order = bills(result, "ocpos_saleorder").get(0);
        // A single unbooked goods row gives merge flag 1.
        assertEquals("1", order.getString("ismergebill"));
        assertTrue(order.getBooleanValue("iscouponsend"));
        assertFalse(order.getBooleanValue("isintegralsend"));
        JSONObject goods = row(order, "goodsentryentity", 0);
        assertAmount("3", goods, "mustretqty");
        // The delivery row's billid is the saved order's own id.
        assertEquals(order.getLongValue("id"), row(goods, "salesorderdelivery", 0).getLongValue("billid"));
    }

    @Test
    void returnSaveSetsOrderStatusEAndStockStatusFromStoreParameter() {
        // The parameter row for store 501 under org 601 supplies stock status 701, which lands on
        // the return's goods row.
        JSONObject result = save("ocpos_saleorder_return", """
            {"ocpos_store_sysparam":[{"branch":{"id":501}, "org":{"id":601}, "invstatus":{"id":701}}],
              "bd_invstatus":[{"id":701, "number":"110"}]}""", """
            [{"billno":"RT-1", "bizorgid":{"id":601}, "salebranchid":{"id":501}, "orderstatus":"A",
                "goodsentryentity":[{"seq":1, "saleqty":-1, "isbook":true}]}]""");
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        JSONObject ret = bills(result, "ocpos_saleorder_return").get(0);
        // Return save sets orderstatus E whatever was sent (A here); the single booked row gives
        // merge flag 0.
        assertEquals("E", ret.getString("orderstatus"));
        assertEquals("0", ret.getString("ismergebill"));
        JSONObject goods = row(ret, "goodsentryentity", 0);
        assertEquals(701L, goods.getJSONObject("channelstockstatusid").getLongValue("id"));
        assertFalse(goods.containsKey("mustretqty"));
    }

    @Test
    void changeSaveNeedsSaleAndReturnRowsUnlessOrderSourceDOrE() {
        // CH-1 has a sale row and a return row and passes; CH-2 has only a sale row; CH-3 has
        // ordersource E and is exempt. CH-4's sale row of 2 has a delivery of only 1, and its
        // return row has no inventory org or stock.
        JSONObject result = save("ocpos_salechange", "{}", """
            [{"billno":"CH-1", "goodsentryentity":[{"seq":1, "saleoption":"1", "saleqty":1}, {"seq":2, "saleoption":"0", "saleqty":-1}]},
              {"billno":"CH-2", "goodsentryentity":[{"seq":1, "saleoption":"1", "saleqty":1}]},
              {"billno":"CH-3", "ordersource":"E", "goodsentryentity":[{"seq":1, "saleoption":"1", "saleqty":1}]},
              {"billno":"CH-4", "goodsentryentity":[
                  {"seq":1, "saleoption":"1", "saleqty":2, "salesorderdelivery":[{"inventoryorgid":{"id":1}, "erpstockid":{"id":2}, "deliversaleqty":1}]},
                  {"seq":2, "saleoption":"0", "saleqty":-1, "salesorderdelivery":[{"deliversaleqty":-1}]}]}]""");
        assertFalse(result.getBooleanValue("success"));
        // CH-4 produces two messages, one per faulty row, in row order.
        assertEquals(List.of("单据无法保存，商品明细必须有退货行和销售行。", "第1行商品数量与其配送明细数量不一致。",
                "第2行退货行商品库存组织或仓库为空， 请修改。"), messages(result));
        assertEquals(List.of("CH-1", "CH-3"), billNos(result, "ocpos_salechange"));
    }

    @Test
    void finalSaveNeedsGoodsRowsUnlessCreditBillType() {
        // F-1 (type 9) has no goods rows and is refused; F-2 (type 10) saves without rows; F-3
        // (type 9) has a row and saves.
        JSONObject result = save("ocpos_saleorder_final", "{}", """
            [{"billno":"F-1", "basebilltype":{"id":9}},
              {"billno":"F-2", "basebilltype":{"id":10}},
              {"billno":"F-3", "basebilltype":{"id":9}, "goodsentryentity":[{"seq":1, "saleqty":1}]}]""");
        assertEquals(List.of("请维护商品明细。"), messages(result));
        assertEquals(List.of("F-2", "F-3"), billNos(result, "ocpos_saleorder_final"));
    }

    /** Source order 1 (delivery row 111, gift row 12, gift send row for seq 2) and CVTSALE bill 2. */
    private static String cvtSale(String toSaleQty, String giftQty, String retSend, String billFields) {
        // Same seed without extra bills.
        return cvtSale(toSaleQty, giftQty, retSend, billFields, "");
    }

    private static String cvtSale(String toSaleQty, String giftQty, String retSend, String billFields, String moreBills) {
        // Bill 2 converts source order 1: goods row 21 takes 2 from delivery row 111, and gift row
        // 22 takes 1 of gift row 12 with a gift discount of 30. Send row 13 is tied to the gift
        // through sendgoodsseq 2. moreBills is spliced after bill 2 and needs a leading comma.
        return """
            {"ocpos_saleorder":[
                {"id":1, "billno":"SO-1", "billstatus":"C",
                  "goodsentryentity":[{"id":11, "seq":1, "salesorderdelivery":[{"id":111, "tosaleqty":%s}]},
                                        {"id":12, "seq":2, "ispresent":true, "giftqty":%s}],
                  "goodsendentity":[{"id":13, "sendgoodsseq":2, %s}]},
                {"id":2, "billno":"CV-1", "basebilltype":{"id":2}, "sourcebillid":1, %s
                  "goodsentryentity":[
                    {"id":21, "seq":1, "srcseq":1, "entrysrcbillid":1, "srcbillentryid":11, "saleqty":2,
                      "salesorderdelivery":[{"id":211, "srcdeliveryentryid":111, "deliversaleqty":2}]},
                    {"id":22, "seq":2, "srcseq":2, "ispresent":true, "entrysrcbillid":1, "srcbillentryid":12,
                      "saleqty":1, "giftdiscountamount":30.00}]} %s ]}"""
            .formatted(toSaleQty, giftQty, retSend, billFields, moreBills);
    }

    @Test
    void cvtSaleSubmitRaisesSourceToSaleQtyGiftQtyAndReturnedGifts() {
        // Worked numbers: tosaleqty 1 + 2 = 3, giftqty 0 + 1 = 1, retsendqty 0 + 1 = 1,
        // retsendamount 0 + 30 = 30, and bill 2 moves from A to B.
        JSONObject result = run(cvtSale("1", "0", "'retsendqty':0, 'retsendamount':0", "'billstatus':'A',"),
                "[]", "SaleSubmitOp", "ocpos_saleorder", "submit", "[2]", "[]");
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        JSONObject source = bill(result, "ocpos_saleorder", 1);
        assertAmount("3", delivery(source), "tosaleqty");
        assertAmount("1", row(source, "goodsentryentity", 1), "giftqty");
        JSONObject send = row(source, "goodsendentity", 0);
        assertAmount("1", send, "retsendqty");
        assertAmount("30", send, "retsendamount");
        assertEquals("B", bill(result, "ocpos_saleorder", 2).getString("billstatus"));
    }

    @Test
    void cvtSaleUnsubmitTakesSourceQuantitiesBackAndResetsSaleStatus() {
        // Unsubmit reverses the same amounts: 3 - 2 = 1, 1 - 1 = 0, 1 - 1 = 0 and 30 - 30 = 0;
        // billstatus and salestatus both return to A.
        JSONObject result = run(cvtSale("3", "1", "'retsendqty':1, 'retsendamount':30.00",
                        "'billstatus':'B', 'salestatus':'S',"),
                "[]", "SaleUnSubmitOp", "ocpos_saleorder", "unsubmit", "[2]", "[]");
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        JSONObject source = bill(result, "ocpos_saleorder", 1);
        assertAmount("1", delivery(source), "tosaleqty");
        assertAmount("0", row(source, "goodsentryentity", 1), "giftqty");
        JSONObject send = row(source, "goodsendentity", 0);
        assertAmount("0", send, "retsendqty");
        assertAmount("0", send, "retsendamount");
        JSONObject cvt = bill(result, "ocpos_saleorder", 2);
        assertEquals("A", cvt.getString("billstatus"));
        assertEquals("A", cvt.getString("salestatus"));
    }

    private static String auditData(String billType, String notConfirm, String payAmount) {
        // Source 1 has deposit 1000, 300 already paid and saleamount -200. Bill 2's type,
        // notconfirm flag and payment come from the arguments, and its delivery row names serial
        // 901 and delivery status 77.
        return """
            {"bd_snmainfile":[{"id":901, "number":"SN1", "snstatus":"B"}],
              "ocpos_saleorder":[
                {"id":1, "billno":"SO-1", "billstatus":"C", "depositamount":1000.00, "depositpayamount":300.00, "saleamount":-200.00,
                  "goodsentryentity":[{"id":11, "salesorderdelivery":[{"id":111}]}]},
                {"id":2, "billno":"CV-1", "billstatus":"B", "basebilltype":{"id":%s}, "sourcebillid":1, "notconfirm":%s,
                  "depositpayamount":%s, "orderstatus":"B",
                  "goodsentryentity":[{"id":21, "goodsid":{"id":201}, "salesorderdelivery":[
                    {"id":211, "srcdeliveryentryid":111, "snmainfile":{"id":901}, "deliverystatus":{"id":77}, "signstatus":"D"}]}]}]}"""
            .formatted(billType, notConfirm, payAmount);
    }

    @Test
    void auditMarksSerialsAddsWarrantiesAndClosesCoveredSource() {
        JSONObject result = run(auditData("2", "true", "500.00"), "[]", "SaleAuditOp", "ocpos_saleorder", "audit", "[2]", "[]");
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        // The serial moves from B to C on audit.
        assertEquals("C", bills(result, "bd_snmainfile").get(0).getString("snstatus"));
        List<JSONObject> warranties = bills(result, "ocpos_electwarranty");
        assertEquals(1, warranties.size());
        JSONObject warranty = warranties.get(0);
        // The warranty copies the bill's id and number, the goods and delivery row ids, and the
        // serial, and starts in status A.
        assertEquals(2L, warranty.getLongValue("billid"));
        assertEquals("CV-1", warranty.getString("billno"));
        assertEquals(21L, warranty.getLongValue("goodsentryid"));
        assertEquals(211L, warranty.getLongValue("deliveryentryid"));
        assertEquals(901L, warranty.getJSONObject("snmainfile").getLongValue("id"));
        assertEquals("A", warranty.getString("status"));
        // 300 paid + 500 now + |-200| sale amount reaches the 1000 deposit
        JSONObject source = bill(result, "ocpos_saleorder", 1);
        // Only the payment is stored, 300 + 500 = 800; the sale amount counts toward closing but
        // is not added here.
        assertAmount("800", source, "depositpayamount");
        assertEquals("B", source.getString("closestatus"));
        // Delivery status 77 from the bill's delivery row, linked through srcdeliveryentryid 111,
        // is copied onto the source delivery row.
        assertEquals(77L, delivery(source)
                .getJSONObject("deliverystatus").getLongValue("id"));
        JSONObject cvt = bill(result, "ocpos_saleorder", 2);
        assertEquals("C", cvt.getString("billstatus"));
        // The audited bill ends with billstatus C and orderstatus D.
        assertEquals("D", cvt.getString("orderstatus"));
    }

    @Test
    void settleAcceptsSettleableOrderAndChangeWithBothDownstreamBills() {
        // Receivable 100.00 equals the non-gift row's balance, and the gift row is ignored, so
        // settle passes with no messages at all.
        JSONObject order = run("""
            {"ocpos_saleorder":[{"id":1, "billno":"SO-1", "receivableamount":100.00,
                "goodsentryentity":[{"id":11, "balamount":100.00}, {"id":12, "ispresent":true}]}]}""",
                "[]", "SaleSettleOp", "ocpos_saleorder", "settle", "[1]", "[]");
        assertTrue(order.getBooleanValue("success"), messages(order).toString());
        assertEquals(List.of(), messages(order));

        // A change bill with links to both a downstream sale and a downstream return is allowed to
        // settle.
        JSONObject change = run("""
            {"ocpos_salechange":[{"id":1, "billno":"CH-1", "goodsentryentity":[{"id":11}]}]}""", """
            [{"source":"ocpos_salechange", "sourceId":1, "target":"ocpos_saleorder", "targetId":5},
              {"source":"ocpos_salechange", "sourceId":1, "target":"ocpos_saleorder_return", "targetId":6}]""",
                "SaleSettleOp", "ocpos_salechange", "settle", "[1]", "[]");
        assertTrue(change.getBooleanValue("success"), messages(change).toString());
    }

    private static String printData(String saleStatus) {
        // Two parameter rows exist for store 501, and only the org 601 one matches the order's
        // bizorgid; goods row 13 has no goods. This document goes straight to Scenarios.run
        // without the quote replace, so it uses double quotes.
        return """
            {"data":{
                "ocpos_store_sysparam":[{"branch":{"id":501}, "org":{"id":602}, "footer":"其他组织"},
                                          {"branch":{"id":501}, "org":{"id":601}, "footer":"谢谢惠顾"}],
                "ocpos_saleorder":[{"id":1, "billno":"SO-1", "salestatus":"%s", "bizorgid":{"id":601}, "salebranchid":{"id":501},
                  "saler":{"id":801},
                  "goodsentryentity":[{"id":11, "goodsid":{"id":201, "name":"不锈钢保温杯大号"}},
                                        {"id":12, "goodsid":{"id":202, "name":"水杯盖子套"}}, {"id":13}]}]},
              "run":{"kind":"print", "plugin":"%sSaleOrderReceiptPrintOp", "entity":"ocpos_saleorder", "id":1}}"""
            .formatted(saleStatus, PKG);
    }

    @Test
    void receiptPrintAddsFooterAndShortensGoodsNamesOnlyForSettledOrders() {
        JSONObject result = Scenarios.run(printData("S"));
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        JSONObject print = result.getJSONObject("print");
        JSONObject header = print.getJSONArray("ocpos_saleorder").getJSONObject(0);
        // The footer comes from the org 601 parameter row, not from the org 602 row of the same
        // store.
        assertEquals("谢谢惠顾", header.getString("printconfig"));
        assertEquals(801L, header.getJSONObject("saler").getLongValue("id"));
        // The 8-character name is cut to its first 5 characters plus "...", while the 5-character
        // name is kept whole.
        assertEquals("不锈钢保温...", row(print, "goodsentryentity", 0).getJSONObject("goodsid").getString("name"));
        assertEquals("水杯盖子套", row(print, "goodsentryentity", 1).getJSONObject("goodsid").getString("name"));
        // The order has no fin rows, and the print still carries finentity as an empty array.
        assertEquals(0, print.getJSONArray("finentity").size());

        JSONObject unsettled = Scenarios.run(printData("A"));
        // An order in sale status A is refused with the not-yet-settled message and produces no
        // print data.
        assertFalse(unsettled.getBooleanValue("success"));
        assertEquals(List.of("当前单据未结算不能打印小票，请先结算。"), messages(unsettled));
        assertNull(unsettled.get("print"));
    }

    @Test
    void storePickUpSetsDeliveryStatusOrderStatusAndSignStatus() {
        // Both orders are picked up in one run; delivery rows 112 and 211 have no sign status yet,
        // and 111 starts at A.
        JSONObject result = run("""
            {"ococic_deliverstatus":[{"id":1026079657449208832, "number":"PICKED"}],
              "ocpos_saleorder":[
                {"id":1, "orderstatus":"B", "goodsentryentity":[{"id":11, "salesorderdelivery":[{"id":111, "signstatus":"A"}, {"id":112}]}]},
                {"id":2, "orderstatus":"B", "goodsentryentity":[{"id":21, "salesorderdelivery":[{"id":211}]}]}]}""",
                "[]", "StorePickUpOp", "ocpos_saleorder", "pickup", "[1, 2]", "[]");
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        for (JSONObject order : bills(result, "ocpos_saleorder")) {
            // Every order moves to D, and every delivery row receives the seeded delivery status
            // id and sign status D.
            assertEquals("D", order.getString("orderstatus"));
            for (Object delivery : row(order, "goodsentryentity", 0).getJSONArray("salesorderdelivery")) {
                assertEquals(1026079657449208832L, ((JSONObject) delivery).getJSONObject("deliverystatus").getLongValue("id"));
                assertEquals("D", ((JSONObject) delivery).getString("signstatus"));
            }
        }
    }

    // --- sale save rules

    @Test
    void saleSaveMergeFlagAndSendFlagsFollowTheRows() {
        // Existing order 5 (merge flag 2, coupon send true) is saved by id alongside the new bills
        // M-1 and M-2.
        JSONObject result = run("""
            {"ocpos_saleorder":[{"id":5, "billno":"M-3", "notconfirm":true, "ismergebill":"2", "iscouponsend":true}]}""",
                "[]", "SaleSaveOp", "ocpos_saleorder", "save", "[5]", """
            [{"billno":"M-1", "goodsentryentity":[%s], "sendintegralentity":[{"goodsseq":1}]},
              {"billno":"M-2", "goodsentryentity":[%s, %s]}]"""
            .formatted(goods(1, 1, "'isbook':true,", ""), goods(1, 1, "'isbook':true,", ""), goods(2, 1, "", "")));
        assertTrue(result.getBooleanValue("success"), messages(result).toString());
        JSONObject kept = bill(result, "ocpos_saleorder", 5);
        // Order 5 keeps merge flag 2 and loses coupon send, since it has no ticket send rows.
        assertEquals("2", kept.getString("ismergebill"));
        assertFalse(kept.getBooleanValue("iscouponsend"));
        JSONObject booked = bills(result, "ocpos_saleorder").stream().filter(b -> "M-1".equals(b.getString("billno"))).findFirst().get();
        // One booked row gives merge flag 0, and M-1's point send row sets isintegralsend; M-2
        // mixes a booked and an unbooked row and gets 2.
        assertEquals("0", booked.getString("ismergebill"));
        assertTrue(booked.getBooleanValue("isintegralsend"));
        JSONObject mixed = bills(result, "ocpos_saleorder").stream().filter(b -> "M-2".equals(b.getString("billno"))).findFirst().get();
        assertEquals("2", mixed.getString("ismergebill"));
    }

    @Test
    void saleSaveChecksGoodsRowsAgainstTheirDeliveryRows() {
        // Q-1's deliveries 1 + 2.00 = 3 match; Q-2's 1 + 1 = 2 does not match 3; Q-3 has no
        // delivery rows; Q-4's row seq 2 lacks a stock; Q-5 has no goods rows; Q-6 is notconfirm
        // and saves without rows.
        JSONObject result = save("ocpos_saleorder", "{}", """
            [{"billno":"Q-1", "goodsentryentity":[{"seq":1, "saleqty":3, "salesorderdelivery":[
                  {"inventoryorgid":{"id":601}, "erpstockid":{"id":401}, "deliversaleqty":1},
                  {"inventoryorgid":{"id":601}, "erpstockid":{"id":401}, "deliversaleqty":2.00}]}]},
              {"billno":"Q-2", "goodsentryentity":[{"seq":1, "saleqty":3, "salesorderdelivery":[
                  {"inventoryorgid":{"id":601}, "erpstockid":{"id":401}, "deliversaleqty":1},
                  {"inventoryorgid":{"id":601}, "erpstockid":{"id":401}, "deliversaleqty":1}]}]},
              {"billno":"Q-3", "goodsentryentity":[{"seq":1, "saleqty":1}]},
              {"billno":"Q-4", "goodsentryentity":[{"seq":2, "saleqty":1, "salesorderdelivery":[
                  {"inventoryorgid":{"id":601}, "deliversaleqty":1}]}]},
              {"billno":"Q-5"},
              {"billno":"Q-6", "notconfirm":true}]""");
        assertEquals(List.of("第1行商品数量与其配送明细数量不一致。", "请维护第1行商品配送明细。",
                "第2行销售行商品库存组织或仓库为空， 请修改。", "请维护商品明细。"), messages(result));
        assertEquals(List.of("Q-1", "Q-6"), billNos(result, "ocpos_saleorder"));
    }

    @Test
    void saleSaveRequiresSalespersonWhereTheStoreParameterSaysSo() {
        // S-1 is at store 501, which requires salespeople, and its row 2 has none; S-2's store 502
        // sets the flag false; S-3's org 602 has no parameter row, so the flag reads false.
        JSONObject result = save("ocpos_saleorder", """
            {"ocpos_store_sysparam":[{"branch":{"id":501}, "org":{"id":601}, "issalemustinput":true},
                                        {"branch":{"id":502}, "org":{"id":601}, "issalemustinput":false}]}""", """
            [{"billno":"S-1", "bizorgid":{"id":601}, "salebranchid":{"id":501}, "goodsentryentity":[%s, %s]},
              {"billno":"S-2", "bizorgid":{"id":601}, "salebranchid":{"id":502}, "goodsentryentity":[%s]},
              {"billno":"S-3", "bizorgid":{"id":602}, "salebranchid":{"id":501}, "goodsentryentity":[%s]}]"""
            .formatted(goods(1, 1, "'goodssaler':{'id':801},", ""), goods(2, 1, "", ""), goods(1, 1, "", ""), goods(1, 1, "", "")));
        assertEquals(List.of("请填写商品明细第2行销售员。"), messages(result));
        assertEquals(List.of("S-2", "S-3"), billNos(result, "ocpos_saleorder"));
    }

    @Test
    void saleSaveRefusesOccupiedSerialUnlessTakenFromTheSourceDeliveryRow() {
        // Serials 901 and 902 are occupied (C) and 903 is free (B). N-2 may reuse 902 because it
        // takes it from source delivery row 111, while N-3 uses 902 without that link.
        JSONObject result = save("ocpos_saleorder", """
            {"bd_snmainfile":[{"id":901, "number":"SN1", "snstatus":"C"}, {"id":902, "number":"SN2", "snstatus":"C"},
                                 {"id":903, "number":"SN3", "snstatus":"B"}],
              "ocpos_saleorder":[{"id":1, "billno":"SO-1", "billstatus":"C",
                  "goodsentryentity":[{"id":11, "salesorderdelivery":[{"id":111, "snmainfile":{"id":902}}]}]}]}""", """
            [{"billno":"N-1", "goodsentryentity":[%s]},
              {"billno":"N-2", "goodsentryentity":[%s, %s]},
              {"billno":"N-3", "goodsentryentity":[%s]}]"""
            .formatted(goods(1, 1, "", "'snmainfile':{'id':901},"),
                        goods(1, 1, "", "'snmainfile':{'id':902}, 'srcdeliveryentryid':111,"),
                        goods(2, 1, "", "'snmainfile':{'id':903},"),
                        goods(1, 1, "", "'snmainfile':{'id':902},")));
        assertEquals(List.of("第1行商品序列号“SN1”已被占用，请重新维护。", "第1行商品序列号“SN2”已被占用，请重新维护。"), messages(result));
        // SO-1 is the seeded source order; N-2 is the only new bill that saves.
        assertEquals(List.of("SO-1", "N-2"), billNos(result, "ocpos_saleorder"));
    }

    private static String giftBill(String billNo, boolean booked, String giftPrice) {
        // Row 1 carries deposit 100 and balance 400 with the given booked flag, row 2 has balance
        // 50, row 3 is a gift, and the send row gives away 2 at giftPrice.
        return """
            {"billno":"%s", "bizorgid":{"id":601}, "salebranchid":{"id":501}, "goodsentryentity":[%s, %s, %s],
              "goodsendentity":[{"giftprice":%s, "sendqty":2}]}"""
            .formatted(billNo, goods(1, 1, "'isbook':" + booked + ", 'deposit':100.00, 'balamount':400.00,", ""),
                        goods(2, 1, "'balamount':50.00,", ""), goods(3, 1, "'ispresent':true,", ""), giftPrice);
    }

    @Test
    void saleSaveRefusesGiftValueAboveDepositsUnlessTheStoreAllowsIt() {
        // G-3 has the same 2 x 80 of gifts as G-1, but its row 1 is not booked, and it still
        // saves.
        String bills = "[%s, %s, %s]".formatted(giftBill("G-1", true, "80.00"), giftBill("G-2", true, "75.00"),
                giftBill("G-3", false, "80.00"));
        JSONObject result = save("ocpos_saleorder", "{}", bills);
        // deposit 100 of the booked row + 50 of the other row: 2 x 80 is too much, 2 x 75 is not
        assertEquals(List.of("赠品金额超过订金，不允许赠送，请重新选择或重新维护订金。"), messages(result));
        assertEquals(List.of("G-2", "G-3"), billNos(result, "ocpos_saleorder"));

        // With isallowgiftexcess on for store 501 and org 601, all three bills save, including
        // G-1.
        JSONObject allowed = save("ocpos_saleorder", """
            {"ocpos_store_sysparam":[{"branch":{"id":501}, "org":{"id":601}, "isallowgiftexcess":true}]}""", bills);
        assertTrue(allowed.getBooleanValue("success"), messages(allowed).toString());
    }

    private static String stockRow(int seq, int qty, String rowFields, String deliveryFields) {
        // Adds material 301 and a base unit quantity equal to qty to the delivery row, which the
        // stock check reads.
        return goods(seq, qty, rowFields, deliveryFields + " 'deliverymaterial':{'id':301}, 'deliverybaseunitqty':" + qty + ",");
    }

    @Test
    void saleSaveChecksStockAndMatchesDeliveriesWithATime() {
        // Warehouse 401 holds 10 with 2 reserved, so 8 are available; warehouse 402's 50 is never
        // used. I-1 needs 9 and is refused; I-2 needs 8, and its booked row is not checked; I-3
        // delivers with no time; I-4 has a time but needs 9; I-5 allows negative selling.
        JSONObject result = save("ocpos_saleorder", """
            {"im_invbalance":[{"material":{"id":301}, "warehouse":{"id":401}, "baseqty":10, "reserveqty":2},
                                 {"material":{"id":301}, "warehouse":{"id":402}, "baseqty":50}]}""", """
            [{"billno":"I-1", "basebilltype":{"id":1}, "goodsentryentity":[%s]},
              {"billno":"I-2", "basebilltype":{"id":1}, "goodsentryentity":[%s, %s]},
              {"billno":"I-3", "basebilltype":{"id":1}, "goodsentryentity":[%s]},
              {"billno":"I-4", "basebilltype":{"id":1}, "goodsentryentity":[%s]},
              {"billno":"I-5", "basebilltype":{"id":1}, "goodsentryentity":[%s]}]"""
            .formatted(stockRow(1, 9, "", ""), stockRow(1, 8, "", ""), stockRow(2, 9, "'isbook':true,", ""),
                        stockRow(1, 1, "", "'deliverisdelivery':true,"),
                        stockRow(1, 9, "", "'deliverisdelivery':true, 'deliverdeliverytime':'2026-12-20',"),
                        stockRow(1, 9, "'isnegativesell':true,", "'deliverisdelivery':true, 'deliverdeliverytime':'2026-12-20',")));
        // One message per refused bill, in bill order: I-1, I-3 and I-4.
        assertEquals(List.of("商品明细第1行，库存不足，请执行预订。", "第1行商品为配送，请填写“配送时间”。", "商品明细第1行，库存不足"),
                messages(result));
        assertEquals(List.of("I-2", "I-5"), billNos(result, "ocpos_saleorder"));
    }

    @Test
    void saleSaveRefusesWhileAnotherBillOfTheSameSourceIsUnaudited() {
        // RT-9 (status B) is an unaudited return of source 1; CH-9 on source 2 is audited, but
        // SO-5 on source 2 is still A; SO-3 is closed. SO-5 is itself saved by id and is not
        // blocked by its own record.
        JSONObject result = run("""
            {"ocpos_saleorder_return":[{"id":7, "billno":"RT-9", "sourcebillid":1, "billstatus":"B"}],
              "ocpos_salechange":[{"id":8, "billno":"CH-9", "sourcebillid":2, "billstatus":"C"}],
              "ocpos_saleorder":[{"id":5, "billno":"SO-5", "sourcebillid":2, "billstatus":"A", "notconfirm":true},
                                   {"id":3, "billno":"SO-3", "billstatus":"C", "closestatus":"B"}]}""",
                "[]", "SaleSaveOp", "ocpos_saleorder", "save", "[5]", """
            [{"billno":"R-1", "sourcebillid":1, "notconfirm":true},
              {"billno":"R-2", "sourcebillid":1, "notconfirm":true, "srcbiztype":"H"},
              {"billno":"R-3", "sourcebillid":2, "notconfirm":true},
              {"billno":"R-4", "sourcebillid":3, "notconfirm":true, "basebilltype":{"id":2}}]""");
        // R-1 is blocked by RT-9, R-2 is exempt through srcbiztype H, R-3 is blocked by SO-5, and
        // R-4's source SO-3 is closed.
        assertEquals(List.of("关联单据RT-9未审核，请先审核。", "关联单据SO-5未审核，请先审核。", "预订预存单据：SO-3，关闭状态为已关闭。"),
                messages(result));
        assertEquals(List.of("SO-5", "SO-3", "R-2"), billNos(result, "ocpos_saleorder"));
    }

    // --- submit, unsubmit, audit rules

    @Test
    void cvtSaleSubmitGoesOnPastABillWithoutSourceAndLeavesQuantitiesWhenNotConfirmed() {
        // CV-0 has no source and is listed first in ids; the loop still reaches bill 2 and raises
        // tosaleqty 1 + 2 = 3.
        JSONObject batch = run(cvtSale("1", "0", "'retsendqty':0", "'billstatus':'A',",
                        ", {'id':3, 'billno':'CV-0', 'basebilltype':{'id':2}, 'goodsentryentity':[{'id':31, 'saleqty':1}]}"),
                "[]", "SaleSubmitOp", "ocpos_saleorder", "submit", "[3, 2]", "[]");
        assertTrue(batch.getBooleanValue("success"), messages(batch).toString());
        assertAmount("3", delivery(bill(batch, "ocpos_saleorder", 1)), "tosaleqty");

        // With notconfirm true, submit leaves tosaleqty at 1 and retsendqty at 0, but giftqty
        // still rises 0 + 1 = 1.
        JSONObject submitted = run(cvtSale("1", "0", "'retsendqty':0", "'billstatus':'A', 'notconfirm':true,"),
                "[]", "SaleSubmitOp", "ocpos_saleorder", "submit", "[2]", "[]");
        JSONObject source = bill(submitted, "ocpos_saleorder", 1);
        assertAmount("1", delivery(source), "tosaleqty");
        assertAmount("1", row(source, "goodsentryentity", 1), "giftqty");
        assertAmount("0", row(source, "goodsendentity", 0), "retsendqty");

        // With notconfirm true, unsubmit leaves tosaleqty at 3 and retsendqty at 1, but giftqty
        // drops 1 - 1 = 0 and salestatus returns to A.
        JSONObject unsubmitted = run(cvtSale("3", "1", "'retsendqty':1", "'billstatus':'B', 'salestatus':'S', 'notconfirm':true,"),
                "[]", "SaleUnSubmitOp", "ocpos_saleorder", "unsubmit", "[2]", "[]");
        source = bill(unsubmitted, "ocpos_saleorder", 1);
        assertAmount("3", delivery(source), "tosaleqty");
        assertAmount("0", row(source, "goodsentryentity", 1), "giftqty");
        assertAmount("1", row(source, "goodsendentity", 0), "retsendqty");
        assertEquals("A", bill(unsubmitted, "ocpos_saleorder", 2).getString("salestatus"));
    }

    @Test
    void auditClosesSourceOnlyWhenCoveredAndSkipsWarrantiesForStoreAndConfirmedReserveBills() {
        // Paying 400 gives 300 + 400 = 700 stored, and 700 + 200 = 900 falls short of 1000, so the
        // source gets no close status.
        JSONObject shortPaid = run(auditData("2", "true", "400.00"), "[]", "SaleAuditOp", "ocpos_saleorder", "audit", "[2]", "[]");
        JSONObject source = bill(shortPaid, "ocpos_saleorder", 1);
        assertAmount("700", source, "depositpayamount");
        assertNull(source.get("closestatus"));

        // With notconfirm false, the payment is not written back, so the stored amount stays 300
        // and the source is not closed.
        JSONObject confirmed = run(auditData("2", "false", "500.00"), "[]", "SaleAuditOp", "ocpos_saleorder", "audit", "[2]", "[]");
        source = bill(confirmed, "ocpos_saleorder", 1);
        assertAmount("300", source, "depositpayamount");
        assertNull(source.get("closestatus"));

        // Bill type 6 with notconfirm true and type 5 with notconfirm false add no warranty, yet
        // the serial is still marked C.
        for (String[] typeAndNotConfirm : new String[][] {{"6", "true"}, {"5", "false"}}) {
            JSONObject skipped = run(auditData(typeAndNotConfirm[0], typeAndNotConfirm[1], "0"), "[]", "SaleAuditOp",
                    "ocpos_saleorder", "audit", "[2]", "[]");
            assertTrue(skipped.getBooleanValue("success"), messages(skipped).toString());
            assertEquals(List.of(), bills(skipped, "ocpos_electwarranty"), "bill type " + typeAndNotConfirm[0]);
            assertEquals("C", bills(skipped, "bd_snmainfile").get(0).getString("snstatus"));
        }
        // Type 5 with notconfirm true does add a warranty.
        JSONObject reserve = run(auditData("5", "true", "0"), "[]", "SaleAuditOp", "ocpos_saleorder", "audit", "[2]", "[]");
        assertEquals(1, bills(reserve, "ocpos_electwarranty").size());
    }

    // --- settle rules

    @Test
    void settleOfChangeNeedsBothADownstreamSaleAndReturn() {
        // CH-1 links only to a sale, CH-2 only to a return, CH-3 to neither, and CH-4 has no goods
        // rows.
        JSONObject result = run("""
            {"ocpos_salechange":[{"id":1, "billno":"CH-1", "goodsentryentity":[{"id":11}]},
                                    {"id":2, "billno":"CH-2", "goodsentryentity":[{"id":21}]},
                                    {"id":3, "billno":"CH-3", "goodsentryentity":[{"id":31}]},
                                    {"id":4, "billno":"CH-4"}]}""", """
            [{"source":"ocpos_salechange", "sourceId":1, "target":"ocpos_saleorder", "targetId":5},
              {"source":"ocpos_salechange", "sourceId":2, "target":"ocpos_saleorder_return", "targetId":6}]""",
                "SaleSettleOp", "ocpos_salechange", "settle", "[1, 2, 3, 4]", "[]");
        assertFalse(result.getBooleanValue("success"));
        // Each bill gives one message: CH-3, which has neither link, reports the missing sale,
        // while CH-4 reports the missing return.
        assertEquals(List.of("未生成零售退货，不允许结算。", "未生成零售开单，不允许结算。",
                "未生成零售开单，不允许结算。", "未生成零售退货，不允许结算。"), messages(result));
    }

    @Test
    void settleRefusesZeroAmountsWhenTheStoreParametersAreOff() {
        // SO-1 has zero receivable and a zero-balance non-gift row; SO-2 has biztype c and zero
        // receivable; SO-3 settles 5.00. The %s splices in an optional parameter table, with its
        // leading comma.
        String orders = """
            {"ocpos_saleorder":[
                {"id":1, "billno":"SO-1", "bizorgid":{"id":601}, "salebranchid":{"id":501}, "receivableamount":0,
                  "goodsentryentity":[{"id":11, "balamount":0}, {"id":12, "ispresent":true}]},
                {"id":2, "billno":"SO-2", "bizorgid":{"id":601}, "salebranchid":{"id":501}, "biztype":"c", "receivableamount":0},
                {"id":3, "billno":"SO-3", "bizorgid":{"id":601}, "salebranchid":{"id":501}, "receivableamount":5.00,
                  "goodsentryentity":[{"id":31, "balamount":5.00}, {"id":32, "ispresent":true}]}]%s}""";
        // SO-1 fails the zero-price check, SO-2 fails the whole-order zero check, and SO-3 passes.
        JSONObject off = run(orders.formatted(""), "[]", "SaleSettleOp", "ocpos_saleorder", "settle", "[1, 2, 3]", "[]");
        assertEquals(List.of("门店系统参数未启用非赠品允许零单价销售，不允许结算。", "门店系统参数未启用允许整单零金额结算，不允许结算。"),
                messages(off));

        // With both flags on for store 501 and org 601, SO-1 settles.
        JSONObject on = run(orders.formatted(", 'ocpos_store_sysparam':[{'branch':{'id':501}, 'org':{'id':601},"
                        + " 'isallowzerosalenotgift':true, 'isallowzerosettleorder':true}]"),
                "[]", "SaleSettleOp", "ocpos_saleorder", "settle", "[1]", "[]");
        assertTrue(on.getBooleanValue("success"), messages(on).toString());
    }

    /**
     * Takes pairs of account fields and creditamount. Pair k (from 0) gives branch 501 + k, an
     * account named ACC with the branch number and owned by that branch, and order k + 1 with
     * receivable 1.
     */
    private static String creditData(String... accounts) {
        StringBuilder data = new StringBuilder("{'ocdbd_credit_accountinfo':[");
        StringBuilder orders = new StringBuilder();
        for (int i = 0; i < accounts.length; i += 2) {
            int branch = 501 + i / 2;
            // The account fields are spliced before the closing brace, so a field list that opens
            // a rule entity array must be closed by saleRule.
            data.append(i == 0 ? "" : ", ").append("{'name':'ACC%d', 'owner':{'id':%d}, %s}".formatted(branch, branch, accounts[i]));
            orders.append(i == 0 ? "" : ", ").append("{'id':%d, 'receivableamount':1, 'salebranchid':{'id':%d}, 'creditamount':%s}"
                    .formatted(i / 2 + 1, branch, accounts[i + 1]));
        }
        return data.append("], 'ocpos_saleorder':[").append(orders).append("]}").toString();
    }

    private static List<String> settleMessages(String data) {
        // Settles ids 1 to 5, so the data must hold five pairs.
        return messages(run(data, "[]", "SaleSettleOp", "ocpos_saleorder", "settle", "[1, 2, 3, 4, 5]", "[]"));
    }

    /** The rule row of sale orders, closing the account's rule reference. */
    private static String saleRule(String fields) {
        // Closes both the entity array and the creditruleid object that the account fields left
        // open.
        return "{'billid':'ocpos_saleorder', " + fields + "}]}";
    }

    @Test
    void settleCreditBlocksByGistAnyOrAllOnlyAtControlGradeB() {
        // overDays is balance 100 with 3 overdue days; allThree is balance 0 with 3 overdue days
        // and overdue amount 5.00. Both leave the rule's entity array open.
        String overDays = "'limitbalance':100.00, 'overduedays':3, 'creditruleid':{'id':91, 'entity':[";
        String allThree = "'limitbalance':0, 'overduedays':3, 'overdueamount':5.00, 'creditruleid':{'id':92, 'entity':[";
        // Branch 501's rule lists a return bill row ahead of the sale order row, so the rule
        // lookup must pick the sale order row.
        String data = creditData(
                overDays + "{'billid':'ocpos_saleorder_return'}, " + saleRule("'isckoverdays':true, 'overproofgist':'A', 'controlgrade':'B'"), "50.00",
                overDays + saleRule("'isckoverdays':true, 'overproofgist':'A', 'controlgrade':'A'"), "100.00",
                overDays + saleRule("'isckoverdays':true, 'overproofgist':'B', 'controlgrade':'B'"), "50.00",
                allThree + saleRule("'isckoverdays':true, 'isckoverlimit':true, 'overproofgist':'B', 'controlgrade':'B'"), "50.00",
                allThree + saleRule("'isckoverdays':true, 'overproofgist':'B', 'controlgrade':'B'"), "50.00");
        // branch 501: any, grade B; 502: grade A falls through to a covering balance; 503: all, only days over;
        // 504: all three over; 505: all, limit not checked, so only the balance check refuses
        assertEquals(List.of("赊销信用余额不足，或存在逾期应收账款，不允许赊销收款", "赊销信用余额不足，或存在逾期应收账款，不允许赊销收款",
                "信用余额不足，目前信用余额0.00，本次结算金额50.00"), settleMessages(data));
    }

    @Test
    void settleCreditRefusesShortBalanceAndBrokenRulesButSkipsZeroCreditAmount() {
        // A sale order rule with gist A and grade B, shared by the first two accounts.
        String rule = saleRule("'overproofgist':'A', 'controlgrade':'B'");
        // 501 settles 100.00 against a balance of 100.00 and passes; 502 settles 100.01 and is
        // refused; 503 has credit amount 0 and is skipped although its rule has no rows. 504's
        // rule has no entity rows, and 505's rule lists only a return bill.
        String data = creditData(
                "'limitbalance':100.00, 'creditruleid':{'id':91, 'entity':[" + rule, "100.00",
                "'limitbalance':100.00, 'creditruleid':{'id':92, 'entity':[" + rule, "100.01",
                "'limitbalance':100.00, 'creditruleid':{'id':93}", "0",
                "'limitbalance':100.00, 'creditruleid':{'id':94}", "10.00",
                "'limitbalance':100.00, 'creditruleid':{'id':95, 'entity':[{'billid':'ocpos_saleorder_return'}]}", "10.00");
        assertEquals(List.of("信用余额不足，目前信用余额100.00，本次结算金额100.01",
                "当前门店信用账户ACC504信用检查规则明细异常，无法进行赊销收款。",
                "当前门店信用账户ACC505信用检查规则异常，无法进行赊销收款。"), settleMessages(data));
    }
}
