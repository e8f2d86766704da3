/*
 * Creates and closes electronic warranty records for a sale order. Creation writes one record per
 * delivery row, carrying the bill, goods row, delivery row, goods and serial file, all with status
 * A. Closing finds records by either goods-row id or delivery-row id and moves them to status B.
 */
package kd.occ.ocpos.business.saleorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * @Description 电子质保单（ocpos_electwarranty）
 */
public class ElectWarrantyHelper {

    /**
     * 审核时按交付明细逐行新增电子质保单，状态 A
     */
    public static void addNewElectWarranty(DynamicObject bill) {
        List<DynamicObject> warranties = new ArrayList<>();
        // A goods row with no delivery rows produces no warranty.
        for (DynamicObject goodsRow : DynamicObjectUtils.getDynamicObjectCollection(bill, "goodsentryentity")) {
            for (DynamicObject deliveryRow : DynamicObjectUtils.getDynamicObjectCollection(goodsRow, "salesorderdelivery")) {
                DynamicObject warranty = new DynamicObject(MetadataServiceHelper.getDataEntityType("ocpos_electwarranty"));
                warranty.set("billid", bill.getPkValue());
                warranty.set("billno", bill.getString("billno"));
                warranty.set("goodsentryid", goodsRow.getPkValue());
                warranty.set("deliveryentryid", deliveryRow.getPkValue());
                warranty.set("goodsid", goodsRow.getDynamicObject("goodsid"));
                warranty.set("snmainfile", deliveryRow.getDynamicObject("snmainfile"));
                warranty.set("status", "A");
                warranties.add(warranty);
            }
        }
        SaveServiceHelper.update(warranties.toArray(new DynamicObject[0]));
    }

    /**
     * 商品明细 id 或交付明细 id 在 ids 中的电子质保单置为状态 B
     */
    public static void updateElectWarranty(List<Long> ids) {
        Map<Object, DynamicObject> warranties = new HashMap<>();
        // Both id fields are searched with the same ids. Records are keyed by primary key, so a
        // record that matches on both fields is changed and saved only once.
        for (String field : new String[]{"goodsentryid", "deliveryentryid"}) {
            QFilter filter = new QFilter(field, "in", ids);
            // Only status is selected, since it is the only field changed.
            for (DynamicObject warranty : BusinessDataServiceHelper.load("ocpos_electwarranty", "status", filter.toArray())) {
                warranty.set("status", "B");
                warranties.put(warranty.getPkValue(), warranty);
            }
        }
        SaveServiceHelper.update(warranties.values().toArray(new DynamicObject[0]));
    }
}
