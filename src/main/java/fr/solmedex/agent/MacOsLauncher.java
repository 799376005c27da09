/*
 * Registers a macOS open-URI handler that, for each URL the desktop delivers, stops other running
 * instances of the agent and relaunches the application with the URL as its argument. main only
 * installs the handler, and the work runs later on each URI event. stopRunningProcess lists
 * processes with ps, using isLong to skip lines without a numeric PID, and kills matching ones
 * before the relaunch.
 */
package fr.solmedex.agent;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class MacOsLauncher {

    private static final String DEVBOX_SANTE_URL_REGEXP = "^dbx://.*";

    public static void main(String... args) {
        System.out.println("### Welcome to url handler launcher");

        if (Desktop.isDesktopSupported()) {
            // Nothing is registered when the desktop API is unsupported.
            Desktop.getDesktop().setOpenURIHandler((e) -> {
                System.out.println("### Received URL from macOS handler: " + e.getURI().toString().substring(0,6) + "...");

                if (args != null) {
                    String url = e.getURI().toString();
                    // Find the first argument that is not a dbx:// URL
                    String path = args.length > 0 ? Stream.of(args)
                            .filter((s) -> !s.matches(DEVBOX_SANTE_URL_REGEXP))
                            .findFirst().orElse("") : "";

                    System.out.println("### args = " + String.join(", ", args));
                    try {
                        // Stop other running instances
                        stopRunningProcess();

                        // Redemarrage de l'application
                        System.out.println("### Launch: " + "open " + path + " --args " + url.substring(0, 6) + "...");
                        // The URL follows --args so the relaunched instance receives it; the
                        // result of waitFor is ignored, so "Launch: OK" prints after exit or after
                        // 40 seconds.
                        Process process = new ProcessBuilder("open", path, "--args", url).start();
                        process.waitFor(40, TimeUnit.SECONDS);
                        System.out.println("### Launch: OK");
                    } catch (IOException | InterruptedException ex) {
                        // The handler lambda cannot throw checked exceptions, so they are wrapped.
                        throw new RuntimeException(ex);
                    }
                } else {
                    System.out.println("### arguments invalides");
                }
            });
        }
    }

    private static void stopRunningProcess() {
        try {
            // Entries are lowercase because they are matched against the lowercased command.
            List<String> processNames = List.of("devbox-sante-agent", "devbox-sante-jagent", "solmedex-jagent", "devbox sante - jagent", "devbox santé - jagent");
            long currentPid = ProcessHandle.current().pid();
            System.out.println("### PID actuel : " + currentPid);

            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
            System.out.println("### OS: " + os);

            // Stop other processes of the same application
            Process process = new ProcessBuilder("ps", "-eo", "pid,comm").start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Skips blank lines and the ps header.
                    if (line.trim().isEmpty() || line.startsWith("PID")) continue;

                    // Format de sortie de "ps -eo pid,comm" : "PID Nom"
                    String[] tokens = line.trim().split("\\s+", 2);
                    // The limit of two tokens keeps names with spaces whole, e.g. "123 devbox
                    // sante - jagent" gives ["123", "devbox sante - jagent"].
                    if (tokens.length < 2 || !isLong(tokens[0])) continue;

                    long pid = Long.parseLong(tokens[0]);
                    String command = tokens[1];

                    for (String targetName : processNames) {
                        // The current PID is excluded so the launcher never kills itself.
                        if (command.toLowerCase().contains(targetName) && pid != currentPid) {
                            System.out.println("### Arrêt d'une autre instance (PID: " + pid + ") " + command);
                            new ProcessBuilder("kill", "-9", String.valueOf(pid)).start();
                        }
                    }
                }
            }

            process.waitFor(5, TimeUnit.SECONDS);
            // Gives killed processes a second to exit before the relaunch.
            Thread.sleep(1000);
            System.out.println("### Fin arret des autres instances");
        } catch (IOException | InterruptedException e) {
            // Failures are only logged, so the relaunch still proceeds.
            System.out.println("### Tentative d'arret de Devbox: " + e.getMessage());
        }
    }

    /**
     * Negative numbers count, e.g. "-5" is true and "12a" is false.
     */
    public static boolean isLong(String s) {
        if (s == null) return false;
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
