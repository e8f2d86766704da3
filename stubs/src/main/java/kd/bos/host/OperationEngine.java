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
            }
        }
        DynamicObject[] dataEntities = validBills.toArray(new DynamicObject[0]);
        if (dataEntities.length == 0) {
            result.setSuccess(false);
            return result;
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(dataEntities);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(beforeArgs));
        if (beforeArgs.isCancel()) {
            result.setSuccess(false);
            result.setMessage(beforeArgs.getCancelMessage());
            return result;
        }

        Object snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(dataEntities);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(beginArgs));
            if (beginArgs.isCancelOperation()) {
                Store.restore(snapshot);
                result.setSuccess(false);
                return result;
            }
            doStandardWork(key, dataEntities);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(dataEntities);
            plugins.forEach(plugin -> plugin.endOperationTransaction(endArgs));
        } catch (RuntimeException ex) {
            Store.restore(snapshot);
            result.setSuccess(false);
            addInfo(result, ex.getMessage());
            return result;
        }

        AfterOperationArgs afterArgs = new AfterOperationArgs(dataEntities);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(afterArgs));
        if (validBills.size() < bills.length) {
            result.setSuccess(false);
        }
        return result;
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
