/*
 * Pushes each audited store delivery bill into an inventory bill and audits that new bill, inside
 * the audit's own transaction. The bill's type picks the target: one of two fixed bill type ids
 * maps to an other-outbound bill or a step transfer-out bill. onPreparePropertys loads billtype so
 * that beginOperationTransaction can read it. Any failed or empty push result marks the
 * transaction for rollback and throws a business exception, which fails the whole audit.
 */
package kd.occ.ocpos.opplugin.saleorder.inventory.storedelivery;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.business.push.AutoPushHelper;

public class StoreDeliveryAudit extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // billtype must be loaded here because beginOperationTransaction reads it for every bill
        // to choose the push target.
        e.getFieldKeys().add("billtype");
        e.getFieldKeys().add("entryentity");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();

        // A null or empty batch returns before any transaction is opened.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }

        for (DynamicObject dataEntity : dataEntities) {
            Object pkId = dataEntity.getPkValue();
            // This is the primary key of the billtype reference. It decides both the target entity
            // key and the display name used in messages.
            long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
            String targetEntityId = this.getTargetEntityId(billTypeId);
            String targetEntityName = this.getTargetEntityName(billTypeId);

            // Each bill's push joins the audit's transaction. A thrown exception ends the loop,
            // so later bills in the batch are not pushed and earlier pushes roll back.
            try (TXHandle tx = TX.required()) {
                try {
                    //下推自动审核 根据业务类型下推
                    OperationResult autoPushR = AutoPushHelper.autoPushBill(pkId, "ocpos_store_delivery", targetEntityId, "audit");
                    // A null result counts as a failed push. The message reads "audit failed, push
                    // of <target name> failed".
                    if (autoPushR == null) {
                        tx.markRollback();
                        throw new KDBizException(String.format("审核失败，%s下推失败", targetEntityName));
                    }
                    StringBuilder pushMsgBuilder = new StringBuilder();
                    //自动审核失败时 返回错误信息 业务流程提示
                    if (!autoPushR.isSuccess()) {
                        // These are the push's error and validation messages. They become the
                        // exception text, so the user sees why the pushed bill failed.
                        List<IOperateInfo> allErrorOrValidateInfo = autoPushR.getAllErrorOrValidateInfo();
                        // Messages are joined with a trailing comma after each one. A failed
                        // result that carries no error or validation info fails with the push message.
                        if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                            allErrorOrValidateInfo.forEach(i -> pushMsgBuilder.append(i.getMessage()).append(','));
                            tx.markRollback();
                            throw new KDBizException(pushMsgBuilder.toString());
                        }
                        tx.markRollback();
                        throw new KDBizException(String.format("审核失败，%s下推失败", targetEntityName));
                    }
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }

    }

    /**
     * Maps the two fixed bill type ids to the inventory entity keys. Any other id returns an empty
     * string.
     */
    private String getTargetEntityId(long billTypeId) {
        String targetEntityId = "";

        if (billTypeId == 1173164380335041536L) {
            targetEntityId = "im_otheroutbill";
        } else if (billTypeId == 1173164848679414784L) {
            targetEntityId = "im_transoutbill";
        }

        return targetEntityId;
    }

    /**
     * Maps the same two ids to the Chinese display names that appear only in failure messages. Any
     * other id returns an empty string.
     */
    private String getTargetEntityName(long billTypeId) {
        String targetEntityName = "";

        if (billTypeId == 1173164380335041536L) {
            targetEntityName = "其他出库单";
        } else if (billTypeId == 1173164848679414784L) {
            targetEntityName = "分步调出单";
        }

        return targetEntityName;
    }

}
