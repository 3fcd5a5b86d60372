package com.lanvebex.Rules;

import com.matrixone.vplm.dataChecker.DCError;
import com.matrixone.vplm.dataChecker.DCGroup;
import com.matrixone.vplm.dataChecker.DCRule;
import com.matrixone.vplm.dataChecker.IDCRule2;
import com.matrixone.vplm.dataChecker.IDCWriter;
import com.matrixone.vplm.dataChecker.VPMDataChecker;
import com.matrixone.vplm.dataChecker.VPMDataCheckerException;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Data checker rule for SemanticRelation paths whose SyncSpec attribute still uses old attribute
 * names; check reports each such path with the old and new SyncSpec, and fix writes the new value
 * back.
 */
public class DC_ERR_JAVA_SRV2_UPDATE extends DCRule implements IDCRule2 {

    /**
     * Attribute name passed to "mod path" in fix; attSel is the select form of the same attribute
     * used by the query.
     */
    private static final String SyncSpec = "SyncSpec";
    private static final String attSel = "attribute[SyncSpec]";
    /**
     * True while a group is open in the writer output; check and writeError open and close it in
     * pairs.
     */
    private boolean isGroupStarted = false;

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

    private void setStartGroup() {
        isGroupStarted = true;
    }

    private boolean isGroupStarted() {
        return isGroupStarted;
    }

    private void setEndGroup() {
        isGroupStarted = false;
    }

