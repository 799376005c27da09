package fr.solmedex.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MacOsLauncherTest {

    @Test
    void isLongReadsOnlyNumbers() {
        assertTrue(MacOsLauncher.isLong("4242"));
        assertFalse(MacOsLauncher.isLong("PID"));
        assertFalse(MacOsLauncher.isLong(""));
        assertFalse(MacOsLauncher.isLong(null));
    }

    @Test
    void startStopsRunningAgentAndRelaunchesAppWithUrl(@TempDir Path dir) throws Exception {
        // Copying /bin/sleep under the agent's name gives a live process for the launcher to stop;
        // the finally block kills it if it is still alive.
        Path agent = Files.copy(Paths.get("/bin/sleep"), dir.resolve("solmedex-jagent"));
        Process running = new ProcessBuilder(agent.toString(), "60").start();
        Path args = dir.resolve("args");
        Path app = Files.writeString(dir.resolve("app"), "#!/bin/sh\necho \"$@\" > " + args + "\n");
        app.toFile().setExecutable(true);
        try {
            String out = start("dbx://old", app.toString());

            assertTrue(out.startsWith("### Welcome to url handler launcher"), out);
            assertTrue(out.contains("### Launch: OK"), out);
            assertTrue(running.waitFor(5, TimeUnit.SECONDS), "the running agent is stopped");
            assertEquals("dbx://open?id=7", awaitLine(args));
        } finally {
            running.destroyForcibly();
        }
    }

    @Test
    void startWithOnlyUrlArgumentsDoesNotCrash() throws Exception {
        // With no app path, the launcher must still exit 0, and its report shows an empty slot
        // before --args.
        assertTrue(start("dbx://old").contains("### Launch: open  --args dbx://..."));
    }

    private static String start(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("stubs/start"));
        command.addAll(List.of(args));
        Process launcher = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the stream ends the launcher's input, which the Desktop stub reads until end of
        // input, so the launcher can finish.
        try (OutputStream in = launcher.getOutputStream()) {
            in.write("dbx://open?id=7\n".getBytes(StandardCharsets.UTF_8));
        }
        // Output is read fully before waitFor, so a full pipe cannot stall the child.
        String out = new String(launcher.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, launcher.waitFor(), out);
        return out;
    }

    private static String awaitLine(Path file) throws IOException, InterruptedException {
        // Waits at most 50 × 100 ms = 5 s for a non-empty file, then reads it regardless; trim
        // drops the newline that echo writes.
        for (int i = 0; i < 50 && (!Files.exists(file) || Files.size(file) == 0); i++) {
            Thread.sleep(100);
        }
        return Files.readString(file).trim();
    }
}
