package matrix.db;

import java.util.Iterator;

/**
 * Stand-in for the PLM server's Java API (not available): the paths that a PathQuery returned.
 */
public class PathQueryIterator {

    private final Iterator<PathWithSelect> paths;

    PathQueryIterator(Iterator<PathWithSelect> paths) {
        this.paths = paths;
    }

    /**
     * @return whether a path is left
     */
    public boolean hasNext() {
        return paths.hasNext();
    }

    /**
     * @return the next path
     */
    public PathWithSelect next() {
        return paths.next();
    }

    /**
     * Ends the query.
     */
    public void close() {
    }
}
