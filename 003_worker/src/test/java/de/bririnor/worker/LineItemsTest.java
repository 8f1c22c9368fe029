/*
 * Checks how LineItems builds items from line data: the net total adds the confirmed line nets,
 * and a net too far from price times quantity is refused once the item's calculation is asked for.
 */
package de.bririnor.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.ixletia.Item;
import org.ixletia.Product;
import org.ixletia.ZUGFeRD.IExportableTransaction;
import org.junit.jupiter.api.Test;

class LineItemsTest {
  private static Item line(String quantity, String price, String discount, String net) {
    return LineItems.create(new Product(new BigDecimal("19")), new WorkerModels.LineDto("1", "Leistung",
        new BigDecimal(quantity), "C62", new BigDecimal(price), discount == null ? null : new BigDecimal(discount),
        null, new BigDecimal(net), new BigDecimal("19"), "S", null, null));
  }

  @Test
  void totalKeepsTheConfirmedLineNets() {
    // 3 × 3.333 = 9.999; the confirmed 10.01 lies within 0.02 and is kept.
    Item[] items = {line("3", "3.333", null, "10.01"), line("2", "50.00", "10.00", "90.00")};
    IExportableTransaction transaction = () -> items;
    // The total is 10.01 + 90.00 = 100.01. The second line's 90.00 is 2 × 50.00 with the 10.00
    // given as its discount taken off.
    assertEquals(new BigDecimal("100.01"), new LineItems.NetTotalCalculator(transaction).getTotal());
  }

  @Test
  void netFarFromPriceTimesQuantityIsRefused() {
    // 2 × 50.00 = 100.00 lies 0.03 from 99.97. Creating the item does not throw; only
    // getCalculation does.
    var item = line("2", "50.00", null, "99.97");
    assertThrows(IllegalArgumentException.class, item::getCalculation);
  }
}
