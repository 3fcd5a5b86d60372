package matrix.util;

import java.util.ArrayList;

/**
 * Stand-in for the PLM server's Java API (not available): a list of strings.
 */
public class StringList extends ArrayList<String> {
}
