/*
 * Registers SaveValidator for saving a credit adjustment and loads the same six adjustment fields
 * that the audit step reads.
 */
package kd.occ.ocpos.opplugin.saleorder.creditadjust;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 信用额度调整表保存操作
 */
public class Save extends AbstractOperationServicePlugIn {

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
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator checks every bill being saved and adds an error message for each row whose
		// new date is before today.
		e.addValidator(new SaveValidator());
	}
}
