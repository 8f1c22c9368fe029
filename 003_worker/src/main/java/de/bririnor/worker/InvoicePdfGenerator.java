/*
 * Turns an approved generate-zugferd request and its input PDF into a ZUGFeRD / Factur-X PDF/A-3
 * invoice. generate runs the launch and approval checks and reads the approved input bytes; the
 * package-private generateVerified does the rest. It checks the request's shape and runs the
 * invoice rules, rebuilds the line total through LineItems and the VAT breakdown from lines and
 * adjustments, and refuses confirmed totals that differ. It then writes the CII XML (EN 16931
 * profile), renders the input to PDF/A-1b, turns that into PDF/A-3 with the XML embedded as
 * factur-x.xml, reads the XML back for the embedded checks and runs the validator on the file.
 * Only a file that passed all of this is moved over the output path.
 */
package de.bririnor.worker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.ixletia.Item;
import org.ixletia.Product;
import org.ixletia.validator.ZUGFeRDValidator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Generates ZUGFeRD / Factur-X PDF/A-3 invoices from approved worker requests. */
final class InvoicePdfGenerator {
  /**
   * The same name keys the embedded file in the PDF name tree, in the file specification and in
   * the XMP metadata. verifyEmbeddedXml looks the XML up again by this name.
   */
  static final String INVOICE_FILE_NAME = "factur-x.xml";
  private static final String RSM = "urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100";
  /**
   * add uses this map to turn an element's prefix into its namespace. Any element name written
   * here must carry one of these four prefixes.
   */
  private static final Map<String, String> NAMESPACES = Map.of("rsm", RSM,
      "ram", "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100",
      "udt", "urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100",
      "qdt", "urn:un:unece:uncefact:data:standard:QualifiedDataType:100");
  /**
   * Appears twice in the XMP packet: as the namespace of the fx properties and as the namespaceURI
   * of their extension schema.
   */
  private static final String FACTUR_X_NS = "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#";
  /**
   * VAT category codes accepted on lines and on document-level adjustments. For "O" no rate
   * percentage is written anywhere.
   */
  private static final Set<String> VAT_CATEGORIES = Set.of("S", "Z", "E", "AE", "K", "G", "O");
  private static final BigDecimal HUNDRED = new BigDecimal("100");
  private static final String INVALID_REQUEST = "Ungültiger Auftrag für die E-Rechnung.";

  /**
   * Thrown only when the finished file fails the final validation; message holds the
   * validator's JSON report, which WorkerMain turns into a readable text.
   */
  static final class GenerationException extends Exception {
    /**
     * Holds the same text as getMessage, which is the validator's JSON report.
     */
    final String message;

    GenerationException(String report) {
      super(report);
      this.message = report;
    }
  }

  /**
   * The launch and approval checks run first. The input file is read once, through the approval,
   * so only the approved bytes are ever converted; the approval stays consumed afterwards.
   */
  void generate(WorkerModels.WorkerRequest request, ExportApproval approval)
      throws GenerationException {
    // The launch check runs before the approval is consumed, so a refused launch leaves the
    // approval untouched.
    CallerAuthenticator.verifyLaunch();
    ExportApproval.consume(approval, "generate-zugferd", request);
    if (request == null || request.inputPdf() == null) {
      throw new IllegalArgumentException(INVALID_REQUEST);
    }
    // The path is read only through the approval, and generateVerified receives bytes rather than
    // a path.
    generateVerified(request, approval.readVerifiedBytes(Path.of(request.inputPdf())));
  }

