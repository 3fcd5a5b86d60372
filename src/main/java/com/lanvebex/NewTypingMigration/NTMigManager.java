package com.lanvebex.NewTypingMigration;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Environment;

/**
 * Finds the orphan semantic relations with SQL on the server's database, and builds the MQL
 * command that repairs each of them.
 */
public class NTMigManager {

    /**
     * Every element of every SemanticRelation path that has an element pointing at an object
     * that no longer exists.
     */
    private static final String ORPHAN_SQL = "SELECT p.id, p.physicalid, e.elemnum, e.type"
            + " FROM path p JOIN path_element e ON e.pathid = p.id"
            + " WHERE p.type = ? AND EXISTS (SELECT 1 FROM path_element o WHERE o.pathid = p.id"
            + " AND NOT EXISTS (SELECT 1 FROM bus b WHERE b.physicalid = o.physicalid))"
            + " ORDER BY p.id, e.elemnum";

    /**
     * No method of this class closes this connection, whether it was passed in or opened here.
     */
    private final Connection connection;

    /**
     * @param connection the connection to the server's database; when null, one is opened to
     *        the URL of the session's PLM_DB_URL
     */
    public NTMigManager(Context context, Connection connection) throws SQLException {
        // A null connection opens one to the session's PLM_DB_URL value; a passed connection is
        // used as given.
        this.connection = null != connection ? connection
                : DriverManager.getConnection(Environment.getValue(context, "PLM_DB_URL"));
    }

    /**
     * Retrieves the orphan semantic relations and writes them to reportFile, one line for each
     * element: path id, physical id, element number and type.
     * @return for each orphan path's id, in path order, its rows in element order
     */
    public Map<String, ArrayList<NTMigSQLResult>> retrieveSemanticRelationOrphanV1(Context context,
            String reportFile) throws SQLException, IOException {
        // A LinkedHashMap keeps paths in the order they first appear, which is p.id order from the
        // query; a HashMap would lose it.
        final Map<String, ArrayList<NTMigSQLResult>> orphans = new LinkedHashMap<>();
        // The report file is created or emptied even when no orphan is found; failing to create it
        // throws an IOException.
        try (PreparedStatement statement = connection.prepareStatement(ORPHAN_SQL);
                PrintWriter report = new PrintWriter(reportFile, "UTF-8")) {
            statement.setString(1, "SemanticRelation");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // Every column is read as text, so elemnum 0 becomes "0".
                    final NTMigSQLResult row = new NTMigSQLResult(rows.getString(1), rows.getString(2),
                            rows.getString(3), rows.getString(4));
                    // Rows of one path are adjacent and sorted by elemnum, so each list is in
                    // element order. For example, P2 with elements 0 and 1 gives "P2" mapped to
                    // two rows.
                    orphans.computeIfAbsent(row.getPathID(), id -> new ArrayList<>()).add(row);
                    // The line is tab-separated, for example "P2\tPH2\t0\tPart".
                    report.println(row.getPathID() + "\t" + row.getPhysID() + "\t" + row.getElemNum()
                            + "\t" + row.getType());
                }
            }
        }
        // The map is empty when no path is an orphan.
        return orphans;
    }

    /**
     * @param rows the rows of one orphan path
     * @return the MQL command that repairs it: the path is deleted
     */
    public String repairSemanticRelationOrphanV1(Context context, ArrayList<NTMigSQLResult> rows) {
        // Only the first row is read, so an empty list throws IndexOutOfBoundsException. The id
        // goes into the command unquoted, for example "delete path P2;".
        return "delete path " + rows.get(0).getPathID() + ";";
    }
}
