/*
 * Parses a link into a file name and a target by splitting at the last '|'. Both parts are
 * trimmed, and a null link gives an empty file name.
 */
package app.annotate;

/**
 * The link of a hyperlink annotation: "file" or "file|target", target defaulting to "_blank".
 */
public class HyperLink {

    private final String fileName;
    private final String target;

    public HyperLink(String link, String logName) {
        String s = link == null ? "" : link.trim();
        // "a|b|_self" gives file "a|b" and target "_self"; "doc|" gives file "doc" and target
        // "_blank".
        int p = s.lastIndexOf('|');
        if (p >= 0) {
            fileName = s.substring(0, p).trim();
            String t = s.substring(p + 1).trim();
            target = t.length() > 0 ? t : "_blank";
        } else {
            fileName = s;
            target = "_blank";
        }
    }

    public String getFileName() {
        return fileName;
    }

    public String getLinkTarget() {
        return target;
    }
}
