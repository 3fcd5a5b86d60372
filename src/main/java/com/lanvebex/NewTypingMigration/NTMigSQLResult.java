package com.lanvebex.NewTypingMigration;

/**
 * One row of the orphan semantic relation query: an element of an orphan path.
 */
public class NTMigSQLResult {

    /**
     * The fields hold the JDBC strings as given, nulls included.
     */
    private final String pathID;
    private final String physID;
    /**
     * This is text, so sorting by it would put "10" before "2"; element order comes from the
     * query.
     */
    private final String elemNum;
    private final String type;

    /**
     * @param pathID the path's id
     * @param physID the path's physical id
     * @param elemNum the element's number, as text
     * @param type the type that the element records
     */
    public NTMigSQLResult(String pathID, String physID, String elemNum, String type) {
        this.pathID = pathID;
        this.physID = physID;
        this.elemNum = elemNum;
        this.type = type;
    }

    /**
     * @return the path's id
     */
    public String getPathID() {
        return pathID;
    }

    /**
     * @return the path's physical id
     */
    public String getPhysID() {
        return physID;
    }

    /**
     * @return the element's number, as text
     */
    public String getElemNum() {
        return elemNum;
    }

    /**
     * @return the type that the element records
     */
    public String getType() {
        return type;
    }
}
