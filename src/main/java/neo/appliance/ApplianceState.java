/*
 * Writes the files that the updater reads: a temporary file in the same directory replaces the
 * file in one atomic move, so the updater sees the old content or the whole new one.
 */
package neo.appliance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Atomic writes of the files handed to the updater.
 */
final class ApplianceState {
    static void write(Path file, byte[] bytes) throws IOException {
        var temporary = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.write(temporary, bytes);
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
