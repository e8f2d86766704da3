/*
 * Runs inside the audit transaction and loads the bill type for each bill. A bill whose type id
 * matches is passed to AutoPushHelper with its primary key, source entity ocpos_store_purrefapply
 * and the audit operation. Both a null result and an unsuccessful result end in a KDBizException.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.push.AutoPushHelper;

/**
 * On audit, a bill of the one matched bill type is pushed to an im_purinbill, and that bill is
 * audited, within the audit's transaction. Any push failure aborts the audit with an exception
 * and rolls back the bills already pushed. Other bill types pass unchanged.
 */
public class StorePurRefundApplyAudit  extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("billentry");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null && dataEntities.length > 0) {

            for (DynamicObject dataEntity : dataEntities) {
                Object pkId = dataEntity.getPkValue();
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
                if (billTypeId == 1169520497860536320L) {
                    //采购退货申请单下推采购入库单并审核
                    try (TXHandle tx = TX.required()) {
                        try {
                            OperationResult opResult = AutoPushHelper.autoPushBill(pkId, "ocpos_store_purrefapply", "im_purinbill", "audit");
                            // A null result has no error entries to report, so it is treated as a
                            // failed push with a fixed message.
                            if (opResult == null) {
                                tx.markRollback();
                                throw new KDBizException("审核失败，采购入单下推失败");
                            }
                            // The messages of all errors and validation infos are joined, each
                            // followed by a comma: infos X and Y give "X,Y,".
                            StringBuilder pushMsgBuilder = new StringBuilder();
                            if (opResult != null && !opResult.isSuccess()) {
                                opResult.getAllErrorOrValidateInfo().forEach((info) -> {
                                    pushMsgBuilder.append(info.getMessage()).append(',');
                                });
                                tx.markRollback();
                                throw new KDBizException(pushMsgBuilder.toString());
                            }
                        }catch (Exception e2){
                            tx.markRollback();
                            throw e2;
                        }
                    }
                }
            }
        }

    }
}
