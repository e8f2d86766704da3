// Stand-in of another application's credit helper (kd.occ.ocdbd), not that application.
package kd.occ.ocdbd.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信用账户
 */
public class CreditMangageHelper {

    /**
     * 门店的信用账户，没有时为null
     */
    public static DynamicObject getCreditAccountInfo(long branchId) {
        return BusinessDataServiceHelper.loadSingle("ocdbd_credit_accountinfo", "id", new QFilter("owner", "=", branchId).toArray());
    }
}
