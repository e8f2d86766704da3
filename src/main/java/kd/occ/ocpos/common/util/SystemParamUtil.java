/*
 * Reads one field at a time from the store parameter row matched by business organisation and
 * store id. Each public getter names its field, loads the row with only that field selected, and
 * hands the row to DynamicObjectUtils to read the value. Every getter runs its own loadSingle, so
 * reading several flags for the same store performs one load per flag.
 */
package kd.occ.ocpos.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @Description 门店系统参数（ocpos_store_sysparam），按业务组织与门店读取，无参数时为 false / 0
 */
public class SystemParamUtil {

    /** 默认库存状态 id */
    public static long getInvStatus(long orgId, long branchId) {
        // Returns the id of the referenced stock status rather than the reference itself.
        return DynamicObjectUtils.getPkValue(getSysParam(orgId, branchId, "invstatus"), "invstatus");
    }

    /** 销售员是否必录 */
    public static boolean getIsSaleMustInput(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "issalemustinput");
    }

    /** 退货原因是否必录 */
    public static boolean getIsReturnReasonMustInput(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isreturnreasonmustinput");
    }

    /** 无源退货是否校验批号 */
    public static boolean getNoSrcReturnCheckLot(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "nosrcreturnchecklot");
    }

    /** 无源退货是否校验序列号 */
    public static boolean getNoSrcReturnCheckSerial(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "nosrcreturncheckserial");
    }

    /** 是否允许赠品超额 */
    public static boolean isAllowGiftExcess(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isallowgiftexcess");
    }

    /** 是否允许非赠品零单价销售 */
    public static boolean getIsAllowZeroSaleNotGift(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isallowzerosalenotgift");
    }

    /** 是否允许零金额订单结算 */
    public static boolean getIsAllowZeroSettleOrder(long orgId, long branchId) {
        return getBoolean(orgId, branchId, "isallowzerosettleorder");
    }

    /**
     * Shared by all flag getters: the field name serves both as the column to load and as the
     * property to read, so the two always agree.
     */
    private static boolean getBoolean(long orgId, long branchId, String field) {
        return DynamicObjectUtils.getBoolean(getSysParam(orgId, branchId, field), field);
    }

    /** 门店 + 业务组织对应的参数行，没有时为 null */
    private static DynamicObject getSysParam(long orgId, long branchId, String field) {
        // Both conditions must match, so a parameter row for the same store under another
        // organisation is never picked up.
        QFilter filter = new QFilter("branch", "=", branchId);
        filter.and("org", "=", orgId);
        // The entity name is fixed here, so every getter reads the same parameter table and
        // selects just the requested field.
        return BusinessDataServiceHelper.loadSingle("ocpos_store_sysparam", field, filter.toArray());
    }
}
