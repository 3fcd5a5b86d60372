package com.matrixone.vplm.dataChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data checker host program (not available): a group of reported errors.
 */
public class DCGroup {

    private final String name;
    private final List<DCError> errors = new ArrayList<>();

    /**
     * @param name the group's name
     */
    public DCGroup(String name) {
        this.name = name;
    }

    /**
     * @return the group's name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the errors written in this group
     */
    public List<DCError> getErrors() {
        return errors;
    }
}
