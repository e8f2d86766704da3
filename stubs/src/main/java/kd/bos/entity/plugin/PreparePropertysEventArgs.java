// Stand-in of the host platform's prepare-fields event (kd.bos), not the platform itself.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 准备字段事件：本替身总是加载整张单据，字段表只作记录
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
