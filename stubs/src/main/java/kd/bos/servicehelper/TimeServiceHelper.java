// Stand-in of the host platform's time service (kd.bos), not the platform itself.
package kd.bos.servicehelper;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 服务器时间
 */
public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
