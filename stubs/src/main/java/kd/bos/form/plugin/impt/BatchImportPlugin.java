// Stand-in of the host platform's batch import plug-in base (kd.bos), not the platform itself:
// the host's import runs beforeSave, then save, where each row becomes a bill of the import's
// entity and goes through the operation engine's "save".
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.host.Json;
import kd.bos.host.OperationEngine;

/**
 * 批量引入插件基类
 */
public class BatchImportPlugin {

    private String entityName;

    /**
     * 宿主的引入：逐行包装后依次调用beforeSave、save
     */
    public ApiResult importData(String entityName, List<JSONObject> rows, ImportLogger logger) {
        this.entityName = entityName;
        List<ImportBillData> billData = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            billData.add(new ImportBillData(rows.get(i), i));
        }
        beforeSave(billData, logger);
        return save(billData, logger);
    }

    protected void beforeSave(List<ImportBillData> billData, ImportLogger logger) {
    }

    protected ApiResult save(List<ImportBillData> billData, ImportLogger logger) {
        boolean success = true;
        for (ImportBillData billDatum : billData) {
            if (logger.getMessages().containsKey(billDatum.getDataIndex())) {
                success = false;
                continue;
            }
            DynamicObject bill = Json.toDynamicObject(entityName, billDatum.getData());
            OperationResult result = OperationEngine.execute("save", entityName, new DynamicObject[] {bill}, Collections.emptyList());
            if (!result.isSuccess()) {
                success = false;
                result.getAllErrorOrValidateInfo().forEach(info -> logger.log(billDatum.getDataIndex(), info.getMessage()));
            }
        }
        return new ApiResult(success);
    }
}
