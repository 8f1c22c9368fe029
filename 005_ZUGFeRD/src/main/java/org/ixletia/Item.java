package org.ixletia;

import java.math.BigDecimal;

import org.ixletia.ZUGFeRD.IZUGFeRDExportableItem;
import org.ixletia.ZUGFeRD.LineCalculator;

/**
 * One invoice line: a product, its net unit price and the billed quantity.
 */
public class Item implements IZUGFeRDExportableItem {

	private final Product product;
	private final BigDecimal price;
	private final BigDecimal quantity;

	public Item(Product product, BigDecimal price, BigDecimal quantity) {
		this.product = product;
		this.price = price;
		this.quantity = quantity;
	}

	public Product getProduct() {
		return product;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	/**
	 * A new calculator on every call, so it always reflects the item as it is now.
	 */
	@Override
	public LineCalculator getCalculation() {
		return new LineCalculator(this);
	}

	@Override
	public boolean isCalculationRelevant() {
		return true;
	}

}
