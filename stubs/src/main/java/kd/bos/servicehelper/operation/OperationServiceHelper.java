// Stand-in of the host platform's operation service (kd.bos), not the platform itself: runs the
// host's operation engine with no plug-ins.
package kd.bos.servicehelper.operation;

import java.util.Collections;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.OperationEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 执行操作（保存、提交、审核等）
 */
public class OperationServiceHelper {

    /**
     * The platform's version also takes an OperateOption; this stub has none.
     */
    public static OperationResult executeOperate(String key, String entity, Object[] pks) {
        return OperationEngine.execute(key, entity,
                BusinessDataServiceHelper.load(pks, MetadataServiceHelper.getDataEntityType(entity)), Collections.emptyList());
    }
}
