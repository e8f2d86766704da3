/*
 * Audits receive bills and, chosen by bill type id, pushes each bill from ocpos_store_receive to
 * one of three inventory targets (im_transinbill, im_otherinbill or im_purinbill), auditing the
 * pushed bill. A type matching none of the three ids is audited without a push. Every branch
 * follows the same pattern: open or join a transaction, call AutoPushHelper, and turn a null or
 * unsuccessful result into a KDBizException after marking rollback. The same three type ids select
 * the serial number conversion in the receive save plug-in.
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
 * 
 *@Description: 收货单审核事件
 */
public class StoreReceiveAudit extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billtype must be loaded so its id can be read when choosing a branch below.
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("entryentity");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){

        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null or empty array means no push is attempted.
        if(dataEntities != null && dataEntities.length > 0){

            for (DynamicObject dataEntity : dataEntities) {
                // Each matched bill's push joins the audit's transaction, so a failed audit rolls
                // back the inventory bills already pushed for earlier bills.
                Object pkId = dataEntity.getPkValue();
                long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
                // Each branch tests for an exact long id, so the order of the branches does not
                // change the result. A bill whose type matches none of them gets no push.
                if(billTypeId == 1153534418477108224L){
                    //分步收货单下推分步调入单并审核
                    try (TXHandle tx = TX.required()) {
                        try {
                            OperationResult opResult = AutoPushHelper.autoPushBill(pkId, "ocpos_store_receive", "im_transinbill", "audit");
                            // A null result carries no error list, so a fixed message naming the
                            // failed push is thrown instead.
                            if (opResult == null) {
                                tx.markRollback();
                                throw new KDBizException("审核失败，分步调入单下推失败");
                            }
                            // All error and validation messages are joined with a trailing comma
                            // each: infos X and Y produce "X,Y,".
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
                }else if(billTypeId == 1142844869962777600L){
                    //其他收货单下推其他入库单并审核
                    // Same rollback and close handling as the branch above, with im_otherinbill as
                    // target.
                    try (TXHandle tx = TX.required()) {
                        try {
                            OperationResult opResult = AutoPushHelper.autoPushBill(pkId, "ocpos_store_receive", "im_otherinbill", "audit");
                            // As in the first branch, a null result gets a fixed message of its
                            // own.
                            if (opResult == null) {
                                tx.markRollback();
                                throw new KDBizException("审核失败，其他收货单下推失败");
                            }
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
                }else if(billTypeId == 1145072539484278784L){
                    //采购收货单下推采购入库单并审核
                    // Same rollback and close handling as the first branch, with im_purinbill as
                    // target.
                    try (TXHandle tx = TX.required()) {
                        try {
                            OperationResult opResult = AutoPushHelper.autoPushBill(pkId, "ocpos_store_receive", "im_purinbill", "audit");
                            // As in the first branch, a null result gets a fixed message of its
                            // own.
                            if (opResult == null) {
                                tx.markRollback();
                                throw new KDBizException("审核失败，采购收货单下推失败");
                            }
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
