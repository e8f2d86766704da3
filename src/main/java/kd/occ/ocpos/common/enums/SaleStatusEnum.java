/*
 * Sale status code; only the settled value S is defined.
 */
package kd.occ.ocpos.common.enums;

/**
 * @Description 销售状态
 */
public enum SaleStatusEnum {

    STATUS_S("S"); // 已结算

    private final String value;

    SaleStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
