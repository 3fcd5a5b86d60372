package matrix.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the PLM server's Java API (not available): a query on the paths stored in the H2
 * database behind the context. The where expression is turned into SQL: attribute[NAME] is the
 * path's value of that attribute, interface[NAME] whether the path has that interface, and == is
 * =; the rest is SQL as it stands.
 */
public class PathQuery {

    private static final Pattern SELECTABLE = Pattern.compile("(attribute|interface)\\[([^\\]]*)\\]");

    private String pathType = "*";
    private String vaultPattern = "*";
    private String whereExpression = "";

    /**
     * @param type the type of the paths to return
     */
    public void setPathType(String type) {
        pathType = type;
    }

    /**
     * @param pattern the vault of the paths to return, * standing for any text
     */
    public void setVaultPattern(String pattern) {
        vaultPattern = pattern;
    }

    /**
     * @param expression the condition that the paths must meet
     */
    public void setWhereExpression(String expression) {
        whereExpression = expression;
    }

    /**
     * Runs the query.
     * @param selects what to read of each path: id or attribute[NAME]
     * @param pageSize how many rows to fetch at once
     */
    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize,
            StringList orderBys) throws MatrixException {
        // This stub ignores orderBys, so rows come unsorted; the server API sorts by them.
        final List<String> values = new ArrayList<>();
        final StringBuilder sql = new StringBuilder("SELECT ");
        for (final String select : selects) {
            sql.append("id".equals(select) ? "p.id" : translate(select, values)).append(", ");
        }
        sql.append("1 FROM path p WHERE p.type LIKE ? AND p.vault LIKE ?");
        values.add(pathType.replace('*', '%'));
        values.add(vaultPattern.replace('*', '%'));
        if (!whereExpression.isBlank()) {
            sql.append(" AND (").append(translate(whereExpression, values).replace("==", "=")).append(')');
        }
        // All rows are read here at once; the server API fetches pageSize paths at a time.
        final List<PathWithSelect> paths = new ArrayList<>();
        try (PreparedStatement statement = MQLCommand.prepare(context.getConnection(), sql.toString(), values)) {
            statement.setFetchSize(pageSize);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final Map<String, String> data = new HashMap<>();
                    for (int i = 0; i < selects.size(); i++) {
                        data.put(selects.get(i), resultSet.getString(i + 1));
                    }
                    paths.add(new PathWithSelect(data));
                }
            }
        } catch (SQLException e) {
            throw new MatrixException(e.getMessage());
        }
        return new PathQueryIterator(paths.iterator());
    }

    private static String translate(String expression, List<String> values) {
        final Matcher selectable = SELECTABLE.matcher(expression);
        final StringBuffer sql = new StringBuffer();
        while (selectable.find()) {
            values.add(selectable.group(2));
            selectable.appendReplacement(sql, "attribute".equals(selectable.group(1))
                    ? "(SELECT a.val FROM attribute a WHERE a.objectid = p.id AND a.name = ?)"
                    : "(EXISTS (SELECT 1 FROM interface i WHERE i.objectid = p.id AND i.name = ?))");
        }
        selectable.appendTail(sql);
        return sql.toString();
    }
}
