/*
 * Receive type ids held as longs and returned by getValue, for general and sales collection.
 */
package kd.occ.ocpos.common.enums;

/**
 * @Description 收款类型，getValue() 为收款类型的 id
 */
public enum ReceiveTypeEnum {

    GENERALCOLLECTION(1L), // 普通收款
    SALECOLLECTION(2L);    // 销售收款

    private final long value;

    ReceiveTypeEnum(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
