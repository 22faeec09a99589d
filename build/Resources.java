// Build step run by Maven in generate-sources (see pom.xml): Maven puts no AAR on a class path, so this
// unpacks each AAR's classes into target/classes (test AARs into target/test-classes), copies each AAR's
// res/ with the rewrites that Debian's aapt1 needs, compiles the app's and the libraries' resources with
// aapt (resources.ap_ for Robolectric, the libraries' R classes for javac), and fails when an id that aapt
// gives an app resource disagrees with the checked-in R.java.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Resources {
    static Path target;

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        String aapt = args[1];
        target = base.resolve("target");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        int index = 0;
        for (String aar : list(target.resolve("aars.txt"))) {
            Path res = target.resolve("aar-res/" + (index++) + "-" + Paths.get(aar).getFileName().toString().replace(".aar", ""));
            String pkg = unpack(Paths.get(aar), target.resolve("classes"), res);
            if (pkg != null && !packages.contains(pkg)) packages.add(pkg);
            if (Files.isDirectory(res)) {
                if (aar.contains("material-")) resDirs.add(0, res); else resDirs.add(res);
            }
        }
        for (String aar : list(target.resolve("test-aars.txt"))) unpack(Paths.get(aar), target.resolve("test-classes"), null);

        Path gen = target.resolve("generated-sources/r");
        List<String> command = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", target.resolve("framework").toString(),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages), "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) { command.add("-S"); command.add(res.toString()); }
        Files.createDirectories(gen);
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path generated = gen.resolve("com/midevex/pos/R.java");
        checkIds(generated, base.resolve("src/main/java/com/midevex/pos/R.java"));
        Files.delete(generated);
    }

    static List<String> list(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String text = Files.readString(file).trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split(File.pathSeparator));
    }

    static String unpack(Path aar, Path classes, Path res) throws IOException {
        String pkg = null;
        Map<String, byte[]> values = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                byte[] data = zip.getInputStream(entry).readAllBytes();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) extractJar(data, classes);
                else if (name.equals("AndroidManifest.xml")) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(data, StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (res != null && name.startsWith("res/")) values.put(name.substring(4), data);
            }
        }
        if (res == null || values.isEmpty()) return pkg;
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Map.Entry<String, byte[]> e : values.entrySet()) {
            if (!e.getKey().endsWith(".xml")) continue;
            Matcher m = macro.matcher(new String(e.getValue(), StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Map.Entry<String, byte[]> e : values.entrySet()) {
            Path out = res.resolve(e.getKey());
            Files.createDirectories(out.getParent());
            if (!e.getKey().endsWith(".xml")) { Files.write(out, e.getValue()); continue; }
            String text = new String(e.getValue(), StandardCharsets.UTF_8);
            text = macro.matcher(text).replaceAll("");
            for (Map.Entry<String, String> m : macros.entrySet()) text = text.replace("@macro/" + m.getKey(), m.getValue());
            text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            if (!e.getKey().startsWith("values")) text = text.replace("\"@id/", "\"@+id/");
            Files.writeString(out, text);
        }
        return pkg;
    }

    static void extractJar(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Path out = classes.resolve(entry.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void checkIds(Path generated, Path checkedIn) throws IOException {
        Map<String, Integer> compiled = ids(Files.readString(generated), "public static final int (\\w+)=0x([0-9a-fA-F]+);", 16);
        Map<String, Integer> pinned = ids(Files.readString(checkedIn), "public static final int (\\w+) = (\\d+);", 10);
        List<String> wrong = pinned.entrySet().stream()
                .filter(e -> compiled.containsKey(e.getKey()) && !compiled.get(e.getKey()).equals(e.getValue()))
                .map(e -> "R." + e.getKey() + " is " + e.getValue() + " in R.java but aapt gave " + compiled.get(e.getKey()))
                .collect(Collectors.toList());
        if (!wrong.isEmpty()) throw new IllegalStateException("Resource ids disagree with R.java:\n" + String.join("\n", wrong));
    }

    static Map<String, Integer> ids(String source, String field, int radix) {
        Map<String, Integer> ids = new HashMap<>();
        Matcher type = Pattern.compile("public static final class (\\w+)\\s*\\{([^}]*)\\}").matcher(source);
        while (type.find()) {
            Matcher m = Pattern.compile(field).matcher(type.group(2));
            while (m.find()) ids.put(type.group(1) + "." + m.group(1), (int) Long.parseLong(m.group(2), radix));
        }
        return ids;
    }
}
