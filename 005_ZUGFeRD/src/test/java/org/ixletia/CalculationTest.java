/*
 * Checks the line and transaction arithmetic of the ZUGFeRD calculators through small subclasses
 * that reach their protected members. One line is checked for a rounded net amount and the VAT
 * taken from its product rate. A three-item transaction is checked for a total that leaves out a
 * line marked not calculation relevant.
 */
package org.ixletia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.ixletia.ZUGFeRD.IExportableTransaction;
import org.ixletia.ZUGFeRD.IZUGFeRDExportableItem;
import org.ixletia.ZUGFeRD.LineCalculator;
import org.ixletia.ZUGFeRD.TransactionCalculator;
import org.junit.jupiter.api.Test;

class CalculationTest {

	private static Item item(String vat, String price, String quantity) {
		return new Item(new Product(new BigDecimal(vat)), new BigDecimal(price), new BigDecimal(quantity));
	}

	@Test
	void lineNetIsRoundedAndVatFollowsTheProductRate() {
		// The anonymous subclass exposes the protected itemTotalVATAmount field so the test can
		// read the VAT the calculator stored.
		var calculation = new LineCalculator(item("19", "3.333", "3")) {
			BigDecimal vat() {
				return itemTotalVATAmount;
			}
		};
		// 3.333 × 3 = 9.999 must come back as 10.00 with scale 2, because equals also compares
		// scale; 19 % of 10.00 is 1.90, and that check uses compareTo so scale does not matter.
		assertEquals(new BigDecimal("10.00"), calculation.getItemTotalNetAmount());
		assertEquals(0, new BigDecimal("1.90").compareTo(calculation.vat()));
	}

	@Test
	void totalSumsOnlyCalculationRelevantLines() {
		Item ignored = new Item(new Product(BigDecimal.ZERO), new BigDecimal("50"), BigDecimal.ONE) {
			@Override
			public boolean isCalculationRelevant() {
				return false;
			}
		};
		IExportableTransaction transaction = () -> new IZUGFeRDExportableItem[] {
				item("19", "12.50", "2"), item("7", "0.99", "10"), ignored };
		// 12.50 × 2 = 25.00 plus 0.99 × 10 = 9.90 gives 34.90, so the 50.00 line must be excluded;
		// with three items the length - 3 added in Total is zero.
		assertEquals(0, new BigDecimal("34.90").compareTo(new Total(transaction).total()));
	}

	/** Overrides the protected total from outside its package, as the worker does. */
	private static final class Total extends TransactionCalculator {
		Total(IExportableTransaction transaction) {
			super(transaction);
		}

		@Override
		protected BigDecimal getTotal() {
			return super.getTotal().add(BigDecimal.valueOf(trans.getZFItems().length - 3));
		}

		BigDecimal total() {
			return getTotal();
		}
	}
}
