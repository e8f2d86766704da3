/*
 * Single-letter codes for retail business types; each constant carries its code, which getValue
 * returns.
 */
package kd.occ.ocpos.common.enums;

/**
 * @Description 业务类型
 */
public enum BizTypeEnum {

    SALEORDER("A"),   // 销售
    SALERETURN("B"),  // 退货
    CANCELORDER("C"), // 取消订单
    NOSRCRETURN("D"), // 无源退货
    REDRUSH("E"),     // 红冲
    CHANGE("H");      // 换货

    private final String value;

    BizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
