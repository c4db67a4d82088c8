package com.esri.insights.shapefile;

import java.io.DataInput;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The header for a shapefile .dbf file.
 */
public class DBaseFileHeader {
  /**
   * DBase version type
   */
  public int version;

  /**
   * Number of records in this DBF
   */
  public int recordCount = 0;

  /**
   * Length of the header in bytes
   */
  private int headerLength;

  /**
   * Length of each record
   */
  private int recordLength = 1;

  /**
   * The detected LocaleId in the DBF file. See {@link LocaleId}.
   */
  public int localeId;

  /**
   * The codepage derived from the locale id.
   */
  public Charset charset = null;

  /**
   * The fields in this file.
   */
  private List<FieldDescriptor> fields = new ArrayList<>();

  /**
   * Reads the dBase file header from a stream.
   *
   * @param input the input stream
   * @param charset the charset to use; if null, it is derived from the locale id
   */
  public static DBaseFileHeader read(DataInput input, Charset charset) throws IOException {
    // Only version byte 0x03 is accepted, so 0x83 files are rejected.
    int version = input.readByte();
    if (version != DBaseFile.VERSION_DB3) {
      throw new IOException("DBF version not supported");
    }

    // Byte 0 is left unset so that offsets match the file layout: 4 record count, 8 header length,
    // 10 record length, 29 locale id.
    ByteBuffer bbHeader = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
    input.readFully(bbHeader.array(), 1, 31);

    DBaseFileHeader header = new DBaseFileHeader();
    header.version = version;
    header.recordCount = bbHeader.getInt(4);
    header.headerLength = bbHeader.getShort(8) & 0xFFFF; // unsigned short
    header.recordLength = bbHeader.getShort(10) & 0xFFFF; // unsigned short
    // Read as a signed byte, so ids from 0x80 upward become negative.
    header.localeId = bbHeader.get(29);

    if (charset == null) {
      LocaleId locale = LocaleId.lookup(header.localeId);
      // An unknown locale id falls back to UTF-8.
      header.charset = (locale == null) ? StandardCharsets.UTF_8 : locale.toCharset();
    } else {
      header.charset = charset;
    }

    // Read the field descriptors
    int offset = 1; // account for the deletion flag byte at the start of each record
    // Another descriptor is read only while 32 + 32 per field read so far + 16 is at most
    // headerLength. With headerLength 97, the checks are 48, 80 and then 112, so two fields are
    // read. A 0x0d terminator also stops the loop.
    while (header.fields.size() * 32 + 32 + 16 <= header.headerLength) {
      FieldDescriptor fieldDesc = FieldDescriptor.read(input, header.charset);
      if (fieldDesc == null) {
        break;
      }
      header.fields.add(fieldDesc);

      fieldDesc.byteOffset = offset;
      offset += fieldDesc.length;
      // Every field must end inside the record. For example, recordLength 11 with fields 4 and 7
      // wide gives offsets 1 and 5, ending at 12, which fails.
      if (fieldDesc.byteOffset >= header.recordLength || offset > header.recordLength) {
        throw new IOException(
            String.format(
                "DBF field descriptors (%d bytes) exceed the record length (%d)",
                offset, header.recordLength));
      }
    }

    return header;
  }

  public int getRecordLength() {
    return recordLength;
  }

  public int getHeaderLength() {
    return headerLength;
  }

  public int getFieldCount() {
    return fields.size();
  }

  public void addFieldDescriptor(FieldDescriptor desc) {
    this.fields.add(desc);
    // Offsets start at 1 after the deletion flag. The header length is 32, plus 32 per field, plus
    // the 0x0d terminator, so two fields give 97.
    desc.byteOffset = this.recordLength;
    this.recordLength += desc.length;
    this.headerLength = 32 + 32 * fields.size() + 1;
  }

  public FieldDescriptor getFieldDescriptor(int index) {
    return fields.get(index);
  }

  public List<DBaseField> getFields() {
    return this.fields.stream()
        .map(desc -> new DBaseField(desc.name, desc.type, desc.length, desc.decimalCount))
        .collect(Collectors.toList());
  }

  public void write(OutputStream output) throws IOException {
    ByteBuffer bbHeader = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);

    // Little-endian putInt puts 0x03 at byte 0 and zeros in bytes 1 to 3. Byte 29 stays 0 (no
    // locale id).
    bbHeader.putInt(0, DBaseFile.VERSION_DB3);
    bbHeader.putInt(4, recordCount);
    bbHeader.putShort(8, (short) this.headerLength);
    bbHeader.putShort(10, (short) recordLength);
    bbHeader.put(29, (byte) 0);
    output.write(bbHeader.array());

    // Write the field descriptors
    for (FieldDescriptor desc : fields) {
      // Field names use the header charset, as read() decodes them; UTF-8 when none is set.
      desc.write(output, charset != null ? charset : StandardCharsets.UTF_8);
    }

    // a dBase file must have the field descriptors terminated with 0x0d
    output.write('\r');
  }

  @Override
  public String toString() {
    return String.format(
        "DBFFieldDesc(version=%d,record-count=%d,header-length=%d,record-length=%d)",
        version, recordCount, headerLength, recordLength);
  }

  static class FieldDescriptor {
    public String name;
    public char type;
    public short length;
    public int decimalCount;
    public int byteOffset;

    static FieldDescriptor read(DataInput input, Charset charset) throws IOException {
      // The first byte is checked for the terminator before the other 31 are read.
      byte first = input.readByte();
      if (first == '\r') {
        // 0x0d terminates the field descriptors
        return null;
      }

      FieldDescriptor desc = new FieldDescriptor();
      ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);
      input.readFully(bbFieldDesc.array(), 1, 31);
      bbFieldDesc.put(0, first);

      desc.name = DBaseDataType.readNullTerminatedString(bbFieldDesc, 0, 11, charset);
      desc.type = (char) bbFieldDesc.get(11);
      // Length is unsigned (0 to 255), while decimalCount is read as a signed byte.
      desc.length = (short) (bbFieldDesc.get(16) & 0xFF); // unsigned byte
      desc.decimalCount = bbFieldDesc.get(17);
      return desc;
    }

    void write(OutputStream output, Charset charset) throws IOException {
      ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);

      // truncate the name at 11 bytes without splitting the encoding of a character
      int totalBytes = 0;
      // Adds whole characters while the total stays within 11 bytes. "ABCDEFGHIJé" keeps 10 bytes,
      // because é needs 2 in UTF-8. Unused name bytes stay 0 from the new buffer.
      for (int i = 0; i < name.length(); i++) {
        String s = name.substring(i, i + 1);
        byte[] bytes = s.getBytes(charset);
        totalBytes += bytes.length;
        if (totalBytes > 11) {
          break;
        }
        bbFieldDesc.put(bytes);
      }

      bbFieldDesc.put(11, (byte) this.type);
      // Lengths up to 255 fit the byte and are read back as unsigned.
      bbFieldDesc.put(16, (byte) this.length);
      bbFieldDesc.put(17, (byte) this.decimalCount);

      output.write(bbFieldDesc.array());
    }

    @Override
    public String toString() {
      return String.format(
          "DBFHeader(name=%s,type=%s,length=%d,decimal-count=%d)",
          name, type, length, decimalCount);
    }
  }
}
