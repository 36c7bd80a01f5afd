import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper: writes the class files of each AAR in a folder (its classes.jar and libs/*.jar)
 * into a class folder, as Maven puts no AAR on a class path. Arguments: the AAR folder, the class folder.
 */
public class AarClasses {

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        if (!Files.isDirectory(Paths.get(args[0]))) {
            return;
        }
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Paths.get(args[0]), "*.aar")) {
            for (Path aar : aars) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        if (entry.getName().matches("classes\\.jar|libs/.*\\.jar")) {
                            unpack(new ZipInputStream(zip), out);
                        }
                    }
                }
            }
        }
    }

    private static void unpack(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                Path file = out.resolve(entry.getName());
                Files.createDirectories(file.getParent());
                Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
