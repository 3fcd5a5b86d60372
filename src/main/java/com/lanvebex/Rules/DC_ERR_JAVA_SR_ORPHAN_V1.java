/*
 * Finds orphan semantic relations through NTMigManager and reports each one as an error that holds
 * the MQL command which repairs it. The fix step later runs that stored command. check gets a map
 * whose values are lists of NTMigSQLResult and hands each list to writeError. writeError opens a
 * writer group when none is open and closes it after every 1000th error, and check closes the last
 * partial group. startGroup opens a write transaction and endGroup commits it, while close commits
 * unless the transaction type is 2. Every failure sets the global return code only while it is
 * still zero, so the first failing step's code is the one kept.
 */
package com.lanvebex.Rules;

import com.lanvebex.NewTypingMigration.NTMigManager;
import com.lanvebex.NewTypingMigration.NTMigSQLResult;
import com.matrixone.jsystem.util.Sys;
import com.matrixone.vplm.dataChecker.DCError;
import com.matrixone.vplm.dataChecker.DCGroup;
import com.matrixone.vplm.dataChecker.DCRule;
import com.matrixone.vplm.dataChecker.IDCRule2;
import com.matrixone.vplm.dataChecker.IDCWriter;
import com.matrixone.vplm.dataChecker.VPMDataChecker;
import com.matrixone.vplm.dataChecker.VPMDataCheckerException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

/**
 * <H1>
 * <FONT SIZE="5" COLOR="#0033FF">Orphan Semantic Relation Rule</FONT>
 * </H1>
 *
 * <H2>
 * <FONT COLOR="#0033FF" SIZE="4">Description</FONT>
 * </H2>
 *<BR>Retrieves the orphan semantic relations and reports, for each of them,
 *the MQL command that repairs it; the fix runs that command.
 *</BR>
 **/
public class DC_ERR_JAVA_SR_ORPHAN_V1 extends DCRule implements IDCRule2 {

    /**
     * Used in check to cut the directory part off the output file path, so that the report file is
     * written in the same directory.
     */
    private static final String separator = System.getProperty("file.separator");
    /**
     * Key in the checker's parameter table whose value is the output file path.
     */
    private static final String outputParam = "-outputfile";

    /**
     * Shared by check and writeError; true while a group is open in the writer, so that each group
     * start is matched by exactly one group end.
     */
    private boolean isGroupStarted = false;
    /**
     * Set again at each fix call; when true, the owner check on ADL_ODT_UUID takes the place of
     * the environment confirmation.
     */
    private boolean _bODT = false;

    @Override
    public void init(String errorname, String typename, Hashtable hashrulevalues)
            throws VPMDataCheckerException {
        super.setErrorName(errorname);
        super.setTypeName(typename);
        super.setHashRuleValues(hashrulevalues);
        super.init();
        return;

    }

    @Override
    public String getErrorName() {
        return (super.getErrorName());
    }

    /**
     * Setter/Getter Group Status (open / close)
     */
    private void setStartGroup() {
        isGroupStarted = true;
    }

    private boolean isGroupStarted() {
        return isGroupStarted;
    }

    private void setEndGroup() {
        isGroupStarted = false;
    }

