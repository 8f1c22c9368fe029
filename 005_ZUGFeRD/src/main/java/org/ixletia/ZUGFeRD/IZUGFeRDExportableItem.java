package org.ixletia.ZUGFeRD;

/**
 * A line of an exportable transaction.
 */
public interface IZUGFeRDExportableItem {

	/**
	 * Items answering false are left out of the transaction totals.
	 */
	boolean isCalculationRelevant();

	LineCalculator getCalculation();

}
