package com.matrixone.vplm.dataChecker;

import java.util.Hashtable;

import matrix.db.Context;

/**
 * Stand-in for the data checker host program (not available): a rule that the host loads and
 * runs: init, check, then in fix mode startGroup, fix and endGroup for each group, at last close.
 */
public interface IDCRule2 {

    /**
     * Sets the rule's error name, the type that it checks and its values.
     */
    void init(String errorName, String typeName, Hashtable hashRuleValues)
            throws VPMDataCheckerException;

    /**
     * @return the name under which the rule reports its errors
     */
    String getErrorName();

    /**
     * Reports the errors found through writer.
     */
    void check(Context context, IDCWriter writer) throws VPMDataCheckerException;

    /**
     * Repairs one reported error.
     */
    void fix(Context context, DCError error) throws VPMDataCheckerException;

    /**
     * Called before the errors of group are fixed.
     */
    void startGroup(Context context, DCGroup group);

    /**
     * Called after the errors of group are fixed.
     */
    void endGroup(Context context, DCGroup group);

    /**
     * Called last.
     */
    void close(Context context);
}
