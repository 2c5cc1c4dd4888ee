// Stand-in for a shrunk bzip2 input stream: it hands the decompression on to commons-compress,
// opening the compressed stream at the first read so that the constructor throws nothing.
package a.a.a;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

public class c extends InputStream {
    private final InputStream in;
    private final boolean decompressConcatenated;
    private BZip2CompressorInputStream bzip2;

    public c(InputStream in, boolean decompressConcatenated) {
        this.in = in;
        this.decompressConcatenated = decompressConcatenated;
    }

    private BZip2CompressorInputStream stream() throws IOException {
        if (bzip2 == null) {
            bzip2 = new BZip2CompressorInputStream(in, decompressConcatenated);
        }
        return bzip2;
    }

    @Override
    public int read() throws IOException {
        return stream().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