  /**
   * Works behind the gate on the verified input bytes. The XML is written before the slow
   * rendering, so a request that cannot be written fails early. Both temporary files lie beside
   * the output, so the final move stays within one directory; the finally block removes whatever
   * is left of them.
   */
  @SneakyThrows
  void generateVerified(WorkerModels.WorkerRequest request, byte[] inputPdf)
      throws GenerationException {
    // Every check up to writeInvoiceXml runs before any file is created. A refused request leaves
    // nothing on disk.
    checkShape(request);
    var invoice = request.invoice();
    InvoiceValidator.validateInvoice(invoice);
    InvoiceValidator2.routeRequest(request);
    FinalInvoiceRules.validateFinalRequest(request);
    FinalSettlementVerifier.verifyFinalSettlement(request);
    var documents = SupportingDocuments.validateSupportingDocuments(invoice.supportingDocuments());
    // summarize also refuses confirmed totals that disagree with the computed ones, so a mismatch
    // stops the run here.
    var summary = summarize(invoice);
    var xml = writeInvoiceXml(request, summary, documents);

    // Making the path absolute ensures getParent is not null for a bare file name such as
    // "invoice.pdf".
    Path output = Path.of(request.outputPdf()).toAbsolutePath();
    Files.createDirectories(output.getParent());
    Path image = Files.createTempFile(output.getParent(), ".zugferd-image-", ".pdf");
    // Both temporary names start with a dot and lie in the output's own folder, so ATOMIC_MOVE
    // stays on the same file system.
    Path result = Files.createTempFile(output.getParent(), ".zugferd-", ".pdf");
    try {
      new ImagePdfConverter().convert(inputPdf, image);
      embedInvoiceXml(image, xml, result);
      // The file is read back from disk, so the check sees the XML exactly as it was embedded.
      verifyEmbeddedXml(request, result);
      var validator = new ZUGFeRDValidator();
      var report = validator.validate(result.toString());
      // Both conditions must hold: the validator's own verdict and ValidationResultReader's
      // reading of the report. Either one refusing throws with the report.
      if (!validator.wasCompletelyValid() || !ValidationResultReader.isValidReport(report)) {
        throw new GenerationException(report);
      }
      // On success, result no longer exists, so the deleteIfExists in finally does nothing for it.
      // An existing output is replaced in one step.
      Files.move(result, output, StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // Runs on every path, including exceptions, so the rendering and any unfinished result never
      // remain beside the output.
      Files.deleteIfExists(image);
      Files.deleteIfExists(result);
    }
  }

  /**
   * Refuses what the rules and the XML cannot take: missing parts, a loose invoice date, an
   * unknown currency form or VAT category, and amounts with more than two decimals, which the
   * XML writes with exactly two (LineItems checks the line nets themselves).
   */
  private static void checkShape(WorkerModels.WorkerRequest request) {
    var invoice = request.invoice();
    // The currency must be three capital letters: "EUR" passes, while "eur" or "EURO" is refused.
    // At least one line is required.
    if (!WorkerMain.PROTOCOL_VERSION.equals(request.version()) || !"generate-zugferd".equals(request.action())
        || request.outputPdf() == null || invoice == null
        || invoice.invoiceNumber() == null || invoice.invoiceNumber().isBlank()
        || invoice.currency() == null || !invoice.currency().matches("[A-Z]{3}")
        || invoice.lines() == null || invoice.lines().isEmpty()) {
      throw new IllegalArgumentException(INVALID_REQUEST);
    }
    // Called only to validate; the converted value is discarded. A null or malformed invoice date
    // is refused here.
    toDate102(invoice.invoiceDate());
    var amounts = new ArrayList<BigDecimal>();
    for (var line : invoice.lines()) {
      if (line == null || line.quantity() == null || line.unitPrice() == null
          || line.netAmount() == null || !isVatCategory(line.vatCategory())) {
        throw new IllegalArgumentException(INVALID_REQUEST);
      }
      // Discount and charge may be null. The collected amounts are checked only when non-null.
      amounts.addAll(Arrays.asList(line.discount(), line.charge()));
    }
    if (invoice.adjustments() != null) {
      for (var adjustment : invoice.adjustments()) {
        if (adjustment == null || adjustment.amount() == null
            || !isVatCategory(adjustment.vatCategory())) {
          throw new IllegalArgumentException(INVALID_REQUEST);
        }
        // Adjustment amounts are checked here for null and category. baseAmount is optional, like
        // the discounts above.
        amounts.addAll(Arrays.asList(adjustment.amount(), adjustment.baseAmount()));
      }
    }
    var totals = invoice.totals();
    if (totals != null) {
      amounts.addAll(Arrays.asList(totals.lineNetAmount(), totals.allowanceTotal(),
          totals.chargeTotal(), totals.taxExclusiveAmount(), totals.taxAmount(),
          totals.taxInclusiveAmount(), totals.prepaidAmount(), totals.roundingAmount(),
          totals.payableAmount()));
    }
    for (var amount : amounts) {
      // Scale is taken after stripping zeros: 12.500 becomes 12.5 (scale 1) and passes, 0.125
      // keeps scale 3 and is refused, and 100 becomes 1E+2 (scale -2) and passes. This guarantees
      // that amount can set scale 2 without rounding.
      if (amount != null && amount.stripTrailingZeros().scale() > 2) {
        throw new IllegalArgumentException(
            "Beträge der E-Rechnung dürfen höchstens zwei Nachkommastellen haben.");
      }
    }
  }

  /** Set.of refuses to look up null, so an absent category is answered here. */
  private static boolean isVatCategory(String category) {
    return category != null && VAT_CATEGORIES.contains(category);
  }

  /** One VAT breakdown entry: category and rate, with the net basis of its lines and adjustments. */
  private static final class VatGroup {
    final String category;
    final BigDecimal rate;
    /**
     * Starts at zero and collects line nets plus charges minus allowances for one category and
     * rate.
     */
    BigDecimal basis = BigDecimal.ZERO;
    /**
     * The first non-null reason among the group's lines and adjustments is kept; later ones are
     * ignored.
     */
    String exemptionReason;
    String exemptionReasonCode;

    VatGroup(String category, BigDecimal rate) {
      this.category = category;
      this.rate = rate;
    }

    BigDecimal tax() {
      // Tax is rounded once per group. For example, basis 119.99 at rate 19 gives 22.7981, which
      // becomes 22.80.
      return basis.multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP);
    }
  }

