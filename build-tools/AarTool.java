// Build helper (JEP 330 single-file program): unpacks the AARs that Maven resolved,
// copies their classes, makes their resources linkable by aapt v1, runs aapt once and writes the libraries' R classes.
// Usage: java build-tools/AarTool.java mainList=.. testList=.. work=.. classes=.. testClasses=.. aapt=.. framework=..
//        manifest=.. res=.. assets=.. gen=.. apk=.. rMode=filtered|aapt
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AarTool {
    static final Map<String, String> ARGS = new HashMap<>();
    /** Files written outside the work dir (copied classes, library R.java), deleted again on the next run. */
    static final List<Path> OUTPUTS = new ArrayList<>();

    static final Pattern ID_TAG = Pattern.compile("<id(\\s[^>]*?)\\s*(?:/>|>\\s*</id>)");
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>");
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
    static final Pattern ANDROID_NAME = Pattern.compile("\\sname\\s*=\\s*\"android:");
    static final Pattern FORMAT = Pattern.compile("\\s+format\\s*=\\s*\"[^\"]*\"");
    /** Framework attributes newer than the API 29 framework-res that aapt links against. */
    static final Pattern NEWER_FRAMEWORK_ATTR = Pattern.compile("<attr\\b[^>]*\\sname\\s*=\\s*\"android:lStar\"[^>]*/>\\s*");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    static final Pattern PACKAGE = Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        for (String s : args) {
            int i = s.indexOf('=');
            if (i > 0) ARGS.put(s.substring(0, i), s.substring(i + 1));
        }
        Path work = path("work");
        Path outputList = work.resolve("outputs.txt");
        if (Files.isRegularFile(outputList)) {
            for (String line : Files.readAllLines(outputList)) if (!line.isEmpty()) Files.deleteIfExists(Paths.get(line));
        }
        deleteTree(work);
        Files.createDirectories(work);

        List<Path> mainAars = readList(ARGS.get("mainList"));
        List<Path> testAars = readList(ARGS.get("testList"));
        testAars.removeAll(mainAars);
        List<Path> libs = new ArrayList<>();
        int index = 0;
        for (Path aar : mainAars) {
            Path dir = unpack(aar, index++, work);
            copyClasses(dir, path("classes"));
            libs.add(dir);
        }
        for (Path aar : testAars) copyClasses(unpack(aar, index++, work), path("testClasses"));

        int rewritten = 0;
        for (Path lib : libs) rewritten += normalize(lib.resolve("res"));
        System.out.println("[AarTool] " + mainAars.size() + " main AARs, " + testAars.size() + " test-only AARs, "
                + rewritten + " files rewritten for aapt v1");

        Files.write(outputList, OUTPUTS.stream().map(Path::toString).collect(Collectors.toList()));
        boolean filtered = !"aapt".equals(ARGS.getOrDefault("rMode", "filtered"));
        runAapt(work, libs, filtered);
        try (Stream<Path> s = Files.walk(path("gen"))) { // aapt's R.java files, so that a later run starts clean
            s.filter(Files::isRegularFile).forEach(OUTPUTS::add);
        }
        if (filtered) writeLibraryRs(work, libs);
        Files.write(outputList, OUTPUTS.stream().map(Path::toString).collect(Collectors.toList()));
    }

    static Path path(String key) {
        String v = ARGS.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("[AarTool] missing argument " + key + "=...");
        return Paths.get(v).toAbsolutePath().normalize();
    }

    /** An optional directory argument: null when not given or not present. */
    static Path optional(String key) {
        String v = ARGS.get(key);
        return v == null || v.isEmpty() || !Files.isDirectory(Paths.get(v)) ? null : path(key);
    }

    static List<Path> readList(String file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (file == null || !Files.isRegularFile(Paths.get(file))) return list;
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
        for (String s : text.split(Pattern.quote(File.pathSeparator))) {
            s = s.trim();
            if (s.isEmpty()) continue;
            Path p = Paths.get(s).toAbsolutePath().normalize();
            if (Files.isRegularFile(p) && !list.contains(p)) list.add(p);
            else if (!Files.isRegularFile(p)) System.out.println("[AarTool] warning: missing " + p);
        }
        return list;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static Path unpack(Path aar, int index, Path work) throws IOException {
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path dir = work.resolve(String.format("%03d-%s", index, name));
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                Path target = dir.resolve(e.getName()).normalize();
                if (!target.startsWith(dir)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return dir;
    }

    static void copyClasses(Path lib, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
        if (Files.isDirectory(lib.resolve("libs"))) {
            try (Stream<Path> s = Files.list(lib.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            try (ZipFile zip = new ZipFile(jar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory() || skipEntry(n)) continue;
                    Path target = classes.resolve(n).normalize();
                    if (!target.startsWith(classes)) continue;
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    OUTPUTS.add(target);
                }
            }
        }
    }

    static boolean skipEntry(String n) {
        String upper = n.toUpperCase(Locale.ROOT);
        if (n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) return true;
        return upper.startsWith("META-INF/") && upper.indexOf('/', 9) < 0
                && (upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
    }

    /** The aapt-v1 rewrites for the few resource spellings it cannot read; returns how many files were changed or written. */
    static int normalize(Path res) throws IOException {
        if (!Files.isDirectory(res)) return 0;
        int changed = 0;
        Set<String> ids = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            // ISO-8859-1 keeps every byte as is; all patterns are ASCII.
            String text = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
            if (!f.getParent().getFileName().toString().startsWith("values")) {
                Matcher m = NEW_ID.matcher(text);
                while (m.find()) ids.add(m.group(1));
                continue;
            }
            String out = ID_TAG.matcher(text).replaceAll("<item type=\"id\"$1/>");
            out = replace(STYLEABLE, out, block -> replace(ATTR_TAG, NEWER_FRAMEWORK_ATTR.matcher(block).replaceAll(""),
                    tag -> ANDROID_NAME.matcher(tag).find() ? FORMAT.matcher(tag).replaceAll("") : tag));
            if (!out.equals(text)) {
                Files.write(f, out.getBytes(StandardCharsets.ISO_8859_1));
                changed++;
            }
        }
        if (!ids.isEmpty()) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/aapt1_declared_ids.xml"), sb.append("</resources>\n"));
            changed++;
        }
        return changed;
    }

    static String replace(Pattern p, String text, java.util.function.UnaryOperator<String> f) {
        return p.matcher(text).replaceAll(r -> Matcher.quoteReplacement(f.apply(r.group())));
    }

    static String packageOf(Path manifest) throws IOException {
        if (!Files.isRegularFile(manifest)) return null;
        String text = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", "");
        Matcher m = PACKAGE.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static void runAapt(Path work, List<Path> libs, boolean filtered) throws IOException, InterruptedException {
        Path framework = path("framework"), apk = path("apk"), gen = path("gen");
        List<String> cmd = new ArrayList<>(List.of(ARGS.getOrDefault("aapt", "aapt"), "package", "-f", "-m",
                "--auto-add-overlay", "--no-version-vectors", "-M", path("manifest").toString(),
                "-I", framework.toString(), "-J", gen.toString(), "-F", apk.toString()));
        Path res = optional("res"), assets = optional("assets");
        if (res != null) Collections.addAll(cmd, "-S", res.toString());
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) Collections.addAll(cmd, "-S", lib.resolve("res").toString());
        if (assets != null) Collections.addAll(cmd, "-A", assets.toString());
        if (filtered) {
            Collections.addAll(cmd, "--output-text-symbols", work.toString());
        } else {
            Set<String> packages = new LinkedHashSet<>();
            for (Path lib : libs) {
                String pkg = packageOf(lib.resolve("AndroidManifest.xml"));
                if (pkg != null) packages.add(pkg);
            }
            packages.remove(packageOf(path("manifest")));
            if (!packages.isEmpty()) Collections.addAll(cmd, "--extra-packages", String.join(":", packages));
        }
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        if (apk.getParent() != null) Files.createDirectories(apk.getParent());
        Files.createDirectories(gen);
        if (!Files.isRegularFile(framework)) cannotRun(framework + " not found");
        Process process;
        try {
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        } catch (IOException e) {
            cannotRun(e.getMessage());
            return;
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) System.out.println(line);
        }
        int rc = process.waitFor();
        if (rc != 0) {
            System.out.println("[AarTool] aapt failed with exit code " + rc + "; command in " + work.resolve("aapt-command.txt"));
            System.exit(1);
        }
    }

    static void cannotRun(String reason) {
        System.out.println("[AarTool] cannot run aapt (" + reason + "): apt-get install -y aapt android-framework-res");
        System.exit(1);
    }

    /** Each library package gets an R with the app's values for the symbols named in its own R.txt. */
    static void writeLibraryRs(Path work, List<Path> libs) throws IOException {
        Path appSymbols = work.resolve("R.txt");
        if (!Files.isRegularFile(appSymbols)) {
            System.out.println("[AarTool] warning: aapt wrote no " + appSymbols + "; no library R classes");
            return;
        }
        // type -> name -> "int 0x..." or "int[] { ... }"
        Map<String, Map<String, String>> app = new LinkedHashMap<>();
        for (String line : Files.readAllLines(appSymbols)) {
            String[] f = line.trim().split("\\s+", 4);
            if (f.length == 4) app.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], f[0] + " " + f[3]);
        }
        // A dropped android:lStar reads its library-namespace twin (lStar) instead.
        Map<String, String> styleables = app.getOrDefault("styleable", new LinkedHashMap<>());
        for (String name : new ArrayList<>(styleables.keySet())) {
            if (name.endsWith("_lStar") && !name.endsWith("_android_lStar")) {
                styleables.putIfAbsent(name.replace("_lStar", "_android_lStar"), styleables.get(name));
            }
        }
        String appPackage = packageOf(path("manifest"));
        Map<String, Set<String>> wanted = new LinkedHashMap<>(); // package -> "type name" keys, null = every symbol
        for (Path lib : libs) {
            String pkg = packageOf(lib.resolve("AndroidManifest.xml"));
            if (pkg == null || pkg.equals(appPackage)) continue;
            Path symbols = lib.resolve("R.txt");
            if (!Files.isRegularFile(symbols)) {
                wanted.put(pkg, null);
                continue;
            }
            if (wanted.containsKey(pkg) && wanted.get(pkg) == null) continue;
            Set<String> keys = wanted.computeIfAbsent(pkg, k -> new HashSet<>());
            for (String line : Files.readAllLines(symbols)) {
                String[] f = line.trim().split("\\s+", 4);
                if (f.length >= 3) keys.add(f[1] + " " + f[2]);
            }
        }
        Path gen = path("gen");
        int count = 0;
        for (Map.Entry<String, Set<String>> e : wanted.entrySet()) {
            Set<String> keys = e.getValue();
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Map<String, String>> type : app.entrySet()) {
                StringBuilder fields = new StringBuilder();
                for (Map.Entry<String, String> sym : type.getValue().entrySet()) {
                    if (keys != null && !keys.contains(type.getKey() + " " + sym.getKey())) continue;
                    String[] kv = sym.getValue().split(" ", 2);
                    fields.append("        public static final ").append(kv[0]).append(' ').append(sym.getKey())
                            .append(" = ").append(kv[1]).append(";\n");
                }
                if (fields.length() > 0) {
                    body.append("    public static final class ").append(type.getKey()).append(" {\n")
                            .append(fields).append("    }\n");
                }
            }
            if (body.length() == 0) continue;
            Path file = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "/* Generated by build-tools/AarTool.java from aapt's R.txt. Do not edit. */\npackage "
                    + e.getKey() + ";\n\npublic final class R {\n" + body + "}\n");
            OUTPUTS.add(file);
            count++;
        }
        System.out.println("[AarTool] wrote " + count + " library R classes");
    }
}
