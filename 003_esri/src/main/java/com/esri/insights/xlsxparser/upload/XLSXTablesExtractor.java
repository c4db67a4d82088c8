/*
 * Streams the rows of already-defined tables out of a sheet as cell events arrive. Each table gets
 * a Data holder whose row buffer is as wide as the table; cell() converts each value to the type
 * of that table's field and places it in the buffer, and finishedRow() writes the buffer and
 * reports progress. A cell can land in several tables whose extents overlap. A table that fails is
 * reported to the error handler and dropped from activeTables so that the others go on;
 * finalizeExtraction() then calls finish for each table still active.
 */
package com.esri.insights.xlsxparser.upload;

import com.esri.insights.IWriter;
import com.esri.insights.api.FieldType;
import com.esri.insights.api.InsightsException;
import com.esri.insights.api.fileoperations.TableField;
import com.esri.insights.commonfile.operations.model.IWriterError;
import com.esri.insights.commonfile.operations.model.IWriterProgress;
import com.esri.insights.commonfile.operations.model.UpdateProgressHandler;
import com.esri.insights.xlsxparser.model.XLSXFileTable;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellAddress;

public class XLSXTablesExtractor implements XLSXSheetParserListener.DataConsumer {


	private static final class Data {
		final XLSXFileTable schema;
		/**
		 * Relative column just past the last value set in the current row; 0 means nothing is
		 * buffered.
		 */
		int bufferEnd;
		final String[] rowBuffer;
		final UpdateProgressHandler progressHandler;
		int numRowsExtracted;

		public Data(XLSXFileTable schema) {
			this.schema = schema;
			bufferEnd = 0;
			rowBuffer = new String[schema.width()];
			progressHandler = new UpdateProgressHandler(schema.height());
			numRowsExtracted = 0;
		}

		void setValue(int col, String value) {
			// Columns skipped since the last value are cleared: with bufferEnd 0, setValue(2, "x")
			// gives [null, null, "x"] and bufferEnd 3.
			for (int i = bufferEnd; i < col; i++) {
				rowBuffer[i] = null;
			}
			rowBuffer[col] = StringUtils.isBlank(value) ? null : value;
			bufferEnd = col+1;
		}

		void commitBuffer(IWriter io) {
			// A row with no valued cell inside this table's extent is not written at all.
			if (bufferEnd == 0) {
				return;
			}

			// Clears trailing columns so values from the previous row don't leak into this one.
			for (int i = bufferEnd; i < rowBuffer.length; i++) {
				rowBuffer[i] = null;
			}
			io.writeValues(schema.getDatasetName(), rowBuffer);
			bufferEnd = 0;
			numRowsExtracted++;
		}
	}

	private final Collection<Data> activeTables;
	private final IWriter io;
	private final IWriterProgress progressHandler;
	private final IWriterError errorHandler;

	public XLSXTablesExtractor(Collection<XLSXFileTable> tables, IWriter io, IWriterProgress progressHandler, IWriterError errorHandler) {
		this.activeTables = tables.stream().map(Data::new).collect(Collectors.toList());
		this.io = io;
		this.progressHandler = progressHandler;
		this.errorHandler = errorHandler;
	}

	@Override
	public void cell(CellAddress ref, XLSXDataType cellType, XLSXCellFormatMetadata style, @Nullable Supplier<CharSequence> contents) {
		if (contents == null) {
			return; // cell has no value - nothing to write
		}

		Iterator<Data> tablesIt = activeTables.iterator();

		String value = null;
		String normalizedCellCache = null;
		FieldType normalizedCellCacheFormat = null;
		while (tablesIt.hasNext()) {
			Data table = tablesIt.next();

			if (!table.schema.getExtent().isInRange(ref)) {
				continue;
			}

			// The content supplier reads a shared buffer, so it is copied once, and only when some
			// table actually contains the cell.
			if (value == null) {
				value = contents.get().toString();
			}

			try {
				TableField field = table.schema.getFieldForColumn(ref.getColumn());

				// The converted value is reused while consecutive tables share the same field
				// type, and recomputed when the type changes.
				if (normalizedCellCacheFormat != field.getFieldType()) {
					normalizedCellCacheFormat = field.getFieldType();
					normalizedCellCache = style.toCsvBufferString(cellType, value, field.getFieldType());
				}

				// Buffer positions are relative to the table's first column.
				table.setValue(ref.getColumn() - table.schema.getExtent().getFirstColumn(), normalizedCellCache);
			} catch (Exception e) {
				errorHandler.updateError(table.schema.getTableName(), e);
				// Dropping the table stops it from receiving any further cells or rows.
				tablesIt.remove();
			}
		}
	}

	@Override
	public void startRow(int num) {
		// no-op
	}

	@Override
	public void finishedRow(int rowNum) {
		Iterator<Data> tablesIt = activeTables.iterator();

		while (tablesIt.hasNext()) {
			Data table = tablesIt.next();

			// Only tables whose extent covers this row have their buffer written.
			if (!table.schema.getExtent().containsRow(rowNum)) {
				continue;
			}

			try {
				table.commitBuffer(io);

				int relativeRow = rowNum - table.schema.getExtent().getFirstRow();
				table.progressHandler.updateWriterProgress(relativeRow, progressHandler);
			} catch (InsightsException e) {
				throw e;
			} catch (Exception e) {
				errorHandler.updateError(table.schema.getTableName(), e);
				tablesIt.remove();
			}
		}
	}

	public void finalizeExtraction() {
		Iterator<Data> tablesIt = activeTables.iterator();

		while (tablesIt.hasNext()) {
			Data table = tablesIt.next();

			try {
				// Each table still active is finished; a table that failed earlier was already
				// removed and is skipped.
				io.finish(table.schema.getTableName());
			} catch (Exception e) {
				errorHandler.updateError(table.schema.getTableName(), e);
				tablesIt.remove();
			}
		}
	}
}
