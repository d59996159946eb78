package javax.microedition.enhance;

import java.io.InputStream;

/**
 * Stand-in for the phone runtime's resource helper, which the host does not serve: al(path)
 * opens a resource on the class path, or gives null when there is none.
 */
public final class MIDPHelper {
    private MIDPHelper() {
    }

    public static InputStream al(String path) {
        return MIDPHelper.class.getResourceAsStream(path);
    }
}
