/*
 * Runs as root: each test lays out a Linux installation of build 42 and deletes what it made.
 */
package neo.appliance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test works on fixed system paths instead of a temporary directory, so the state left by one
 * test can affect the next.
 */
class ApplianceSoftwareUpdateTest {
    private static final Path DATA = Path.of("/var/lib/nilo-appliance"), ROOT = Path.of("/usr/lib/nilo-appliance");
    private static final Path REQUEST = DATA.resolve("take-release"), RECEIPT = Path.of("/var/lib/nilo-appliance-updates/receipt");
    /**
     * Used as a stack: push adds at the head and iteration starts there, so teardown deletes paths
     * newest first, files before the directories that hold them.
     */
    private final ArrayDeque<Path> made = new ArrayDeque<>();

    @BeforeEach
    void install() throws IOException {
        write(ROOT.resolve("update-signing-key.pem"), "key");
        write(ROOT.resolve("update-installation"), "42 nilo-appliance\n");
        make(DATA);
        make(RECEIPT.getParent());
        // Pushed last, so the request and receipt are deleted before their directories, whether or
        // not a test created them.
        made.push(REQUEST);
        made.push(RECEIPT);
    }

    @AfterEach
    void remove() throws IOException {
        // deleteIfExists on a directory that still holds entries would throw, which is why the
        // newest-first order matters.
        for (var path : made) {
            Files.deleteIfExists(path);
        }
    }

    /**
     * Creates missing ancestors first by recursion, recording each new directory after its parent;
     * directories that already existed are never recorded and so are kept.
     */
    private void make(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            make(directory.getParent());
            made.push(Files.createDirectory(directory));
        }
    }

    private void write(Path file, String text) throws IOException {
        make(file.getParent());
        // Only a file this call creates is recorded, so a file that already existed is overwritten
        // but not deleted at teardown.
        if (!Files.exists(file)) {
            made.push(file);
        }
        Files.writeString(file, text);
    }

    private static ApplianceSoftwareUpdate update() throws IOException {
        return ApplianceSoftwareUpdate.packaged(DATA, "1.2.3-42");
    }

    /**
     * Five space-separated fields: a random id, the build, 40 "a", 64 "b" and the expiry in epoch
     * seconds.
     */
    private static String command(long build, long expiry) {
        return UUID.randomUUID() + " " + build + " " + "a".repeat(40) + " " + "b".repeat(64) + " " + expiry;
    }

    @Test
    void packagedFindsInstallation() throws IOException {
        assertEquals("nilo-appliance", update().packageName());
    }

    @Test
    void packagedGivesNullForOtherDirectoryOrBuild() throws IOException {
        assertNull(ApplianceSoftwareUpdate.packaged(Path.of("/var/lib/other"), "1.2.3-42"));
        // Build suffix 41 differs from the installed build 42 written in install.
        assertNull(ApplianceSoftwareUpdate.packaged(DATA, "1.2.3-41"));
    }

    @Test
    void packagedNeedsKeyAndReadsMacRoot() throws IOException {
        var root = Path.of("/Library/Application Support/Nilo Appliance");
        var mac = Path.of("/var/db/nilo-appliance");
        write(root.resolve("update-installation"), "7 nilo-mac");
        // The installation file alone is not enough; the signing key must also exist.
        assertNull(ApplianceSoftwareUpdate.packaged(mac, "2.0.0-7"));
        write(root.resolve("update-signing-key.pem"), "key");
        assertEquals("nilo-mac", ApplianceSoftwareUpdate.packaged(mac, "2.0.0-7").packageName());
    }

    @Test
    void acceptWritesRequest() throws IOException {
        var command = command(43, 4102444800L);
        update().accept(command);
        assertEquals(command + "\n", Files.readString(REQUEST));
    }

    @Test
    void acceptRefusesMalformedAndSkipsStaleOrExpired() throws IOException {
        var update = update();
        // One trailing space makes the command malformed and throws, while the stale build 42 and
        // the expiry of now are skipped without error.
        var error = assertThrows(IOException.class, () -> update.accept(command(43, 4102444800L) + " "));
        assertEquals("Invalid Appliance release command", error.getMessage());
        update.accept(command(42, 4102444800L));
        update.accept(command(43, Instant.now().getEpochSecond()));
        assertFalse(Files.exists(REQUEST));
    }

    @Test
    void receiptReadsStage() throws IOException {
        var id = UUID.randomUUID();
        Files.writeString(RECEIPT, id + " started\n");
        assertEquals(new ApplianceSoftwareUpdate.Receipt(id, "started"), update().receipt());
    }

    @Test
    void receiptGivesNullForNoFileOrOtherStageAndThrowsOnMalformedId() throws IOException {
        var update = update();
        assertNull(update.receipt());
        // A stage other than the expected one yields null.
        Files.writeString(RECEIPT, UUID.randomUUID() + " done");
        assertNull(update.receipt());
        Files.writeString(RECEIPT, "not-a-uuid failed");
        assertThrows(IllegalArgumentException.class, update::receipt);
    }
}
