// Stand-in of the host platform's logger factory (kd.bos), not the platform itself: writes to
// standard error.
package kd.bos.logging;

/**
 * 取日志
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + ": " + message);
            }
        };
    }
}