  /**
   * prepaid and rounding stay null when the request has no totals or leaves them out. The XML then
   * omits their elements. Every other amount is non-null.
   */
  private record Summary(BigDecimal lineTotal, BigDecimal allowanceTotal, BigDecimal chargeTotal,
      BigDecimal taxBasis, BigDecimal taxTotal, BigDecimal grandTotal, BigDecimal prepaid,
      BigDecimal rounding, BigDecimal payable, List<VatGroup> groups) {}

  /**
   * The line total comes from the confirmed line nets through LineItems, whose calculators also
   * check each net against its price and quantity. Tax is computed once per category and rate,
   * rounded HALF_UP to two decimals. With confirmed totals every amount must agree; without them
   * the computed amounts are used and nothing is prepaid.
   */
  private static Summary summarize(WorkerModels.InvoiceDto invoice) {
    var items = new Item[invoice.lines().size()];
    var groups = new LinkedHashMap<String, VatGroup>();
    for (int i = 0; i < items.length; i++) {
      var line = invoice.lines().get(i);
      // The line's rate, or zero when absent, goes into the Product that LineItems uses for this
      // line.
      items[i] = LineItems.create(new Product(rateOf(line.vatRate())), line);
      addToGroup(groups, line.vatCategory(), line.vatRate(), line.netAmount(),
          line.taxExemptionReason(), line.taxExemptionReasonCode());
    }
    // The supplier hands NetTotalCalculator the array that was just filled.
    var lineTotal = new LineItems.NetTotalCalculator(() -> items).getTotal();
    var allowances = BigDecimal.ZERO;
    var charges = BigDecimal.ZERO;
    if (invoice.adjustments() != null) {
      for (var adjustment : invoice.adjustments()) {
        if (adjustment.isCharge()) {
          charges = charges.add(adjustment.amount());
        } else {
          allowances = allowances.add(adjustment.amount());
        }
        // Charges raise the group's basis and allowances lower it. An allowance of 10 in "S/19"
        // therefore reduces that basis by 10.
        addToGroup(groups, adjustment.vatCategory(), adjustment.vatRate(),
            adjustment.isCharge() ? adjustment.amount() : adjustment.amount().negate(),
            adjustment.taxExemptionReason(), adjustment.taxExemptionReasonCode());
      }
    }
    var taxBasis = lineTotal.subtract(allowances).add(charges);
    // The tax total is the sum of the per-group rounded taxes, not the tax on the whole basis. For
    // example, 18.05 at 19% plus 0.70 at 7% gives 18.75.
    var taxTotal = groups.values().stream().map(VatGroup::tax)
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    var grandTotal = taxBasis.add(taxTotal);
    var totals = invoice.totals();
    var prepaid = totals == null ? null : totals.prepaidAmount();
    var rounding = totals == null ? null : totals.roundingAmount();
    // Payable is grand total minus prepaid plus rounding. For example, 113.05 − 50.00 + 0.00 =
    // 63.05.
    var payable = grandTotal.subtract(zeroIfNull(prepaid)).add(zeroIfNull(rounding));
    // agrees refuses a null confirmed value. With totals present, the line net, tax exclusive,
    // tax, tax inclusive and payable amounts are therefore required. Allowance and charge totals
    // may be left out when they are zero. Prepaid and rounding are taken as given, not compared.
    if (totals != null && !(agrees(totals.lineNetAmount(), lineTotal)
        && agrees(zeroIfNull(totals.allowanceTotal()), allowances)
        && agrees(zeroIfNull(totals.chargeTotal()), charges)
        && agrees(totals.taxExclusiveAmount(), taxBasis)
        && agrees(totals.taxAmount(), taxTotal)
        && agrees(totals.taxInclusiveAmount(), grandTotal)
        && agrees(totals.payableAmount(), payable))) {
      throw new IllegalArgumentException(
          "Die bestätigten Rechnungssummen stimmen nicht mit den Positionen, Zu- und Abschlägen und der Umsatzsteuer überein.");
    }
    // The copy keeps the insertion order of the LinkedHashMap, so the VAT breakdown follows the
    // first appearance of each category and rate.
    return new Summary(lineTotal, allowances, charges, taxBasis, taxTotal, grandTotal, prepaid,
        rounding, payable, new ArrayList<>(groups.values()));
  }

  private static void addToGroup(Map<String, VatGroup> groups, String category, BigDecimal rate,
      BigDecimal amount, String exemptionReason, String exemptionReasonCode) {
    // The key strips trailing zeros from the rate, so 19, 19.0 and 19.00 all fall into "S/19",
    // while a missing rate gives "S/0". The group keeps the rate object of its first entry, and
    // that form is the one written to the XML.
    var group = groups.computeIfAbsent(
        category + "/" + rateOf(rate).stripTrailingZeros().toPlainString(),
        key -> new VatGroup(category, rateOf(rate)));
    group.basis = group.basis.add(amount);
    if (group.exemptionReason == null) group.exemptionReason = exemptionReason;
    if (group.exemptionReasonCode == null) group.exemptionReasonCode = exemptionReasonCode;
  }

  private static boolean agrees(BigDecimal confirmed, BigDecimal computed) {
    // compareTo ignores scale, so 10.0 and 10.00 agree where equals would not.
    return confirmed != null && confirmed.compareTo(computed) == 0;
  }

