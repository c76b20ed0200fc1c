/*
 * Helpers for file and stream I/O. Files are opened with gzip or xz decompression chosen by
 * extension, and whole streams or readers are read into bytes or strings. Lines can be iterated
 * lazily, text encoding is chosen from a byte order mark, and a byte sequence can be repeated
 * without end. Directories can be deleted recursively and classpath resources loaded. Most reading
 * helpers close the stream or reader they consume once done, so callers must not reuse it.
 */
package beldetia.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.tukaani.xz.XZInputStream;

/**
 * Basic tools for accessing files from an IO stream.
 */
public class IO {

    public static final Charset ASCII = Charset.forName("US-ASCII");
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final Charset UTF16BE = Charset.forName("UTF-16BE");
    public static final Charset UTF16LE = Charset.forName("UTF-16LE");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    /**
     * Captured once when this class is initialized.
     */
    public static final Charset systemCharset = Charset.defaultCharset();

    public static InputStream fileInputStream(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        String filename = file.getName().toLowerCase();
        // The extension check is case-insensitive, so "DATA.XZ" is also decompressed.
        if (filename.endsWith(".gz")) {
            return new GZIPInputStream(in);
        } else if (filename.endsWith(".xz")) {
            return DelayClassloadingForXZ.newXZInputStream(in);
        } else {
            return in;
        }
    }
    /**
     * Keeping the XZInputStream reference in its own class means that class is initialized only
     * when an .xz file is actually opened.
     */
    private static class DelayClassloadingForXZ {
        private static InputStream newXZInputStream(InputStream in) throws IOException {
            return new XZInputStream(in);
        }
    }

    public static BufferedReader bufferedFileReader(File file, Charset charset) throws IOException
    {
        // Goes through fileInputStream, so .gz and .xz files are decompressed before decoding.
        return new BufferedReader(new InputStreamReader(fileInputStream(file), charset));
    }

