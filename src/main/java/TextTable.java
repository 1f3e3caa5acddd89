/*
 * Reads a UTF-8 resource character by character into lines and maps the number before each line's
 * first space to the trimmed text after it, for lookup by id.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/** The texts of one language, read from a resource of "id text" lines. */
public class TextTable {
    Hashtable strings = new Hashtable();

    public TextTable(String resource) throws IOException {
        InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(resource), "UTF-8");
        String line = "";
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c != '\n') {
                line += (char) c;
            } else {
                add(line);
                line = "";
            }
        }
        // The final line has no newline after it, so it is stored here.
        add(line);
        in.close();
    }

    void add(String line) {
        int space = line.indexOf(' ');
        // Lines without a space, or starting with one, are dropped.
        if (space > 0) strings.put(new Integer(Integer.parseInt(line.substring(0, space))), line.substring(space + 1).trim());
    }

    public String getText(int id) { return (String) strings.get(new Integer(id)); }
    public String getString(int id) { return getText(id); }
    public String text(int id) { return getText(id); }
}
