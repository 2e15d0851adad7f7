/*
 * Static fields: one buffer and one set of read, write and error counts per process.
 */
package evnoria.state;

public class SharedState {

    public static byte[] buffer;

    public static int readCount;
    public static int writeCount;
    public static int errorCount;
}
