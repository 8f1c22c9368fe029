package org.ixletia.ZUGFeRD;

import java.math.BigDecimal;

/**
 * Calculates the totals of a transaction from its lines.
 */
public class TransactionCalculator {

	protected IExportableTransaction trans;

	public TransactionCalculator(IExportableTransaction trans) {
		this.trans = trans;
	}

	/**
	 * The net total: the sum of the net amounts of all calculation-relevant lines.
	 */
	protected BigDecimal getTotal() {
		BigDecimal total = BigDecimal.ZERO;
		for (IZUGFeRDExportableItem item : trans.getZFItems()) {
			if (item.isCalculationRelevant()) {
				total = total.add(item.getCalculation().getItemTotalNetAmount());
			}
		}
		return total;
	}

}
