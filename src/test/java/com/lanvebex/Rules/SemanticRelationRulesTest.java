/*
 * Drives the two rules through VPMDataChecker.run against a fresh in-memory H2 database for each
 * test, then checks the errors the writer kept, the SROrphan report file, the global return code
 * and the rows the fixes leave. setUp points PLM_DB_URL at the new database, so the rules, the
 * Context and the sql and query helpers all reach the same data through that one property.
 * VPMDataChecker keeps its return code and parameters in static fields, so setUp resets them
 * before every test.
 */
package com.lanvebex.Rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.matrixone.vplm.dataChecker.DCError;
import com.matrixone.vplm.dataChecker.DCGroup;
import com.matrixone.vplm.dataChecker.DCWriter;
import com.matrixone.vplm.dataChecker.IDCRule2;
import com.matrixone.vplm.dataChecker.VPMDataChecker;
import com.matrixone.vplm.dataChecker.VPMDataCheckerException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import matrix.db.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two rules the way the host joins them, on an in-memory database made from
 * stubs/schema.sql.
 */
public class SemanticRelationRulesTest {

    /**
     * Gives each test its own database name: with DB_CLOSE_DELAY=-1 an H2 in-memory database lives
     * until the JVM ends, so reusing a name would carry rows over from an earlier test.
     */
    private static int databases = 0;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() throws Exception {
        final String url = "jdbc:h2:mem:plm" + (++databases) + ";DB_CLOSE_DELAY=-1";
        // Must be set before the Context and the schema script, because the sql and query helpers
        // and Environment.getValue all read this property.
        System.setProperty("PLM_DB_URL", url);
        // Cleared so that a confirmation set by an earlier test cannot leak;
        // orphanFixDeletesThePathOnlyWhenConfirmed expects nothing to be deleted until it sets
        // this itself.
        System.clearProperty("UnifiedTypingConfirmRepairSR");
        // globalRc is static, so a code left by an earlier test would otherwise reach this test's
        // assertions.
        VPMDataChecker.setGlobalRc(0);
        // The orphan tests look for the SROrphan report in the folder of this file.
        VPMDataChecker.getHashtabParameters().put("-outputfile", folder.getRoot() + File.separator + "report.xml");
        context = new Context(url);
        // RUNSCRIPT resolves a relative path against the working directory, so the tests must run
        // from the project root.
        sql("RUNSCRIPT FROM 'stubs/schema.sql'");
        // B1 is the only existing object; a path element pointing at any other physical id, such
        // as GONE, has no bus row and makes its path an orphan.
        sql("INSERT INTO bus VALUES ('B1', 'Part')");
    }

    @Test
    public void srv2CheckReportsOnlySyncSpecsWithOldNames() throws Exception {
        // P1 has old names and SRonAttribute, P2 has new names, and P3 has old names without the
        // interface; only P1 is expected, so a path needs both conditions to be reported.
        syncSpecPath("P1", "V_user V_version", true);
        syncSpecPath("P2", "owner", true);
        syncSpecPath("P3", "V_user", false);
        final DC_ERR_JAVA_SRV2_UPDATE rule = new DC_ERR_JAVA_SRV2_UPDATE();
        final List<DCError> errors = run(rule, false);
        assertEquals(1, errors.size());
        assertEquals("P1", errors.get(0).PLMID);
        // The expected renaming works word by word: V_user becomes owner and V_version becomes
        // majorrevision here, and V_maturity and V_project become current and project in the fix
        // test below.
        assertEquals("V_user V_version", errors.get(0).hashError.get("OldAtt"));
        assertEquals("owner majorrevision", errors.get(0).hashError.get("NewAtt"));
        assertEquals(1, rule.getNumberOfErrorFound());
    }