    /* (non-Javadoc)
     * @see com.matrixone.vplm.dataChecker.DCRule#close(matrix.db.Context)
     */
    public void close(Context context) {
        try {
            // A transaction type of 2 is left uncommitted here; any other type is committed before
            // the rule is released.
            final int transactionType = context.getTransactionType();
            // commit unless the transaction type is 2
            if (2 != transactionType) {
                context.commitWithCheck();
            }
        } catch (MatrixException e) {
            // Only the first failure sets the global return code, so an earlier code is never
            // overwritten.
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(10);
            }
            e.printStackTrace(System.err);
        }
    }

    /**
     * for each error found :
     * <OL>
     * <li> we report the error by writing a Group statement if necessary,
     * then an error statement
     * </li>
     * <li>we compute the SyncSpec value with the old attribute names mapped to the new ones</li>
     * </OL>
     */
    /* (non-Javadoc)
     * @see com.matrixone.vplm.dataChecker.DCRule#check(matrix.db.Context, com.matrixone.vplm.dataChecker.IDCWriter)
     */
    public void check(Context context, IDCWriter writer)
            throws VPMDataCheckerException {
        if ((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() > 1)) {
            System.out
                    .println("DC_ERR_JAVA_SRV2_UPDATE: check entry");
        }
        
        
        PathQueryIterator it = null;
        try {

            StringList slSelects;

            
            System.out.println("NoBasics mapping migration for SemanticRelations not yet done");
            // The two arrays are parallel: entry i of the old names maps to entry i of the new
            // names.
            String oldNamesNoBasics[] = {"V_user", "V_organization", "V_project",  "C_created",  "C_modified", "LOCKSTATUS", "LOCKUSER", "PHYSICALID", "LOGICALID", "CESTAMP", "V_maturity", "V_version" };
            String NewNamesNoBasics[] = {"owner",  "organization", "project",   "originated", "modified", "reserved",  "reservedby", "physicalid", "logicalid", "cestamp", "current",    "majorrevision"};     

            // The read runs inside a transaction opened here and closed by resume in the finally
            // block, after the iterator is closed.
            context.start(false);
            slSelects = new StringList();
            slSelects.add("id");
            slSelects.add(attSel);

            //rechercher les objets relationnels avec un attribut SyncSpec non vide
            PathQuery query1 = new PathQuery();
            query1.setPathType("SemanticRelation");
            query1.setVaultPattern("vplm");
            // Only paths carrying the SRonAttribute interface with a non-empty SyncSpec are
            // returned, so sOldAtt is expected to be non-null.
            query1.setWhereExpression("interface[SRonAttribute]==TRUE AND attribute[SyncSpec] != '' ");

            // Results are fetched in pages of 6000 paths.
            it = query1.getIterator(context, slSelects, (short) 6000, new StringList());
            // loop on the result list
            while (it.hasNext()) {

                final PathWithSelect obj = (PathWithSelect) it.next();
                final String sPlmId = obj.getSelectData("id");
                final String sOldAtt = obj .getSelectData(attSel);
                String sNewAtt = sOldAtt;
                boolean bUpdateNeeded = false;
                
                for (int i = 0; i < oldNamesNoBasics.length; i++) {
                    // The match is a plain substring test, so a name that appears inside a longer
                    // token is replaced as well; later names are applied to the text already
                    // changed by earlier ones.
                    if (sOldAtt.contains( oldNamesNoBasics[i]))
                    {
                        bUpdateNeeded = true;
                        sNewAtt = sNewAtt.replace(oldNamesNoBasics[i], NewNamesNoBasics[i]);
                        // Mapping needed
                    }
                    
                } 
                if (bUpdateNeeded)
                    writeError(context, writer, sPlmId, sOldAtt, sNewAtt);

                
                // Each reported path is closed in its own group, so a group never spans two paths
                // here.
                if (isGroupStarted()) {
                    setEndGroup();
                    writer.writeGroupEnd();
                }

            }

        } catch (Exception e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(12);
            }
            e.printStackTrace();
        } finally {
            if (it != null) {
                it.close();
                it = null;
            }
            try {
                context.resume();
            } catch (MatrixException e) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(12);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * we write the error
     * @param context
     * @param writer The Writer File to write against
     * @param sPlmId the id of the path identified to be updated
     * @param sAttOld the current SyncSpec value
     * @param sAttNew the SyncSpec value to set
     * @throws VPMDataCheckerException
     */
    protected void writeError(Context context, IDCWriter writer, String sPlmId,
            String sAttOld, String sAttNew )
            throws VPMDataCheckerException {

        //an instance of DCWriter has been passed to the job
        if (null == writer) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(10);
            }
            throw (new VPMDataCheckerException("no file opened for writing"));
        }

        try {

            oneMoreErrorFound();
            //if necessary, we have to start a group in the xml file
            if (!isGroupStarted()) {
                setStartGroup();
                writer.writeGroupStart(getErrorName());
            }

            // Error fields: OldAtt is the current SyncSpec and NewAtt is the value fix will write.
            Map hashSyncSpec = new Hashtable();
            hashSyncSpec.put("OldAtt", sAttOld);
            hashSyncSpec.put("NewAtt", sAttNew);

            writer.writeError(_errorName, sPlmId, _typeName, hashSyncSpec);

            // Every 1000 errors the open group is closed so that a new one starts with the next
            // error. The count is raised above, before the group and 1000 tests.
            if (0 == (getNumberOfErrorFound() % 1000)) {
                if (isGroupStarted()) {
                    setEndGroup();
                    writer.writeGroupEnd();
                }
            }
        } catch (VPMDataCheckerException ex) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(11);
            }
            ex.printStackTrace(System.err);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * startGroup called before treating the instances concerned by the rule:
     * starts a write transaction.
     */
    /* (non-Javadoc)
     * @see com.matrixone.vplm.dataChecker.DCRule#startGroup(matrix.db.Context, com.matrixone.vplm.dataChecker.DCGroup)
     */
    @Override
    public void startGroup(Context context, DCGroup nextgroup) {

        if (((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() > 1))) {
            System.out
                    .println("DC_ERR_JAVA_SRV2_UPDATE: startGroup  entry: group name=>" + nextgroup.getName());
            System.err.flush();
        }
        try {
            // Opens the write transaction that endGroup commits.
            startWriteTransaction(context);
        } catch (VPMDataCheckerException e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(20);
            }
            e.printStackTrace(System.err);
        }
    }

    /**
     * commit the connection
     */
    /* (non-Javadoc)
     * @see com.matrixone.vplm.dataChecker.DCRule#endGroup(matrix.db.Context, com.matrixone.vplm.dataChecker.DCGroup)
     */
    public void endGroup(Context context, DCGroup nextgroup) {
        if (((true == VPMDataChecker.getVerboseMode())
                && (VPMDataChecker.getTraceLevel() > 1))) {
            System.err
                    .println("DC_ERR_JAVA_SRV2_UPDATE: endGroup  entry " + nextgroup.getName());
            System.err.flush();
        }

        try {
            // Commits whatever the fixes of this group changed.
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
                VPMDataChecker.setGlobalRc(30);
            }
            e.printStackTrace(System.err);
        }
    }

    /**
     * updates the SyncSpec attribute of the path with the NewAtt value of the error
     */
    public void fix(Context context, DCError line)
            throws VPMDataCheckerException {

        MQLCommand updateCommand = null;
        try {
            //we control we have a valid context and a valid argument
            if (null == line) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(40);
                }
                throw (new VPMDataCheckerException("DC_ERR_JAVA_SRV2_UPDATE: fix: error=null"));
            }

            // An empty error entry is skipped without changing the return code.
            if (true == line.hashError.isEmpty()) {
                System.err
                        .println("DC_ERR_JAVA_SRV2_UPDATE: fix: error is empty.");
                System.err.flush();
                return;
            }

            final Hashtable ht = line.hashError;
            if ((true == VPMDataChecker.getVerboseMode())
                    && (VPMDataChecker.getTraceLevel() > 1)) {

                for (Iterator it = ht.entrySet().iterator(); it.hasNext();) {

                    Map.Entry entry = (Map.Entry) it.next();
                    final String sKey = (String) entry.getKey();
                    final String sValue = (String) entry.getValue();
                    System.out.println("fix: HASH: <key=>" + sKey
                            + "<><Value=>" + sValue + "<>");
                }
            }

            String updateExpression = "";
            updateCommand = new MQLCommand();
            // The command is opened before the id checks; the finally block closes it on every
            // exit, the early return below included.
            updateCommand.open(context);

            final String sPlmId = line.PLMID;
            final String sAttNew = (String) ht.get("NewAtt");

            // A path with no id or no new value is left unchanged.
            if (sPlmId == null || sPlmId.isEmpty() || sAttNew == null || sAttNew.isEmpty()) {
                return;
            }
        	final String[] oArgument = new String[3];
        	oArgument[0] = sPlmId;
        	oArgument[1] = SyncSpec;
        	oArgument[2] = sAttNew;
        	// The values are bound as $1..$3 rather than spliced into the command, so quotes or
        	// spaces in the new SyncSpec stay within one argument.
        	updateExpression = "mod path $1 $2 $3";

            // Failure is either a false return or a non-empty error text; both set code 41 and the
            // path keeps its old value.
            if (!updateCommand.executeCommand(context,  updateExpression, oArgument)
                    || updateCommand.getError().length() != 0) {
                if (0 == VPMDataChecker.getGlobalRc()) {
                    VPMDataChecker.setGlobalRc(41);
                }
                System.err.println("mod path " + sPlmId + " has FAILED with " + sAttNew); 
                System.err.println(updateCommand.getError().trim());
            }
        } catch (MatrixException e) {
            if (0 == VPMDataChecker.getGlobalRc()) {
                VPMDataChecker.setGlobalRc(42);
            }
            e.printStackTrace();
        } finally {
            if (updateCommand != null) {
                try {
                    updateCommand.close(context);
                } catch (MatrixException e) {
                    if (0 == VPMDataChecker.getGlobalRc()) {
                        VPMDataChecker.setGlobalRc(42);
                    }
                    e.printStackTrace();
                }
            }
        }
    }
}