  private static BigDecimal rateOf(BigDecimal rate) {
    // An absent rate counts as zero both for grouping and for the Product, as it does for category
    // "O".
    return rate == null ? BigDecimal.ZERO : rate;
  }

  private static BigDecimal zeroIfNull(BigDecimal value) {
    return value == null ? BigDecimal.ZERO : value;
  }

  /**
   * Writes the CII D16B document in the element order its schema fixes. Values are written
   * verbatim, so the embedded checks can compare them with the request by equality.
   */
  @SneakyThrows
  private static byte[] writeInvoiceXml(WorkerModels.WorkerRequest request, Summary summary,
      List<WorkerModels.SupportingDocumentDto> documents) {
    var invoice = request.invoice();
    var factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().newDocument();
    Element root = document.createElementNS(RSM, "rsm:CrossIndustryInvoice");
    for (var prefix : List.of("ram", "udt", "qdt")) {
      // Declaring the three prefixes on the root lets every descendant use them without a
      // declaration of its own. The rsm prefix comes with the root element itself.
      root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix,
          NAMESPACES.get(prefix));
    }
    document.appendChild(root);

    add(add(add(root, "rsm:ExchangedDocumentContext"),
        "ram:GuidelineSpecifiedDocumentContextParameter"), "ram:ID", "urn:cen.eu:en16931:2017");
    var header = add(root, "rsm:ExchangedDocument");
    add(header, "ram:ID", invoice.invoiceNumber());
    // 380 is written when the request gives no document code.
    add(header, "ram:TypeCode", invoice.documentCode() == null ? "380" : invoice.documentCode());
    addDate(header, "ram:IssueDateTime", "udt:DateTimeString", invoice.invoiceDate());
    if (invoice.note() != null) add(add(header, "ram:IncludedNote"), "ram:Content", invoice.note());

    var transaction = add(root, "rsm:SupplyChainTradeTransaction");
    // Lines are numbered from 1 in request order when a line brings no id of its own.
    for (int i = 0; i < invoice.lines().size(); i++) {
      writeLine(add(transaction, "ram:IncludedSupplyChainTradeLineItem"),
          invoice.lines().get(i), i + 1);
    }

    var agreement = add(transaction, "ram:ApplicableHeaderTradeAgreement");
    // The three-argument add writes nothing for a null value, so optional fields such as the buyer
    // reference simply disappear.
    add(agreement, "ram:BuyerReference", invoice.buyerReference());
    writeParty(add(agreement, "ram:SellerTradeParty"), invoice.seller());
    writeParty(add(agreement, "ram:BuyerTradeParty"), invoice.buyer());
    if (invoice.purchaseOrder() != null) {
      add(add(agreement, "ram:BuyerOrderReferencedDocument"), "ram:IssuerAssignedID",
          invoice.purchaseOrder());
    }
    if (invoice.contract() != null) {
      add(add(agreement, "ram:ContractReferencedDocument"), "ram:IssuerAssignedID",
          invoice.contract());
    }
    // Each validated supporting document is embedded inline as Base64 under type code 916,
    // together with its MIME type and file name.
    for (var supporting : documents) {
      var reference = add(agreement, "ram:AdditionalReferencedDocument");
      add(reference, "ram:IssuerAssignedID", supporting.reference());
      add(reference, "ram:TypeCode", "916");
      add(reference, "ram:Name", supporting.description());
      var attachment = add(reference, "ram:AttachmentBinaryObject");
      attachment.setAttribute("mimeCode", supporting.mimeType());
      attachment.setAttribute("filename", supporting.fileName());
      attachment.setTextContent(Base64.getEncoder().encodeToString(supporting.content()));
    }
    if (invoice.project() != null) {
      // The schema requires a project name; the reference stands in when none is given.
      var project = add(agreement, "ram:SpecifiedProcuringProject");
      add(project, "ram:ID", invoice.project());
      // For example, project "P-7" without a name is written with "P-7" as both its ID and its
      // Name.
      add(project, "ram:Name",
          invoice.projectName() == null ? invoice.project() : invoice.projectName());
    }

    // The delivery element is always written, even when it stays empty, since the element order
    // requires it between agreement and settlement.
    var delivery = add(transaction, "ram:ApplicableHeaderTradeDelivery");
    if (invoice.deliveryStreet() != null || invoice.deliveryPostalCode() != null
        || invoice.deliveryCity() != null || invoice.deliveryCountryCode() != null) {
      writeAddress(add(add(delivery, "ram:ShipToTradeParty"), "ram:PostalTradeAddress"),
          invoice.deliveryStreet(), invoice.deliveryPostalCode(), invoice.deliveryCity(),
          invoice.deliveryCountryCode());
    }
    if (invoice.deliveryDate() != null) {
      addDate(add(delivery, "ram:ActualDeliverySupplyChainEvent"), "ram:OccurrenceDateTime",
          "udt:DateTimeString", invoice.deliveryDate());
    }

    writeSettlement(add(transaction, "ram:ApplicableHeaderTradeSettlement"), invoice, summary);

