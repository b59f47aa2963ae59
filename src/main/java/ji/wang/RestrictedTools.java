package ji.wang;

/**
 * The toolbar actions (lower-case text values of the tool buttons) switched off for users whose
 * permission level lets them view but not change annotation files.
 */
public class RestrictedTools {

    private static final String[] NAMES = {"save", "burn", "restore"};

    private RestrictedTools() {
    }

    public static String[] getNames() {
        return NAMES.clone();
    }
}
