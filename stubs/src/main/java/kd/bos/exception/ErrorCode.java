// Stand-in of the host platform's error code (kd.bos), not the platform itself.
package kd.bos.exception;

/**
 * 错误码与消息
 */
public class ErrorCode {

    private final String message;

    /**
     * The code is dropped here; the platform's ErrorCode keeps it.
     */
    public ErrorCode(String code, String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
