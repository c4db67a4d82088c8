/*
 * Implements the file-system abstraction directly on local files through one shared INSTANCE.
 * exists and getFileLength go through java.nio path calls, open wraps a read-only RandomAccessFile
 * in NioDataInputStream, and create wraps a FileOutputStream in NioDataOutputStream. Both stream
 * classes forward each method one-to-one to their underlying object, so they inherit its
 * big-endian byte order for multi-byte values and its end-of-file behaviour. The caller owns each
 * returned stream and must close it.
 */
package com.esri.insights.shapefile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A no-frills implementation of AbstractFileSystem that passes straight through
 * to the operating system.
 */
public class NioFileSystem implements AbstractFileSystem {
    /**
     * The single shared instance. The private constructor keeps other code from making more, and
     * the object holds no state.
     */
    public static final NioFileSystem INSTANCE = new NioFileSystem();

    private NioFileSystem() {

    }

    @Override
    public boolean exists(String name) throws IOException {
        // Files.exists returns false, rather than throwing, both when the file is missing and when
        // its existence cannot be determined.
        return Files.exists(Paths.get(name));
    }

    @Override
    public long getFileLength(String name) throws IOException {
        // Files.size throws an IOException, such as NoSuchFileException, for a missing file
        // instead of returning 0.
        return Files.size(Paths.get(name));
    }

    @Override
    public AbstractDataInputStream open(String name) throws IOException {
        return new NioDataInputStream(name);
    }

    @Override
    public AbstractDataOutputStream create(String name) throws IOException {
        return new NioDataOutputStream(name);
    }

    public static class NioDataInputStream extends AbstractDataInputStream {
        private final RandomAccessFile base;

        public NioDataInputStream(String filename) throws FileNotFoundException {
            // Mode "r" opens for reading only. The constructor throws FileNotFoundException when
            // the file is missing or is a directory.
            this.base = new RandomAccessFile(new File(filename), "r");
        }

        @Override
        public void seek(long desired) throws IOException {
            // Positions are absolute byte offsets. Seeking past the end is allowed, and the next
            // read then reports end of file.
            base.seek(desired);
        }

        @Override
        public void close() throws IOException {
            base.close();
        }

        @Override
        public void readFully(byte[] b) throws IOException {
            base.readFully(b);
        }

        @Override
        public void readFully(byte[] b, int off, int len) throws IOException {
            base.readFully(b, off, len);
        }

        @Override
        public int skipBytes(int n) throws IOException {
            // May skip fewer than n bytes near the end of the file; the return value tells how
            // many were skipped.
            return base.skipBytes(n);
        }

        @Override
        public boolean readBoolean() throws IOException {
            return base.readBoolean();
        }

        @Override
        public byte readByte() throws IOException {
            return base.readByte();
        }

        @Override
        public int readUnsignedByte() throws IOException {
            return base.readUnsignedByte();
        }

        @Override
        public short readShort() throws IOException {
            return base.readShort();
        }

        @Override
        public int readUnsignedShort() throws IOException {
            return base.readUnsignedShort();
        }

        @Override
        public char readChar() throws IOException {
            return base.readChar();
        }

        @Override
        public int readInt() throws IOException {
            // Reads four bytes high byte first. This is the byte order in which .shx offsets are
            // read when this file system backs a Shapefile.
            return base.readInt();
        }

        @Override
        public long readLong() throws IOException {
            return base.readLong();
        }

        @Override
        public float readFloat() throws IOException {
            return base.readFloat();
        }

        @Override
        public double readDouble() throws IOException {
            return base.readDouble();
        }

        @Override
        public String readLine() throws IOException {
            // Treats each byte as one character and stops at a line break, so it does not decode
            // multi-byte text.
            return base.readLine();
        }

        @Override
        public String readUTF() throws IOException {
            return base.readUTF();
        }

        @Override
        public int read() throws IOException {
            return base.read();
        }
    }

    public static class NioDataOutputStream extends AbstractDataOutputStream {
        private final DataOutputStream base;

        public NioDataOutputStream(String filename) throws FileNotFoundException {
            // FileOutputStream creates the file or truncates an existing one. DataOutputStream
            // adds no buffering, so each write call goes straight to the file stream.
            this.base = new DataOutputStream(new FileOutputStream(new File(filename)));
        }

        @Override
        public void writeBoolean(boolean v) throws IOException {
            base.writeBoolean(v);
        }

        @Override
        public void writeByte(int v) throws IOException {
            base.writeByte(v);
        }

        @Override
        public void writeShort(int v) throws IOException {
            base.writeShort(v);
        }

        @Override
        public void writeChar(int v) throws IOException {
            base.writeChar(v);
        }

        @Override
        public void writeInt(int v) throws IOException {
            base.writeInt(v);
        }

        @Override
        public void writeLong(long v) throws IOException {
            base.writeLong(v);
        }

        @Override
        public void writeFloat(float v) throws IOException {
            base.writeFloat(v);
        }

        @Override
        public void writeDouble(double v) throws IOException {
            base.writeDouble(v);
        }

        @Override
        public void writeBytes(String s) throws IOException {
            // Writes only the low eight bits of each char, so characters above 255 lose their high
            // byte.
            base.writeBytes(s);
        }

        @Override
        public void writeChars(String s) throws IOException {
            base.writeChars(s);
        }

        @Override
        public void writeUTF(String s) throws IOException {
            base.writeUTF(s);
        }

        @Override
        public void write(int b) throws IOException {
            base.write(b);
        }

        @Override
        public void close() throws IOException {
            base.close();
        }
    }
}
