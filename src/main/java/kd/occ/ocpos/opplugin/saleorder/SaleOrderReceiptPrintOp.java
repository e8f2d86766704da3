/*
 * Prepares sale-order data for receipt printing, handling each data source the print service
 * passes in. For the order header it requires a stored, settled order, copies the first entity
 * onto a cloned type that has an extra printconfig property, and fills that property from the
 * store footer setting for the order's branch and organization. For goods rows it shortens long
 * goods names in place. For the finentity source it replaces a null or empty list with an empty
 * one.
 */
package kd.occ.ocpos.opplugin.saleorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.common.enums.SaleStatusEnum;

/**
 * 打印前整理数据
 */
public class SaleOrderReceiptPrintOp extends AbstractPrintServicePlugin {

    /**
     * Goods names longer than this many characters are cut to this length and "..." is appended.
     */
    private static final int NAME_LENGTH = 5;

    private static final String PRINTCONFIG = "printconfig";

    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        List<DynamicObject> sysDataEntities = e.getDataEntities();
        String ds = e.getDataSourceName();
        // Data source names are matched ignoring case; any other source is left as the print
        // service supplied it.
        if ("ocpos_saleorder".equalsIgnoreCase(ds)) {
            List<DynamicObject> newDataEntities = dealPosSales(sysDataEntities);
            // The header source gets a new list holding one cloned entity, while goods rows are
            // changed in place and need no replacement list.
            e.setDataEntities(newDataEntities);
        } else if ("goodsentryentity".equalsIgnoreCase(ds)) {
            dealGoods(sysDataEntities);
        } else if ("finentity".equalsIgnoreCase(ds)) {
            if (sysDataEntities == null || sysDataEntities.size() < 1) {
                e.setDataEntities(new ArrayList<>(0));
            }
        }
    }

    private List<DynamicObject> dealPosSales(List<DynamicObject> sysDataEntities){
        // Only the first entity is read and returned, so the list expects at least one element; an
        // empty list would throw at get(0) before any lookup.
        List<DynamicObject> newDataEntities = new ArrayList<>(sysDataEntities.size());
        DynamicObject dynEntity = sysDataEntities.get(0);
        // The order is reloaded by primary key so the settlement check uses the stored sale status
        // rather than the print data.
        DynamicObject storedOrder = BusinessDataServiceHelper.loadSingle(dynEntity.getPkValue(), "ocpos_saleorder");
        if (storedOrder == null){
            throw new KDBizException(new ErrorCode("SaleOrderReceiptPrintOp", "数据异常，请稍后再试"));
        } else if (!SaleStatusEnum.STATUS_S.getValue().equals(storedOrder.getString("salestatus"))) {
            throw new KDBizException(new ErrorCode("SaleOrderReceiptPrintOp", "当前单据未结算不能打印小票，请先结算。"));
        }

        long orgId = dynEntity.getLong("bizorgid");
        // A print entity whose bizorgid is zero or missing falls back to the stored order's
        // organization id.
        if (orgId < 1) {
            orgId = storedOrder.getLong("bizorgid_id");
        }
        long branchId = storedOrder.getLong("salebranchid_id");
        try {
            QFilter filter = new QFilter("branch", "=", branchId);
            filter.and("org", "=", orgId);
            // Only the footer field of the store system parameter matching both branch and
            // organization is loaded; when no record matches, config stays null and printconfig is
            // set to null.
            DynamicObject sysParam = BusinessDataServiceHelper.loadSingle("ocpos_store_sysparam", "footer", filter.toArray());
            String config = null;
            if (sysParam != null){
             config = sysParam.getString("footer");
            }
            DynamicObjectType dynEntityType = dynEntity.getDataEntityType();
            // The property is registered on a cloned type, so the entity type of the original
            // print entity is not changed.
            DynamicObjectType cloneEntityType = dynEntityType.clone();
            //创建属性
            DynamicSimpleProperty property = new DynamicSimpleProperty(PRINTCONFIG,String.class,"");
            //将属性注册到实体类型中
            cloneEntityType.registerSimpleProperty(property);
            // The saler and cashier references are read from the original and set directly on the
            // copy, so the copy holds the same objects the original did.
            DynamicObject saler = dynEntity.getDynamicObject("saler");
            DynamicObject cashier = dynEntity.getDynamicObject("cashier");
            DynamicObject newObj = new CloneUtils(false,false).clone(cloneEntityType,dynEntity);
            newObj.set(PRINTCONFIG,config);
            newObj.set("saler",saler);
            newObj.set("cashier",cashier);
            newDataEntities.add(newObj);
            return newDataEntities;
        }catch (Exception ex){
            // Any failure inside the try is rethrown as a business exception that carries only the
            // original message.
            throw new KDBizException(new ErrorCode("SaleOrderReceiptPrintOp", ex.getMessage()));
        }
    }

    public void dealGoods(List<DynamicObject> sysDataEntities){
        // Rows without a goodsid reference are skipped; the referenced goods object itself is
        // changed, not a copy.
        for (DynamicObject goodsRow : sysDataEntities) {
            if (goodsRow.getDynamicObject("goodsid") == null)
                continue;

            DynamicObject goods = goodsRow.getDynamicObject("goodsid");
            // Example: a name of "Wireless Mouse" (14 characters) becomes "Wirel..."; a name of
            // exactly 5 characters, or a blank one, is left as it is.
            if (StringUtils.isNotBlank(goods.getString("name")) && goods.getString("name").length() > NAME_LENGTH) {
                goods.set("name", goods.getString("name").substring(0, NAME_LENGTH) + "...");
            }
        }
    }
}
