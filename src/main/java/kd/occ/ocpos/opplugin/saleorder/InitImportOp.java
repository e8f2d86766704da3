/*
 * Fills in default values on the rows of an opening-balance sale import before they are saved,
 * then clears shared cache entries once a save succeeds. For each row that has a sale branch,
 * beforeSave fills the header and then the goods entries. Each part catches its own errors and
 * logs them against the row's index. The defaults come from the "ocpos" application cache: the
 * import type picks sale or return defaults, and the cached bill type drives both the sale
 * defaults and the entry book flag. Saler and cashier ids come from the cache or from channel-user
 * queries limited to the row's branch.
 */
package kd.occ.ocpos.opplugin.saleorder;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.enums.StatusEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.enums.BizTypeEnum;
import kd.occ.ocpos.common.enums.ReceiveTypeEnum;
import kd.occ.ocpos.common.enums.SaleStatusEnum;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 期初单据导入插件
 */
public class InitImportOp extends BatchImportPlugin {
    @Override
    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
        super.beforeSave(billData, logger);

        // The data index is kept for each row so that any error logged below points at the row
        // that failed.
        for (ImportBillData billDatum : billData) {
            JSONObject data = billDatum.getData();
            int index = billDatum.getDataIndex();

            // 设置业务员、收款员、商品分录业务员
            Map<String, Object> branch = (Map<String, Object>) data.get("salebranchid");
            // A row without salebranchid is left as imported, because the saler, cashier and entry
            // saler lookups all filter channel users by the branch's number.
            if (CollectionUtils.isEmpty(branch)) {
                // 无销售门店时无法根据门店获取业务员、收款员、商品分录业务员
                continue;
            }

            // Header and entries are filled in separate calls with separate try blocks, so a
            // header failure still lets the entries be filled, and both failures are logged under
            // the same index.
            initHeadData(data, index, branch, logger);
            initEntryData(data, index, branch, logger);
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> billData, ImportLogger logger) {
        ApiResult result = super.save(billData, logger);

        // The keys are removed only after a non-null successful result, so after a failed save the
        // cached type, bill type and saler stay in place.
        if (result != null && result.getSuccess()) {
            // 清除缓存的导入类型、单据类型、业务员
            IAppCache cache = AppCache.get("ocpos");
            cache.remove("type");
            cache.remove("billtype");
            cache.remove("saler");
        }

        return result;
    }

