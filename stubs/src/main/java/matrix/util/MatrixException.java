// Stand-in for the database client API (matrix.util): the checked error every database call reports.
package matrix.util;

/**
 * Error reported by the database: a failed command, an unknown object, a failed transaction.
 */
public class MatrixException extends Exception {

    private static final long serialVersionUID = 1L;

    public MatrixException(String message) {
        super(message);
    }

    public MatrixException(String message, Throwable cause) {
        super(message, cause);
    }
}