    public static BufferedWriter bufferedFileWriter(File file, Charset charset) throws IOException {
        // Unlike the reader, the writer writes plain bytes regardless of the file's extension.
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), charset));
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        try {
            int blockSize = 8 * 1024;
            List<byte[]> blocks = new ArrayList<byte[]>();
            int totalSize = 0;
            byte[] buffer = new byte[blockSize];
            int readCount = 0;
            // End of input shows up as -1, which stops the loop; e.g. 10000 bytes arriving as
            // reads of 8192 and 1808 give two blocks and totalSize 10000.
            while ((readCount = in.read(buffer)) > 0) {
                if (readCount == buffer.length) {
                    blocks.add(buffer);
                    // A full buffer is kept in the list as is, so a fresh one is allocated for the
                    // next read.
                    buffer = new byte[blockSize];
                } else {
                    // Partial reads are copied into an exactly sized array so the final
                    // concatenation can copy each block whole.
                    byte[] tmp = new byte[readCount];
                    System.arraycopy(buffer, 0, tmp, 0, readCount);
                    blocks.add(tmp);
                }
                totalSize += readCount;
            }
            byte[] result = new byte[totalSize];
            int pos = 0;
            for (byte[] b : blocks) {
                System.arraycopy(b, 0, result, pos, b.length);
                pos += b.length;
            }
            return result;
        } finally {
            // The input stream is closed even when reading fails.
            in.close();
        }
    }

    public static void writeBytes(byte[] data, File dest) throws IOException {
        FileOutputStream out = new FileOutputStream(dest);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Reads <code>length</code> characters from <code>data</code> reader,
     * an returns it as a <code>String</code>. The reader is closed after
     * this operation.
     *
     * @param data the reader
     * @param length the number of characters read and returned
     *
     * @return this reader as a text
     * @throws IOException if an I/O related problem occured
     */
    public static String readString(Reader data, int length) throws IOException {
        // The result always has exactly length characters; if the reader ends early, unfilled
        // positions keep char value 0, and length 0 yields an empty string.
        char[] chars = new char[length];
        try {
            int totalRead = 0;
            int read = 0;
            // Each read asks only for the remaining space, so the loop stops once length
            // characters are read or the reader reports end of input.
            while ((read = data.read(chars, totalRead, length - totalRead)) > 0) {
                totalRead += read;
            }
            return new String(chars);
        } finally {
            data.close();
        }
    }

    /**
     * Reads <code>data</code> reader, an returns it as a <code>String</code>.
     * The reader is closed after this operation.
     *
     * @param data the reader
     *
     * @return this reader as a text
     * @throws IOException if an I/O related problem occured
     */
    public static String readString(Reader data) throws IOException {
        StringBuilder res = new StringBuilder();
        char[] buf = new char[1024];
        try {
            int read = 0;
            // Appends only the read count, because the buffer may hold stale characters from an
            // earlier read.
            while ((read = data.read(buf)) > 0) {
                res.append(buf, 0, read);
            }
            return res.toString();
        } finally {
            data.close();
        }
    }

    public static InputStream infiniteStream(String text) {
        // Uses ASCII when no charset is given.
        return infiniteStream(text, ASCII);
    }

    public static InputStream infiniteStream(String text, Charset charset) {
        // The encoding is done once; the same byte stream is rewound for every repetition.
        final ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes(charset));
        return new SequenceInputStream(new Enumeration<InputStream>() {
            @Override
            public boolean hasMoreElements() {return true;}

            @Override
            public InputStream nextElement() {
                // Rewinding the shared stream lets SequenceInputStream, which moves to the next
                // element at end of input, read the same bytes again.
                bytes.reset();
                return bytes;
            }
        }) {
            // close is a no-op because SequenceInputStream.close walks the enumeration until it
            // reports no more elements, which this one never does.
            @Override public void close() {}
        };
    }

    public static Iterable<String> readLines(File f) throws IOException {
        // Uses the platform default charset when none is given.
        return readLines(f, Charset.defaultCharset());
    }
    public static Iterable<String> readLines(File f, Charset encoding) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(fileInputStream(f), encoding));
        return readLines(in);
    }
    /**
     * Every iterator from this Iterable reads from the same reader, so a second iteration
     * continues where the first stopped.
     */
    public static Iterable<String> readLines(final BufferedReader in) {
        return new Iterable<String>() {
            @Override
            public Iterator<String> iterator() {
                return new Iterator<String>() {
                    String nextLine = null;
                    @Override
                    public boolean hasNext() {
                        // hasNext reads one line ahead and caches it, so repeated hasNext calls do
                        // not skip lines.
                        if (nextLine == null) {
                            try {
                                try {
                                    nextLine = in.readLine();
                                } finally {
                                    if (nextLine == null) {
                                        // The reader is closed only once end of input is reached;
                                        // an iteration abandoned earlier leaves it open.
                                        in.close();
                                    }
                                }
                            } catch (IOException e) {
                                // Wrapped because Iterator methods cannot throw checked
                                // IOException.
                                throw new RuntimeException(e);
                            }
                        }
                        return nextLine != null;
                    }

                    @Override
                    public String next() {
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        String res = nextLine;
                        // Clearing the cache makes the next hasNext read a new line.
                        nextLine = null;
                        return res;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    /**
     * Opens a reader from a stream, detecting UTF BOM from the start of the data.
     * The BOM is removed from the data (if present).
     */
    public static Reader readerDetectingBOM(InputStream in) throws IOException {
        in = ensureMarkable(in);
        // The mark must cover the up to three bytes read below so reset can rewind when no BOM
        // matches.
        in.mark(3);
        int byte0 = in.read();
        int byte1 = in.read();
        if (byte0 == 0xFE && byte1 == 0xFF) {
            // The two-byte UTF-16 BOM is not rewound, so the reader starts just after it.
            return new InputStreamReader(in, UTF16BE);
        } else if (byte0 == 0xFF && byte1 == 0xFE) {
            return new InputStreamReader(in, UTF16LE);
        } else {
            int byte2 = in.read();
            // For example EF BB BF 41 yields a UTF-8 reader whose first character is "A"; EF BB
            // followed by any other byte falls through to the no-BOM case.
            if (byte0 == 0xEF && byte1 == 0xBB && byte2 == 0xBF) {
                return new InputStreamReader(in, UTF8);
            } else { // No BOM
                in.reset();
                // Without a BOM the whole stream is decoded with the platform default charset,
                // starting from the first byte.
                return new InputStreamReader(in);
            }
        }
    }

    public static InputStream ensureMarkable(InputStream stream) {
        if (!stream.markSupported()) {
            // BufferedInputStream supports mark and reset, so wrapping gives any stream that
            // ability.
            stream = new BufferedInputStream(stream);
        }
        assert stream.markSupported();
        return stream;
    }

    /**
     * Delete the given directory and all its contents.
     *
     * @throws IllegalArgumentException if <code>dir.isDirectory() == false</code>
     * @return true if the deletion was fully successful
     */
    public static boolean deleteDirectory(File dir)
    {
        // Also thrown when the path does not exist.
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException(dir + " is not an existing directory");
        }

        for (File f : dir.listFiles()) {
            // Symbolic links to directories take the else branch, so their targets are not
            // recursed into.
            if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                // symbolic links are removed as links and their targets are left untouched
                deleteDirectory(f);
            } else {
                // Individual delete results are ignored; any leftover entry makes the final
                // dir.delete fail.
                f.delete();
            }
        }

        return dir.delete();
    }

    /** Finds resource */
    public static InputStream findResource(String resourceName) {
        // Class.getResourceAsStream resolves names without a leading "/" relative to IO's package
        // and returns null when nothing is found.
        return IO.class.getResourceAsStream(resourceName);
    }

    /**
     * Loads the given resource, or dies trying.
     * @param resourceName the resource name to load
     * @return a reader for the data loaded
     */
    public static BufferedReader loadResource(String resourceName) {
        InputStream resource = findResource(resourceName);
        if (resource == null) {
            String classpathLocation = getClasspathLocation(IO.class);
            throw new RuntimeException("Failed to load " + resourceName + " from " + classpathLocation);
        }
        // Resources are always decoded as UTF-8.
        return new BufferedReader(new InputStreamReader(resource, UTF8));
    }

    /**
     * Returns a classpath entry that can be searched for resources as well as
     * code of the given class.
     */
    private static String getClasspathLocation(Class<?> c) {
        // Strips one path segment for the class file plus one per package level:
        // "beldetia.util.IO" has 2 dots, so the loop runs 3 times, turning
        // ".../classes/beldetia/util/IO.class" into ".../classes", or a jar URL into its part
        // ending in "!".
        String location = c.getResource(c.getSimpleName() + ".class").toString();
        int packageDepth = c.getName().replaceAll("[^.]", "").length();
        while (packageDepth-- >= 0)
            location = location.substring(0, location.lastIndexOf((int)'/'));
        return location;
    }

}
