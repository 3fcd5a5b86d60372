package com.matrixone.vplm.dataChecker;

import java.util.Hashtable;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for the data checker host program (not available): the base class of the rules.
 */
public abstract class DCRule {

    protected String _errorName;
    protected String _typeName;
    protected Hashtable _hashRuleValues;
    private int numberOfErrorFound;

    /**
     * @param errorName the name under which the rule reports its errors
     */
    public void setErrorName(String errorName) {
        _errorName = errorName;
    }

    /**
     * @param typeName the type that the rule checks
     */
    public void setTypeName(String typeName) {
        _typeName = typeName;
    }

    /**
     * @param hashRuleValues the rule's values
     */
    public void setHashRuleValues(Hashtable hashRuleValues) {
        _hashRuleValues = hashRuleValues;
    }

    /**
     * Starts the error count at 0.
     */
    public void init() {
        numberOfErrorFound = 0;
    }

    /**
     * @return the name under which the rule reports its errors
     */
    public String getErrorName() {
        return _errorName;
    }

    /**
     * @return how many errors the rule counted
     */
    public int getNumberOfErrorFound() {
        return numberOfErrorFound;
    }

    /**
     * Counts one more error.
     */
    public void oneMoreErrorFound() {
        numberOfErrorFound++;
    }

    /**
     * Opens an update transaction.
     */
    public void startWriteTransaction(Context context) throws VPMDataCheckerException {
        try {
            context.start(true);
        } catch (MatrixException e) {
            throw new VPMDataCheckerException(e.getMessage());
        }
    }
}
