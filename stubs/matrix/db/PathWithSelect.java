package matrix.db;

import java.util.Map;

/**
 * Stand-in for the PLM server's Java API (not available): one path that a PathQuery returned,
 * with the values of its selects.
 */
public class PathWithSelect {

    private final Map<String, String> data;

    PathWithSelect(Map<String, String> data) {
        this.data = data;
    }

    /**
     * @return the value of select for this path
     */
    public String getSelectData(String select) {
        return data.get(select);
    }
}
