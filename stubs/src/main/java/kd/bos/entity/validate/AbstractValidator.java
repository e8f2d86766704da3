// Stand-in of the host platform's validator base (kd.bos), not the platform itself.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 操作校验器：宿主传入单据后调用validate，有错误的单据不再参与操作
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /**
     * The level is ignored here; the platform records each message with its level.
     */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        dataEntity.getErrors().add(message);
    }
}
