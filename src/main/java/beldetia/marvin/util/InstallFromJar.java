package beldetia.marvin.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installs a file (e.g. a native library) kept at the root of a jar into a local directory.
 */
public final class InstallFromJar {

    private InstallFromJar() {}

    /**
     * Extracts the root entry {@code name} of the jar into {@code dir}.
     * @throws IOException if the jar cannot be read or has no such entry
     */
    public static void extractFromJar(File jar, String name, File dir) throws IOException {
        try (JarFile jf = new JarFile(jar)) {
            JarEntry e = jf.getJarEntry(name);
            if (e == null) {
                // Thrown inside the try so the jar is still closed.
                throw new FileNotFoundException(name + " not found in " + jar);
            }
            try (InputStream in = jf.getInputStream(e)) {
                // The entry name is also the file name in dir; an existing file is overwritten,
                // and dir must already exist.
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
