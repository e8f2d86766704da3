// Stand-in of another application's enable status (kd.occ.ocbase), not that application.
package kd.occ.ocbase.common.enums;

/**
 * 使用状态
 */
public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
