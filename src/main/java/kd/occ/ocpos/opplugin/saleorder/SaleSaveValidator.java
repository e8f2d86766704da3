/*
 * Validates retail sale bills on save, adding an error message to each bill's extended entity for
 * every problem found rather than throwing. validate walks each bill, runs the related-bill audit
 * check unless either source business type equals the CHANGE value, then picks a set of checks by
 * the entity name, and finally applies the lot check for three base bill types. The per-kind
 * checks share helpers: checkInvOrgAndStockInfo gates the quantity checks, checkSnStatus queries
 * the serial records they collect, and checkItemInventory splits goods rows into delivered and
 * non-delivered lists. Those two lists go to two inventory helpers, each through its own parameter
 * builder. Most switches come from SystemParamUtil, keyed by the bill's business org and sales
 * branch.
 */
package kd.occ.ocpos.opplugin.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.saleorder.SaleOrderCheckHelper;
import kd.occ.ocpos.business.saleorder.SaleOrderDeliveryInfoHelper;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.CloseStatusEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.CommonUtil;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 零售订单表保存校验
 *
 */
public class SaleSaveValidator extends AbstractValidator {

    /**
     * Errors are collected, not thrown, so every bill in the batch is checked and one bill can
     * gather several messages. bizOrgId and branchId read here are used only for the return-bill
     * system parameters further down.
     */
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // A null or empty batch adds no messages.
        if (extendedDataEntities != null && extendedDataEntities.length > 0) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // The form name chosen here selects the switch branch below, so one validator
                // serves several bill forms.
                String entityId = dataEntity.getDataEntityType().getName();
                String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
                long baseBillType = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
                long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
                String srcBizType = DynamicObjectUtils.getString(dataEntity, "srcbiztype");
                String srcBillBizType = DynamicObjectUtils.getString(dataEntity, "srcbillbiztype");
                // 源业务类型为H的单据不做关联单据审核校验
                if (!StringUtils.equalsIgnoreCase(srcBizType, BizTypeEnum.CHANGE.getValue())
                        && !StringUtils.equalsIgnoreCase(srcBillBizType, BizTypeEnum.CHANGE.getValue())) {
                    // Runs for every entity kind and before the kind-specific checks. The
                    // comparison ignores case, so a CHANGE value in any letter case also skips it.
                    checkExistRelatedBillUnAudit(extendedDataEntity, dataEntity);
                }
                // Names not listed fall to default and get only the related-bill check above and
                // the lot check after the switch.
                switch (entityId) {
                    case "ocpos_saleorder":// 接单单据
                        // For order bills these four checks run in this order. A failure in one
                        // does not stop the next, so a bill can collect messages from all four.
                        this.checkBill(extendedDataEntity, dataEntity);
                        this.checkSerialMustInput(extendedDataEntity, dataEntity);
                        this.checkSourceBillCloseStatus(extendedDataEntity, dataEntity);
                        // checkItemInventory itself skips initial bills, bills whose source
                        // business type equals CHANGE, and base bill types outside the four it
                        // lists.
                        this.checkItemInventory(extendedDataEntity, dataEntity);
                        break;
                    case "ocpos_saleorder_final":// 尾款单
                        // Final-payment bills get only the goods-row presence check, with no
                        // inventory, serial or quantity checks.
                        this.checkFinal(extendedDataEntity, dataEntity);
                        break;
                    case "ocpos_salechange":// 换货接单
                        // Exchange bills share checkItemInventory with order bills. Inside it,
                        // rows on a CHANGE base bill type are filtered by change type, sale option
                        // and the new-gift flag.
                        this.checkChange(extendedDataEntity, dataEntity);
                        this.checkItemInventory(extendedDataEntity, dataEntity);
                        break;
                    case "ocpos_saleorder_return": // 退货单
                        // checkReturn returns early for not-confirmed bills, but the lot and
                        // serial switches below still apply to returns without a source.
                        checkReturn(extendedDataEntity, dataEntity);
                        if (StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
                            // Both switches come from system parameters for this org and branch
                            // and are converted to booleans by CommonUtil, so each check can be
                            // turned on by itself.
                            boolean bNoSrcReturnCheckLot = CommonUtil.formatObjectToBoolean(SystemParamUtil.getNoSrcReturnCheckLot(bizOrgId, branchId));
                            boolean bNoSrcReturnCheckSerial = CommonUtil.formatObjectToBoolean(SystemParamUtil.getNoSrcReturnCheckSerial(bizOrgId, branchId));
                            if (bNoSrcReturnCheckLot) {
                                // Passing false means every lot-managed delivery row with an empty
                                // lot number is reported, with no booking or delivery-mode
                                // exemption.
                                checkLotMustInput(extendedDataEntity, dataEntity, false);
                            }
                            if (bNoSrcReturnCheckSerial) {
                                // This bill passes checkSerialMustInput's own gate because its
                                // business type equals the no-source return value.
                                checkSerialMustInput(extendedDataEntity, dataEntity);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Checked by base bill type, not by entity name, so it runs whichever switch
                // branch was taken. For CVTSALE order bills it comes on top of the serial check
                // run in the order branch.
                if (BillTypeEnum.CVTSALE.getId() == baseBillType || BillTypeEnum.GUIDE.getId() == baseBillType
                        || BillTypeEnum.GROUP.getId() == baseBillType) {
                    //导购开单、团购开单、预存转销售 需要校验批号
                    this.checkLotMustInput(extendedDataEntity, dataEntity, true);
                }
            }
        }
    }

