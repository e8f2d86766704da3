// Stand-in of the host platform's operation engine (kd.bos host), not the platform itself: calls a
// plug-in's events in order around the standard work of an operation.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 操作执行：准备字段、校验、事务前、事务（开始、标准处理、结束）、事务后
 */
public class OperationEngine {

    public static OperationResult execute(String key, String entity, DynamicObject[] bills,
            List<? extends AbstractOperationServicePlugIn> plugins) {
        OperationResult result = new OperationResult();
        Object snapshot = Store.snapshot();
        DynamicObject[] dataEntities;
        try {
            dataEntities = runUntilCommit(key, bills, plugins, result);
        } catch (RuntimeException ex) {
            Store.restore(snapshot);
            result.setSuccess(false);
            addInfo(result, ex.getMessage());
            return result;
        }
        if (dataEntities == null) {
            result.setSuccess(false);
            return result;
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(dataEntities);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(afterArgs));
        return result;
    }

    /**
     * 事务提交前的各步，返回参与操作的单据；没有可操作的单据或操作被取消时为null
     */
    private static DynamicObject[] runUntilCommit(String key, DynamicObject[] bills,
            List<? extends AbstractOperationServicePlugIn> plugins, OperationResult result) {
        if ("save".equals(key)) {
            for (DynamicObject bill : bills) {
                Store.assignIds(bill);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setOperationResult(result);
            plugin.onPreparePropertys(prepareArgs);
        }
        plugins.forEach(plugin -> plugin.onAddValidators(validatorArgs));

        ExtendedDataEntity[] extendedDataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extendedDataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(extendedDataEntities);
            validator.validate();
        }
        List<DynamicObject> validBills = new ArrayList<>();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            if (extendedDataEntity.getErrors().isEmpty()) {
                validBills.add(extendedDataEntity.getDataEntity());
            } else {
                extendedDataEntity.getErrors().forEach(message -> addInfo(result, message));
                result.setSuccess(false);
            }
        }
        DynamicObject[] dataEntities = validBills.toArray(new DynamicObject[0]);
        if (dataEntities.length == 0) {
            return null;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(beforeArgs));

        Object snapshot = Store.snapshot();
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
        plugins.forEach(plugin -> plugin.beginOperationTransaction(beginArgs));
        if (beginArgs.isCancelOperation()) {
            Store.restore(snapshot);
            return null;
        }
        doStandardWork(key, dataEntities);
        EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(dataEntities);
        plugins.forEach(plugin -> plugin.endOperationTransaction(endArgs));
        return dataEntities;
    }

    /**
     * 标准处理：保存写库；提交B、撤销提交A、审核C、反审核B后写库；其他操作不写库
     */
    private static void doStandardWork(String key, DynamicObject[] dataEntities) {
        String billStatus;
        switch (key) {
            case "save":
                billStatus = null;
                break;
            case "submit":
            case "unaudit":
                billStatus = "B";
                break;
            case "unsubmit":
                billStatus = "A";
                break;
            case "audit":
                billStatus = "C";
                break;
            // Any other key returns here without touching the store, so a delete operation in this
            // stub leaves its bills stored, unlike the platform, whose standard delete operation
            // removes them.
            default:
                return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            if (billStatus != null) {
                dataEntity.set("billstatus", billStatus);
            }
            Store.save(dataEntity);
        }
    }

    private static void addInfo(OperationResult result, String message) {
        result.getAllErrorOrValidateInfo().add(() -> message);
    }
}
