package com.esri.insights.xlsxparser.upload;

import java.util.function.IntFunction;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.util.POILogFactory;
import org.apache.poi.util.POILogger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX processor for .xlsx worksheet files.
 */
public class XLSXSheetParserListener extends DefaultHandler implements ContentHandler  {

	/**
	 * Callbacks arrive in document order: startRow, then one cell per <c>, then finishedRow.
	 */
	public interface DataConsumer {

		/**
		 * row contents
		 * @param num row number
		 */
		void startRow(int num);

		/**
		 * end the row
		 * @param num row number
		 */
		void finishedRow(int num);

		/**
		 * observe cell
		 * @param ref cell address
		 * @param cellType data type of each cell
		 * @param style metadata for determining best fit parse format
		 * @param content BUFFER STRING! must be processed synchronously
		 */
		void cell(CellAddress ref, XLSXDataType cellType, XLSXCellFormatMetadata style, @Nullable Supplier<CharSequence> content);
	}

	private static final POILogger POI_LOGGER = POILogFactory.getLogger(XLSXSheetParserListener.class);

	private final IntFunction<XLSXCellFormatMetadata> styleLookup;
	private final IntFunction<String> sharedStringsLookup;
	private final DataConsumer dataConsumer;

	private boolean hasValue = false;
	private final StringBuilder value = new StringBuilder();

	private boolean valueTagIsOpen = false,
			isTagIsOpen                      = false,
			rowTagIsOpen                     = false,
			cellTagIsOpen                    = false;
	private int rowNum = -1;
	private XLSXDataType cellType;
	private String cellRef;
	private int currentCellStyleIndex;

	public XLSXSheetParserListener(IntFunction<XLSXCellFormatMetadata> styleLookup,
			IntFunction<String> sharedStringsLookup, DataConsumer dataConsumer) {
		this.styleLookup = styleLookup;
		this.sharedStringsLookup = sharedStringsLookup;
		this.dataConsumer = dataConsumer;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) {
		switch (name) {
		case "t": // Contents of rich text string or cell if open via isTagIsOpen
			if (!isTagIsOpen) {
				break; // if we aren't in an <is> tag, this probably isn't a cell value being opened, ignore
			}
			// intentional fall-through
		case "v": // Contents of a numeric cell
		case "inlineStr": // String written inline in cell
			if (valueTagIsOpen) {
				throw new IllegalStateException("Cannot nest <t>, <v>, or <inlineStr> tags.");
			}
			hasValue = true;
			valueTagIsOpen = true;
			break;
		case "is":
			if (isTagIsOpen) {
				throw new IllegalStateException("Cannot nest <is> tags.");
			}
			isTagIsOpen = true;
			break;
		case "row":
			if (rowTagIsOpen) {
				throw new IllegalStateException("Cannot nest <row> tags.");
			}
			rowTagIsOpen = true;
			String rowNumAttr = attributes.getValue("r");
			// The r attribute is 1-based and becomes 0-based, e.g. r="5" gives 4. Without it the
			// row follows the previous one, so a first unnumbered row is 0.
			rowNum = rowNumAttr != null ? Integer.parseInt(rowNumAttr)-1 : rowNum+1;
			dataConsumer.startRow(rowNum);
			break;
		case "c":
			if (!rowTagIsOpen) {
				throw new IllegalStateException("<c> tags must have a <row> parent.");
			}
			if (cellTagIsOpen) {
				throw new IllegalStateException("Cannot nest <c> tags.");
			}
			cellTagIsOpen = true;
			// Reset per cell so the previous cell's text and flag don't leak. This reset is also
			// why the content supplier must be read before the next cell starts.
			hasValue = false;
			value.setLength(0);

			cellRef = attributes.getValue("r");
			cellType = XLSXDataType.parse(attributes.getValue("t"));

			String styleIndexAttr = attributes.getValue("s");
			// Cells without an s attribute use style index 0.
			currentCellStyleIndex = styleIndexAttr != null ? Integer.parseInt(styleIndexAttr) : 0;
			break;
		}
	}

	private CharSequence getCurrentCellContent() {
		// Cells that are not shared strings return the live buffer itself, not a copy.
		if (cellType != XLSXDataType.SST_STRING) {
			return value;
		}

		try {
			// For shared-string cells the buffer holds a decimal index into the shared strings
			// table.
			int sstIndex = Integer.parseInt(value, 0, value.length(), 10);
			return sharedStringsLookup.apply(sstIndex);
		} catch (NumberFormatException e) { // error parsing index
			// A bad index is logged and yields an empty string instead of failing the sheet.
			POI_LOGGER.log(POILogger.ERROR, "Failed to parse SST index '" + value + "'", e);
			return "";
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {
        switch (name) {
        case "is":
    		isTagIsOpen = false;
    		break;
		case "t": // Contents of rich text string or cell if open via isTagIsOpen
			if (!isTagIsOpen) {
				break; // if we aren't in an <is> tag, this probably isn't a cell value being closed, ignore
			}
			// intentional fall-through
		case "v": // Contents of a numeric cell
        case "inlineStr": // String written inline in cell
			valueTagIsOpen = false;
			break;
		case "c":
    		cellTagIsOpen = false;

    		CellAddress ref = new CellAddress(cellRef);
    		XLSXCellFormatMetadata style = styleLookup.apply(currentCellStyleIndex);
    		// Null content marks a cell with no <v>, <t> or <inlineStr>, as distinct from an empty
    		// value.
    		dataConsumer.cell(ref, cellType, style, hasValue ? this::getCurrentCellContent : null);
        	break;
        case "row":
        	rowTagIsOpen = false;
        	dataConsumer.finishedRow(rowNum);
        	break;
        }
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// characters may be called several times per element, so text is appended. Text outside
		// value tags is dropped.
		if (valueTagIsOpen) {
			value.append(ch, start, length);
		}
	}
}
