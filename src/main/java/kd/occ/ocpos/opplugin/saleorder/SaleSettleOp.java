/*
 * Loads the settlement entry's settlement id, amount and credit account fields and registers
 * SaleSettleValidator for the store sale settlement operation.
 */
package kd.occ.ocpos.opplugin.saleorder;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 门店销售帐款结算
 */
public class SaleSettleOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("finentity.setllementid");
		e.getFieldKeys().add("finentity.settleamount");
		e.getFieldKeys().add("finentity.creditaccountid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The registered validator works with the finance-entry fields loaded above.
		e.addValidator(new SaleSettleValidator());
	}

}
