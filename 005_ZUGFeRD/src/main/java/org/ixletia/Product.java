package org.ixletia;

import java.math.BigDecimal;

/**
 * A product as far as the line calculation needs it: the VAT rate in percent that applies to it.
 */
public class Product {

	private final BigDecimal vatPercent;

	public Product(BigDecimal vatPercent) {
		this.vatPercent = vatPercent;
	}

	public BigDecimal getVATPercent() {
		return vatPercent;
	}

}
