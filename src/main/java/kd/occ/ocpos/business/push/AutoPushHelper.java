/*
 * Pushes one source bill into the target entity, saves the result, and then runs one named
 * operation on every bill the push produced. A null return means the push produced no bill, which
 * is different from an operation result that reports a failure.
 */
package kd.occ.ocpos.business.push;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 自动下推：下推并保存目标单，再对新单执行指定操作
 */
public class AutoPushHelper {

    /**
     * 源单 pk 下推生成目标单并保存，对生成的目标单执行 operationKey 操作
     * @return 操作结果；没有生成目标单时返回 null
     */
    public static OperationResult autoPushBill(Object pk, String source, String target, String operationKey) {
        List<Object> targetIds = ConvertServiceHelper.pushAndSave(source, target, new Object[]{pk});
        if (CollectionUtils.isEmpty(targetIds)) {
            return null;
        }
        return OperationServiceHelper.executeOperate(operationKey, target, targetIds.toArray());
    }
}
