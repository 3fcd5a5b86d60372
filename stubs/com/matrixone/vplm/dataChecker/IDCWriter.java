package com.matrixone.vplm.dataChecker;

import java.util.Map;

/**
 * Stand-in for the data checker host program (not available): where a rule reports its errors.
 */
public interface IDCWriter {

    /**
     * Opens a group of errors.
     */
    void writeGroupStart(String name) throws VPMDataCheckerException;

    /**
     * Closes the open group.
     */
    void writeGroupEnd() throws VPMDataCheckerException;

    /**
     * Reports one error of the open group, with its values.
     */
    void writeError(String errorName, String plmId, String typeName, Map values)
            throws VPMDataCheckerException;
}
