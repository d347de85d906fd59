/*
 * Walks the AAR folder and unpacks each archive into its own folder under unpacked. It then copies
 * the entries of its classes.jar and libs jars into a classes folder. Non-test AARs also add their
 * res folder as an aapt overlay and, when they declare resources, their manifest package to
 * --extra-packages, so aapt writes an R class for them as well. A nonzero aapt exit fails the
 * step.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step, run by Maven as a single-file program: unpacks the AARs that Maven copied (their
 * classes go where javac and the tests see them), then runs aapt once over the app's resources and
 * theirs, which writes the R classes and the resource package that Robolectric loads.
 * Arguments: AAR folder, classes folder, test classes folder, R source folder, resource package.
 */
public class AndroidResources {

    public static void main(String[] args) throws Exception {
        Path aars = Path.of(args[0]);
        // -f overwrites earlier outputs and -m writes the R sources into package folders under -J.
        // Since aapt gives the first -S folder priority, the app's own resources win over library
        // resources added later, and --auto-add-overlay lets those libraries add resources the app
        // lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", args[3], "-F", args[4]));
        List<String> packages = new ArrayList<>();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(aars)) {
            // Files.walk gives no set order, so sorting fixes both the order of the overlay
            // folders and which AAR's copy wins when two hold the same class file.
            files = walk.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : files) {
            Path dir = aars.resolve("unpacked").resolve(aar.getFileName().toString().replace(".aar", ""));
            unzip(Files.newInputStream(aar), dir);
            // AARs in a folder named test feed only the test classes folder and add no resources,
            // because the loop continues before the resource steps.
            boolean test = aar.getParent().getFileName().toString().equals("test");
            Path classes = Path.of(test ? args[2] : args[1]);
            List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                    jars.addAll(libs.toList());
                }
            }
            for (Path jar : jars) {
                // An AAR need not contain classes.jar, so missing jars are skipped rather than
                // failing the open.
                if (Files.exists(jar)) {
                    unzip(Files.newInputStream(jar), classes);
                }
            }
            if (test) {
                continue;
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                command.add("-S");
                command.add(dir.resolve("res").toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // An empty or missing R.txt means the library declares no resources, so no R class is
            // requested for its package. A manifest without a package attribute is skipped.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher matcher = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (matcher.find()) {
                    packages.add(matcher.group(1));
                }
            }
        }
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        Files.createDirectories(Path.of(args[3]));
        // The aapt output goes straight to the build's console, and waitFor blocks until aapt
        // exits.
        int exit = new ProcessBuilder(command).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException("aapt failed with exit code " + exit);
        }
    }

    private static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // Files.copy reads only up to the end of the current entry, so each pass copies one
            // entry and overwrites any file already there. Directory entries are skipped because
            // each file's parent folders are created just before it is copied.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