    @Test
    public void srv2FixWritesTheNewSyncSpec() throws Exception {
        syncSpecPath("P1", "V_maturity V_project", true);
        run(new DC_ERR_JAVA_SRV2_UPDATE(), true);
        assertEquals(0, VPMDataChecker.getGlobalRc());
        assertEquals(List.of("current project"), query("SELECT val FROM attribute WHERE objectid = 'P1'"));
    }

    @Test
    public void orphanCheckReportsOnlyTheOrphan() throws Exception {
        orphanAndSoundPaths();
        final List<DCError> errors = run(new DC_ERR_JAVA_SR_ORPHAN_V1(), false);
        // P1's two elements both point at B1, so only P2 has an element without a bus row.
        assertEquals(1, errors.size());
        final Hashtable values = errors.get(0).hashError;
        assertEquals("P2", values.get("pathID"));
        assertEquals("PH2", values.get("physID"));
        // One TypeElemN value for each element, numbered by its elemnum, so a two-element path
        // gives TypeElem0 and TypeElem1.
        assertEquals("Part", values.get("TypeElem0"));
        assertEquals("Doc", values.get("TypeElem1"));
        assertEquals("delete path P2;", values.get("MqlCmd"));
        // One run is expected to give exactly one SROrphan file, with one line for each element of
        // each orphan path in the tab-separated format that NTMigManager writes: path id, path
        // physical id, element number, type.
        final File[] reports = folder.getRoot().listFiles((dir, name) -> name.startsWith("SROrphan"));
        assertEquals(1, reports.length);
        assertEquals(List.of("P2\tPH2\t0\tPart", "P2\tPH2\t1\tDoc"), Files.readAllLines(reports[0].toPath()));
    }

    @Test
    public void orphanFixDeletesThePathOnlyWhenConfirmed() throws Exception {
        orphanAndSoundPaths();
        run(new DC_ERR_JAVA_SR_ORPHAN_V1(), true);
        // Without the UnifiedTypingConfirmRepairSR property, the fix is expected to leave every
        // path in place and set 43.
        assertEquals(43, VPMDataChecker.getGlobalRc());
        assertEquals(List.of("P1", "P2"), query("SELECT id FROM path ORDER BY id"));

        // The first run left 43 in the static code, so the code is reset before the confirmed run.
        VPMDataChecker.setGlobalRc(0);
        System.setProperty("UnifiedTypingConfirmRepairSR", "Yes");
        run(new DC_ERR_JAVA_SR_ORPHAN_V1(), true);
        assertEquals(0, VPMDataChecker.getGlobalRc());
        assertEquals(List.of("P1"), query("SELECT id FROM path ORDER BY id"));
        // Deleting P2 also removes its path_element rows, leaving only P1's two.
        assertEquals(List.of("P1", "P1"), query("SELECT pathid FROM path_element"));
    }

    @Test
    public void srv2FixErrorsSetTheirCodes() throws Exception {
        final DC_ERR_JAVA_SRV2_UPDATE rule = new DC_ERR_JAVA_SRV2_UPDATE();
        // A null error is expected to throw and to set 40.
        assertThrows(VPMDataCheckerException.class, () -> rule.fix(context, null));
        assertEquals(40, VPMDataChecker.getGlobalRc());
        final Hashtable values = new Hashtable();
        values.put("NewAtt", "owner");
        // A PLMID with no matching path is expected to give 41.
        assertEquals(41, fix(rule, new DCError("NOPE", values)));
    }

    @Test
    public void orphanFixErrorsSetTheirCodes() throws Exception {
        System.setProperty("UnifiedTypingConfirmRepairSR", "Yes");
        final DC_ERR_JAVA_SR_ORPHAN_V1 rule = new DC_ERR_JAVA_SR_ORPHAN_V1();
        // Unlike the SRV2 rule, a null error here is expected to set 40 without throwing, since
        // fix would pass any exception on.
        assertEquals(40, fix(rule, null));
        final Hashtable values = new Hashtable();
        values.put("pathID", "NOPE");
        // pathID without MqlCmd gives 44; adding an MqlCmd for a path that does not exist gives
        // 45.
        assertEquals(44, fix(rule, new DCError("NOPE", values)));
        values.put("MqlCmd", "delete path NOPE;");
        assertEquals(45, fix(rule, new DCError("NOPE", values)));
    }

