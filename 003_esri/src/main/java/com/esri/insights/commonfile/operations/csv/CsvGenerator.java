/*
 * Presents CSV text as a Reader that is built lazily, one row at a time: first the header row (if
 * given), then each array from the row iterator. A private CharArrayWriter subclass acts as a
 * one-row buffer. When it runs dry, it asks the generator for the next row, which CsvWriter
 * formats into that same buffer, and reads then copy characters out of it. The headers field is
 * shared state that is cleared after first use, so the header row is written only once.
 */
package com.esri.insights.commonfile.operations.csv;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

import javax.annotation.Nonnull;

import org.simpleflatmapper.lightningcsv.CellWriter;
import org.simpleflatmapper.lightningcsv.CsvCellWriter;
import org.simpleflatmapper.lightningcsv.CsvWriter;

public class CsvGenerator extends Reader {

  private String[] headers;
  private final Iterator<String[]> rowSource;
  private CsvWriter csv;

  /**
   * Both the CsvWriter target and the source for every read. It never holds more than the current
   * row.
   */
  private final CharArrayBufferedPipe row;

  private abstract static class CharArrayBufferedPipe extends CharArrayWriter {
    /**
     * Index of the next unread character in buf. Characters from readPtr up to count are still
     * pending.
     */
    int readPtr;

    protected abstract void readRow() throws IOException;

    @Override
    public synchronized void reset() {
      super.reset();
      readPtr = 0;
    }

    private boolean atEndOfBufferedRow() {
      return readPtr >= count;
    }

    private boolean repopulate() throws IOException {
      // Refilling before the current row is fully consumed would discard unread characters,
      // because reset clears the buffer.
      assert atEndOfBufferedRow() : "repopulate called before buffer emptied";
      reset();
      readRow();
      // readRow writes nothing once headers and the iterator are both exhausted, so an empty
      // buffer after refilling means end of stream.
      return !atEndOfBufferedRow();
    }

    int read() throws IOException {
      if (atEndOfBufferedRow() && !repopulate()) {
        return -1;
      }
      char next = buf[readPtr];
      ++readPtr;
      return next;
    }

    /**
     * Can span several rows in one call. For example, with len 10, a 4-character pending row and a
     * next row of 8 characters, it copies 4, refills, copies 6, returns 10, and leaves 2
     * characters for the next call.
     */
    int read(char[] target, int off, int len) throws IOException {
      int toRead = len, read = 0;
      while (toRead > 0) {
        if (atEndOfBufferedRow() && !repopulate()) {
          // Returns a short count if data ran out partway. It returns -1 only when nothing at all
          // was copied.
          return (read == 0) ? -1 : read;
        }

        int amtToReadNow = Math.min(toRead, available());
        System.arraycopy(buf, readPtr, target, off + read, amtToReadNow);
        readPtr += amtToReadNow;
        read += amtToReadNow;
        toRead -= amtToReadNow;
      }
      // The loop exits only when toRead reaches zero, so exactly len characters were copied.
      return len;
    }

    int available() {
      return count - readPtr;
    }
  }

  public CsvGenerator(String[] headers, Iterator<String[]> rowSource, CsvConfig config) {
    this.headers = (headers != null ? headers.clone() : null);
    this.rowSource = rowSource;

    // The pipe is created before csv because the CsvWriter needs it as its output. readRow uses
    // csv only when a read happens, and csv is set by then.
    row = new CharArrayBufferedPipe() {
      @Override
      protected void readRow() throws IOException {
        String[] nextRow;
        // Nulling headers after the first call makes the header row appear once, ahead of all
        // iterator rows.
        if (CsvGenerator.this.headers != null) {
          nextRow = CsvGenerator.this.headers;
          CsvGenerator.this.headers = null;
        } else if (CsvGenerator.this.rowSource.hasNext()) {
          nextRow = CsvGenerator.this.rowSource.next();
        } else {
          return;
        }
        CsvGenerator.this.csv.appendRow(nextRow);
      }
    };

    if (config.getEscapeChar() != config.getQuoteChar()) {
      throw new IllegalArgumentException("The escape char and quote char must be the same character.");
    }

    CellWriter cellWriter = new CsvCellWriter(config.getSeparator(), config.getQuoteChar(), config.getEscapeChar(),
                                              config.shouldQuoteAll(), config.getLineEnd());
    // With null quoting off, the base cell writer is wrapped in EmptyNullsCellWriter.
    if (!config.shouldQuoteNull()) {
      cellWriter = new EmptyNullsCellWriter(cellWriter);
    }
    this.csv = new CsvWriter(cellWriter, row);
  }

  /**
   * Uses the builder defaults: comma separator, double-quote for both quote and escape, all cells
   * quoted, nulls not quoted, newline line endings.
   */
  public CsvGenerator(String[] headers, Iterator<String[]> rowSource) {
    this(headers, rowSource, CsvConfig.builder().build());
  }

  @Override
  public int read() throws IOException {
    return row.read();
  }

  @Override
  public int read(@Nonnull char[] cbuf, int off, int len) throws IOException {
    return row.read(cbuf, off, len);
  }

  @Override
  public void close() {
    row.close();
  }
}
