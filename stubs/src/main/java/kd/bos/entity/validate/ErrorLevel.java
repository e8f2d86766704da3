// Stand-in of the host platform's validation level (kd.bos), not the platform itself.
package kd.bos.entity.validate;

/**
 * 校验级别
 */
public enum ErrorLevel {
    Error
}
