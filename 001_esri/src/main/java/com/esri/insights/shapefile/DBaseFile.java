package com.esri.insights.shapefile;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

class DBaseFile {
  public static final int VERSION_DB3 = 0x03;
  public static final int VERSION_DB3_DBT = 0x83;

  /**
   * Simple writer for DBF files. This writer does not scan string field lengths. In most cases, the
   * client does not know that in advance nor whether they are striving for optimal efficiency. If a
   * string is less than its maximum field length, the DBF format caps out at 255 characters for its
   * 'C' field type anyway, so using additional space in the field really is not that much of an
   * issue.
   */
  public static class Writer implements Closeable {
    // parameters
    AbstractDataOutputStream stream;
    /**
     * The header is written once, on the first write, so the file holds the record count passed to
     * the constructor. Later increments only update this object.
     */
    DBaseFileHeader header = new DBaseFileHeader();

    ByteBuffer recordBuffer;
    Charset charset;
    boolean headerWritten = false;

    public Writer(AbstractDataOutputStream dbfStream, Charset charset, int recordCount) {
      this.stream = dbfStream;
      this.charset = charset;
      this.header.charset = charset;
      this.header.recordCount = recordCount;
    }

    /**
     * Does nothing, because the stream is supplied in the constructor.
     */
    public void open() throws IOException {}

    public void checkOpen() {
      if (stream == null) {
        throw new UnsupportedOperationException("Writer is not open");
      }
    }

    public void addField(String name, DBaseDataType.JavaType javaType) {
      // Fields must be added before the first write, which fixes the header and the record layout.
      this.verifyHeaderNotWritten();
      header.addFieldDescriptor(DBaseDataType.getFieldDescriptor(name, javaType, -1));
    }

    public void addField(String name, DBaseDataType.JavaType javaType, int length) {
      this.verifyHeaderNotWritten();
      header.addFieldDescriptor(DBaseDataType.getFieldDescriptor(name, javaType, length));
    }

    public void verifyHeaderNotWritten() {
      if (headerWritten) {
        throw new IllegalStateException("Header already written");
      }
    }

    /**
     * The record length includes the leading deletion-flag byte, since recordLength starts at 1.
     */
    public ByteBuffer createRecordBuffer() {
      return ByteBuffer.allocate(this.header.getRecordLength());
    }

    public void fillRecordBuffer(ByteBuffer recordBuffer, Object[] items) {
      if (items.length != this.header.getFieldCount()) {
        throw new UnsupportedOperationException(
            "Number of items in value array does not match the number of fields in the DBF file header");
      }

      // The space fill marks the record as not deleted and blanks every field, so null values stay
      // blank and short values are space-padded.
      Arrays.fill(recordBuffer.array(), (byte) 0x20); // space

      for (int i = 0; i < items.length; i++) {
        DBaseFileHeader.FieldDescriptor desc = header.getFieldDescriptor(i);
        DBaseDataType.write(
            recordBuffer,
            desc.type,
            desc.byteOffset,
            desc.length,
            desc.decimalCount,
            items[i],
            this.charset);
      }
    }

    public void write(Object[] items) throws IOException {
      this.checkOpen();

      // The header must precede the first record.
      if (!headerWritten) {
        header.write(stream);
        headerWritten = true;
      }

      // One buffer is reused for every record.
      if (recordBuffer == null) {
        recordBuffer = createRecordBuffer();
      }

      if (items.length != this.header.getFieldCount()) {
        throw new UnsupportedOperationException(
            "Number of items in value array does not match the number of fields in the DBF file header");
      }

      fillRecordBuffer(recordBuffer, items);
      stream.write(recordBuffer.array());
      header.recordCount++;
    }

    @Override
    public void close() throws IOException {
      // Closing the writer closes the underlying stream.
      stream.close();
    }
  }

  /**
   * Simple reader for DBF files.
   */
  public static class Reader implements Closeable {
    /**
     * The input stream; rewindable on this level.
     */
    private AbstractDataInputStream stream;

    /**
     * Zero-based index of the first record to read after open.
     */
    private int initialRecord;
    private int currentRecord;

    // Direct simple access to the .dbf header
    DBaseFileHeader header = null;

