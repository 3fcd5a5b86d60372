package matrix.util;

/**
 * Stand-in for the PLM server's Java API (not available): an error raised by the server.
 */
public class MatrixException extends Exception {

    /**
     * @param message what went wrong
     */
    public MatrixException(String message) {
        super(message);
    }
}
