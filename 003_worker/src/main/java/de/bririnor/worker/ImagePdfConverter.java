/*
 * Converts a PDF into an image-only PDF/A-1b copy, loading the source from a path or from bytes
 * and handing it to one shared rendering routine. Each source page is rasterized to RGB at the
 * configured DPI, embedded as a JPEG on a new page sized to the crop box, and then given a text
 * layer built from the same page index. Once every page exists, XMP identification and an sRGB
 * output intent are attached, and the result is saved uncompressed. The DPI and JPEG quality are
 * fixed per instance, so one converter can be reused for many files.
 */
package de.bririnor.worker;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import javax.xml.transform.TransformerException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.type.BadFieldValueException;
import org.apache.xmpbox.xml.XmpSerializer;

/** Renders PDF pages to JPEG images and writes them into a new PDF/A-1b document. */
public final class ImagePdfConverter {
  private static final int DEFAULT_DPI = 220;
  private static final float DEFAULT_JPEG_QUALITY = .9f;
  private final int dpi;
  private final float jpegQuality;

  public ImagePdfConverter() {
    this(DEFAULT_DPI, DEFAULT_JPEG_QUALITY);
  }

  /**
   * Bounds are checked eagerly so a bad value fails here rather than during rendering; for
   * example, 150 and 400 are accepted, while 149 or a quality of 0 are rejected.
   */
  public ImagePdfConverter(int dpi, float jpegQuality) {
    if (dpi < 150 || dpi > 400) {
      throw new IllegalArgumentException("dpi must be between 150 and 400");
    }
    if (jpegQuality <= 0 || jpegQuality > 1) {
      throw new IllegalArgumentException("jpegQuality must be > 0 and <= 1");
    }
    this.dpi = dpi;
    this.jpegQuality = jpegQuality;
  }

  public void convert(Path input, Path output) throws IOException {
    renderPages(Loader.loadPDF(input.toFile()), output);
  }

  void convert(byte[] input, Path output) throws IOException {
    renderPages(Loader.loadPDF(input), output);
  }

  /**
   * Takes ownership of the source document: the try-with-resources closes it together with the
   * result, even when rendering or saving fails.
   */
  private void renderPages(PDDocument sourceDocument, Path output) throws IOException {
    try (sourceDocument;
        PDDocument result = new PDDocument()) {
      // PDF/A-1 is based on PDF 1.4, so the output header is pinned to that version.
      result.getDocument().setVersion(1.4f);
      var renderer = new PDFRenderer(sourceDocument);
      // The builder is given both documents and is later called once per page with the source
      // index, so it must be created before the loop.
      var text = new TextLayerBuilder(sourceDocument, result);
      for (int i = 0; i < sourceDocument.getNumberOfPages(); i++) {
        var source = sourceDocument.getPage(i);
        var image = renderer.renderImageWithDPI(i, dpi, ImageType.RGB);
        var box = source.getCropBox();
        float width = box.getWidth();
        float height = box.getHeight();
        // floorMod keeps the angle in 0..359 even when the stored rotation is negative; for
        // example, -90 becomes 270.
        int rotation = Math.floorMod(source.getRotation(), 360);
        // The renderer applies page rotation to the image, so the page box is swapped to match it;
        // for example, a 595x842 crop box rotated 90 degrees gives an 842x595 page.
        if (rotation == 90 || rotation == 270) {
          float h = width;
          width = height;
          height = h;
        }
        var page = new PDPage(new PDRectangle(width, height));
        result.addPage(page);
        var picture = JPEGFactory.createFromImage(result, image, jpegQuality, dpi);
        try (var stream = new PDPageContentStream(result, page)) {
          // The image is stretched to cover the whole page, so its pixel size only sets
          // resolution, never layout.
          stream.drawImage(picture, 0, 0, width, height);
        }
        // Runs after the image stream is closed, so the text layer is added on top of a page whose
        // content is already complete.
        text.addTextLayer(i, page);
      }
      addPdfAMetadata(result);
      // NO_COMPRESSION disables object streams, which PDF/A-1 does not allow.
      result.save(output.toFile(), CompressParameters.NO_COMPRESSION);
    }
  }

  private static void addPdfAMetadata(PDDocument document) throws IOException {
    XMPMetadata metadata = XMPMetadata.createXMPMetadata();
    try {
      PDFAIdentificationSchema pdfa = metadata.createAndAddPDFAIdentificationSchema();
      // Declares PDF/A part 1, conformance level B, in the XMP identification schema.
      pdfa.setPart(1);
      pdfa.setConformance("B");
      var output = new ByteArrayOutputStream();
      new XmpSerializer().serialize(metadata, output, true);
      var xmp = new PDMetadata(document);
      xmp.importXMPMetadata(output.toByteArray());
      document.getDocumentCatalog().setMetadata(xmp);
    } catch (BadFieldValueException | TransformerException exception) {
      throw new IOException("Could not create PDF/A metadata.", exception);
    }

    // The pages hold RGB JPEGs, so an sRGB ICC profile is attached as the output intent to define
    // their colour space.
    var profile = ICC_Profile.getInstance(ICC_ColorSpace.CS_sRGB);
    try (var icc = new ByteArrayInputStream(profile.getData())) {
      var intent = new PDOutputIntent(document, icc);
      intent.setInfo("sRGB IEC61966-2.1");
      intent.setOutputCondition("sRGB IEC61966-2.1");
      intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
      intent.setRegistryName("http://www.color.org");
      document.getDocumentCatalog().addOutputIntent(intent);
    }
  }
}
