/*
 * Runs ZUGFeRDValidator end to end on temporary files and reads its JSON report. Invoices are
 * built from one text template, either written as bare XML or embedded as factur-x.xml in a
 * one-page PDF generated with PDFBox. That PDF can carry PDF/A identification metadata and can be
 * encrypted. Each test names the exact ordered list of rule ids the report must contain. It also
 * checks flags such as kind, pdfChecked and xmlChecked.
 */
package org.ixletia.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.xml.XmpSerializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class ZUGFeRDValidatorTest {

	/** Lines 100.00 + 50.00, allowance 10.00, 19 % VAT on 140.00 = 26.60, grand total 166.60. */
	static final String INVOICE = """
			<rsm:CrossIndustryInvoice xmlns:rsm="urn:un:unece:uncefact:data:standard:CrossIndustryInvoice:100" \
			xmlns:ram="urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100" \
			xmlns:udt="urn:un:unece:uncefact:data:standard:UnqualifiedDataType:100">
			<rsm:ExchangedDocumentContext><ram:GuidelineSpecifiedDocumentContextParameter>\
			<ram:ID>urn:cen.eu:en16931:2017</ram:ID></ram:GuidelineSpecifiedDocumentContextParameter></rsm:ExchangedDocumentContext>
			<rsm:ExchangedDocument><ram:ID>R-1</ram:ID><ram:TypeCode>380</ram:TypeCode>
			<ram:IssueDateTime><udt:DateTimeString format="102">20250101</udt:DateTimeString></ram:IssueDateTime></rsm:ExchangedDocument>
			<rsm:SupplyChainTradeTransaction>%s%s
			<ram:ApplicableHeaderTradeAgreement><ram:SellerTradeParty><ram:Name>S</ram:Name></ram:SellerTradeParty>
			<ram:BuyerTradeParty><ram:Name>B</ram:Name></ram:BuyerTradeParty></ram:ApplicableHeaderTradeAgreement>
			<ram:ApplicableHeaderTradeDelivery/>
			<ram:ApplicableHeaderTradeSettlement><ram:InvoiceCurrencyCode>EUR</ram:InvoiceCurrencyCode>
			<ram:ApplicableTradeTax><ram:CalculatedAmount>26.60</ram:CalculatedAmount><ram:TypeCode>VAT</ram:TypeCode>
			<ram:BasisAmount>140.00</ram:BasisAmount><ram:CategoryCode>S</ram:CategoryCode>\
			<ram:RateApplicablePercent>19</ram:RateApplicablePercent></ram:ApplicableTradeTax>
			<ram:SpecifiedTradeAllowanceCharge><ram:ChargeIndicator><udt:Indicator>false</udt:Indicator></ram:ChargeIndicator>
			<ram:ActualAmount>10.00</ram:ActualAmount></ram:SpecifiedTradeAllowanceCharge>
			<ram:SpecifiedTradeSettlementHeaderMonetarySummation><ram:LineTotalAmount>150.00</ram:LineTotalAmount>
			<ram:AllowanceTotalAmount>10.00</ram:AllowanceTotalAmount><ram:TaxBasisTotalAmount>140.00</ram:TaxBasisTotalAmount>
			<ram:TaxTotalAmount currencyID="EUR">26.60</ram:TaxTotalAmount><ram:GrandTotalAmount>%s</ram:GrandTotalAmount>
			<ram:DuePayableAmount>166.60</ram:DuePayableAmount></ram:SpecifiedTradeSettlementHeaderMonetarySummation>
			</ram:ApplicableHeaderTradeSettlement></rsm:SupplyChainTradeTransaction></rsm:CrossIndustryInvoice>
			""";

	/**
	 * Passing "166.60" gives a fully consistent invoice; any other value breaks only the grand
	 * total.
	 */
	static String invoice(String grandTotal) {
		return INVOICE.formatted(line("1", "100.00"), line("2", "50.00"), grandTotal);
	}

	/**
	 * The returned line item states only an id and a net line amount, enough for the sums to be
	 * checked against the header.
	 */
	static String line(String id, String net) {
		return "<ram:IncludedSupplyChainTradeLineItem><ram:AssociatedDocumentLineDocument><ram:LineID>" + id
				+ "</ram:LineID></ram:AssociatedDocumentLineDocument><ram:SpecifiedLineTradeSettlement>"
				+ "<ram:SpecifiedTradeSettlementLineMonetarySummation><ram:LineTotalAmount>" + net
				+ "</ram:LineTotalAmount></ram:SpecifiedTradeSettlementLineMonetarySummation>"
				+ "</ram:SpecifiedLineTradeSettlement></ram:IncludedSupplyChainTradeLineItem>";
	}

	/** A one-page PDF; with pdfaPart its XMP names that PDF/A part, with xml it embeds factur-x.xml. */
	static Path pdf(Path dir, Integer pdfaPart, String xml, boolean encrypted) throws Exception {
		// nanoTime names the file, so several PDFs built in one temporary directory by the same
		// test do not overwrite each other.
		Path file = dir.resolve(System.nanoTime() + ".pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			if (pdfaPart != null) {
				XMPMetadata xmp = XMPMetadata.createXMPMetadata();
				PDFAIdentificationSchema id = xmp.createAndAddPDFAIdentificationSchema();
				// The XMP part number is what decides PDF/A-1 versus PDF/A-3 in these tests;
				// conformance is always B.
				id.setPart(pdfaPart);
				id.setConformance("B");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				new XmpSerializer().serialize(xmp, out, true);
				PDMetadata metadata = new PDMetadata(document);
				metadata.importXMPMetadata(out.toByteArray());
				document.getDocumentCatalog().setMetadata(metadata);
			}
			if (xml != null) {
				PDEmbeddedFile embedded = new PDEmbeddedFile(document,
						new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
				embedded.setSubtype("text/xml");
				PDComplexFileSpecification spec = new PDComplexFileSpecification();
				spec.setFile("factur-x.xml");
				spec.setFileUnicode("factur-x.xml");
				spec.setEmbeddedFile(embedded);
				PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
				// The name tree key matches the file name set on the specification, so the
				// attachment is listed as factur-x.xml.
				tree.setNames(Map.of("factur-x.xml", spec));
				PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
				names.setEmbeddedFiles(tree);
				document.getDocumentCatalog().setNames(names);
			}
			if (encrypted) {
				// The user password is empty and the owner password is "owner", so the file opens
				// without a password but is still encrypted.
				document.protect(new StandardProtectionPolicy("owner", "", new AccessPermission()));
			}
			// Save must run before the try block closes the document.
			document.save(file.toFile());
		}
		return file;
	}

	static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Holds the validator's overall verdict next to the parsed report.
	 */
	record Run(boolean valid, JsonNode report) {
		List<String> rules() {
			List<String> rules = new ArrayList<>();
			// Collects the rule field of each message in report order, which lets the tests
			// compare whole ordered lists.
			report.get("messages").forEach(m -> rules.add(m.get("rule").asText()));
			return rules;
		}
	}

	static Run run(Path file) throws Exception {
		// A fresh validator is created per run, because wasCompletelyValid is read from the same
		// instance after validate.
		ZUGFeRDValidator validator = new ZUGFeRDValidator();
		JsonNode report = MAPPER.readTree(validator.validate(file.toString()));
		// Every run also checks that the JSON valid flag agrees with the validator's own verdict.
		assertEquals(validator.wasCompletelyValid(), report.get("valid").asBoolean());
		return new Run(validator.wasCompletelyValid(), report);
	}

	@Test
	void acceptsFacturXPdf(@TempDir Path dir) throws Exception {
		Run run = run(pdf(dir, 3, invoice("166.60"), false));
		assertTrue(run.valid(), run.report().toString());
		assertEquals("pdf", run.report().get("kind").asText());
		assertTrue(run.report().get("pdfChecked").asBoolean());
		assertTrue(run.report().get("xmlChecked").asBoolean());
		assertEquals("urn:cen.eu:en16931:2017", run.report().get("profile").asText());
	}

	@Test
	void reportsTotalsThatDisagree(@TempDir Path dir) throws Exception {
		// 170.00 differs from 140.00 + 26.60 = 166.60, and the stated due amount 166.60 no longer
		// matches it, so exactly these two rule ids are expected.
		Run run = run(pdf(dir, 3, invoice("170.00"), false));
		assertFalse(run.valid());
		assertEquals(List.of("BR-CO-15", "BR-CO-16"), run.rules());
	}

	@Test
	void sumRulesCoverLinesAllowancesChargesAndPrepaid(@TempDir Path dir) throws Exception {
		// String.replace changes every match, but each pattern occurs once; the prepaid 66.60
		// keeps 166.60 - 66.60 = 100.00 consistent, so no due-amount rule is expected.
		String xml = invoice("166.60").replace("<ram:LineTotalAmount>150.00", "<ram:LineTotalAmount>140.00")
				.replace("<ram:DuePayableAmount>166.60", "<ram:TotalPrepaidAmount>66.60</ram:TotalPrepaidAmount>"
						+ "<ram:DuePayableAmount>100.00")
				.replace("<udt:Indicator>false", "<udt:Indicator>true");
		Files.writeString(dir.resolve("i.xml"), xml);
		Run run = run(dir.resolve("i.xml"));
		// Line total 140 against lines 150; the adjustment is now a charge, so no allowance sums to
		// 10.00, and no ChargeTotalAmount is stated for it; basis 140 != 140 - 10 + 0.
		assertEquals(List.of("BR-CO-10", "BR-CO-11", "BR-CO-12", "BR-CO-13"), run.rules());
	}

	@Test
	void acceptsBareXml(@TempDir Path dir) throws Exception {
		// The same consistent invoice is written without a PDF wrapper, so the report must say xml
		// and skip the PDF checks.
		Files.writeString(dir.resolve("i.xml"), invoice("166.60"));
		Run run = run(dir.resolve("i.xml"));
		assertTrue(run.valid(), run.report().toString());
		assertEquals("xml", run.report().get("kind").asText());
		assertFalse(run.report().get("pdfChecked").asBoolean());
	}

	@Test
	void refusesPdfsThatAreNoFacturX(@TempDir Path dir) throws Exception {
		// With no XMP and no attachment, two PDF messages are expected and the XML is never
		// checked.
		Run plain = run(pdf(dir, null, null, false));
		assertFalse(plain.valid());
		assertEquals(List.of("PDF", "PDF"), plain.rules());
		assertFalse(plain.report().get("xmlChecked").asBoolean());

		// Only the PDF/A part differs from the valid case, so a single PDF message is expected.
		Run pdfA1 = run(pdf(dir, 1, invoice("166.60"), false));
		assertFalse(pdfA1.valid());
		assertEquals(List.of("PDF"), pdfA1.rules());

		// Encryption alone yields one PDF message, and the PDF checks are reported as not done.
		Run encrypted = run(pdf(dir, 3, invoice("166.60"), true));
		assertFalse(encrypted.valid());
		assertEquals(List.of("PDF"), encrypted.rules());
		assertFalse(encrypted.report().get("pdfChecked").asBoolean());
	}

	@Test
	void refusesBrokenUnsafeOrInvalidXml(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("i.xml");
		// The document declares an external entity in a DOCTYPE and uses it as the grand total;
		// the run must end with exactly one XML message.
		Files.writeString(file, "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]>" + invoice("&e;"));
		assertEquals(List.of("XML"), run(file).rules());

		// Well-formed but not a CrossIndustryInvoice, this input must still give only an XML
		// message.
		Files.writeString(file, "<invoice/>");
		assertEquals(List.of("XML"), run(file).rules());

		// Dropping the document id keeps the XML well-formed, so the failure must be reported as
		// XSD rather than XML.
		Files.writeString(file, invoice("166.60").replace("<ram:ID>R-1</ram:ID>", ""));
		Run run = run(file);
		assertFalse(run.valid());
		assertEquals(List.of("XSD"), run.rules());
	}

	@Test
	void reportsMissingFile(@TempDir Path dir) throws Exception {
		// A path that does not exist must give a single FILE message whose severity is fatal.
		Run run = run(dir.resolve("missing.pdf"));
		assertFalse(run.valid());
		assertEquals(List.of("FILE"), run.rules());
		assertEquals("fatal", run.report().get("messages").get(0).get("severity").asText());
	}
}
