/*
 * Example: finds the installation, passes one release command on and prints the receipt.
 */
package neo.appliance;

import java.nio.file.Path;

/**
 * Takes the data directory, the running version and one release command.
 */
final class UpdateExample {
    public static void main(String[] args) throws Exception {
        var update = ApplianceSoftwareUpdate.packaged(Path.of(args[0]), args[1]);
        if (update == null) {
            System.out.println("No packaged Appliance installation found");
            return;
        }
        System.out.println("Package: " + update.packageName());
        update.accept(args[2]);
        System.out.println("Receipt: " + update.receipt());
    }
}
