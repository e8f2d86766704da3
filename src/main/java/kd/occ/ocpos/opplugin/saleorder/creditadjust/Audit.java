/*
 * Applies an audited credit adjustment to sale-order finance entries and to the credit accounts
 * they belong to. For each bill, the finentryid values of its adjustment rows select finance
 * entries of ocpos_saleorder; a bill with no rows or no found entries is skipped. Credit accounts
 * are updated first: each selected entry that is overdue and credit checked lowers its account's
 * overdue amount by the unsettled amount and its overdue count by one, and overdue days are
 * recomputed from the account's other overdue entries. The finance entries then take the new
 * receivable date and stop credit checking. The order matters because the account query only finds
 * entries still credit checked with their old date.
 */
package kd.occ.ocpos.opplugin.saleorder.creditadjust;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 信用管控-信用额度调整表审核操作
 */
public class Audit extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(Audit.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("adjustbranch");
		e.getFieldKeys().add("receivabledate");
		e.getFieldKeys().add("newreceivabledate");
		e.getFieldKeys().add("finentryid");
		e.getFieldKeys().add("creditamount");
		e.getFieldKeys().add("creditaccountid");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		// A bill with an empty entry list, or no matching finance entries, is skipped and the loop
		// goes on with the next bill.
		if(dataEntities != null && dataEntities.length > 0) {
			for (DynamicObject dataEntity : dataEntities) {
				DynamicObjectCollection docEntry = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
				if (CollectionUtils.isEmpty(docEntry)) {
					continue;
				}
				// Ids are kept as Object because they go straight into the QFilter in and not in
				// conditions below.
				List<Object> lstEntryId = docEntry.stream().map(x -> DynamicObjectUtils.get(x, "finentryid")).collect(Collectors.toList());
				DynamicObject[] entryData = queryFinEntry(lstEntryId);
				//没有财务核算信息
				if (ObjectUtils.isEmpty(entryData)) {
					continue;
				}
				//没有财务核算信息
				if (entryData.length <= 0) {
					continue;
				}
				//修改逾期账款,次数,逾期天数
				updateCreditAccount(lstEntryId);
				//更新是否信用管控，应收日期
				saveFinEntry(docEntry, entryData);

			}
		}
	}

	//修改逾期账款,次数,逾期天数
	private void updateCreditAccount(List<Object> lstEntryId) {
		// Only the bill's own entries are considered, and one whose receivable date is today or
		// later, or that is not credit checked, leaves its account unchanged.
		QFilter filter = new QFilter("finentity.id", "in", lstEntryId.toArray());
		filter.and("finentity.receivabledate", "<", TimeServiceHelper.today());
		filter.and("finentity.iscreditcheck", "=", Boolean.TRUE);
		//查询已逾期且受信用管控的核算分录
		DynamicObjectCollection overEntity = QueryServiceHelper.query("ocpos_saleorder",
				"finentity.id as id,finentity.creditaccountid as creditaccountid,finentity.receivabledate as receivabledate,"
						+ "finentity.notsettleamount as notsettleamount", filter.toArray());
		for (DynamicObject entry : overEntity) {
			long accountId = entry.getLong("creditaccountid");
			BigDecimal amount = entry.getBigDecimal("notsettleamount");
			Date receivableDate = entry.getDate("receivabledate");
			// Only the three overdue fields are loaded, and the account is loaded and saved once
			// per overdue entry.
			DynamicObject accountInfo = BusinessDataServiceHelper.loadSingle(accountId, "ocdbd_credit_accountinfo", "overdueamount,overduetimes,overduedays");
			// Example: overdue amount 500 with an unsettled amount of 200 leaves 300, and overdue
			// times 3 become 2.
			accountInfo.set("overdueamount", accountInfo.getBigDecimal("overdueamount").subtract(amount));
			accountInfo.set("overduetimes", accountInfo.getInt("overduetimes") - 1);
			// Overdue days are then worked out from the account's remaining overdue entries,
			// leaving out every entry this bill adjusts.
			updateDueDays(receivableDate, accountId, lstEntryId, accountInfo);
			SaveServiceHelper.update(accountInfo);

		}
	}

	private DynamicObject[] queryFinEntry(List<Object> lstEntryId) {
		// Column names come from the ORM metadata of finentity so every entry property is selected
		// without listing them, and names containing "_id" are left out.
		QFilter filter = new QFilter("finentity.id", "in", lstEntryId.toArray());
		DynamicObjectType type = ORM.create().getDataEntityType("ocpos_saleorder.finentity");

		List<String> lstFields = type.getProperties().stream().map(IMetadata::getName).collect(Collectors.toList());
		StringBuilder selectFields = new StringBuilder();
		for (String fieldName: lstFields) {
			if (fieldName.contains("_id"))
				continue;
			selectFields.append(',').append("finentity").append('.').append(fieldName);
		}
		// Loads sale orders that have matching finance entries; their finentity collections are
		// what saveFinEntry changes and saves.
		return BusinessDataServiceHelper.load("ocpos_saleorder", selectFields.toString(), filter.toArray());
	}

	//更新是否信用管控，应收日期
	private void saveFinEntry(DynamicObjectCollection docEntry, DynamicObject[] entryData) {
		List<DynamicObject> lstFinEntry = new ArrayList<>(0);
		for (DynamicObject data: entryData) {
			DynamicObjectCollection docFinEntry = DynamicObjectUtils.getDynamicObjectCollection(data, "finentity");
			// A finance entry whose id matches no adjustment row is skipped and left unchanged.
			for (DynamicObject doFinEntry: docFinEntry) {
				long entryId = DynamicObjectUtils.getPkValue(doFinEntry);
				// Takes the first row with this finentryid; a later row naming the same entry is
				// ignored.
				DynamicObject dataItem = docEntry.stream()
						.filter(x -> DynamicObjectUtils.getLong(x, "finentryid") == entryId).findFirst().orElse(null);
				if (ObjectUtils.isEmpty(dataItem)) {
					continue;
				}
				Date newReceivableDate = DynamicObjectUtils.getDate(dataItem, "newreceivabledate");
				doFinEntry.set("receivabledate", newReceivableDate);
				// Turning credit checking off takes the entry out of the overdue queries in
				// updateCreditAccount and updateDueDays, which both filter on iscreditcheck.
				doFinEntry.set("iscreditcheck", Boolean.FALSE);
				lstFinEntry.add(doFinEntry);
			}
		}
		if (!CollectionUtils.isEmpty(lstFinEntry)) {
			// All changed entries are saved in one call, and no save is made when none matched.
			SaveServiceHelper.update(lstFinEntry.toArray(new DynamicObject[]{}));
		}
	}

	/**
	 * 更新信用账户核算信息逾期天数
	 * @param receivableDate
	 * @param creditAccountId
	 * @param lstEntryId
	 * @param accountInfo
	 */
	private void updateDueDays(Date receivableDate, long creditAccountId, List<Object> lstEntryId, DynamicObject accountInfo) {
		String selectFields = "finentity.creditaccountid,finentity.receivabledate";
		QFilter filter = new QFilter("finentity.creditaccountid", "=", creditAccountId);
		// Looks only at entries of the same account, not adjusted by this bill, that are unsettled,
		// overdue and still under credit checking.
		filter.and("finentity.id", "not in", lstEntryId);
		filter.and("finentity.notsettleamount",">",BigDecimal.ZERO);
		filter.and("finentity.receivabledate", "<", TimeServiceHelper.today());
		filter.and("finentity.iscreditcheck", "=", Boolean.TRUE);
		DynamicObjectCollection data = QueryServiceHelper.query("ocpos_saleorder", selectFields, filter.toArray());
		//当前账户下已经没有其他逾期信息,逾期天数为0
		if (CollectionUtils.isEmpty(data)) {
			accountInfo.set("overduedays", 0);
			return;
		}
		//最小的应收日期取逾期天数
		List<DynamicObject> lstFinEntry = new ArrayList<>(data);
		// Sorting ascending by receivable date puts the oldest entry first, and it gives the
		// largest overdue count; for example an oldest date ten days before now gives overduedays
		// 10.
		lstFinEntry.sort(Comparator.comparing(finEntry -> finEntry.getDate("finentity.receivabledate")));
		DynamicObject doFinEntry = lstFinEntry.get(0);
		Date dtNow = TimeServiceHelper.now();
		Date minReceivableDate = DynamicObjectUtils.getDate(doFinEntry, "finentity.receivabledate");
		int dueDays = this.getDayDiffer(minReceivableDate,dtNow);
		accountInfo.set("overduedays", dueDays);
	}
	private DynamicObject queryCreditAccountInfo(long creditAccountId) {
		return BusinessDataServiceHelper.loadSingle(creditAccountId, "ocdbd_credit_accountinfo");
	}
	/**
	 * Counts calendar days by formatting each date as yyyy-MM-dd and parsing it back, which drops
	 * the time of day before subtracting. Example: 23:00 on one day to 01:00 two days later is 26
	 * hours but gives 2. The division truncates, and a start after the end gives a negative count.
	 */
	public int getDayDiffer(Date startDate, Date endDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		long startDateTime = 0, endDateTime = 0;
		try {
			startDateTime = dateFormat.parse(dateFormat.format(startDate)).getTime();
			endDateTime = dateFormat.parse(dateFormat.format(endDate)).getTime();
		} catch (ParseException e) {
			logger.error(e.getMessage());
		}
		// A parse failure is logged and leaves the millis at 0, so the method returns 0 instead of
		// throwing.
		if(startDateTime==0 || endDateTime==0) {
			return 0;
		}
		return (int)((endDateTime-startDateTime)/(24*60*60*1000));
	}
}
