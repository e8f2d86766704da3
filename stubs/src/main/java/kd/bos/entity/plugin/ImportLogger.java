// Stand-in of the host platform's import log (kd.bos), not the platform itself.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 引入日志：按行号记录错误，有错误的行不保存
 */
public class ImportLogger {

    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();

    public void log(int index, String message) {
        messages.computeIfAbsent(index, key -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }
}
