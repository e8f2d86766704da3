// Stand-in of the host platform's business exception (kd.bos), not the platform itself.
package kd.bos.exception;

/**
 * 业务异常
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }
}
