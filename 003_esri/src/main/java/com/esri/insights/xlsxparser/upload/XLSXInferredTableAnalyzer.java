/*
 * Builds one implicit table from a sheet's stream of row and cell events. The first row that
 * yields a cell fixes the table's top row and its contiguous run of columns, and each cell in that
 * run becomes a header field. Cells in later rows within those columns refine the type of the
 * field below their header. Once a row number skips past the last row seen, parsing is aborted,
 * and finalizeAnalysisResult turns the collected extent and fields into an XLSXFileTable.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.ParserFieldType;
import com.esri.insights.xlsxparser.model.XLSXFileTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Infers one table from a sheet. The extent starts at the first row with cells, the header columns come
 * from that row, and each later row refines the types of those columns.
 */
public class XLSXInferredTableAnalyzer implements XLSXSheetParserListener.DataConsumer {

	/**
	 * Thrown from startRow when a row gap ends the block of rows, so the caller can stop reading
	 * the sheet.
	 */
	public static final class StopParsingException extends RuntimeException {}

	/**
	 * -1 means no row or column has been seen yet.
	 */
	private int firstRow = -1, lastRow = -1, firstCol = -1, lastCol = -1;
	/**
	 * Header fields with the type guessed from the header cell itself; fields holds untyped
	 * copies, one per relative column, refined by the data rows.
	 */
	private final List<XLSXField> firstRowFields = new ArrayList<>();
	private final List<XLSXField> fields = new ArrayList<>();

	public @Nullable CellRangeAddress getExtent() {
		if (firstRow < 0) {
			return null;
		}
		return new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
	}

	@Override
	public void startRow(int num) {
		// The first row event starts the extent, but cell() may move firstRow to the row of the
		// first actual cell.
		if (firstRow == -1) {
			firstRow = num;
			lastRow = num;
		} else {
			// Rows must be consecutive: with lastRow 3, row 5 ends the table.
			if (num > lastRow+1) {
				throw new StopParsingException();
			}
			lastRow = Math.max(lastRow, num);
		}
	}

	@Override
	public void finishedRow(int num) {}

	@Override
	public void cell(CellAddress ref, XLSXDataType cellType, XLSXCellFormatMetadata style,
			@Nullable Supplier<CharSequence> content) {
		// Before any cell is seen, the first cell always starts the header row.
		boolean parsingFirstRow = firstRow == ref.getRow() || firstCol == -1;
		if (firstCol == -1) {
			firstRow = ref.getRow();
			firstCol = ref.getColumn();
			lastCol = ref.getColumn();
		} else if (parsingFirstRow && ref.getColumn() <= lastCol+1) {
			lastCol = Math.max(lastCol, ref.getColumn());
		}

		if (firstCol <= ref.getColumn() && ref.getColumn() <= lastCol) {
			// A cell with no value is treated as empty text.
			CharSequence cellData = content == null ? "" : content.get();

			if (parsingFirstRow) {
				addFirstRowField(ref, cellType, style, cellData);
			} else {
				// Relies on fields being indexed by column relative to firstCol, which
				// addFirstRowField maintains.
				XLSXField field = fields.get(convertAbsoluteColToRelative(ref.getColumn()));
				field.setType(style.analyzeType(field.getType(), cellType, cellData));
			}
		}
	}

	private int convertAbsoluteColToRelative(int abs) {
		return abs - firstCol;
	}

	private int convertRelativeColToAbsolute(int rel) {
		return firstCol + rel;
	}

	private void addFirstRowField(CellAddress ref, XLSXDataType cellType, XLSXCellFormatMetadata style, CharSequence cellContents) {
		int col = convertAbsoluteColToRelative(ref.getColumn());
		int numParsedHeaders = firstRowFields.size();

		// Pads any header columns before this one that have no field yet with unnamed TEXT fields,
		// so list positions keep matching relative columns.
		for (int skippedHeaderIdx = numParsedHeaders; skippedHeaderIdx < col; skippedHeaderIdx++) {
			int absoluteSkippedHeaderIdx = convertRelativeColToAbsolute(skippedHeaderIdx);
			XLSXField field = new XLSXField(absoluteSkippedHeaderIdx, ParserFieldType.TEXT);
			firstRowFields.add(field);
			fields.add(field.copyWithoutType());
		}

		ParserFieldType type = style.analyzeType(cellType, cellContents);
		// A header cell whose type can't be determined defaults to TEXT.
		if (type == null) {
			type = ParserFieldType.TEXT;
		}

		XLSXField field = new XLSXField(cellContents.toString(), ref.getColumn(), type);
		firstRowFields.add(field);
		fields.add(field.copyWithoutType());
	}

	public @Nullable XLSXFileTable finalizeAnalysisResult(String sheetId, String sheetName, String tableName) {
		CellRangeAddress extent = getExtent();
		// No row event was ever received, so there is no table.
		if (extent == null) {
			return null;
		}

		XLSXFileTable.Builder tableBuilder = new XLSXFileTable.Builder()
				.withTableName(sheetName + "." + tableName)
				.withSheetId(sheetId)
				.withSheetName(sheetName)
				.withExtent(extent);

		tableBuilder = XLSXDeclaredTablesAnalyzer.finalizeFields(tableBuilder, firstRowFields, fields, XLSXTableType.IMPLICIT);

		return tableBuilder.build();
	}
}
