// Stand-in of another application's F7 helpers (kd.occ.ocbase), not that application.
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.enums.EnableStatusEnum;

/**
 * 常用过滤条件
 */
public class F7Utils {

    public static QFilter getEnableFilter() {
        return new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
    }
}