    /**
     * A buffer for a DBF record.
     */
    private ByteBuffer bbRecord;

    private Charset charset;

    public Reader(AbstractDataInputStream stream, Charset charset) {
      init(stream, 0, charset);
    }

    public Reader(AbstractDataInputStream stream, int skipToRecord, Charset charset) {
      init(stream, skipToRecord, charset);
    }

    private void init(AbstractDataInputStream stream, int skipToRecord, Charset charset) {
      this.stream = stream;
      this.currentRecord = skipToRecord;
      this.initialRecord = skipToRecord;
      this.charset = charset;
    }

    /**
     * Calling open again does nothing. It reads the header from byte 0 and then positions the
     * stream at initialRecord.
     */
    public void open() throws IOException {
      if (header != null) {
        // already opened
        return;
      }

      stream.seek(0);
      header = DBaseFileHeader.read(stream, null);
      // Example: headerLength 97, recordLength 20 and initialRecord 3 give a seek to 157.
      bbRecord = ByteBuffer.allocate(header.getRecordLength()).order(ByteOrder.LITTLE_ENDIAN);

      // skip to the first requested record, if necessary
      stream.seek(header.getHeaderLength() + (long) initialRecord * header.getRecordLength());

      // The charset passed to the constructor is replaced by the one derived from the header's
      // locale id.
      charset = header.charset;
    }

    /**
     * A file longer than expected is accepted, but a shorter one is not. Requires open, because it
     * reads the header.
     */
    public void verifyDbfFileSize(long fileSize) throws IOException {
      long expectedSize =
          (long) header.getHeaderLength() + (long) header.recordCount * header.getRecordLength();
      if (expectedSize > fileSize) {
        throw new IOException(
            String.format(
                "DBase file length (%d) does not match expected length (%d)",
                fileSize, expectedSize));
      }
    }

    /**
     * Jump to the start of the given record, zero-based
     *
     * @param record the zero-based record index to jump to
     * @throws IOException thrown if there is a problem seeking in the input file
     */
    public void seekToRecord(int record) throws IOException {
      checkOpen();

      // The long cast keeps the offset from overflowing int for large files.
      stream.seek(header.getHeaderLength() + (long) record * header.getRecordLength());
      currentRecord = record;
    }

    public void checkOpen() {
      if (header == null) {
        throw new UnsupportedOperationException("Reader not open");
      }
    }

    /**
     * Reads to the next record. Returns false if at the end of file.
     */
    public boolean next() throws IOException {
      // Reads until the stream ends, not until recordCount. A partial record at the end makes
      // readFully throw EOFException, which is reported as false.
      checkOpen();

      try {
        stream.readFully(bbRecord.array());
      } catch (EOFException e) {
        return false;
      }
      currentRecord++;

      return true;
    }

    public int getRecordCount() {
      return header.recordCount;
    }

    public int getCurrentRecord() {
      return currentRecord;
    }

    /**
     * Returns true if the current record is deleted, false otherwise.
     */
    public boolean getIsDeleted() {
      // A space flag means a live record, and any other byte counts as deleted. Only meaningful
      // after next returned true.
      return bbRecord.get(0) != 0x20;
    }

    /**
     * Helper to parse a dBase record into the Object array.
     *
     * @param values each element in this array is populated with the value of of a corresponding
     * dBase field.
     */
    public void queryAllValues(Object[] values) {
      if (values == null || values.length != header.getFieldCount()) {
              throw new IllegalArgumentException("values.length must equal the fields count");
          }

      for (int i = 0; i < values.length; i++) {
        values[i] = getValue(i);
      }
    }

    /**
     * Decodes from the buffer filled by the last successful next call.
     */
    public Object getValue(int index) {
      DBaseFileHeader.FieldDescriptor desc = header.getFieldDescriptor(index);
      return DBaseDataType.read(
        bbRecord, desc.type, desc.byteOffset, desc.length, desc.decimalCount, charset);
    }

    public int getFieldCount() {
      checkOpen();
      return header.getFieldCount();
    }

    public List<com.esri.insights.shapefile.DBaseField> getFields() {
      checkOpen();
      return header.getFields();
    }

    @Override
    public void close() {
      // Errors while closing are ignored, so close never throws.
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }
}
