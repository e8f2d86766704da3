// Stand-in of the host platform's validated data entity (kd.bos), not the platform itself.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 校验用的单据包装，收集校验错误
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    private final List<String> errors = new ArrayList<>();

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public List<String> getErrors() {
        return errors;
    }
}
