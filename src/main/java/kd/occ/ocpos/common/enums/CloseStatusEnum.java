/*
 * Close status code; only the closed value B is defined.
 */
package kd.occ.ocpos.common.enums;

/**
 * @Description 关闭状态
 */
public enum CloseStatusEnum {

    CLOSE("B"); // 已关闭

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
