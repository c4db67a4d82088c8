/*
 * Wraps another cell writer so that a null value adds nothing at all to the output, not even
 * quotes. The cell and row separators still go through to the wrapped writer, so a null value
 * shows up as an empty field between two separators.
 */
package com.esri.insights.commonfile.operations.csv;

import java.io.IOException;

import org.simpleflatmapper.lightningcsv.CellWriter;

/**
 * Writes a null value as an empty, unquoted cell; every other value goes to the wrapped writer.
 */
class EmptyNullsCellWriter implements CellWriter {

  private final CellWriter delegate;

  EmptyNullsCellWriter(CellWriter delegate) {
    this.delegate = delegate;
  }

  @Override
  public void writeValue(CharSequence sequence, Appendable appendable) throws IOException {
    // When the value is null the wrapped writer is never called, so it cannot add quotes or any
    // other text for that cell.
    if (sequence != null) {
      delegate.writeValue(sequence, appendable);
    }
  }

  @Override
  public void writeValue(CharSequence sequence, int start, int end, Appendable appendable) throws IOException {
    if (sequence != null) {
      delegate.writeValue(sequence, start, end, appendable);
    }
  }

  @Override
  public void writeValue(char[] chars, int start, int end, Appendable appendable) throws IOException {
    if (chars != null) {
      delegate.writeValue(chars, start, end, appendable);
    }
  }

  @Override
  public void nextCell(Appendable appendable) throws IOException {
    // Separators are passed on without a check, so a null cell still keeps its place among the
    // columns of the row.
    delegate.nextCell(appendable);
  }

  @Override
  public void endOfRow(Appendable appendable) throws IOException {
    delegate.endOfRow(appendable);
  }
}