    /**
     * Prints the time (HH:mm:ss), then " : ", then message to System.out when the verbose mode
     * is on and the trace level is at least level.
     */
    private void printTime(IDCWriter writer, String message, int level) {
        if ((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() >= level)) {
            System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " : " + message);
        }
    }




    /**
     * Commits the work still pending unless the transaction type is 2; a failed commit sets return
     * code 10.
     */
    public void close(Context context) {
        try {
            final int transactionType = context.getTransactionType();
            // commit unless the transaction type is 2
            if (2 != transactionType) {
                context.commitWithCheck();
            }
        } catch (MatrixException e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(10);
            }
            e.printStackTrace(System.err);
        }
    }

    /**
     * for each orphan semantic relation found : we report the error by writing
     * a Group statement if necessary, then an error statement holding the MQL
     * command that repairs it
     */
    public void check(Context context, IDCWriter writer)
            throws VPMDataCheckerException {

        printTime(writer, "DC_ERR_JAVA_SR_ORPHAN_V1 check entry", 2);

        Map orphanSRMap = new HashMap();
        
        try {            
            NTMigManager NTManager = new NTMigManager(context, null);
            
            // The suffix built from the start time gives each run's report file its own name,
            // unless two runs start within the same second.
            DateFormat fmt = new SimpleDateFormat("_yyyy-MMM-ddd_HH-mm-ss");
            Date startTime = new Date();
            String stepSuffix = fmt.format(startTime);
            // If the parameter is missing, or the path has no separator (lastIndexOf gives -1, so
            // substring throws), the exception is caught below with return code 20 and no error is
            // reported.
            final String outputFile = (String) VPMDataChecker.getHashtabParameters().get(outputParam);
            // the report file is written next to the output file
            orphanSRMap = NTManager.retrieveSemanticRelationOrphanV1(context,  
            								outputFile.substring(0, outputFile.lastIndexOf(separator)) + separator + "SROrphan" + stepSuffix + ".txt");
            printTime(writer, "DC_ERR_JAVA_SR_ORPHAN_V1 write all errors founded", 2); 
            // Each value is the list of rows for one orphan path; the keys are not used here.
            for (final Object o : orphanSRMap.entrySet()) {
                final Map.Entry entry = (Map.Entry) o;
                writeError(context, writer,  (ArrayList<NTMigSQLResult>) entry.getValue(), 
                		NTManager);
            }

            // Example: with 2500 errors, writeError closed groups at 1000 and 2000, and 2500 %
            // 1000 = 500, so the third group is closed here. With 3000 errors writeError already
            // closed it, and a second group end is avoided.
            if (isGroupStarted() && (getNumberOfErrorFound() % 1000 != 0)) {
                setEndGroup();
                writer.writeGroupEnd();
            }

            printTime(writer, "End of Check", 2); 
        } catch (Exception ex) 
        {
            if (0 == VPMDataChecker.getGlobalRc()) 
            { 
            	VPMDataChecker.setGlobalRc(20);
            }
            ex.printStackTrace(System.err);
        }
    }

    /**
     * we write the error for one orphan semantic relation, with the MQL command repairing it
     */
    protected void writeError(Context context,
                              IDCWriter writer,
                              ArrayList<NTMigSQLResult>  listOfSources,
                              NTMigManager manager)
            throws VPMDataCheckerException {
        // A null writer is rejected before the counter is raised; return code 30 and the exception
        // goes to the caller.
        if (null == writer) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(30);
            }
            throw (new VPMDataCheckerException("no file opened for writing"));
        }
        
        String mqlCmd = "" ;
        
        try {

            // The count is raised before the group and modulo tests, so the test further down
            // includes this error.
            oneMoreErrorFound();

            if (!isGroupStarted()) {
                printTime(writer, "setStartGroup()", 2);
                setStartGroup();
                writer.writeGroupStart(getErrorName());
            }

            // The repair command is built during the check and stored in the error, so fix only
            // has to run it.
            mqlCmd = manager.repairSemanticRelationOrphanV1(context,listOfSources);
            
            // The first row supplies the path and physical ids. An empty list throws here and is
            // caught below with return code 32, after the counter was already raised and possibly
            // a group started.
            final String pathId =listOfSources.get(0).getPathID();
            final String phyID =listOfSources.get(0).getPhysID();
            
            String targetEnd = "" ;
            String relTypes = "" ;
            
            // A Hashtable rejects null keys and values, so a null id, type or command throws here
            // and ends in return code 32 without an error being written.
            Map hashOrphanPath = new Hashtable();
            hashOrphanPath.put("pathID", pathId);
            hashOrphanPath.put("physID", phyID);
            
            
            // One entry per row, keyed by its element number; for example element number "2" of
            // type T gives key "TypeElem2". Rows sharing a number overwrite each other.
            for (final NTMigSQLResult current :  listOfSources){	
            	final String elemNum = current.getElemNum();
            	final String elemType = current.getType();
            	hashOrphanPath.put("TypeElem"+elemNum,elemType);
            }
            
            hashOrphanPath.put("MqlCmd", mqlCmd);

            writer.writeError(_errorName, pathId, _typeName,
                              hashOrphanPath);

            // Closing the group at every multiple of 1000 makes the next error open a new group.
            if (getNumberOfErrorFound() % 1000 == 0) {
                if (isGroupStarted()) {
                    setEndGroup();
                    writer.writeGroupEnd();
                }
            }

        } catch (VPMDataCheckerException ex) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(31);
            }
            ex.printStackTrace(System.err);
        } catch (Exception ex) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(32);
            }
            ex.printStackTrace(System.err);
        }
    }

    /**
     * for each error :
     * <OL>
     * <LI>
     * in ODT mode, check that the path owner matches ADL_ODT_UUID; otherwise
     * the repair must be confirmed in the environment</LI>
     * <LI>
     * run the MQL command stored in the error</LI>
     * </OL>
     */
    public void fix(Context context, DCError line)
            throws VPMDataCheckerException {
        // Reads the environment at each call, so the mode follows the environment current at fix
        // time.
        _bODT = Sys.getEnv("ADL_ODT_IN") != null;
     
        DateFormat fmt = new SimpleDateFormat("HH:mm:ss");
        Date startTime = new Date();
        if ((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() >= 2)) {
            System.out.println(fmt.format(startTime) +" : DC_ERR_JAVA_SR_ORPHAN_V1 fix entry");
        }

        MQLCommand mqlCommand = null;
        MQLCommand updateCommand = null;
        try {

            // This and the empty check below throw inside the try, so the generic catch further
            // down prints them and fix returns normally with return code 40 or 41 set.
            if (null == line) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(40);
                }
                throw (new VPMDataCheckerException("DC_ERR_JAVA_SR_ORPHAN_V1: fix: error=null"));
            }

            if (true == line.hashError.isEmpty()) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(41);
                }
                throw (new VPMDataCheckerException(
                        "DC_ERR_JAVA_SR_ORPHAN_V1: fix: error is empty"));

            }

            final Hashtable ht = line.hashError;
            if (_bODT) {
                final String adl_odt_uuid = Sys.getEnvEx("ADL_ODT_UUID");

                // The path id stored in the error by writeError is used to look up the owner's
                // external id.
                final String path_id = (String) ht.get("pathID");
                final String mql = "print path " + path_id + " select owner.attribute[PLMEntity.PLM_ExternalID].value dump;";

                mqlCommand = new MQLCommand();
                mqlCommand.open(context);

                // A failed query or any error text sets return code 42 and throws, so the repair
                // command is never run.
                if (!mqlCommand.executeCommand(context, mql)
                        || !(mqlCommand.getError().length() == 0)) {
                    if (0 == VPMDataChecker.getGlobalRc()) {
                        VPMDataChecker.setGlobalRc(42);
                    }
                    System.err.println(mql + " has FAILED");
                    System.err.println(mqlCommand.getError().trim());
                    throw new Exception("/!\\ ODT : Can not find the created path");
                } else {
                    final String strOutput = mqlCommand.getResult();
                    // Only a substring test: the output passes if it contains the uuid anywhere.
                    // On a mismatch the path is skipped without changing the return code, and the
                    // end trace below is not printed.
                    if (!strOutput.contains(adl_odt_uuid)) {
                        System.err.println("/!\\ WARNING ODT : path owner found doesn't correspond to adl_odt_uuid : " + adl_odt_uuid);
                        // The finally block closes the query command.
                        return;
                    }
                }
                // Closed here and set to null so that the finally block does not close it a second
                // time.
                mqlCommand.close(context);
                mqlCommand = null;
            } else if (!isFixConfirmed(context)) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(43);
                }
                throw new Exception("\n\n##################################################################################\n"
                        + "#/!\\ WARNING : Read carefully the documentation before trying to run this rule !#\n"
                        + "##################################################################################\n ");
            }

            if ((true == VPMDataChecker.getVerboseMode())
                    && (VPMDataChecker.getTraceLevel() >= 2)) {
                for (final Object o : ht.entrySet()) {
                        final Map.Entry entry = (Map.Entry) o;
                        final String sKey = (String) entry.getKey();
                        final String sValue = (String) entry.getValue();
                        System.out.println("fix: HASH: <key=>" + sKey + "<><Value=>" + sValue + "<>");

                }
            }

            final String mqlCmd = (String)ht.get("MqlCmd");

            
            // Errors written without a command cannot be repaired; return code 44.
            if (mqlCmd == null || mqlCmd.isEmpty())
            {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(44);
                }
             	throw (new Exception("DC_ERR_JAVA_SR_ORPHAN_V1: fix: MqlCmd is empty"));
            }
           
            updateCommand = new MQLCommand();
            updateCommand.open(context);

            // A false result or non-empty error text counts as failure; it sets return code 45 and
            // is printed but not thrown.
            if (!updateCommand.executeCommand(context, mqlCmd)
                    || !(updateCommand.getError().length() == 0)) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(45);
                }
                System.err.println(mqlCmd + " has FAILED");
                System.err.println(updateCommand.getError().trim());
            }
            
        } catch (MatrixException e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(46);
            }
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mqlCommand != null) {
                    mqlCommand.close(context);
                }
                if (updateCommand != null) {
                    updateCommand.close(context);
                }
            } catch (MatrixException e) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(46);
                }
                e.printStackTrace();
            }
        }
        
        // Printed after a failed repair too, since failures are caught above.
        if ((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() >= 2)) {
        	final Date endTime = new Date();
            System.out.println(fmt.format(endTime) +" : DC_ERR_JAVA_SR_ORPHAN_V1 fix ends");
        }
    }

    /**
     * startGroup called before treating the bus of any instances of the type
     * concerned for the rule.
     */
    @Override
    public void startGroup(Context context, DCGroup nextgroup) {
        if (((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() >= 2))) {
            System.out
                    .println("DC_ERR_JAVA_SR_ORPHAN_V1: startGroup  entry: group name=>"
                             + nextgroup.getName());
            System.err.flush();
        }

        try {
            // Failure to start the write transaction sets return code 50; the group is still
            // processed.
            startWriteTransaction(context);
        } catch (VPMDataCheckerException e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(50);
            }
            e.printStackTrace(System.err);
        }
    }

    /**
     * endGroup called after treating the bus of any instances of the type
     * concerned for the rule (commits the transaction).
     */
    public void endGroup(Context context, DCGroup nextgroup) {
        if (((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() >= 2))) {
            System.err
                    .println("DC_ERR_JAVA_SR_ORPHAN_V1: endGroup  entry "
                             + nextgroup.getName());
            System.err.flush();
        }

        try {
            // Commits the changes made by the fixes of this group; a failure sets return code 60.
            context.commitWithCheck();
            if (((true == VPMDataChecker.getVerboseMode())
                    && (VPMDataChecker.getTraceLevel() > 1))) {
                System.err
                        .println("endGroup: context.commitWithCheck(): transaction commited.");
                System.err
                        .println("number of errors : " + getNumberOfErrorFound());
                System.err.flush();
            }
        } catch (MatrixException e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(60);
            }
            e.printStackTrace(System.err);
        }
    }
    
    
    /**
     * Case-sensitive match against "Yes"; calling equals on the literal gives false, not an
     * exception, when the value is null.
     */
    public boolean isFixConfirmed(Context context) throws MatrixException {
		return "Yes".equals(Environment.getValue(context, "UnifiedTypingConfirmRepairSR"));
	    }

}
