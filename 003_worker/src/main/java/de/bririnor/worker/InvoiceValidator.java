/*
 * Holds static checks on invoice data: required fields of the seller and buyer, and a comparison
 * of their name and postal address against an XML document. The first check reads only the DTO,
 * and any gap is raised as an IllegalArgumentException naming the field path. The second check
 * locates each party's fields by local name, so it works whatever namespace prefixes the XML uses,
 * and it fails on the first value that differs.
 */
package de.bririnor.worker;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/** Contains stateless semantic invariants for qualifying electronic invoice data. */
final class InvoiceValidator {
  private InvoiceValidator() {}

  static void validateInvoice(WorkerModels.InvoiceDto invoice) {
    if (invoice == null) {
      throw new IllegalArgumentException("invoice is required");
    }
    validateParty(invoice.seller(), "seller");
    validateParty(invoice.buyer(), "buyer");
  }

  private static void validateParty(WorkerModels.PartyDto party, String role) {
    if (party == null) {
      throw new IllegalArgumentException(role + " is required");
    }
    requireNonBlank(party.name(), role + ".name");
    requireNonBlank(party.postalCode(), role + ".postalCode");
    requireNonBlank(party.city(), role + ".city");
    requireNonBlank(party.countryCode(), role + ".countryCode");
    // Street is required unless it is null and the large-customer address is confirmed; a street
    // that is present but blank still fails, even when confirmed.
    if (party.street() != null || !party.largeCustomerAddressConfirmed()) {
      requireNonBlank(party.street(), role + ".street: confirm reachable large-customer address if absent");
    }
  }

  private static void requireNonBlank(String value, String path) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(path + " is required");
    }
  }

  /**
   * Expects the invoice, seller and buyer to be non-null. Each XPath string is the text of the
   * first matching node, or "" when there is none. Null values are therefore compared as "", so an
   * absent street matches a missing LineOne.
   */
  static void verifyEmbeddedAddresses(Document document, WorkerModels.InvoiceDto invoice,
      XPath xpath) {
    try {
      for (String role : new String[] {"Seller", "Buyer"}) {
        WorkerModels.PartyDto party = role.equals("Seller") ? invoice.seller() : invoice.buyer();
        String agreement = "//*[local-name()='ApplicableHeaderTradeAgreement']/*[local-name()='" + role
            + "TradeParty']/";
        String address = agreement + "*[local-name()='PostalTradeAddress']/";
        String[] paths = {agreement + "*[local-name()='Name']", address + "*[local-name()='LineOne']",
          address + "*[local-name()='PostcodeCode']", address + "*[local-name()='CityName']",
          address + "*[local-name()='CountryID']"};
        String[] values = {party.name(), party.street(), party.postalCode(), party.city(), party.countryCode()};
        for (int i = 0; i < paths.length; i++) {
          String expected = values[i] == null ? "" : values[i];
          if (!expected.equals(xpath.evaluate(paths[i], document))) {
            throw new IllegalArgumentException("Embedded " + role + " postal address differs from original");
          }
        }
      }
    } catch (XPathExpressionException exception) {
      // Rethrows the checked XPath exception unchanged instead of wrapping it, so callers see the
      // original exception type.
      throw sneakyThrow(exception);
    }
  }

  /** Rethrows a checked exception unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
