package com.matrixone.vplm.dataChecker;

/**
 * Stand-in for the data checker host program (not available): an error of the data checker.
 */
public class VPMDataCheckerException extends Exception {

    /**
     * @param message what went wrong
     */
    public VPMDataCheckerException(String message) {
        super(message);
    }
}
