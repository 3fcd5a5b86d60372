/*
 * Only the three path commands listed above run here, against the context's H2 connection; any
 * other command fails with "unknown command", whereas the server's MQL accepts its whole command
 * language.
 */
package matrix.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Stand-in for the PLM server's Java API (not available): runs the few MQL commands that the
 * project uses against the H2 database behind the context.
 * <ul>
 * <li>mod path ID NAME VALUE</li>
 * <li>print path ID select owner.attribute[NAME].value dump</li>
 * <li>delete path ID</li>
 * </ul>
 */
public class MQLCommand {

    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)");
    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");
    private static final Pattern OWNER_ATTRIBUTE = Pattern.compile("owner\\.attribute\\[(.+)\\]\\.value");

    private String result = "";
    private String error = "";

    /**
     * Nothing to open: the commands run on the context's connection.
     */
    public void open(Context context) throws MatrixException {
    }

    /**
     * Nothing to close.
     */
    public void close(Context context) throws MatrixException {
    }

    /**
     * Runs command with no arguments.
     */
    public boolean executeCommand(Context context, String command) throws MatrixException {
        return executeCommand(context, command, new String[0]);
    }

    /**
     * Runs command, each word $n of it replaced by argument n.
     * @return false on failure, with getError() telling why
     */
    public boolean executeCommand(Context context, String command, String[] arguments)
            throws MatrixException {
        result = "";
        error = "";
        final List<String> words = split(command, arguments);
        final String verb = words.size() > 2 && "path".equals(words.get(1)) ? words.get(0) : "";
        final Matcher select = OWNER_ATTRIBUTE.matcher(words.size() == 6 ? words.get(4) : "");
        final boolean known = ("mod".equals(verb) && words.size() == 5)
                || ("delete".equals(verb) && words.size() == 3)
                || ("print".equals(verb) && select.matches() && "select".equals(words.get(3))
                        && "dump".equals(words.get(5)));
        if (!known) {
            error = "unknown command: " + command;
            return false;
        }
        final Connection connection = context.getConnection();
        final String id = words.get(2);
        try {
            if (query(connection, "SELECT id FROM path WHERE id = ?", id).isEmpty()) {
                error = "path '" + id + "' does not exist";
                return false;
            }
            if ("mod".equals(verb)) {
                update(connection, "MERGE INTO attribute (objectid, name, val) KEY (objectid, name) VALUES (?, ?, ?)",
                        id, words.get(3), words.get(4));
            } else if ("delete".equals(verb)) {
                update(connection, "DELETE FROM path_element WHERE pathid = ?", id);
                update(connection, "DELETE FROM attribute WHERE objectid = ?", id);
                update(connection, "DELETE FROM interface WHERE objectid = ?", id);
                update(connection, "DELETE FROM path WHERE id = ?", id);
            } else {
                result = String.join("\n", query(connection, "SELECT a.val FROM path p JOIN attribute a"
                        + " ON a.objectid = p.owner AND a.name = ? WHERE p.id = ?", select.group(1), id));
            }
        } catch (SQLException e) {
            error = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * @return the output of the last command
     */
    public String getResult() {
        return result;
    }

    /**
     * @return why the last command failed, or "" when it did not
     */
    public String getError() {
        return error;
    }

    private static List<String> split(String command, String[] arguments) {
        String text = command.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1);
        }
        final List<String> words = new ArrayList<>();
        final Matcher word = WORD.matcher(text);
        while (word.find()) {
            final String value = word.group(1) != null ? word.group(1)
                    : word.group(2) != null ? word.group(2) : word.group(3);
            final Matcher argument = ARGUMENT.matcher(value);
            words.add(argument.matches() ? arguments[Integer.parseInt(argument.group(1)) - 1] : value);
        }
        return words;
    }

    private static void update(Connection connection, String sql, String... values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            statement.executeUpdate();
        }
    }

    private static List<String> query(Connection connection, String sql, String... values)
            throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(connection, sql, values);
                ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }

    static PreparedStatement prepare(Connection connection, String sql, List<String> values)
            throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            statement.setString(i + 1, values.get(i));
        }
        return statement;
    }

    private static PreparedStatement prepare(Connection connection, String sql, String... values)
            throws SQLException {
        return prepare(connection, sql, List.of(values));
    }
}
