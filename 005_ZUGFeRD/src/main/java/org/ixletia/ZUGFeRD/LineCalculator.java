package org.ixletia.ZUGFeRD;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.ixletia.Item;

/**
 * Calculates one line: net amount = price × quantity, rounded half up to two decimals, and the
 * line's VAT amount = net × VAT percent / 100. Subclasses may set both fields themselves.
 */
public class LineCalculator {

	protected BigDecimal itemTotalNetAmount;
	protected BigDecimal itemTotalVATAmount;

	/**
	 * Reads price, quantity and product straight from the item; it must not call the item's
	 * getCalculation, which builds this calculator.
	 */
	public LineCalculator(Item item) {
		if (item.getPrice() != null && item.getQuantity() != null) {
			itemTotalNetAmount = item.getPrice().multiply(item.getQuantity()).setScale(2, RoundingMode.HALF_UP);
			itemTotalVATAmount = itemTotalNetAmount.multiply(item.getProduct().getVATPercent())
					.divide(new BigDecimal("100"));
		}
	}

	public BigDecimal getItemTotalNetAmount() {
		return itemTotalNetAmount;
	}

}
