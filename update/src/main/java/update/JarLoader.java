package update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library that ships inside the jar: it is copied to a temporary file first.
 */
public class JarLoader {

    public static void loadLib(String libName) {
        try (InputStream in = JarLoader.class.getResourceAsStream("/" + libName)) {
            if (in == null) {
                // The stand-in of the library in stubs/ has no native part.
                return;
            }
            File lib = File.createTempFile("lib", "-" + libName);
            lib.deleteOnExit();
            Files.copy(in, lib.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(lib.getAbsolutePath());
        } catch (IOException ex) {
            throw new UnsatisfiedLinkError(ex.getMessage());
        }
    }
}
