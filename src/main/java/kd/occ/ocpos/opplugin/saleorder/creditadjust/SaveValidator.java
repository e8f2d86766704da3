/*
 * Rejects credit adjustment rows whose new receivable date falls before today, comparing calendar
 * days only.
 */
package kd.occ.ocpos.opplugin.saleorder.creditadjust;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 信用额度调整表保存校验：新应收日期不能早于当前日期
 */
public class SaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity data: this.dataEntities) {
			DynamicObject bill = data.getDataEntity();
			if (bill == null) {
				continue;
			}
			DynamicObjectCollection docEntry = DynamicObjectUtils.getDynamicObjectCollection(bill, "entryentity");
			if (CollectionUtils.isEmpty(docEntry)) {
				continue;
			}
			//当前日期
			String dateNowStr = DateUtils.formatDate(TimeServiceHelper.now(), "yyyyMMdd");
			for(DynamicObject entry: docEntry) {
				Date receivableDate = DynamicObjectUtils.getDate(entry, "receivabledate");
				// A row missing either date is not checked.
				if (receivableDate == null) {
					continue;
				}
				Date newReceivableDate = DynamicObjectUtils.getDate(entry, "newreceivabledate");
				if (newReceivableDate == null) {
					continue;
				}
				String newReceivableDateStr = DateUtils.formatDate(newReceivableDate, "yyyyMMdd");
				// A new date equal to today passes; one message is added per failing row, so a
				// bill can collect several.
				if (newReceivableDateStr.compareTo(dateNowStr) < 0) {
					this.addMessage(data, "新应收日期不能小于当前日期。", ErrorLevel.Error);
				}
			}
		}
	}
}
