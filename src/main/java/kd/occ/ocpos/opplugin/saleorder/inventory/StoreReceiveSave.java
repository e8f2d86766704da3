/*
 * Once the save transaction has ended, runs serial number conversion for each saved receive bill
 * whose type is one of three known ids. Each type maps to an inventory entity that is passed as
 * the first argument to PosStoreSerialCvtHelper.storeSnCvtBill. A bill already referenced by any
 * row in ocpos_billsnrelation is skipped.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.inventory.PosStoreSerialCvtHelper;
import kd.occ.ocpos.common.util.CommonUtil;

/**
 * 
 *@Description: 收货单保存后，无序列号关系时按单据类型转换序列号
 */
public class StoreReceiveSave extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billtype");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){

        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities != null && dataEntities.length > 0){

            for (DynamicObject dataEntity : dataEntities) {

                Object pkId = dataEntity.getPkValue();
                // A fresh one-element set per bill, so each bill gets its own conversion call
                // instead of one batched call.
                Set<Object> targetBillIds = new HashSet<>(0);
                targetBillIds.add(pkId);
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
                // The primary key is converted to long to match billid. Only the id column is
                // fetched, since only whether rows exist matters.
                QFilter filter = new QFilter("billid","=",CommonUtil.formatObejctToLong(pkId));
                DynamicObjectCollection docBillSnRelation = QueryServiceHelper.query("ocpos_billsnrelation", "id", filter.toArray());
                // An empty result means no serial relation row references this bill yet. Even
                // then, a bill type outside the three ids gets no conversion.
                if(CollectionUtils.isEmpty(docBillSnRelation)){
                    if(billTypeId == 1153534418477108224L){
                        // 分步调拨单入库
                        PosStoreSerialCvtHelper.storeSnCvtBill("im_transoutbill","ocpos_store_receive",targetBillIds);
                    }else if(billTypeId == 1142844869962777600L){
                        // 其他入库
                        PosStoreSerialCvtHelper.storeSnCvtBill("im_otherinbill","ocpos_store_receive",targetBillIds);
                    }else if(billTypeId == 1145072539484278784L){
                        // 采购入库
                        PosStoreSerialCvtHelper.storeSnCvtBill("im_purinbill","ocpos_store_receive",targetBillIds);
                    }
                }
            }

        }
    }
}
