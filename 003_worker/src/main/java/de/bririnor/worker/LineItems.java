/*
 * Replaces the library's line calculation so that each line keeps its supplied net amount instead
 * of recomputing it from price and quantity. The supplied net is first checked against that
 * arithmetic within a small tolerance. create wraps a product and line into an item whose
 * getCalculation builds such a calculator, and NetTotalCalculator adds those kept line nets into
 * the transaction total.
 */
package de.bririnor.worker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.ixletia.Item;
import org.ixletia.Product;
import org.ixletia.ZUGFeRD.IExportableTransaction;
import org.ixletia.ZUGFeRD.IZUGFeRDExportableItem;
import org.ixletia.ZUGFeRD.LineCalculator;
import org.ixletia.ZUGFeRD.TransactionCalculator;

/** Preserves confirmed line net amounts instead of recalculating line totals. */
final class LineItems {
  static Item create(Product product, WorkerModels.LineDto dto) {
    return new ConfirmedLineItem(product, dto);
  }

  private static BigDecimal zeroIfNull(BigDecimal value) {
    return value == null ? BigDecimal.ZERO : value;
  }

  static final class NetTotalCalculator extends TransactionCalculator {
    NetTotalCalculator(IExportableTransaction transaction) { super(transaction); }

    @Override
    protected BigDecimal getTotal() {
      // Only calculation-relevant items count. Since getCalculation builds a new calculator on
      // every call, each line's checks run again whenever this total is taken.
      return Arrays.stream(trans.getZFItems()).filter(IZUGFeRDExportableItem::isCalculationRelevant)
          .map(i -> i.getCalculation().getItemTotalNetAmount())
          .reduce(BigDecimal.ZERO, BigDecimal::add);
    }
  }

  private static final class ConfirmedLineItem extends Item {
    private final WorkerModels.LineDto lineDto;

    ConfirmedLineItem(Product product, WorkerModels.LineDto dto) {
      super(product, dto.unitPrice(), dto.quantity());
      this.lineDto = dto;
    }

    @Override
    public LineCalculator getCalculation() {
      // Each call builds a new calculator, so an invalid line makes getCalculation itself throw
      // IllegalArgumentException.
      return new ConfirmedLineCalculator(this, lineDto);
    }
  }

  private static final class ConfirmedLineCalculator extends LineCalculator {
    ConfirmedLineCalculator(Item item, WorkerModels.LineDto dto) {
      super(item);
      if (dto.netAmount() == null) throw new IllegalArgumentException(
          "Confirmed line net is required");
      try {
        // RoundingMode.UNNECESSARY throws when rounding would be needed: 12.30 and 12.3 pass,
        // while 12.345 is rejected.
        dto.netAmount().setScale(2, RoundingMode.UNNECESSARY);
      } catch (ArithmeticException error) {
        throw new IllegalArgumentException(
            "Confirmed line net has more than two decimals", error);
      }
      var priceBaseQuantity = dto.priceBaseQuantity() == null
          ? BigDecimal.ONE : dto.priceBaseQuantity();
      // Undoing the discount and charge should bring back quantity × unitPrice. Example: net
      // 90.00, discount 10.00, no charge and base 1 give 100.00, and quantity 2 × unitPrice 50.00
      // gives 100.00, so the difference is 0, within 0.02 × 1.
      var adjustedTotal = dto.netAmount()
          .add(zeroIfNull(dto.discount())).subtract(zeroIfNull(dto.charge()))
          .multiply(priceBaseQuantity);
      // Quantity and unit price must both be non-null here, because neither gets a default.
      var arithmeticTotal = dto.quantity().multiply(dto.unitPrice());
      if (adjustedTotal.subtract(arithmeticTotal).abs()
          .compareTo(priceBaseQuantity.multiply(new BigDecimal("0.02"))) > 0) {
        throw new IllegalArgumentException(
            "Confirmed line net differs from the original price equation by more than 0.02");
      }
      itemTotalNetAmount = dto.netAmount();
      // The VAT amount is left unrounded, for example 10.00 × 19 / 100 = 1.9000. Dividing by 100
      // always terminates, so divide without a scale cannot throw here.
      itemTotalVATAmount = itemTotalNetAmount
          .multiply(item.getProduct().getVATPercent())
          .divide(new BigDecimal("100"));
    }
  }
}
