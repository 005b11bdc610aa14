/*
 * Detects a packaged Appliance installation, then filters release commands for it and reads back
 * the updater's receipt. packaged returns an instance only for one of two fixed data directories,
 * when the signing key and installation file exist and the running version's suffix equals the
 * installed build number; otherwise it returns null. accept writes a matching command to the
 * request file, and receipt parses the receipt file.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Packaged Appliance update flow. Accepted release commands are written to a
 * request file, and the update receipt is read back from its fixed location.
 */
final class ApplianceSoftwareUpdate {
    /**
     * Group 1 is a lowercase UUID, group 2 a build number of at most 18 digits so it fits a long,
     * and group 3 an expiry in epoch seconds; the two hex fields are only checked for length.
     */
    private static final Pattern COMMAND = Pattern.compile(
            "([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}) ([1-9][0-9]{0,17})" +
                    " [0-9a-f]{40} [0-9a-f]{64} ([1-9][0-9]{0,11})");
    private final Path request, receipt;
    private final String packageName;
    private final long installed;

    private ApplianceSoftwareUpdate(Path directory, Path receipt, String packageName, long installed) {
        request = directory.resolve("take-release");
        this.receipt = receipt;
        this.packageName = packageName;
        this.installed = installed;
    }

    static ApplianceSoftwareUpdate packaged(Path directory, String version) throws IOException {
        var mac = Path.of("/var/db/nilo-appliance").equals(directory);
        if (!mac && !Path.of("/var/lib/nilo-appliance").equals(directory)) {
            return null;
        }
        var root = Path.of(mac ? "/Library/Application Support/Nilo Appliance" : "/usr/lib/nilo-appliance");
        var installation = root.resolve("update-installation");
        if (!Files.isRegularFile(root.resolve("update-signing-key.pem")) || !Files.isRegularFile(installation)) {
            return null;
        }
        // The file holds "<build> <package name>", so with "42 nilo" the version "1.2.3-42" is
        // accepted and "1.2.3-41" yields null.
        var installed = Files.readString(installation, StandardCharsets.UTF_8).trim().split(" ");
        if (installed.length != 2 || !installed[0].matches("[1-9][0-9]{0,17}") ||
                !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+-" + installed[0])) {
            return null;
        }
        return new ApplianceSoftwareUpdate(directory,
                Path.of(mac ? "/var/db/nilo-appliance-updates/receipt" : "/var/lib/nilo-appliance-updates/receipt"),
                installed[1], Long.parseLong(installed[0]));
    }

    String packageName() {
        return packageName;
    }

    void accept(String command) throws IOException {
        Matcher matcher = COMMAND.matcher(command);
        if (!matcher.matches()) {
            throw new IOException("Invalid Appliance release command");
        }
        // Only newer releases whose command has not yet expired are requested
        if (Long.parseLong(matcher.group(2)) <= installed ||
                Long.parseLong(matcher.group(3)) <= Instant.now().getEpochSecond()) {
            // Stale or expired commands return without error, so callers see the same outcome as a
            // written request.
            return;
        }
        ApplianceState.write(request, (command + "\n").getBytes(StandardCharsets.UTF_8));
    }

    Receipt receipt() throws IOException {
        if (!Files.isRegularFile(receipt)) {
            return null;
        }
        var parts = Files.readString(receipt, StandardCharsets.UTF_8).strip().split(" ");
        // A missing file, the wrong field count or any other stage yields null, while a malformed
        // id makes UUID.fromString throw.
        return parts.length != 2 || !("failed".equals(parts[1]) || "started".equals(parts[1])) ? null :
                new Receipt(UUID.fromString(parts[0]), parts[1]);
    }

    record Receipt(UUID id, String stage) {
    }
}
