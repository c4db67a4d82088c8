/*
 * Models the dBase III table header: a 32-byte fixed block, then one 32-byte descriptor per
 * column, then a 0x0D terminator. read parses that layout from a stream positioned at the version
 * byte. The constructor derives the header and record lengths from the descriptors instead of
 * keeping stored values, so a header that was read reports the lengths write would produce.
 * FieldDescriptor converts each column's name, type code, width and decimal count in both
 * directions, and the header's charset encodes and decodes the field names.
 */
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

import javax.annotation.Nullable;

public class DBaseFileHeader {

    /**
     * Size of the fixed block before the field descriptors.
     */
    public static final int HEADER_SIZE = 32;

    public final static int VERSION_DB3 = 0x03;

    private final int recordCount;
    private final int headerLength;
    private final int recordLength;
    private final Charset charset;
    private final List<FieldDescriptor> fields;

    public DBaseFileHeader(List<FieldDescriptor> fields, int recordCount, @Nullable Charset charset) {
        // Copies into an immutable list, so getFieldDescriptors can hand it out unchanged by later
        // caller edits; a null element throws here.
        this.fields = List.copyOf(fields);
        // The lengths below follow from the fields alone. For 3 fields 10, 8 and 1 wide,
        // headerLength is 32 + 3*32 + 1 = 129 and recordLength is 19 + 1 = 20.
        this.recordCount = recordCount;

        //total = header + (fielddesc * number desc length) + terminator
        this.headerLength = HEADER_SIZE + (32 * fields.size()) + 1;

        // total length = sum(length) + 1 delete flag
        this.recordLength = fields.stream().mapToInt(FieldDescriptor::getLength).sum() + 1;

        // Null selects UTF-8, which getCharset then reports and write uses for field names.
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    /**
     * Expects the stream at the very first byte of the file; a non-null charset overrides the
     * language driver id at byte 29. The stored header length only bounds the descriptor loop. The
     * stored record length is not read, and both lengths are recomputed by the constructor.
     */
    public static DBaseFileHeader read(DataInput input, Charset charset) throws IOException {
        // Only 0x03 is accepted; readByte is signed, so a version byte with the high bit set
        // arrives negative and is also rejected.
        int version = input.readByte();
        if (version != VERSION_DB3) {
            throw new IOException("DBF version not supported");
        }

        ByteBuffer bbHeader = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The version byte has already been read.
        input.readFully(bbHeader.array(), 1, HEADER_SIZE-1);

        int recordCount = bbHeader.getInt(4);
        short headerLength = bbHeader.getShort(8);
        // get returns a signed byte, so ids of 128 and above reach the lookup as negative numbers.
        int localeId = bbHeader.get(29);  // language driver id
        if (charset == null) {
            LocaleId locale = LocaleId.lookup(localeId);
            charset = (locale == null)?StandardCharsets.UTF_8:locale.toCharset();
        }

        // Read fields until having hit header length or finding a '\r' (signifying end of headers even if not on byte boundary)
        List<FieldDescriptor> fields = new ArrayList<>();
        // Another descriptor is tried while fields*32 + 48 fits in the stored header length. For
        // example, 129 allows tries at 0, 1 and 2 fields (48, 80, 112) and stops at 3 (144). If
        // this bound ends the loop first, the 0x0D terminator stays unread in the input.
        while (fields.size()*32 + 32+16 <= headerLength) {
            FieldDescriptor fieldDesc = FieldDescriptor.read(input, charset);
            if (fieldDesc == null) {
                break;
            } else {
                fields.add(fieldDesc);
            }
        }
        return new DBaseFileHeader(fields, recordCount, charset);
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

    public int getRecordCount() {
        return recordCount;
    }

    public Charset getCharset() {
        return charset;
    }

    public DBaseFileHeader.FieldDescriptor getFieldDescriptor(int index) {
        return fields.get(index);
    }

    public List<FieldDescriptor> getFieldDescriptors() {
        // Returns the immutable copy made in the constructor.
        return fields;
    }

    public List<DBaseField> getFields() {
        // Builds fresh DBaseField copies in column order on every call.
        return fields.stream().map(DBaseField::new).collect(Collectors.toList());
    }

    public void write(OutputStream output) throws IOException {
        ByteBuffer bbHeader = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // putInt writes 4 little-endian bytes, so the version lands in byte 0 and bytes 1 to 3
        // stay zero.
        bbHeader.putInt(0, VERSION_DB3);  // write header
        bbHeader.putInt(4, recordCount);
        bbHeader.putShort(8, (short) headerLength);
        // Written at offset 10 as 16 bits, although read never uses it.
        bbHeader.putShort(10, (short) recordLength);
        bbHeader.put(29, (byte) 0); // language driver id left unset
        output.write(bbHeader.array());

        for (FieldDescriptor desc : fields) {
            desc.write(output, charset);
        }
        // The 0x0D terminator that FieldDescriptor.read treats as the end of the descriptor list.
        output.write('\r');
    }


    @Override
    public String toString() {
        return String.format(
                "DBFFieldDesc(version=%s,record-count=%s,header-length=%s,record-length=%s)",
                VERSION_DB3, recordCount, headerLength, recordLength);
    }

    /**
     * One 32-byte column descriptor: the name in bytes 0 to 10, the type code at 11, the width at
     * 16 and the decimal count at 17. Every other byte is written as zero and ignored on read.
     */
    static class FieldDescriptor {
        private final String name;
        private final char type;
        private final short length;
        private final int decimalCount;

        FieldDescriptor(String name, char type, short length, int decimalCount) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.decimalCount = decimalCount;
        }

        public String getName() {
            return name;
        }

        public char getType() {
            return type;
        }

        public short getLength() {
            return length;
        }

        public int getDecimalCount() {
            return decimalCount;
        }

        static FieldDescriptor read(DataInput input, Charset charset) throws IOException {
            // Read first byte to see if we are at end of field defs.
            byte firstByte = input.readByte();
            if (firstByte == 13) {
                // field descriptor array terminator is an 0x0D (13)
                return null;
            }

            ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);
            input.readFully(bbFieldDesc.array(), 1, 32-1);  // first byte already read
            // Restores the already-consumed first byte so the name is read from byte 0.
            bbFieldDesc.put(0, firstByte);

            // The name spans 11 bytes and ends at the first zero byte within them.
            String name = DBaseDataType.readNullTerminatedString(bbFieldDesc, 0, 10+1, charset);

            char type = (char) bbFieldDesc.get(11);

            // length is stored as an unsigned byte
            short length = (short) (bbFieldDesc.get(16) & 0xFF);
            // Signed byte, so decimal counts above 127 read back negative.
            int decimalCount = bbFieldDesc.get(17);

            return new FieldDescriptor(name, type, length, decimalCount);
        }

        void write(OutputStream output, Charset charset) throws IOException {
            ByteBuffer bbFieldDesc = ByteBuffer.allocate(32);

            // Counts encoded bytes per character, so a multi-byte character that would cross the
            // 11-byte limit is dropped whole. For example, in UTF-8, ten ASCII letters followed by
            // a 2-byte character reach 12, so that character and the rest are dropped.
            int totalBytes = 0;
            // name takes at most 11 bytes
            for (int i = 0; i < name.length(); i++) {
                String s = name.substring(i, i + 1);
                byte[] bytes = s.getBytes(charset);
                totalBytes += bytes.length;
                if (totalBytes > 11) {
                    break;
                }

                bbFieldDesc.put(bytes);
            }

            // Absolute put, so the name bytes written through the relative position are left
            // untouched.
            bbFieldDesc.put(11, (byte) type);

            // read masks the byte with 0xFF, so widths up to 255 round-trip; DBaseDataType caps
            // string widths at 255.
            bbFieldDesc.put(16, (byte) length);  // truncated byte
            bbFieldDesc.put(17, (byte) decimalCount);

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
