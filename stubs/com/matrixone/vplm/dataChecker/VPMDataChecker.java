package com.matrixone.vplm.dataChecker;

import java.util.Hashtable;

import matrix.db.Context;
import matrix.db.Environment;

/**
 * Stand-in for the data checker host program (not available): loads a rule and runs it against
 * the database that PLM_DB_URL names.
 * <pre>
 * -rule CLASS -outputfile FILE [-fix] [-verbose] [-trace N] [-type TYPE]
 * </pre>
 */
public class VPMDataChecker {

    private static final Hashtable hashtabParameters = new Hashtable();
    private static int globalRc = 0;

    /**
     * @return whether -verbose was given
     */
    public static boolean getVerboseMode() {
        return hashtabParameters.containsKey("-verbose");
    }

    /**
     * @return the -trace level, 0 when it was not given
     */
    public static int getTraceLevel() {
        return Integer.parseInt((String) hashtabParameters.getOrDefault("-trace", "0"));
    }

    /**
     * @return the code that the run exits with
     */
    public static int getGlobalRc() {
        return globalRc;
    }

    /**
     * @param rc the code that the run exits with
     */
    public static void setGlobalRc(int rc) {
        globalRc = rc;
    }

    /**
     * @return the command-line parameters, keyed "-outputfile" and so on
     */
    public static Hashtable getHashtabParameters() {
        return hashtabParameters;
    }

    /**
     * Runs the rule that -rule names and exits with the global return code.
     */
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            final boolean flag = "-fix".equals(args[i]) || "-verbose".equals(args[i]);
            hashtabParameters.put(args[i], flag ? "" : args[++i]);
        }
        final Context context = new Context(Environment.getValue(null, "PLM_DB_URL"));
        final IDCRule2 rule = (IDCRule2) Class.forName((String) hashtabParameters.get("-rule"))
                .getDeclaredConstructor().newInstance();
        final String outputFile = (String) hashtabParameters.get("-outputfile");
        final DCWriter writer = new DCWriter(outputFile);
        final int fixed = run(rule, context, writer, hashtabParameters.containsKey("-fix"));
        int reported = 0;
        for (final DCGroup group : writer.getGroups()) {
            reported += group.getErrors().size();
        }
        System.out.println(reported + " error(s) reported, " + fixed + " handed to fix, report in " + outputFile);
        System.exit(globalRc);
    }

    /**
     * Runs rule: init, check, then with fix startGroup, fix for each error and endGroup for each
     * group that writer kept, then close; at last closes writer.
     * @return how many errors fix was called for
     */
    public static int run(IDCRule2 rule, Context context, DCWriter writer, boolean fix)
            throws VPMDataCheckerException {
        rule.init(rule.getClass().getSimpleName(),
                (String) hashtabParameters.getOrDefault("-type", "SemanticRelation"), new Hashtable());
        rule.check(context, writer);
        int fixed = 0;
        if (fix) {
            for (final DCGroup group : writer.getGroups()) {
                rule.startGroup(context, group);
                for (final DCError error : group.getErrors()) {
                    rule.fix(context, error);
                    fixed++;
                }
                rule.endGroup(context, group);
            }
        }
        rule.close(context);
        writer.close();
        return fixed;
    }
}
