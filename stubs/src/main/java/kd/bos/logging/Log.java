// Stand-in of the host platform's logger (kd.bos), not the platform itself.
package kd.bos.logging;

/**
 * 日志
 */
public interface Log {

    void info(String message);

    void error(String message);
}
