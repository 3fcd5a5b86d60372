package com.matrixone.vplm.dataChecker;

import java.util.Hashtable;

/**
 * Stand-in for the data checker host program (not available): one reported error, handed to fix.
 */
public class DCError {

    /** The PLM id of the object in error. */
    public String PLMID;
    /** The error's values. */
    public Hashtable hashError;

    /**
     * @param plmId the PLM id of the object in error
     * @param values the error's values
     */
    public DCError(String plmId, Hashtable values) {
        PLMID = plmId;
        hashError = values;
    }
}