    /**
     * 设置表头默认值
     * 优先从缓存中取数据
     */
    private void initHeadData(JSONObject data, int index, Map<String, Object> branch, ImportLogger logger) {
        // Common fields are set first; if they throw, the catch also skips the type-specific
        // fields for this row.
        try {
            // 设置通用数据
            initCommonData(data, branch);

            // 设置特殊数据
            IAppCache cache = AppCache.get("ocpos");
            // The cached import type is the switch key; a null value makes the switch throw, and
            // the catch below logs that for the row.
            String entityId = cache.get("type", String.class);
            switch (entityId) {
                case "ocpos_saleorder_init":
                    // 销售期初
                    long billTypeId = CommonUtil.formatObejctToLong(cache.get("billtype", Object.class));
                    // A cached bill type that converts to 0 leaves basebilltype, biztype and
                    // receivingtype unset on sale rows, even though the common fields are already
                    // filled.
                    if (billTypeId != 0) {
                        initSaleData(data, billTypeId);
                    }
                    break;
                case "ocpos_saleorder_re_init":
                    // 销售退货期初
                    initReturnData(data);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Only the exception message is logged; beforeSave still goes on to initEntryData for
            // the same row.
            logger.log(index, ex.getMessage());
        }
    }

    /**
     * 设置商品分录数据
     */
    private void initEntryData(JSONObject data, int index, Map<String, Object> branch, ImportLogger logger) {
        try {
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("goodsentryentity");
            if (CollectionUtils.isEmpty(listData)) {
                // 单据无商品分录无需设置
                return;
            }
            // 设置预订标识
            IAppCache cache = AppCache.get("ocpos");
            // The bill type is read once per row, so every entry of the row gets the same book
            // flag. Each entry's saler is looked up from that entry's own imported saler.
            long billTypeId = CommonUtil.formatObejctToLong(cache.get("billtype", Object.class));

            for (Map<String, Object> listDatum : listData) {
                // Example: when the cached bill type equals the RESERVE id, every entry in the row
                // gets isbook true; for any other type, isbook keeps its imported value.
                if (billTypeId == BillTypeEnum.RESERVE.getId()) {
                    // 预订单期初设置预订标识
                    listDatum.put("isbook", Boolean.TRUE);
                }
                // 设置商品分录业务员
                Map<String, Object> saler = getSaler(listDatum, "goodssaler", branch);
                // The entry's imported goodssaler is replaced with a new map that holds only the
                // resolved id.
                listDatum.put("goodssaler", saler);
            }
        } catch (Exception ex) {
            logger.log(index, ex.getMessage());
        }
    }

    /**
     * 设置销售、退货通用字段
     */
    private void initCommonData(JSONObject data, Map<String, Object> branch) {
        // The exchange rate is fixed at 1, and both currency fields below receive the same map
        // instance from a single getCurrency call.
        data.put("isinitbill", Boolean.TRUE);
        data.put("financeexchangerate", 1);
        // 设置币别
        Map<String, Object> currency = getCurrency();
        data.put("locurrencyid", currency);
        data.put("currencyid", currency);
        // 设置业务员
        data.put("saler", getSaler(data, "saler", branch));
        // 设置单据状态
        data.put("salestatus", SaleStatusEnum.STATUS_S.getValue());
        // 设置收银员
        data.put("cashier", getCashier(data, branch));
    }

    /**
     * 设置销售特殊字段
     */
    private void initSaleData(JSONObject data, long billTypeId) {
        // 设置单据类型
        data.put("basebilltype", getBillType(billTypeId));
        // 设置销售业务类型为销售单
        data.put("biztype", BizTypeEnum.SALEORDER.getValue());
        // 设置默认收款类型
        data.put("receivingtype", getReceivingType(ReceiveTypeEnum.GENERALCOLLECTION.getValue()));
    }

    /**
     * 设置退货特殊字段
     */
    private void initReturnData(JSONObject data) {
        // 设置单据类型为退货
        data.put("basebilltype", getBillType(BillTypeEnum.RETURN.getId()));
        // 设置销售业务类型为退货单
        data.put("biztype", BizTypeEnum.SALERETURN.getValue());
        // 设置默认收款类型
        data.put("receivingtype", getReceivingType(ReceiveTypeEnum.SALECOLLECTION.getValue()));
    }

    /**
     * Used for the header key "saler" and for the entry key "goodssaler". An empty value gets the
     * branch default from getSalerId(branch). A given value is matched by its number against the
     * branch's salers, and falls back to the default when there is no match. Either way the result
     * holds only "id", so the imported number is dropped.
     */
    private Map<String, Object> getSaler(Map<String, Object> data, String key, Map<String, Object> branch) {
        Map<String, Object> saler = (Map<String, Object>) data.get(key);
        if (CollectionUtils.isEmpty(saler)) {
            saler = new HashMap<>(1);
            saler.put("id", getSalerId(branch));
        } else {
            long salerId = getSalerId(branch, saler);
            saler = new HashMap<>(1);
            saler.put("id", salerId);
        }
        return saler;
    }

    /**
     * Follows the same flow as getSaler, using the cashier lookups and the cashier filter.
     */
    private Map<String, Object> getCashier(JSONObject data, Map<String, Object> branch) {
        Map<String, Object> cashier = (Map<String, Object>) data.get("cashier");
        if (CollectionUtils.isEmpty(cashier)) {
            cashier = new HashMap<>(1);
            cashier.put("id", getCashierId(branch));
        } else {
            long cashierId = getCashierId(branch, cashier);
            cashier = new HashMap<>(1);
            cashier.put("id", cashierId);
        }
        return cashier;
    }

    private Map<String, Object> getBillType(long billTypeId) {
        Map<String, Object> billType = new HashMap<>(1);
        billType.put("id", billTypeId);
        return billType;
    }

    private Map<String, Object> getReceivingType(long receivingTypeId) {
        Map<String, Object> receivingType = new HashMap<>(1);
        receivingType.put("id", receivingTypeId);
        return receivingType;
    }

    private Map<String, Object> getCurrency() {
        Map<String, Object> currency = new HashMap<>(1);
        currency.put("id", 1L);
        return currency;
    }

    /**
     * 从某个渠道获取收银员，优先从缓存中取数据
     */
    private long getCashierId(Map<String, Object> branch) {
        // A non-zero cached cashier id is returned without checking that it belongs to this
        // branch; otherwise the first channel user that queryOne returns for the cashier filter is
        // used.
        IAppCache cache = AppCache.get("ocpos");
        long cashierId = CommonUtil.formatObejctToLong(cache.get("cashier", Object.class));
        if (cashierId == 0L) {
            QFilter filter = getCashierFilter(branch);
            DynamicObject cashier = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", filter.toArray());
            cashierId = DynamicObjectUtils.getPkValue(cashier);
        }
        return cashierId;
    }

    /**
     * 判断是否是渠道的收银员
     */
    private long getCashierId(Map<String, Object> branch, Map<String, Object> cashier) {
        QFilter filter = getCashierFilter(branch);
        filter.and("usernumber", "=", cashier.get("number"));
        // A null result means no cashier of this branch has that number, so the branch default
        // from getCashierId(branch) is used.
        DynamicObject data = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", filter.toArray());
        long cashierId;
        if (data != null) {
            cashierId = DynamicObjectUtils.getPkValue(data);
        } else {
            cashierId = getCashierId(branch);
        }
        return cashierId;
    }

    /**
     * 从某个渠道获取业务员，优先从缓存中取数据
     */
    private long getSalerId(Map<String, Object> branch) {
        IAppCache cache = AppCache.get("ocpos");
        // Works like getCashierId: a non-zero cached saler wins, otherwise the first matching
        // saler of the branch is used.
        long salerId = CommonUtil.formatObejctToLong(cache.get("saler", Object.class));
        if (salerId == 0L) {
            QFilter filter = getSalerFilter(branch);
            DynamicObject saler = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", filter.toArray());
            salerId = DynamicObjectUtils.getPkValue(saler);
        }
        return salerId;
    }

    /**
     * 判断是否是渠道的业务员
     */
    private long getSalerId(Map<String, Object> branch, Map<String, Object> saler) {
        QFilter filter = getSalerFilter(branch);
        filter.and("usernumber", "=", saler.get("number"));
        DynamicObject data = QueryServiceHelper.queryOne("ocdbd_channeluser", "id", filter.toArray());
        long salerId;
        if (data != null) {
            salerId = DynamicObjectUtils.getPkValue(data);
        } else {
            salerId = getSalerId(branch);
        }
        return salerId;
    }

    /**
     * 构造渠道用户过滤器
     */
    private QFilter getChannelUserFilter(Map<String, Object> branch) {
        // A new filter is built on each call, so the and() conditions that getSalerFilter and
        // getCashierFilter add never carry over between lookups. It keeps users that pass
        // F7Utils.getEnableFilter and whose owner has the branch's number and is enabled and
        // audited.
        QFilter filter = F7Utils.getEnableFilter();
        filter.and("owner.number", "=", branch.get("number"));
        filter.and("owner.enable", "=", EnableStatusEnum.ENABLE.getValue());
        filter.and("owner.status", "=", StatusEnum.AUDIT.getValue());
        return filter;
    }

    /**
     * 获取业务员过滤器
     */
    private QFilter getSalerFilter(Map<String, Object> branch) {
        QFilter filter = getChannelUserFilter(branch);
        filter.and("issaler", "=", Boolean.TRUE);
        return filter;
    }

    /**
     * 获取收银员过滤器
     */
    private QFilter getCashierFilter(Map<String, Object> branch) {
        QFilter filter = getChannelUserFilter(branch);
        filter.and("iscashier", "=", Boolean.TRUE);
        return filter;
    }
}