    @Test
    public void orphanCheckNeedsAFolderInTheOutputFile() throws Exception {
        // A bare file name with no folder is expected to make the check set 20 instead of
        // throwing, while the writer gets its own temporary file so that it opens normally.
        VPMDataChecker.getHashtabParameters().put("-outputfile", "report.xml");
        VPMDataChecker.run(new DC_ERR_JAVA_SR_ORPHAN_V1(), context,
                new DCWriter(folder.newFile().getPath()), false);
        assertEquals(20, VPMDataChecker.getGlobalRc());
    }

    private void syncSpecPath(String id, String syncSpec, boolean onAttribute) throws SQLException {
        sql("INSERT INTO path VALUES ('" + id + "', 'PH" + id + "', 'SemanticRelation', 'vplm', 'B1')");
        sql("INSERT INTO attribute VALUES ('" + id + "', 'SyncSpec', '" + syncSpec + "')");
        if (onAttribute) {
            // Only paths given this interface row can be reported by the SRV2 check, as the P1 and
            // P3 case above shows.
            sql("INSERT INTO interface VALUES ('" + id + "', 'SRonAttribute')");
        }
    }

    /** P1 points at B1 only; P2 points at B1 and at GONE, an object that does not exist. */
    private void orphanAndSoundPaths() throws SQLException {
        sql("INSERT INTO path VALUES ('P1', 'PH1', 'SemanticRelation', 'vplm', 'B1'),"
                + " ('P2', 'PH2', 'SemanticRelation', 'vplm', 'B1')");
        sql("INSERT INTO path_element VALUES ('P1', 0, 'Part', 'B1'), ('P1', 1, 'Part', 'B1'),"
                + " ('P2', 0, 'Part', 'B1'), ('P2', 1, 'Doc', 'GONE')");
    }

    /**
     * Reads the errors back from the groups the writer kept instead of parsing report.xml; run has
     * already closed the writer, but getGroups still returns those groups.
     */
    private List<DCError> run(IDCRule2 rule, boolean fix) throws Exception {
        final DCWriter writer = new DCWriter((String) VPMDataChecker.getHashtabParameters().get("-outputfile"));
        VPMDataChecker.run(rule, context, writer, fix);
        final List<DCError> errors = new ArrayList<>();
        for (final DCGroup group : writer.getGroups()) {
            errors.addAll(group.getErrors());
        }
        return errors;
    }

    /**
     * The code is reset first, so the returned value comes from this one fix call alone; any
     * exception from fix reaches the caller.
     */
    private int fix(IDCRule2 rule, DCError error) throws Exception {
        VPMDataChecker.setGlobalRc(0);
        rule.fix(context, error);
        return VPMDataChecker.getGlobalRc();
    }

    /**
     * Opens a new connection for each statement; this works because the in-memory database
     * outlives its connections under DB_CLOSE_DELAY=-1, and autocommit makes each row visible to
     * the rules' own connections.
     */
    private static void sql(String statement) throws SQLException {
        try (Connection connection = DriverManager.getConnection(System.getProperty("PLM_DB_URL"));
                Statement sql = connection.createStatement()) {
            sql.execute(statement);
        }
    }

    /**
     * Collects the first column of each row, in the order the SELECT returns them.
     */
    private static List<String> query(String select) throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(System.getProperty("PLM_DB_URL"));
                Statement sql = connection.createStatement();
                ResultSet resultSet = sql.executeQuery(select)) {
            while (resultSet.next()) {
                rows.add(resultSet.getString(1));
            }
        }
        return rows;
    }
}