    // The serialized bytes are UTF-8 and indented. embedInvoiceXml embeds them exactly as
    // returned.
    var transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    var output = new ByteArrayOutputStream();
    transformer.transform(new DOMSource(document), new StreamResult(output));
    return output.toByteArray();
  }

  private static void writeLine(Element item, WorkerModels.LineDto line, int number) {
    add(add(item, "ram:AssociatedDocumentLineDocument"), "ram:LineID",
        line.id() == null ? String.valueOf(number) : line.id());
    add(add(item, "ram:SpecifiedTradeProduct"), "ram:Name", line.description());
    var price = add(add(item, "ram:SpecifiedLineTradeAgreement"), "ram:NetPriceProductTradePrice");
    // Unit price, base quantity and billed quantity are written in plain notation with the scale
    // they have. Only monetary totals go through amount.
    add(price, "ram:ChargeAmount", line.unitPrice().toPlainString());
    if (line.priceBaseQuantity() != null) {
      withUnit(add(price, "ram:BasisQuantity", line.priceBaseQuantity().toPlainString()),
          line.unitCode());
    }
    withUnit(add(add(item, "ram:SpecifiedLineTradeDelivery"), "ram:BilledQuantity",
        line.quantity().toPlainString()), line.unitCode());
    var settlement = add(item, "ram:SpecifiedLineTradeSettlement");
    var tax = add(settlement, "ram:ApplicableTradeTax");
    add(tax, "ram:TypeCode", "VAT");
    add(tax, "ram:CategoryCode", line.vatCategory());
    // Category "O" carries no rate element. For every other category a missing rate is written as
    // 0.
    if (!"O".equals(line.vatCategory())) {
      add(tax, "ram:RateApplicablePercent", rateOf(line.vatRate()).toPlainString());
    }
    // Discounts are written before charges. A null or zero value writes no element at all.
    writeLineAdjustment(settlement, false, line.discount(), line.discountReason());
    writeLineAdjustment(settlement, true, line.charge(), line.chargeReason());
    // The line net goes through amount, so it must fit two decimals. A third decimal would throw
    // ArithmeticException there.
    add(add(settlement, "ram:SpecifiedTradeSettlementLineMonetarySummation"),
        "ram:LineTotalAmount", amount(line.netAmount()));
  }

  private static void writeLineAdjustment(Element settlement, boolean charge, BigDecimal value,
      String reason) {
    if (value == null || value.signum() == 0) return;
    var adjustment = add(settlement, "ram:SpecifiedTradeAllowanceCharge");
    add(add(adjustment, "ram:ChargeIndicator"), "udt:Indicator", String.valueOf(charge));
    add(adjustment, "ram:ActualAmount", amount(value));
    add(adjustment, "ram:Reason", reason);
  }

  private static void writeParty(Element element, WorkerModels.PartyDto party) {
    add(element, "ram:ID", party.identifier());
    add(element, "ram:Name", party.name());
    if (party.legalRegistrationIdentifier() != null) {
      add(add(element, "ram:SpecifiedLegalOrganization"), "ram:ID",
          party.legalRegistrationIdentifier());
    }
    if (party.contactName() != null || party.phone() != null || party.email() != null) {
      var contact = add(element, "ram:DefinedTradeContact");
      // The contact element exists once any of name, phone or email is given. A missing person
      // name is simply omitted.
      add(contact, "ram:PersonName", party.contactName());
      if (party.phone() != null) {
        add(add(contact, "ram:TelephoneUniversalCommunication"), "ram:CompleteNumber",
            party.phone());
      }
      if (party.email() != null) {
        add(add(contact, "ram:EmailURIUniversalCommunication"), "ram:URIID", party.email());
      }
    }
    // The postal address element is always written, even when all four parts are null.
    writeAddress(add(element, "ram:PostalTradeAddress"), party.street(), party.postalCode(),
        party.city(), party.countryCode());
    if (party.electronicAddress() != null) {
      var uri = add(add(element, "ram:URIUniversalCommunication"), "ram:URIID",
          party.electronicAddress());
      if (party.electronicAddressScheme() != null) {
        uri.setAttribute("schemeID", party.electronicAddressScheme());
      }
    }
    if (party.vatId() != null) {
      // The VAT ID and the tax number each get their own registration, with scheme VA and FC
      // respectively. Both may appear.
      add(add(element, "ram:SpecifiedTaxRegistration"), "ram:ID", party.vatId())
          .setAttribute("schemeID", "VA");
    }
    if (party.taxNumber() != null) {
      add(add(element, "ram:SpecifiedTaxRegistration"), "ram:ID", party.taxNumber())
          .setAttribute("schemeID", "FC");
    }
  }

  private static void writeAddress(Element address, String street, String postalCode,
      String city, String countryCode) {
    // The order postcode, street, city, country is the one the schema fixes, not the usual reading
    // order.
    add(address, "ram:PostcodeCode", postalCode);
    add(address, "ram:LineOne", street);
    add(address, "ram:CityName", city);
    add(address, "ram:CountryID", countryCode);
  }

  private static void writeSettlement(Element settlement, WorkerModels.InvoiceDto invoice,
      Summary summary) {
    var payment = invoice.payment();
    if (payment != null) add(settlement, "ram:CreditorReferenceID", payment.creditorIdentifier());
    add(settlement, "ram:PaymentReference", invoice.paymentReference());
    add(settlement, "ram:InvoiceCurrencyCode", invoice.currency());
    // Payment means are written only when at least one of the five account fields or the means
    // code is present. A creditor identifier or mandate alone does not create them.
    if (payment != null && (payment.meansCode() != null || payment.iban() != null
        || payment.accountName() != null || payment.bic() != null || payment.debtorIban() != null)) {
      var means = add(settlement, "ram:SpecifiedTradeSettlementPaymentMeans");
      add(means, "ram:TypeCode", payment.meansCode());
      if (payment.debtorIban() != null) {
        add(add(means, "ram:PayerPartyDebtorFinancialAccount"), "ram:IBANID",
            payment.debtorIban());
      }
      if (payment.iban() != null || payment.accountName() != null) {
        var account = add(means, "ram:PayeePartyCreditorFinancialAccount");
        add(account, "ram:IBANID", payment.iban());
        add(account, "ram:AccountName", payment.accountName());
      }
      if (payment.bic() != null) {
        add(add(means, "ram:PayeeSpecifiedCreditorFinancialInstitution"), "ram:BICID",
            payment.bic());
      }
    }
    for (var group : summary.groups()) {
      // One ApplicableTradeTax is written per VAT group. Its children follow the schema order,
      // which puts ExemptionReason between TypeCode and BasisAmount.
      var tax = add(settlement, "ram:ApplicableTradeTax");
      add(tax, "ram:CalculatedAmount", amount(group.tax()));
      add(tax, "ram:TypeCode", "VAT");
      add(tax, "ram:ExemptionReason", group.exemptionReason);
      add(tax, "ram:BasisAmount", amount(group.basis));
      add(tax, "ram:CategoryCode", group.category);
      add(tax, "ram:ExemptionReasonCode", group.exemptionReasonCode);
      if (!"O".equals(group.category)) {
        add(tax, "ram:RateApplicablePercent", group.rate.toPlainString());
      }
    }
    // The period is written when either date is given. addDate skips the missing one.
    if (invoice.servicePeriodStart() != null || invoice.servicePeriodEnd() != null) {
      var period = add(settlement, "ram:BillingSpecifiedPeriod");
      addDate(period, "ram:StartDateTime", "udt:DateTimeString", invoice.servicePeriodStart());
      addDate(period, "ram:EndDateTime", "udt:DateTimeString", invoice.servicePeriodEnd());
    }
    if (invoice.adjustments() != null) {
      for (var adjustment : invoice.adjustments()) {
        // Document-level adjustments repeat their own category and rate, independently of the VAT
        // groups that summarize already built from them.
        var element = add(settlement, "ram:SpecifiedTradeAllowanceCharge");
        add(add(element, "ram:ChargeIndicator"), "udt:Indicator",
            String.valueOf(adjustment.isCharge()));
        if (adjustment.percentage() != null) {
          add(element, "ram:CalculationPercent", adjustment.percentage().toPlainString());
        }
        if (adjustment.baseAmount() != null) {
          add(element, "ram:BasisAmount", amount(adjustment.baseAmount()));
        }
        add(element, "ram:ActualAmount", amount(adjustment.amount()));
        add(element, "ram:ReasonCode", adjustment.reasonCode());
        add(element, "ram:Reason", adjustment.reason());
        var tax = add(element, "ram:CategoryTradeTax");
        add(tax, "ram:TypeCode", "VAT");
        add(tax, "ram:CategoryCode", adjustment.vatCategory());
        if (!"O".equals(adjustment.vatCategory())) {
          add(tax, "ram:RateApplicablePercent", rateOf(adjustment.vatRate()).toPlainString());
        }
      }
    }
    // A mandate reference alone is enough to create the payment terms element.
    if (invoice.paymentTerms() != null || invoice.dueDate() != null
        || (payment != null && payment.mandateReference() != null)) {
      var terms = add(settlement, "ram:SpecifiedTradePaymentTerms");
      add(terms, "ram:Description", invoice.paymentTerms());
      addDate(terms, "ram:DueDateDateTime", "udt:DateTimeString", invoice.dueDate());
      if (payment != null) add(terms, "ram:DirectDebitMandateID", payment.mandateReference());
    }
    var sums = add(settlement, "ram:SpecifiedTradeSettlementHeaderMonetarySummation");
    add(sums, "ram:LineTotalAmount", amount(summary.lineTotal()));
    add(sums, "ram:ChargeTotalAmount", amount(summary.chargeTotal()));
    add(sums, "ram:AllowanceTotalAmount", amount(summary.allowanceTotal()));
    add(sums, "ram:TaxBasisTotalAmount", amount(summary.taxBasis()));
    // Of the totals, only TaxTotalAmount carries currencyID.
    add(sums, "ram:TaxTotalAmount", amount(summary.taxTotal()))
        .setAttribute("currencyID", invoice.currency());
    // Rounding and prepaid amounts appear only when the request supplied them, which requires
    // totals.
    if (summary.rounding() != null) add(sums, "ram:RoundingAmount", amount(summary.rounding()));
    add(sums, "ram:GrandTotalAmount", amount(summary.grandTotal()));
    if (summary.prepaid() != null) {
      add(sums, "ram:TotalPrepaidAmount", amount(summary.prepaid()));
    }
    add(sums, "ram:DuePayableAmount", amount(summary.payable()));
    if (invoice.precedingInvoices() != null) {
      for (var preceding : invoice.precedingInvoices()) {
        var reference = add(settlement, "ram:InvoiceReferencedDocument");
        add(reference, "ram:IssuerAssignedID", preceding.number());
        // Preceding invoice dates use the qdt date type, unlike the udt dates elsewhere in the
        // document.
        addDate(reference, "ram:FormattedIssueDateTime", "qdt:DateTimeString",
            preceding.issueDate());
      }
    }
  }

  /** Appends an element whose namespace follows from its prefix. */
  private static Element add(Element parent, String name) {
    // The prefix is the text before the first colon. A name without a colon makes substring throw,
    // and an unknown prefix yields a null namespace.
    var element = parent.getOwnerDocument().createElementNS(
        NAMESPACES.get(name.substring(0, name.indexOf(':'))), name);
    parent.appendChild(element);
    return element;
  }

  /** Appends a text element, or nothing when the value is absent (then null is returned). */
  private static Element add(Element parent, String name, String value) {
    // Callers that chain on the result, such as setAttribute, pass values that are known to be
    // non-null or that come from amount.
    if (value == null) return null;
    var element = add(parent, name);
    element.setTextContent(value);
    return element;
  }

  private static void withUnit(Element quantity, String unitCode) {
    if (unitCode != null) quantity.setAttribute("unitCode", unitCode);
  }

  private static void addDate(Element parent, String name, String stringName, String isoDate) {
    // An absent date writes nothing. A present one becomes, for example,
    // IssueDateTime/DateTimeString format="102" with text 20010305.
    if (isoDate == null) return;
    add(add(parent, name), stringName, toDate102(isoDate)).setAttribute("format", "102");
  }

  /** yyyy-MM-dd to the CII date format 102 (yyyyMMdd); anything else is refused. */
  private static String toDate102(String isoDate) {
    // The pattern alone lets "2001-02-30" through. LocalDate.parse then throws DateTimeException,
    // which is refused with the same message.
    if (isoDate == null || !isoDate.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
      throw new IllegalArgumentException("Ungültiges Datum in der E-Rechnung.");
    }
    try {
      return LocalDate.parse(isoDate).format(DateTimeFormatter.BASIC_ISO_DATE);
    } catch (DateTimeException exception) {
      throw new IllegalArgumentException("Ungültiges Datum in der E-Rechnung.", exception);
    }
  }

  /** Two decimals in plain notation; checkShape and LineItems have ruled out a third decimal. */
  private static String amount(BigDecimal value) {
    // UNNECESSARY throws ArithmeticException when digits would be lost. 12.5 becomes "12.50", and
    // 1E+2 becomes "100.00".
    return value.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
  }

  /**
   * Turns the PDF/A-1b rendering into PDF/A-3b: PDF 1.7, XMP with part 3 and the Factur-X
   * extension schema, and the XML as an associated file (relationship Alternative) listed in
   * the embedded files and the catalog's /AF. The sRGB output intent stays as it was.
   */
  private static void embedInvoiceXml(Path imagePdf, byte[] xml, Path output) throws IOException {
    try (var document = Loader.loadPDF(imagePdf.toFile())) {
      // PDF/A-3 builds on PDF 1.7, so the header version is raised from the rendering's.
      document.getDocument().setVersion(1.7f);
      var catalog = document.getDocumentCatalog();
      var metadata = new PDMetadata(document);
      // The new XMP packet becomes the catalog's metadata and states part 3, conformance B.
      metadata.importXMPMetadata(pdfA3Metadata().getBytes(StandardCharsets.UTF_8));
      catalog.setMetadata(metadata);

      // The XML is stored Flate-compressed. Subtype, size and modification date below describe the
      // embedded stream.
      var embedded = new PDEmbeddedFile(document, new ByteArrayInputStream(xml),
          COSName.FLATE_DECODE);
      embedded.setSubtype("text/xml");
      embedded.setSize(xml.length);
      embedded.setModDate(Calendar.getInstance());
      var file = new PDComplexFileSpecification();
      file.setFile(INVOICE_FILE_NAME);
      file.setFileUnicode(INVOICE_FILE_NAME);
      file.setFileDescription("Factur-X invoice");
      file.setEmbeddedFile(embedded);
      file.setEmbeddedFileUnicode(embedded);
      // AFRelationship Alternative marks the XML as an alternative form of the visible invoice.
      file.getCOSObject().setName(COSName.getPDFName("AFRelationship"), "Alternative");
      var tree = new PDEmbeddedFilesNameTreeNode();
      // The name tree holds a single entry under factur-x.xml.
      tree.setNames(Map.of(INVOICE_FILE_NAME, file));
      var names = new PDDocumentNameDictionary(catalog);
      names.setEmbeddedFiles(tree);
      catalog.setNames(names);
      var associated = new COSArray();
      associated.add(file);
      // The catalog's /AF array lists the same file specification as the name tree, which links
      // the file to the document as a whole.
      catalog.getCOSObject().setItem(COSName.getPDFName("AF"), associated);
      // Saved without compressed object streams, and to the temporary result path, never to the
      // output itself.
      document.save(output.toFile(), CompressParameters.NO_COMPRESSION);
    }
  }

  /** The XMP packet: PDF/A-3b identification, the Factur-X properties and their description. */
  private static String pdfA3Metadata() {
    var properties = new StringBuilder();
    // Each pair is a property name and the description that the extension schema gives it. All
    // four are external Text properties.
    for (var property : new String[][] {
        {"DocumentFileName", "The name of the embedded XML document"},
        {"DocumentType", "The type of the hybrid document in capital letters, e.g. INVOICE"},
        {"Version", "The actual version of the Factur-X XML schema"},
        {"ConformanceLevel", "The conformance level of the embedded Factur-X data"}}) {
      properties.append("<rdf:li rdf:parseType=\"Resource\">")
          .append("<pdfaProperty:name>").append(property[0]).append("</pdfaProperty:name>")
          .append("<pdfaProperty:valueType>Text</pdfaProperty:valueType>")
          .append("<pdfaProperty:category>external</pdfaProperty:category>")
          .append("<pdfaProperty:description>").append(property[1])
          .append("</pdfaProperty:description></rdf:li>\n");
    }
    // The xpacket begin attribute holds the byte order mark. The fx values declare INVOICE,
    // factur-x.xml, version 1.0 and the EN 16931 conformance level.
    return "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
        + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n"
        + "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
        + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">"
        + "<pdfaid:part>3</pdfaid:part><pdfaid:conformance>B</pdfaid:conformance>"
        + "</rdf:Description>\n"
        + "<rdf:Description rdf:about=\"\" xmlns:fx=\"" + FACTUR_X_NS + "\">"
        + "<fx:DocumentType>INVOICE</fx:DocumentType>"
        + "<fx:DocumentFileName>" + INVOICE_FILE_NAME + "</fx:DocumentFileName>"
        + "<fx:Version>1.0</fx:Version>"
        + "<fx:ConformanceLevel>EN 16931</fx:ConformanceLevel></rdf:Description>\n"
        + "<rdf:Description rdf:about=\"\""
        + " xmlns:pdfaExtension=\"http://www.aiim.org/pdfa/ns/extension/\""
        + " xmlns:pdfaSchema=\"http://www.aiim.org/pdfa/ns/schema#\""
        + " xmlns:pdfaProperty=\"http://www.aiim.org/pdfa/ns/property#\">"
        + "<pdfaExtension:schemas><rdf:Bag><rdf:li rdf:parseType=\"Resource\">"
        + "<pdfaSchema:schema>Factur-X PDFA Extension Schema</pdfaSchema:schema>"
        + "<pdfaSchema:namespaceURI>" + FACTUR_X_NS + "</pdfaSchema:namespaceURI>"
        + "<pdfaSchema:prefix>fx</pdfaSchema:prefix>"
        + "<pdfaSchema:property><rdf:Seq>\n" + properties
        + "</rdf:Seq></pdfaSchema:property></rdf:li></rdf:Bag></pdfaExtension:schemas>"
        + "</rdf:Description>\n</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>";
  }

  /**
   * Reads factur-x.xml back from the finished file, without DOCTYPE, and compares it with the
   * request: the parties' names and addresses always, type code and note for the unpaid advance
   * and the partial invoice.
   */
  @SneakyThrows
  private static void verifyEmbeddedXml(WorkerModels.WorkerRequest request, Path pdf) {
    byte[] xml;
    try (var document = Loader.loadPDF(pdf.toFile())) {
      // The XML is found through the same name tree entry that embedInvoiceXml wrote.
      xml = document.getDocumentCatalog().getNames().getEmbeddedFiles().getNames()
          .get(INVOICE_FILE_NAME).getEmbeddedFile().toByteArray();
    }
    var factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Refusing DOCTYPE declarations keeps the parser from resolving entities or external DTDs
    // while it reads the embedded XML.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    var document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    var xpath = XPathFactory.newInstance().newXPath();
    // The party names and addresses are checked for every document kind. The two checks below run
    // only for the matching request kind.
    InvoiceValidator.verifyEmbeddedAddresses(document, request.invoice(), xpath);
    if (UnpaidAdvanceVerifier.UNPAID_ADVANCE_KIND.equals(request.documentKind())) {
      UnpaidAdvanceVerifier.verifyEmbeddedAdvance(document, request.invoice(), xpath);
    }
    if (PartialInvoiceRules.PARTIAL_KIND.equals(request.documentKind())) {
      PartialInvoiceRules.checkEmbeddedPartialXml(document, request.invoice(), xpath);
    }
  }
}
