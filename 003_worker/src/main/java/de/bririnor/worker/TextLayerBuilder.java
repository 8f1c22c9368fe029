/*
 * Builds an invisible, searchable text layer from the text positions of one PDF and adds it to
 * pages of another. The constructor runs a PDFTextStripper over the source document, collects
 * every TextPosition per page into pageTexts, and registers each distinct Unicode string with
 * fontFor, so every code is assigned before any font is built. addTextLayer then writes a
 * render-mode-3 text object for one page, drawing one single-byte code per position in a Type 3
 * font with empty glyphs. The font's ToUnicode map turns those codes back into the original text.
 * All fonts and streams are created in the document held in outputDocument.
 */
package de.bririnor.worker;

import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType3Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;

final class TextLayerBuilder {

    /**
     * Output document; every stream made by createStream belongs to it.
     */
    private final PDDocument outputDocument;

    /**
     * One list per source page, indexed from 0; the stripper fills it in the constructor and it is
     * only read afterwards.
     */
    private final List<List<TextPosition>> pageTexts = new ArrayList<List<TextPosition>>();

    /**
     * Fonts in creation order; a font's index gives its resource name BRIRINORText<index>, and only
     * the last font still takes new codes.
     */
    private final List<CodeFont> fonts = new ArrayList<CodeFont>();