    /**
     * 校验关联的单据  中间有其他单据未进行审核
     *
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkExistRelatedBillUnAudit(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //存在上游单据才需要相关校验，否则不校验
        long sourceBillId = dataEntity.getLong("sourcebillid");
        // Only a positive source id triggers the helper call.
        if (sourceBillId > 0) {
            long billId = dataEntity.getLong("Id");
            JSONObject relatedJson = SaleOrderCheckHelper.checkRelatedBillUnAudit(sourceBillId, billId);
            // Only a false success flag adds an error, and the helper's message is used unchanged
            // as the whole error text.
            if (!relatedJson.getBoolean("success")) {
                addErrorMessage(extendedDataEntity, relatedJson.getString("message"));
            }
        }
    }

    /**
     * Reports delivery rows of serial-managed goods that have no serial number. Only RETAIL and
     * CVTSALE base bill types, or bills whose business type is the no-source return value, are
     * checked; any other bill returns at once.
     */
    private void checkSerialMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId != BillTypeEnum.RETAIL.getId() && billTypeId != BillTypeEnum.CVTSALE.getId() && !StringUtils.equals(bizType, BizTypeEnum.NOSRCRETURN.getValue())) {
            return;
        }
        // A bill with no goods rows, or a goods row with no delivery rows, gets no message here.
        // Missing rows are reported by the per-kind checks instead.
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
            // The serial flag is read from the row's inventory material, so goods whose material
            // does not enable serials are never checked.
            boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
            if (isEnableSerial) {
                // A booked goods row skips all of its delivery rows.
                boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
                if (isBook) {
                    continue;
                }
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    // A delivery row is exempt in three cases: it is marked for delivery, its mode
                    // equals the fixed id kept in isVenderSell, or its mode equals a second fixed
                    // id. For example, a row with delivery unset, a mode matching neither id and
                    // an empty serial gives one message naming the goods row's seq.
                    long deliveryModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");
                    boolean isVenderSell = deliveryModeId == 1098521642067513344L;
                    boolean isDelivery = DynamicObjectUtils.getBoolean(deliveryEntity, "deliverisdelivery");
                    if (!isDelivery && 1188335265681326080L != deliveryModeId && !isVenderSell) {
                        String serialNo = DynamicObjectUtils.getString(deliveryEntity, "deliveryserialnumber");
                        if (StringUtils.isEmpty(serialNo)) {
                            // One message is added per failing delivery row, so a goods row with
                            // two such delivery rows is reported twice.
                            addErrorMessage(extendedDataEntity, "商品明细第" + seq + "行，序列号商品未录入序列号。");
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports delivery rows of lot-managed goods whose lot number is empty. With isCvt false,
     * every such row is reported. With isCvt true, GUIDE and GROUP bills skip booked goods rows,
     * and a remaining row is reported only when its delivery mode equals the same fixed id that
     * checkSerialMustInput keeps in isVenderSell; other modes pass.
     */
    private void checkLotMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, boolean isCvt) {
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryEntity, "materialinv");
            // Lot management is read from the row's inventory material, so rows whose material has
            // no lot flag never reach the delivery loop.
            boolean isEnableLot = DynamicObjectUtils.getBoolean(materialInv, "enablelot");
            if (isEnableLot) {
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    String lotNo = DynamicObjectUtils.getString(deliveryEntity, "deliverylotnum");
                    long deliverModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");
                    if (StringUtils.isEmpty(lotNo)) {
                        if (isCvt) {
                            // The base bill type is read again for each delivery row. CVTSALE
                            // bills do not match the booking test, so their booked rows are still
                            // checked.
                            long baseBillType = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
                            if (BillTypeEnum.GUIDE.getId() == baseBillType || BillTypeEnum.GROUP.getId() == baseBillType) {
                                boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
                                if (isBook) {
                                    continue;
                                }
                            }
                            // Example: a GUIDE bill, a goods row that is not booked, an empty lot
                            // and a mode equal to the constant gives one error. The same row with
                            // any other mode continues with no error.
                            if (1098521642067513344L == deliverModeId) {
                                addErrorMessage(extendedDataEntity, "商品明细第" + seq + "行，批号商品没有录入批号，请修改商品生成批号。");
                            }
                            continue;
                        }
                        // Reached only when isCvt is false, as for a no-source return with the lot
                        // switch on.
                        addErrorMessage(extendedDataEntity, "商品明细第" + seq + "行，批号商品没有录入批号，请修改商品生成批号。");
                    }
                }
            }
        }
    }

    /**
     * Sends non-exempt goods rows to one of two inventory checks. Initial bills and bills whose
     * source business type equals CHANGE are skipped, and only RETAIL, CVTSALE, STORE and CHANGE
     * base bill types go on.
     */
    private void checkItemInventory(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        boolean isInitBill = DynamicObjectUtils.getBoolean(dataEntity, "isinitbill");
        if (isInitBill) {
            return;
        }
        String srcBizType = DynamicObjectUtils.getString(dataEntity, "srcbiztype");
        if (StringUtils.equals(srcBizType, BizTypeEnum.CHANGE.getValue())) {
            return;
        }
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        if (billTypeId == BillTypeEnum.RETAIL.getId() || billTypeId == BillTypeEnum.CVTSALE.getId() || billTypeId == BillTypeEnum.STORE.getId() || billTypeId == BillTypeEnum.CHANGE.getId()) {
            // Rows are split by whether any of their delivery rows is marked for delivery. Those
            // rows go to the delivery matching check and the rest go to the plain stock check.
            List<DynamicObject> lstInvWithDelivery = new ArrayList<>(0);
            List<DynamicObject> lstInvWithoutDelivery = new ArrayList<>(0);
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            String changeType = DynamicObjectUtils.getString(dataEntity, "changeitemtype");
            boolean isRight = true;
            for (DynamicObject entryEntity : entryEntities) {
                // On a CHANGE base bill, a row is skipped when the bill's change type is "3", the
                // row's sale option is "0", or the row is flagged ischangenewgift. checkChange
                // counts sale option "1" as a sale row and any other value as a return row.
                if (billTypeId == BillTypeEnum.CHANGE.getId()) {
                    String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
                    if (StringUtils.equals(changeType, "3") || StringUtils.equals(saleOption, "0") ||
                            DynamicObjectUtils.getBoolean(entryEntity, "ischangenewgift")) {
                        continue;
                    }
                }
                DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                }

                // A row is also left out when it is booked, its operation model is "0", its goods
                // item type equals one of two fixed ids, or any of its delivery rows uses the
                // fixed mode id kept in isVenderSell.
                boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
                String operationMode = DynamicObjectUtils.getString(entryEntity, "operationmodel");
                boolean isJoint = StringUtils.equals(operationMode, "0");
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(entryEntity, "goodsid");
                long itemsTypeId = DynamicObjectUtils.getPkValue(goods, "itemtypeid");
                //服务商品不判断
                boolean isService = itemsTypeId == 870946434386494464L;
                //金额商品不判断
                boolean isAmt = itemsTypeId == 870946349007286272L;
                // anyMatch means one matching delivery row exempts the whole goods row.
                boolean isVenderSell = deliveryEntities.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "deliverymode") == 1098521642067513344L);
                if (isBook || isJoint || isService || isAmt || isVenderSell) {
                    continue;
                }
                // A single delivery row marked for delivery puts the whole goods row on the
                // delivery path.
                boolean isDelivery = deliveryEntities.stream().anyMatch(x -> DynamicObjectUtils.getBoolean(x, "deliverisdelivery"));
                if (isDelivery) {
                    // If any delivery row has no delivery time, an error naming the goods row is
                    // added and the row is kept out of the delivery list.
                    boolean exitsTimeNull = deliveryEntities.stream().anyMatch(x -> DynamicObjectUtils.getDate(x, "deliverdeliverytime") == null);
                    if (exitsTimeNull) {
                        //配送时间为空，提示填写
                        addErrorMessage(extendedDataEntity, String.format("第%d行商品为配送，请填写“配送时间”。", DynamicObjectUtils.getInt(entryEntity, "seq")));
                        // Setting isRight to false cancels the delivery check for every row of the
                        // bill, but the non-delivery check still runs.
                        isRight = false;
                        continue;
                    }
                    lstInvWithDelivery.add(entryEntity);
                } else {
                    //不为配送商品的走库存校验
                    lstInvWithoutDelivery.add(entryEntity);
                }
            }
            // Bills in status "C", compared ignoring case, skip both inventory checks. The row
            // sorting and the delivery-time errors above still apply to them.
            String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
            if (!StringUtils.equalsIgnoreCase(billStatus, "C")) {
                if (isRight && lstInvWithDelivery.size() > 0) {
                    this.checkInventoryInfoWithDelivery(extendedDataEntity, lstInvWithDelivery);
                }
                if (lstInvWithoutDelivery.size() > 0) {
                    this.checkInventoryInfoWithoutDelivery(extendedDataEntity, lstInvWithoutDelivery);
                }
            }
        }
    }

    /**
     * Runs only for CVTSALE bills flagged notconfirm that are not in status "C" and have a
     * positive source bill id. It loads that source as an order bill and reports it when its close
     * status equals the CLOSE value. A missing base bill type returns at once.
     */
    private void checkSourceBillCloseStatus(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObject doBillType = dataEntity.getDynamicObject("basebilltype");
        if (ObjectUtils.isEmpty(doBillType)) {
            return;
        }

        // 仅校验预存转销售单据
        long basebilltypeId = DynamicObjectUtils.getPkValue(doBillType);
        if (basebilltypeId != BillTypeEnum.CVTSALE.getId()) {
            return;
        }

        boolean bNotConfirm = dataEntity.getBoolean("notconfirm");
        if (bNotConfirm) {
            String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
            long sourceBillId = dataEntity.getLong("sourcebillid");
            if (!StringUtils.equalsIgnoreCase(billStatus, "C") && sourceBillId > 0) {
                // loadSingle fetches the whole source order, but only closestatus and billno are
                // read from it.
                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, "ocpos_saleorder");
                String closeStatus = DynamicObjectUtils.getString(sourceBill, "closestatus");
                if (StringUtils.equals(closeStatus, CloseStatusEnum.CLOSE.getValue())) {
                    addErrorMessage(extendedDataEntity, String.format("预订预存单据：%s，关闭状态为已关闭。",
                            DynamicObjectUtils.getString(sourceBill, "billno")));
                }
            }
        }
    }

    /**
     * 接单校验
     *
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkBill(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // When notconfirm is set the method returns without any check, so the gift value is not
        // checked either.
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
        if (!isNotConfirm) {
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntities)) {
                // An empty goods list is reported once and the method returns before the gift
                // check.
                addErrorMessage(extendedDataEntity, "请维护商品明细。");
                return;
            } else {
                // isRight records any row whose delivery data failed. Serial status is checked
                // only if it stays true, so one bad row suppresses serial errors for the whole
                // bill.
                boolean isRight = true;
                // map ties each serial record id to the seq of the goods row that uses it; a
                // serial used on two rows keeps the later row's seq. deliveryIds holds source
                // delivery row ids whose serials are accepted even when already held.
                Map<Long, Integer> map = new HashMap<>(5);
                List<Long> snMainFileIds = new ArrayList<>();
                List<Long> deliveryIds = new ArrayList<>(0);
                // Read once per bill from the system parameters for the bill's org and branch.
                boolean isSalerMustInput = this.getIsSalerMustInput(dataEntity);

                for (DynamicObject entryEntity : entryEntities) {
                    int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
                    long salerId = DynamicObjectUtils.getPkValue(entryEntity, "goodssaler");
                    // A missing saler is reported but does not clear isRight, so it does not block
                    // the serial check.
                    if (isSalerMustInput && salerId <= 0) {
                        addErrorMessage(extendedDataEntity, String.format("请填写商品明细第%d行销售员。", seq));
                    }
                    DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
                    if (CollectionUtils.isEmpty(deliveryEntities)) {
                        addErrorMessage(extendedDataEntity, String.format("请维护第%d行商品配送明细。", seq));
                        isRight = false;
                    } else {
                        // checkInvOrgAndStockInfo adds its own message. When it fails, the
                        // quantity sum is skipped for this row.
                        boolean isInvOrgAndStockNotNull = this.checkInvOrgAndStockInfo(extendedDataEntity, dataEntity, entryEntity, deliveryEntities);
                        if (!isInvOrgAndStockNotNull) {
                            isRight = false;
                        } else {
                            // The goods quantity must equal the sum of deliversaleqty over its
                            // delivery rows. compareTo ignores scale, so 2 against 1.00 + 1.0
                            // passes while 3 against 1 + 1 fails.
                            BigDecimal qty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
                            BigDecimal subQty = BigDecimal.ZERO;
                            for (DynamicObject deliveryEntity : deliveryEntities) {
                                long deliveryId = DynamicObjectUtils.getLong(deliveryEntity, "srcdeliveryentryid");
                                long snMainFileId = DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile");
                                // Only delivery rows with a serial record are collected, and a
                                // source delivery id is kept only together with such a serial.
                                if (snMainFileId > 0) {
                                    snMainFileIds.add(snMainFileId);
                                    map.put(snMainFileId, seq);
                                    //记录源配送明细id，其已占用的序列号允许使用
                                    if (deliveryId > 0) {
                                        deliveryIds.add(deliveryId);
                                    }
                                }
                                subQty = subQty.add(DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty"));
                            }
                            if (qty.compareTo(subQty) != 0) {
                                addErrorMessage(extendedDataEntity, String.format("第%d行商品数量与其配送明细数量不一致。", seq));
                                isRight = false;
                            }
                        }
                    }
                }
                // Serial status is queried once for the whole bill, and only when no row failed
                // and the bill is not in status "C".
                if (!CollectionUtils.isEmpty(snMainFileIds) && isRight) {
                    String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
                    if (!StringUtils.equalsIgnoreCase(billStatus, "C")) {
                        this.checkSnStatus(extendedDataEntity, snMainFileIds, map, deliveryIds);
                    }
                }
            }
            // Runs after the row checks for any bill that has goods rows, whatever those checks
            // found.
            this.checkGiftValue(extendedDataEntity, dataEntity, entryEntities);
        }
    }

    /**
     * 尾款单校验
     *
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkFinal(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Only the base bill type is examined: any type other than CREDIT needs at least one goods
        // row, while CREDIT bills pass with none.
        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "basebilltype");
        //非信控支付，校验商品明细分录是否存在
        if (billTypeId != BillTypeEnum.CREDIT.getId()) {
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
            if (CollectionUtils.isEmpty(entryEntities)) {
                addErrorMessage(extendedDataEntity, "请维护商品明细。");
                return;
            }
        }
    }

    /**
     * 换货接单校验
     *
     * @param extendedDataEntity 扩展实体
     * @param dataEntity         当前单据实体
     */
    private void checkChange(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Unlike checkBill, an empty goods list returns without an error, and the sale-and-return
        // rule below is then never applied.
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }
        Map<Long, Integer> map = new HashMap<>(5);
        List<Long> snMainFileIds = new ArrayList<>();
        List<Long> deliveryIds = new ArrayList<>(0);
        boolean isSalerMustInput = this.getIsSalerMustInput(dataEntity);
        boolean isRight = true;
        // These two flags track whether the bill has at least one row with sale option "1" and at
        // least one row with any other option.
        boolean isExistSale = false;
        boolean isExistReturn = false;
        for (DynamicObject entryEntity : entryEntities) {
            int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
            String saleOption = DynamicObjectUtils.getString(entryEntity, "saleoption");
            if (StringUtils.equals(saleOption, "1")) {
                // The saler is required only on sale rows.
                long salerId = DynamicObjectUtils.getPkValue(entryEntity, "goodssaler");
                if (isSalerMustInput && salerId <= 0) {
                    addErrorMessage(extendedDataEntity, String.format("请填写商品明细第%d行销售员。", seq));
                }
                isExistSale = true;
            } else {
                isExistReturn = true;
            }
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
            // A row without delivery rows is skipped with no error, but it still counts toward the
            // sale and return flags set above.
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            } else {
                boolean isInvOrgAndStockNotNull = this.checkInvOrgAndStockInfo(extendedDataEntity, dataEntity, entryEntity, deliveryEntities);
                // A failed inventory org or stock check skips this row's quantity comparison and
                // blocks the serial check for the bill.
                if (!isInvOrgAndStockNotNull) {
                    isRight = false;
                    continue;
                }
                BigDecimal qty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
                BigDecimal subQty = BigDecimal.ZERO;
                for (DynamicObject deliveryEntity : deliveryEntities) {
                    // 只对销售行处理
                    if (StringUtils.equals(saleOption, "1")) {
                        // Serials of return rows are not collected, so only sale rows are checked
                        // against serial status.
                        long snMainFileId = DynamicObjectUtils.getPkValue(deliveryEntity, "snmainfile");
                        long deliveryId = DynamicObjectUtils.getLong(deliveryEntity, "srcdeliveryentryid");
                        if (snMainFileId > 0) {
                            snMainFileIds.add(snMainFileId);
                            map.put(snMainFileId, seq);
                            //记录源配送明细id，其已占用的序列号允许使用
                            if (deliveryId > 0) {
                                deliveryIds.add(deliveryId);
                            }
                        }
                    }
                    // The quantity sum covers both sale rows and return rows.
                    subQty = subQty.add(DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty"));
                }
                if (qty.compareTo(subQty) != 0) {
                    addErrorMessage(extendedDataEntity, String.format("第%d行商品数量与其配送明细数量不一致。", seq));
                    isRight = false;
                }
            }
        }
        //订单来源不为D、E时，商品明细必须同时有退货行和销售行
        String orderSource = DynamicObjectUtils.getString(dataEntity, "ordersource");
        // Example: a bill from any other order source that has only sale rows fails. The same bill
        // with source "D" or "E" passes this rule.
        if (!StringUtils.equals(orderSource, "D") && !StringUtils.equals(orderSource, "E")
                && (!isExistSale || !isExistReturn)) {
            addErrorMessage(extendedDataEntity, "单据无法保存，商品明细必须有退货行和销售行。");
        }
        if (!CollectionUtils.isEmpty(snMainFileIds) && isRight) {
            String billStatus = DynamicObjectUtils.getString(dataEntity, "billstatus");
            if (!StringUtils.equalsIgnoreCase(billStatus, "C")) {
                this.checkSnStatus(extendedDataEntity, snMainFileIds, map, deliveryIds);
            }
        }

    }

    /**
     * 退货单校验
     *
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkReturn(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Not-confirmed returns skip all checks here, though validate may still run the lot and
        // serial checks for them.
        boolean isNotConfirm = DynamicObjectUtils.getBoolean(dataEntity, "notconfirm");
        if (isNotConfirm) {
            return;
        }
        DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsentryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            addErrorMessage(extendedDataEntity, "请维护商品明细。");
            return;
        } else {
            long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
            long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
            // The reason switch is read once per bill, while the order source is read again from
            // the same bill for each delivery row.
            boolean isReturnReasonMustInput = SystemParamUtil.getIsReturnReasonMustInput(orgId, branchId);
            String bizType = DynamicObjectUtils.getString(dataEntity, "biztype");
            // For the CANCELORDER business type, the goods, barcode, quantity and unit checks on
            // delivery rows are skipped, but the reason and quantity-sum checks still run.
            boolean isCancelOrder = StringUtils.equals(bizType, BizTypeEnum.CANCELORDER.getValue());
            boolean isSalerMustInput = this.getIsSalerMustInput(dataEntity);
            for (DynamicObject entryEntity : entryEntities) {
                int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
                long salerId = DynamicObjectUtils.getPkValue(entryEntity, "goodssaler");
                if (isSalerMustInput && salerId <= 0) {
                    addErrorMessage(extendedDataEntity, String.format("请填写商品明细第%d行销售员。", seq));
                }

                DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "salesorderdelivery");
                if (CollectionUtils.isEmpty(deliveryEntities)) {
                    continue;
                } else {
                    boolean isInvOrgAndStockNotNull = this.checkInvOrgAndStockInfo(extendedDataEntity, dataEntity, entryEntity, deliveryEntities);
                    if (!isInvOrgAndStockNotNull) {
                        // A row that fails the inventory org or stock check skips all of its
                        // delivery checks. No flag records the failure, because returns do no
                        // serial status check.
                        continue;
                    } else {
                        BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(entryEntity, "saleqty");
                        BigDecimal subQty = BigDecimal.ZERO;
                        for (DynamicObject deliveryEntity : deliveryEntities) {
                            int subSeq = DynamicObjectUtils.getInt(deliveryEntity, "seq");
                            long reasonId = DynamicObjectUtils.getPkValue(deliveryEntity, "returnreason");
                            String orderSource = DynamicObjectUtils.getString(extendedDataEntity.getDataEntity(), "ordersource");
                            // The reason is required only when the switch is on and the order
                            // source is neither "D" nor "E".
                            if (isReturnReasonMustInput && reasonId <= 0
                                    && !StringUtils.equals(orderSource, "D") && !StringUtils.equals(orderSource, "E")) {
                                // Messages give both the goods row seq and the delivery row seq,
                                // for example goods row 2, delivery row 1.
                                addErrorMessage(extendedDataEntity, String.format("请填写第%d行商品第%d行配送信息的退货原因。", seq, subSeq));
                            }
                            if (!isCancelOrder) {
                                // 取消订单不需要校验以下信息，不录入
                                long goodsId = DynamicObjectUtils.getPkValue(deliveryEntity, "delivergoodsid");
                                if (goodsId <= 0) {
                                    addErrorMessage(extendedDataEntity, String.format("请填写第%d行商品第%d行配送信息的商品编码。", seq, subSeq));
                                }
                                long barCodeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverbarcodeid");
                                if (barCodeId <= 0) {
                                    addErrorMessage(extendedDataEntity, String.format("请填写第%d行商品第%d行配送信息的条形码。", seq, subSeq));
                                }
                                BigDecimal deliveryQty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty");
                                // A null or zero quantity is reported, but a negative quantity
                                // passes this test.
                                if (deliveryQty == null || deliveryQty.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(extendedDataEntity, String.format("请填写第%d行商品第%d行配送信息的退货数量。", seq, subSeq));
                                }
                                long unitId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverunitid");
                                if (unitId <= 0) {
                                    addErrorMessage(extendedDataEntity, String.format("请填写第%d行商品第%d行配送信息的计量单位。", seq, subSeq));
                                }
                            }
                            subQty = subQty.add(DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty"));
                        }
                        // Same sum rule as checkBill: the goods quantity must equal the delivery
                        // quantities added together.
                        if (saleQty.compareTo(subQty) != 0) {
                            addErrorMessage(extendedDataEntity, String.format("第%d行商品数量与其配送明细数量不一致。", seq));
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验库存组织和仓库信息
     *
     * @param extendedDataEntity 扩展实体
     * @param dataEntity         当前单据
     * @param entryEntity        商品明细
     * @param deliveryEntities   配送明细
     * @return boolean
     */
    private boolean checkInvOrgAndStockInfo(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, DynamicObject entryEntity, DynamicObjectCollection deliveryEntities) {
        // A goods row fails when any of its delivery rows lacks an inventory org or an ERP stock;
        // ids of zero or below count as missing. The message labels the row as a return or sale
        // row using CommonUtils.isChangeReturnOrReturn, and the false result tells callers to skip
        // their quantity checks.
        boolean isInvInfoIsNull = deliveryEntities.stream().anyMatch(x -> DynamicObjectUtils.getPkValue(x, "inventoryorgid") <= 0 || DynamicObjectUtils.getPkValue(x, "erpstockid") <= 0);
        if (isInvInfoIsNull) {
            int seq = DynamicObjectUtils.getInt(entryEntity, "seq");
            boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, entryEntity);
            String type = "销售";
            if (isChangeReturnOrReturn) {
                type = "退货";
            }
            addErrorMessage(extendedDataEntity, String.format("第%d行%s行商品库存组织或仓库为空， 请修改。", seq, type));
            return false;
        }
        return true;
    }

    /**
     * Queries the serial records by id and reports each one whose status is not "B". When source
     * delivery ids were collected, it also reads the serial ids held by those order delivery rows,
     * and a serial found there is accepted in any status. The error names the goods row taken from
     * map.
     */
    private void checkSnStatus(ExtendedDataEntity extendedDataEntity, List<Long> snMainFileIds, Map<Long, Integer> map, List<Long> deliveryIds) {
        QFilter filter = new QFilter("id", "in", snMainFileIds);
        DynamicObjectCollection data = QueryServiceHelper.query("bd_snmainfile", "id, number, snstatus", filter.toArray());
        // Stays null when no source delivery ids were passed, so no exemption applies.
        DynamicObjectCollection deliveryData = null;
        if (deliveryIds.size() > 0) {
            //开单有从源单带出的序列号
            filter = new QFilter("goodsentryentity.salesorderdelivery.id", "in", deliveryIds.toArray());
            deliveryData = QueryServiceHelper.query("ocpos_saleorder", "goodsentryentity.salesorderdelivery.snmainfile as serialid", filter.toArray());
        }
        if (!CollectionUtils.isEmpty(data)) {
            for (DynamicObject item : data) {
                String snStatus = DynamicObjectUtils.getString(item, "snstatus");
                if (!StringUtils.equals(snStatus, "B")) {
                    String sn = DynamicObjectUtils.getString(item, "number");
                    long snMainFileId = DynamicObjectUtils.getLong(item, "id");
                    //开单已经占用的序列号允许使用
                    if (deliveryData != null && deliveryData.stream().anyMatch(x -> DynamicObjectUtils.getLong(x, "serialid") == snMainFileId)) {
                        continue;
                    }
                    String tip = String.format("第%d行商品序列号“%s”已被占用，请重新维护。", map.get(snMainFileId), sn);
                    addErrorMessage(extendedDataEntity, tip);
                }
            }
        }
    }

    /**
     * 赠品金额不能大于非赠品商品金额（预订商品取订金）
     *
     * @param extendedDataEntity
     * @param dataEntity
     * @param entryEntities
     */
    private void checkGiftValue(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, DynamicObjectCollection entryEntities) {
        // Gift value is checked only when some non-gift row is booked, some row is a gift, and the
        // system parameter does not allow excess.
        boolean isReserve = entryEntities.stream().anyMatch(x -> DynamicObjectUtils.getBoolean(x, "isbook") && !DynamicObjectUtils.getBoolean(x, "ispresent"));
        if (!isReserve) {
            //没有预订商品，无需校验
            return;
        }
        boolean isExitGift = entryEntities.stream().anyMatch(x -> DynamicObjectUtils.getBoolean(x, "ispresent"));
        if (!isExitGift) {
            return;
        }
        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        boolean isAllowGiftExcess = SystemParamUtil.isAllowGiftExcess(orgId, branchId);
        if (isAllowGiftExcess) {
            //系统参数允许赠品金额超额时不校验
            return;
        }
        // Sums the non-gift rows, using deposit for booked rows and balamount for the others.
        // Example: a booked row with deposit 100 and a normal row with balamount 50 give 150.
        BigDecimal totalValue = BigDecimal.ZERO;
        for (DynamicObject entryEntity : entryEntities) {
            boolean isPresent = DynamicObjectUtils.getBoolean(entryEntity, "ispresent");
            if (isPresent) {
                continue;
            }
            boolean isBook = DynamicObjectUtils.getBoolean(entryEntity, "isbook");
            BigDecimal balAmount;
            if (isBook) {
                //预订商品取订金
                balAmount = DynamicObjectUtils.getBigDecimal(entryEntity, "deposit");
                totalValue = totalValue.add(balAmount);
            } else {
                balAmount = DynamicObjectUtils.getBigDecimal(entryEntity, "balamount");
                totalValue = totalValue.add(balAmount);
            }
        }
        // Gift value is price times sendqty over the goodsendentity rows, which are a separate
        // collection from the goods rows; the gift flags on goods rows only decide whether to
        // check. Example: gifts at 40 × 2 and 30 × 3 give 170, which exceeds 150 and is reported.
        BigDecimal totalGiftValue = BigDecimal.ZERO;
        DynamicObjectCollection giftEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "goodsendentity");
        if (!CollectionUtils.isEmpty(giftEntities)) {
            for (DynamicObject giftEntity : giftEntities) {
                BigDecimal giftPrice = DynamicObjectUtils.getBigDecimal(giftEntity, "giftprice");
                BigDecimal qty = DynamicObjectUtils.getBigDecimal(giftEntity, "sendqty");
                totalGiftValue = totalGiftValue.add(giftPrice.multiply(qty));
            }
        }
        // Equal totals pass; only a strictly greater gift total is reported.
        if (totalGiftValue.compareTo(totalValue) > 0) {
            addErrorMessage(extendedDataEntity, "赠品金额超过订金，不允许赠送，请重新选择或重新维护订金。");
        }
    }

    /**
     * 校验库存信息（有配送的单独批量校验）
     *
     * @param extendedDataEntity 当前扩展单据实体
     * @param lstInvWithDelivery 需要校验的库存商品数据
     */
    private void checkInventoryInfoWithDelivery(ExtendedDataEntity extendedDataEntity, List<DynamicObject> lstInvWithDelivery) {
        // Builds one parameter map per delivery row and passes them to SaleOrderDeliveryInfoHelper
        // in one batch. Each failed result map supplies the seq and message for one error.
        DynamicObject billData = extendedDataEntity.getDataEntity();
        List<Map<String, Object>> params = this.getDeliveryParams(billData, lstInvWithDelivery);
        List<Map<String, Object>> result = SaleOrderDeliveryInfoHelper.exactMatchingDeliveryInfo(params);
        for (Map<String, Object> map : result) {
            boolean success = CommonUtil.formatObjectToBoolean(map.get("success"));
            if (!success) {
                String seq = String.valueOf(map.get("seq"));
                String message = String.valueOf(map.get("message"));
                addErrorMessage(extendedDataEntity, "商品明细第" + seq + "行，" + message);
            }
        }
    }

    /**
     * 校验库存信息（没有配送的商品）
     *
     * @param extendedDataEntity    当前扩展单据实体
     * @param lstInvWithoutDelivery 需要校验的商品库存数据
     */
    private void checkInventoryInfoWithoutDelivery(ExtendedDataEntity extendedDataEntity, List<DynamicObject> lstInvWithoutDelivery) {
        DynamicObject billData = extendedDataEntity.getDataEntity();
        List<JSONObject> params = this.getInventoryParams(billData, lstInvWithoutDelivery);
        // An empty result is treated as every row lacking stock and gives one bill-level message.
        // Otherwise each result whose invstatus is not "1" is reported by its customerKey, which
        // getInventoryParams set to the goods row seq.
        List<JSONObject> inventoryInfo = SaleOrderDeliveryInfoHelper.getInventoryInfo(params);
        if (CollectionUtils.isEmpty(inventoryInfo)) {
            addErrorMessage(extendedDataEntity, "商品明细所有商品库存不足，请执行预订。");
        } else {
            for (JSONObject inventoryItem : inventoryInfo) {
                String invStatus = inventoryItem.getString("invstatus");
                if (!StringUtils.equals(invStatus, "1")) {
                    String seq = inventoryItem.getString("customerKey");
                    addErrorMessage(extendedDataEntity, "商品明细第" + seq + "行，库存不足，请执行预订。");
                }
            }
        }
    }

    /**
     * 获取查询库存参数（没有配送商品）
     *
     * @param billData               当前单据实体
     * @param lstInvWithoutDelivery  需要校验的库存商品数据
     * @return List<JSONObject>
     */
    private List<JSONObject> getInventoryParams(DynamicObject billData, List<DynamicObject> lstInvWithoutDelivery) {
        // Builds one JSON object per delivery row and tags each with the goods row seq as
        // customerKey, so results can be traced back to the row. Goods rows without delivery rows
        // add nothing.
        List<JSONObject> lstInventoryParam = new ArrayList<>(0);
        long bizOrgId = DynamicObjectUtils.getPkValue(billData, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(billData, "salebranchid");
        for (DynamicObject entryData : lstInvWithoutDelivery) {
            int seq = DynamicObjectUtils.getInt(entryData, "seq");
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryData, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            for (DynamicObject deliveryEntity : deliveryEntities) {
                JSONObject inventoryParam = new JSONObject();
                inventoryParam.put("saleOrgId", bizOrgId);
                inventoryParam.put("saleChannelID", branchId);
                long goodsId = DynamicObjectUtils.getPkValue(deliveryEntity, "delivergoodsid");
                inventoryParam.put("itemId", goodsId);
                long materialId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial");
                inventoryParam.put("materialId", materialId);
                DynamicObject barcode = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliverbarcodeid");
                // auxPtyID is put only when a barcode is present; otherwise the key is absent.
                if (barcode != null) {
                    long auxAttrId = DynamicObjectUtils.getPkValue(barcode, "auxpty");
                    inventoryParam.put("auxPtyID", auxAttrId);
                }
                long unitId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverunitid");
                inventoryParam.put("unitId", unitId);
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty");
                inventoryParam.put("unitQty", saleQty);
                long baseUnitId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverybaseunit");
                inventoryParam.put("baseUnitID", baseUnitId);
                BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliverybaseunitqty");
                inventoryParam.put("baseUnitQty", baseUnitQty);
                long invTypeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverystocktype");
                inventoryParam.put("invtypeid", invTypeId);
                long invOrgId = DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid");
                inventoryParam.put("stockOrgId", invOrgId);
                long erpStockId = DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid");
                inventoryParam.put("warehouseId", erpStockId);
                long distributionModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");
                inventoryParam.put("distributionModeId", distributionModeId);
                String adminDivisionId = DynamicObjectUtils.getString(deliveryEntity, "districtid");
                inventoryParam.put("adminDivisionId", adminDivisionId);
                inventoryParam.put("customerKey", seq);
                lstInventoryParam.add(inventoryParam);
            }
        }
        return lstInventoryParam;
    }

    /**
     * 获取查询库存参数(有配送的情况)
     *
     * @param billData           当前单据实体
     * @param lstDeliveryData    需要校验的商品数据
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> getDeliveryParams(DynamicObject billData, List<DynamicObject> lstDeliveryData) {
        // Builds one map per delivery row for the delivery matching helper. Row-level values such
        // as seq, the gift and negative-sell flags, the over-sale policy ids and the serial flag
        // are read once per goods row and copied into each of its maps. index is seq minus one, so
        // seq 3 gives index 2.
        List<Map<String, Object>> lstDeliveryParam = new ArrayList<>(0);
        long bizOrgId = DynamicObjectUtils.getPkValue(billData, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(billData, "salebranchid");
        for (DynamicObject entryData : lstDeliveryData) {
            DynamicObjectCollection deliveryEntities = DynamicObjectUtils.getDynamicObjectCollection(entryData, "salesorderdelivery");
            if (CollectionUtils.isEmpty(deliveryEntities)) {
                continue;
            }
            int seq = DynamicObjectUtils.getInt(entryData, "seq");
            boolean isPresent = DynamicObjectUtils.getBoolean(entryData, "ispresent");
            boolean isNegativeSell = DynamicObjectUtils.getBoolean(entryData, "isnegativesell");
            long overSalePolicyId = DynamicObjectUtils.getLong(entryData, "oversalepolicyid");
            long overSalePolicyEntryId = DynamicObjectUtils.getLong(entryData, "oversalepolicyentryid");
            DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(entryData, "materialinv");
            boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
            for (DynamicObject deliveryEntity : deliveryEntities) {
                Map<String, Object> params = new HashMap<>(0);
                params.put("index", seq - 1);
                params.put("seq", seq);
                params.put("saleOrgId", bizOrgId);
                params.put("saleChannelID", branchId);
                DynamicObject goods = DynamicObjectUtils.getDynamicObject(deliveryEntity, "delivergoodsid");
                long goodsId = DynamicObjectUtils.getPkValue(goods);
                params.put("itemId", goodsId);
                String adminDivisionId = DynamicObjectUtils.getString(deliveryEntity, "districtid");
                params.put("adminDivisionId", adminDivisionId);
                long materialId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymaterial");
                params.put("materialId", materialId);
                long baseUnitId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverybaseunit");
                params.put("baseUnitID", baseUnitId);
                BigDecimal baseUnitQty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliverybaseunitqty");
                params.put("baseUnitQty", baseUnitQty);
                long unitId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverunitid");
                params.put("unitId", unitId);
                BigDecimal saleQty = DynamicObjectUtils.getBigDecimal(deliveryEntity, "deliversaleqty");
                params.put("unitQty", saleQty);
                Date deliveryDate = DynamicObjectUtils.getDate(deliveryEntity, "deliverdeliverytime");
                params.put("deliveryDate", deliveryDate);
                DynamicObject barcode = DynamicObjectUtils.getDynamicObject(deliveryEntity, "deliverbarcodeid");
                if (barcode != null) {
                    long auxAttrId = DynamicObjectUtils.getPkValue(barcode, "auxpty");
                    params.put("auxPtyID", auxAttrId);
                }
                // The bill's business date is read again for every delivery row and is the same in
                // each map.
                Date bizDate = DynamicObjectUtils.getDate(billData, "bizdate");
                params.put("bizdate", bizDate);
                long invTypeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverystocktype");
                params.put("invtypeid", invTypeId);
                long invOrgId = DynamicObjectUtils.getPkValue(deliveryEntity, "inventoryorgid");
                params.put("stockOrgId", invOrgId);
                long erpStockId = DynamicObjectUtils.getPkValue(deliveryEntity, "erpstockid");
                params.put("warehouseId", erpStockId);
                long deliveryModeId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverymode");
                params.put("distributionModeId", deliveryModeId);
                long deliveryBranchId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverdeliverybranchid");
                params.put("deliveryChannelId", deliveryBranchId);
                long deliverStockId = DynamicObjectUtils.getPkValue(deliveryEntity, "deliverstockid");
                params.put("channelwarehouseid", deliverStockId);
                params.put("ispresent", isPresent);
                params.put("enableserial", isEnableSerial);
                params.put("isnegativesell", isNegativeSell);
                params.put("oversalepolicyid", overSalePolicyId);
                params.put("oversalepolicyentryid", overSalePolicyEntryId);
                lstDeliveryParam.add(params);
            }
        }
        return lstDeliveryParam;
    }

    /**
     * 获取当前单据 销售员是否必录
     *
     * @param billData 当前单据实体
     * @return boolean
     */
    private boolean getIsSalerMustInput(DynamicObject billData) {
        // Used by checkBill, checkChange and checkReturn, each of which calls it once per bill.
        long orgId = DynamicObjectUtils.getPkValue(billData, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(billData, "salebranchid");
        return SystemParamUtil.getIsSaleMustInput(orgId, branchId);
    }
}
