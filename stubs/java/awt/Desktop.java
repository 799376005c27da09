// Stand-in for macOS's java.awt.Desktop, patched into java.desktop by stubs/start: it hands each
// line read on standard input to the URL handler, as macOS does for each dbx:// URL opened.
package java.awt;

import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;

public class Desktop {

    private static final Desktop DESKTOP = new Desktop();

    public static boolean isDesktopSupported() {
        return true;
    }

    public static Desktop getDesktop() {
        return DESKTOP;
    }

    /**
     * The JDK only registers the handler; this blocks, calling it per standard-input line until
     * input ends.
     */
    public void setOpenURIHandler(OpenURIHandler handler) {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                handler.openURI(new OpenURIEvent(URI.create(line)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
