package matrix.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import matrix.util.MatrixException;

/**
 * Stand-in for the PLM server's Java API (not available): a session on the server, here a JDBC
 * connection to the H2 database that holds the server's storage (stubs/schema.sql).
 */
public class Context {

    private final Connection connection;
    /** 0 for a read transaction, 1 for an update, 2 while none is open. */
    private int transactionType = 2;

    /**
     * Opens the connection to jdbcUrl.
     */
    public Context(String jdbcUrl) throws MatrixException {
        try {
            connection = DriverManager.getConnection(jdbcUrl);
        } catch (SQLException e) {
            throw new MatrixException(e.getMessage());
        }
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * Opens a transaction, an update one when update is true; until it ends, commands do not
     * commit by themselves.
     */
    public void start(boolean update) throws MatrixException {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new MatrixException(e.getMessage());
        }
        transactionType = update ? 1 : 0;
    }

    /**
     * Commits the open transaction.
     */
    public void commitWithCheck() throws MatrixException {
        if (2 == transactionType) {
            throw new MatrixException("no transaction is open");
        }
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new MatrixException(e.getMessage());
        }
        transactionType = 2;
    }

    /**
     * Ends the transaction that start(false) opened.
     */
    public void resume() throws MatrixException {
        commitWithCheck();
    }

    /**
     * @return 0 for a read transaction, 1 for an update, 2 while none is open
     */
    public int getTransactionType() {
        return transactionType;
    }
}
