// Stand-in of the host platform's import row (kd.bos), not the platform itself.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/**
 * 引入的一行单据数据
 */
public class ImportBillData {

    private final JSONObject data;

    private final int dataIndex;

    public ImportBillData(JSONObject data, int dataIndex) {
        this.data = data;
        this.dataIndex = dataIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