    TextLayerBuilder(PDDocument sourceDocument, PDDocument outputDocument) {
        try {
            this.outputDocument = outputDocument;
            // Pre-sizing keeps every page index valid in addTextLayer, even for pages where the
            // stripper writes nothing.
            for (int page = 0; page < sourceDocument.getNumberOfPages(); page++) {
                pageTexts.add(new ArrayList<TextPosition>());
            }
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> textPositions) {
                    // getCurrentPageNo counts from 1, so page 1 goes into slot 0.
                    pageTexts.get(getCurrentPageNo() - 1).addAll(textPositions);
                }
            };
            stripper.setShouldSeparateByBeads(false);
            // Only the writeString callbacks matter; the extracted text itself goes to a null
            // writer.
            stripper.writeText(sourceDocument, Writer.nullWriter());
            // Assigning all codes here fixes the font set before any font is built, so later
            // fontFor calls in addTextLayer only find existing entries and never invalidate a
            // cached font.
            for (List<TextPosition> pageText : pageTexts) {
                for (TextPosition position : pageText) {
                    String unicode = position.getUnicode();
                    if (unicode != null && !unicode.isEmpty()) {
                        fontFor(unicode);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * pageIndex is a 0-based source page index, and page is the matching page of the output
     * document.
     */
    void addTextLayer(int pageIndex, PDPage page) {
        // Pages without text get no extra stream and no font resources.
        if (pageTexts.get(pageIndex).isEmpty()) {
            return;
        }
        // Text render mode 3: invisible, searchable text
        StringBuilder content = new StringBuilder();
        // q and Q save and restore the graphics state, so the appended text object leaves the
        // page's earlier content unaffected.
        content.append("q\nBT\n3 Tr\n");
        for (TextPosition position : pageTexts.get(pageIndex)) {
            String unicode = position.getUnicode();
            if (unicode == null || unicode.isEmpty()) {
                continue;
            }
            CodeFont font = fontFor(unicode);
            // The string was registered in the constructor, so the lookup always finds a code.
            int code = font.codes.get(unicode);
            COSName fontName = COSName.getPDFName("BRIRINORText" + fonts.indexOf(font));
            // The same font may be put once per position; buildFont returns the cached object
            // after its first call.
            page.getResources().put(fontName, font.buildFont());
            Matrix matrix = position.getTextMatrix();
            // Lengths of the matrix's x and y basis vectors; dividing by them below keeps only the
            // direction. Example: matrix (0, 12, -12, 0) gives scaleX 12, so a is 0 and b is
            // textSize.
            double scaleX = Math.hypot(matrix.getScaleX(), matrix.getShearY());
            double scaleY = Math.hypot(matrix.getShearX(), matrix.getScaleY());
            // A zero-length axis has no direction, so the position is skipped, although its font
            // was already added to the resources.
            if (scaleX == 0 || scaleY == 0) {
                continue;
            }
            // With size 1 Tf, glyph width 1000 and FontMatrix 0.001, the invisible glyph advances
            // by the original glyph width; the 0.001 floor avoids a zero-size matrix.
            double textSize = Math.max(0.001, position.getWidthDirAdj());
            double heightSize = Math.max(0.001, position.getHeightDir() * 2);
            double a = matrix.getScaleX() / scaleX * textSize;
            double b = matrix.getShearY() / scaleX * textSize;
            double c = matrix.getShearX() / scaleY * heightSize;
            double d = matrix.getScaleY() / scaleY * heightSize;
            double e = position.getX();
            // TextPosition y is measured from the top, so it is flipped against the media box
            // height. Example: height 842 and y 100 give f = 742.
            double f = page.getMediaBox().getHeight() - position.getY();
            // floorMod maps -90 to 270; any angle other than 90, 180 or 270 keeps the matrix
            // unchanged.
            int rotation = Math.floorMod(position.getRotation(), 360);
            double tempA;
            double tempC;
            switch (rotation) {
                // Rotates both column vectors by the position's rotation; at 90 degrees (a, b)
                // becomes (b, -a).
                case 90:
                    tempA = a;
                    a = b;
                    b = -tempA;
                    tempC = c;
                    c = d;
                    d = -tempC;
                    break;
                case 180:
                    a = -a;
                    b = -b;
                    c = -c;
                    d = -d;
                    break;
                case 270:
                    tempA = a;
                    a = -b;
                    b = tempA;
                    tempC = c;
                    c = -d;
                    d = tempC;
                    break;
                default:
            }
            content.append('/').append(fontName.getName()).append(" 1 Tf\n");
            content.append(formatCoordinates(a, b, c, d, e, f)).append(" Tm\n");
            // Each code is a single byte written as two hex digits; code 10 becomes <0A>.
            content.append("<").append(String.format(Locale.ROOT, "%02X", code)).append("> Tj\n");
        }
        content.append("ET\nQ\n");
        PDStream stream = createStream(content.toString());
        List<PDStream> streams = new ArrayList<PDStream>();
        // Existing content streams are kept, and the text layer is appended last.
        page.getContentStreams().forEachRemaining(streams::add);
        streams.add(stream);
        page.setContents(streams);
    }

    // Each font holds at most 255 single-byte codes (1..255)
    private CodeFont fontFor(String text) {
        // Returns the font that already maps this string, so a duplicate string always reuses its
        // first code.
        for (CodeFont font : fonts) {
            if (font.codes.containsKey(text)) {
                return font;
            }
        }
        CodeFont font;
        // A new font starts when none exists or the last one holds 255 codes. Example: the 256th
        // distinct string gets code 1 in font 1, so code 0 is never used.
        if (fonts.isEmpty() || fonts.get(fonts.size() - 1).codes.size() == 255) {
            font = new CodeFont();
            fonts.add(font);
        } else {
            font = fonts.get(fonts.size() - 1);
        }
        // Codes run densely from 1 in insertion order, which the LinkedHashMap keeps for
        // Differences and bfchar entries.
        font.codes.put(text, font.codes.size() + 1);
        // Drops the cached PDType3Font so the next buildFont also covers the new code.
        font.font = null;
        return font;
    }

    private PDStream createStream(String content) {
        try {
            PDStream stream = new PDStream(outputDocument);
            try (OutputStream output = stream.createOutputStream(COSName.FLATE_DECODE)) {
                output.write(content.getBytes(StandardCharsets.US_ASCII));
            }
            return stream;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static COSArray toCosArray(float... values) {
        COSArray array = new COSArray();
        for (float value : values) {
            array.add(new COSFloat(value));
        }
        return array;
    }

    /**
     * Locale.ROOT always gives a dot as decimal separator; NaN or infinity aborts the whole page
     * with IllegalArgumentException.
     */
    private static String formatCoordinates(double... values) {
        StringBuilder result = new StringBuilder();
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Ungültige Textkoordinaten im Original-PDF.");
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(String.format(Locale.ROOT, "%.6f", value));
        }
        return result.toString();
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown; the return type lets callers
        // write throw sneakyThrow(...).
        throw (T) thrown;
    }

    // Type 3 font with empty glyphs; only its ToUnicode map carries the text
    private final class CodeFont {
        private final Map<String, Integer> codes = new LinkedHashMap<String, Integer>();
        /**
         * Kept across calls; each build writes its entries again with setItem.
         */
        private final COSDictionary fontDict = new COSDictionary();
        private PDType3Font font;

        PDType3Font buildFont() {
            try {
                if (font != null) {
                    return font;
                }
                fontDict.setItem(COSName.TYPE, COSName.FONT);
                fontDict.setItem(COSName.SUBTYPE, COSName.TYPE3);
                // Must match the resource name that addTextLayer uses for this font.
                fontDict.setName(COSName.NAME, "BRIRINORText" + fonts.indexOf(this));
                fontDict.setItem(COSName.FONT_BBOX, toCosArray(0, 0, 1000, 1000));
                fontDict.setItem(COSName.FONT_MATRIX, toCosArray(0.001f, 0, 0, 0.001f, 0, 0));
                // FirstChar 1 and LastChar codes.size() hold because codes are dense from 1.
                fontDict.setInt(COSName.FIRST_CHAR, 1);
                fontDict.setInt(COSName.LAST_CHAR, codes.size());
                fontDict.setItem(COSName.RESOURCES, new COSDictionary());
                COSDictionary encoding = new COSDictionary();
                COSDictionary charProcs = new COSDictionary();
                encoding.setItem(COSName.TYPE, COSName.ENCODING);
                COSArray differences = new COSArray();
                COSArray widths = new COSArray();
                // Differences starts at code 1 and lists glyph names in code order, so g1 to gN
                // line up with codes 1 to N.
                differences.add(COSInteger.ONE);
                // One glyph procedure that paints nothing is shared by every code; its width 1000
                // matches the Widths entries.
                PDStream emptyGlyph = createStream("1000 0 0 0 1000 1000 d1\n");
                charProcs.setItem(COSName.getPDFName(".notdef"), emptyGlyph);
                StringBuilder toUnicode = new StringBuilder(
                        "/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n"
                                + "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n"
                                + "/CMapName /BRIRINORText def\n/CMapType 2 def\n1 begincodespacerange\n<00> <FF>\nendcodespacerange\n");
                // Counts written entries so bfchar blocks open and close every 100 entries.
                // Example: 250 codes give blocks of 100, 100 and 50.
                int used = 0;
                for (Map.Entry<String, Integer> entry : codes.entrySet()) {
                    // bfchar blocks hold at most 100 entries
                    if (used % 100 == 0) {
                        toUnicode.append(Math.min(100, codes.size() - used)).append(" beginbfchar\n");
                    }
                    String glyphName = "g" + entry.getValue();
                    differences.add(COSName.getPDFName(glyphName));
                    widths.add(COSInteger.get(1000));
                    charProcs.setItem(COSName.getPDFName(glyphName), emptyGlyph);
                    toUnicode.append(String.format(Locale.ROOT, "<%02X> <", entry.getValue()));
                    // The destination is the string's UTF-16BE bytes in hex, so characters outside
                    // the BMP become surrogate pairs.
                    for (byte value : entry.getKey().getBytes(StandardCharsets.UTF_16BE)) {
                        toUnicode.append(String.format(Locale.ROOT, "%02X", value & 0xff));
                    }
                    toUnicode.append(">\n");
                    used++;
                    if (used % 100 == 0 || used == codes.size()) {
                        toUnicode.append("endbfchar\n");
                    }
                }
                toUnicode.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
                encoding.setItem(COSName.DIFFERENCES, differences);
                fontDict.setItem(COSName.ENCODING, encoding);
                fontDict.setItem(COSName.WIDTHS, widths);
                fontDict.setItem(COSName.CHAR_PROCS, charProcs);
                fontDict.setItem(COSName.TO_UNICODE, createStream(toUnicode.toString()));
                font = new PDType3Font(fontDict);
                return font;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }
}
