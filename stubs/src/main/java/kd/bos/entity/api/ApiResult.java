// Stand-in of the host platform's API result (kd.bos), not the platform itself.
package kd.bos.entity.api;

/**
 * 接口结果
 */
public class ApiResult {

    private final boolean success;

    public ApiResult(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }
}
