/*
 * Checks retail documents before settlement, choosing the checks by the entity type name. Retail
 * orders are checked against the store's system parameters and then against the store's credit
 * account. Change documents must already have both a downstream retail order and a retail return.
 * Final orders and return orders pass with no checks. Each failed check adds an error message to
 * the entity instead of stopping, so one document can collect several messages. The credit check
 * finds the rule row set up for retail orders, applies overdue control first, and then compares
 * the credit balance with the amount to be settled on credit.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocdbd.business.helper.CreditMangageHelper;
import kd.occ.ocpos.common.util.SystemParamUtil;

/**
 * 售点-零售订单-整单结算时的校验
 */
public class SaleSettleValidator extends AbstractValidator {


    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Entities with no loaded data object are skipped and produce no message.
            if(dataEntity == null) continue;
            String entityId = dataEntity.getDataEntityType().getName();
            // Entity types not listed here fall through the switch, so they are never checked.
            switch (entityId){
                case "ocpos_saleorder":
                    checkRetailSystemParam(extendedDataEntity, dataEntity);
                    checkCreditAmount(dataEntity, extendedDataEntity);
                    break;
                case "ocpos_salechange":
                    this.checkChangeIsAllowSelttle(extendedDataEntity, dataEntity);
                    break;
                case "ocpos_saleorder_final"://零售终单
                    break;
                case "ocpos_saleorder_return"://零售退货
                    break;
            }
        }
    }

    /**
     * 校验是否符合售点系统参数
     */
    private void checkRetailSystemParam(ExtendedDataEntity extendedDataEntity,
                                        DynamicObject dataEntity){
        //检查是否允许非赠品零单价销售
        long bizOrgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");
        // The parameter is read per business organization and sale branch pair, so two stores in
        // one organization can behave differently.
        boolean isAllowZeroSaleNoGift = SystemParamUtil.getIsAllowZeroSaleNotGift(bizOrgId, branchId);
        if(!isAllowZeroSaleNoGift) {
            DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
            if (!CollectionUtils.isEmpty(docGoodsEntry)) {
                for (DynamicObject doGoodsEntry : docGoodsEntry) {
                    boolean isPresent = DynamicObjectUtils.getBoolean(doGoodsEntry, "ispresent");
                    BigDecimal balAmount = DynamicObjectUtils.getBigDecimal(doGoodsEntry, "balamount");
                    // A message is added once for each offending line, so an order with three
                    // non-gift lines of zero amount collects three identical messages.
                    if (!isPresent && balAmount.compareTo(BigDecimal.ZERO) == 0) {
                        addErrorMessage(extendedDataEntity, "门店系统参数未启用非赠品允许零单价销售，不允许结算。");
                    }
                }
            }
        }
        //2.检查是否允许零金额订单
        //业务类型为C的单据不校验
        String bizType = dataEntity.getString("biztype");
        // This second check runs whether or not the zero-price check above failed.
        boolean isAllowZeroSettleOrder = SystemParamUtil.getIsAllowZeroSettleOrder(bizOrgId, branchId);
        if(!isAllowZeroSettleOrder
                && !StringUtils.equalsIgnoreCase(bizType, "C")) {
            BigDecimal receivableAmount = dataEntity.getBigDecimal("receivableamount");
            if (receivableAmount.compareTo(BigDecimal.ZERO) == 0) {

                addErrorMessage(extendedDataEntity, "门店系统参数未启用允许整单零金额结算，不允许结算。");
            }
        }
    }

    /**
     * @Description 检查单据是否已生成下游零售开单和零售退货
     * @param extendedDataEntity
     * @param dataEntity
     */
    private void checkChangeIsAllowSelttle(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity){
        DynamicObjectCollection docGoodsEntry = dataEntity.getDynamicObjectCollection("goodsentryentity");
        if (!CollectionUtils.isEmpty(docGoodsEntry)){
            long billId = DynamicObjectUtils.getPkValue(dataEntity);
            // Finds the bills created downstream of this change document by source tracking, keyed
            // by target entity name.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("ocpos_salechange", new Long[]{billId});
            HashSet<Long> saleBillIdSet = targetBills.get("ocpos_saleorder");
            // Both downstream types are required: if neither exists, the document gets two
            // messages.
            if (saleBillIdSet == null || saleBillIdSet.size() == 0){
                addErrorMessage(extendedDataEntity, "未生成零售开单，不允许结算。");
            }
            HashSet<Long> returnBillIdSet = targetBills.get("ocpos_saleorder_return");
            if (returnBillIdSet == null || returnBillIdSet.size() == 0){
                addErrorMessage(extendedDataEntity, "未生成零售退货，不允许结算。");
            }
        }
    }

    /**
     * 获取门店信用账户信息，进行信用额度校验
     * */
    private void checkCreditAmount(DynamicObject dataEntity,
                                   ExtendedDataEntity extendedDataEntity) {
        BigDecimal creditAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "creditamount");
        // A zero credit amount means nothing is settled on credit, so the credit account is never
        // loaded or checked.
        if (creditAmount.compareTo(BigDecimal.ZERO) == 0) return;
        //获取门店信息
        DynamicObject branch = DynamicObjectUtils.getDynamicObject(dataEntity, "salebranchid");
        // Only the store's primary key is used to find its credit account.
        long branchId = DynamicObjectUtils.getPkValue(branch);
        //获取门店信用账户信息
        DynamicObject creditAccount = CreditMangageHelper.getCreditAccountInfo(branchId);
        //校验信用额度
        checkCreditAmount(creditAccount, creditAmount, extendedDataEntity);
    }


    /**
     * 校验信用额度
     * */
    private void checkCreditAmount(DynamicObject creditAccount, BigDecimal creditAmount,
                                   ExtendedDataEntity extendedDataEntity) {
        //信用检查规则
        DynamicObject creditRule = DynamicObjectUtils.getDynamicObject(creditAccount, "creditruleid");
        //信用账户名称
        String accountName = DynamicObjectUtils.getString(creditAccount, "name");


        //信用检查规则分录
        DynamicObjectCollection ruleEntity = DynamicObjectUtils.getDynamicObjectCollection(creditRule, "entity");
        // If the account's rule has no detail rows, nothing can be checked, so this reports an
        // error and stops before any balance test.
        if(CollectionUtils.isEmpty(ruleEntity)){
            addErrorMessage(extendedDataEntity, String.format("当前门店信用账户%s信用检查规则明细异常，无法进行赊销收款。", accountName));
            return;
        }
        //获取零售开单单据配置
        DynamicObject ruleEntityRow = ruleEntity.stream()
                .filter(x -> StringUtils.equals(DynamicObjectUtils.getStrPkValue(x, "billid"), "ocpos_saleorder"))
                .findFirst().orElse(null);
        // Only the first rule row whose bill is the retail order entity is used; any later
        // matching rows are ignored.
        if(ObjectUtils.isEmpty(ruleEntityRow)){
            addErrorMessage(extendedDataEntity, String.format("当前门店信用账户%s信用检查规则异常，无法进行赊销收款。", accountName));
            return;
        }

        /****-------------整单超逾期判断--------------**/
        //超赊销期限天数
        BigDecimal overDueDays = DynamicObjectUtils.getBigDecimal(creditAccount, "overduedays");
        //超赊销期限金额
        BigDecimal overDueAmount = DynamicObjectUtils.getBigDecimal(creditAccount, "overdueamount");
        //信用额度余额
        BigDecimal limitBalance = DynamicObjectUtils.getBigDecimal(creditAccount, "limitbalance");
        //是否检查超赊销期限
        boolean isCheckOverDays = DynamicObjectUtils.getBoolean(ruleEntityRow, "isckoverdays");
        //超信用额度规则是否检查
        boolean isCheckOverLimit = DynamicObjectUtils.getBoolean(ruleEntityRow, "isckoverlimit");
        //超赊销期限是否逾期
        boolean daysIsOverDue = isCheckOverDays && overDueDays.compareTo(BigDecimal.ZERO) > 0;
        //超信用额度是否逾期
        boolean limitIsOver = isCheckOverLimit && overDueAmount.compareTo(BigDecimal.ZERO) > 0;
        //信用额度余额是否不大于零
        boolean balanceIsNull = limitBalance.compareTo(BigDecimal.ZERO) <= 0;

        //客户是否逾期满足任一
        boolean isOverDue = daysIsOverDue || limitIsOver || balanceIsNull;
        //客户是否逾期全部满足
        boolean isAllOverDue = daysIsOverDue && limitIsOver && balanceIsNull;
        //依据
        String overProOfGist = DynamicObjectUtils.getString(ruleEntityRow, "overproofgist");
        //任一控制
        boolean overDue = isOverDue && StringUtils.equals("A", overProOfGist);
        //全部满足
        boolean allOverDue = isAllOverDue && StringUtils.equals("B", overProOfGist);
        //控制等级
        String ctrlGrade = DynamicObjectUtils.getString(ruleEntityRow, "controlgrade");
        // Under basis A (any), overdue control is met if any one flag is true. For example, with
        // the days check on and 5 overdue days, this reports an error and returns, skipping the
        // balance test. Under basis B (all), overdue days, overdue amount and a balance of zero or
        // less must all hold. Control grades other than B never block here and fall through to the
        // balance comparison.
        if ((overDue || allOverDue) && StringUtils.equals(ctrlGrade, "B")) {//客户逾期不允许赊销
            addErrorMessage(extendedDataEntity, "赊销信用余额不足，或存在逾期应收账款，不允许赊销收款");
            return;
        }


        // A balance of 500 against a credit amount of 800 fails, and the message shows both values
        // to two decimals. A balance exactly equal to the amount passes.
        if(limitBalance.compareTo(creditAmount) < 0){
            addErrorMessage(extendedDataEntity, String.format("信用余额不足，目前信用余额%.2f，本次结算金额%.2f", limitBalance, creditAmount));
        }
    }

}
