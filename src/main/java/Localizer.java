/*
 * Loads the key=value texts of the current locale from a UTF-8 resource into one shared table.
 * next steps through the five locale codes and reloads it, so getText answers from the last locale
 * loaded. Unknown keys give null.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/** The texts of one locale, read from its UTF-8 file of key=value lines ("\n" in a value is a line break). */
public final class Localizer {
    private static final String[] LOCALES = { "eng", "deu", "esp", "fra", "ita" };
    private static int index;
    private static Hashtable texts = new Hashtable();

    public Localizer() {
        load();
    }

    public static String getLocale() {
        return LOCALES[index];
    }

    public static String getText(String key) {
        return (String) texts.get(key);
    }

    // switches to the next locale, after the last back to the first
    static void next() {
        // With five codes, index 4 wraps to 0, so after the last locale comes the first again.
        index = (index + 1) % LOCALES.length;
        load();
    }

    private static void load() {
        // Cleared first so keys missing from the new file give null instead of the old locale's
        // text.
        texts.clear();
        try {
            Reader in = new InputStreamReader(
                    Localizer.class.getResourceAsStream("/" + getLocale() + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            for (int c = in.read(); c != -1; c = in.read()) {
                if (c != '\n') {
                    line.append((char) c);
                    continue;
                }
                int i = line.toString().indexOf('=');
                // Runs backwards and only right of the '=', so deleting an 'n' shifts only
                // characters already checked.
                for (int j = line.length() - 2; j > i; j--) {
                    if (line.charAt(j) == '\\' && line.charAt(j + 1) == 'n') {
                        line.setCharAt(j, '\n');
                        line.deleteCharAt(j + 1);
                    }
                }
                String entry = line.toString();
                // Lines with no '=' (i is -1) or one in front (i is 0) are skipped.
                if (i > 0)
                    texts.put(entry.substring(0, i), entry.substring(i + 1));
                line.setLength(0);
            }
            in.close();
        } catch (IOException e) {
        }
    }
}
