/*
 * Hands a classpath resource's bytes out one at a time, in file order. At the end of the data,
 * readByte throws EOFException.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a resource's bytes in order.
 */
public final class DataReader {

    private final DataInputStream in;

    public DataReader(String path) {
        in = new DataInputStream(getClass().getResourceAsStream(path));
    }

    public final byte readByte() throws IOException {
        return in.readByte();
    }
}
