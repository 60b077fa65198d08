// The Android build steps that Maven has no plugin for, run by exec-maven-plugin as a single-file Java program:
//   main: unpack the AARs onto the class path, merge the libraries' manifests into the app's, compile and link the
//         resources with Debian's aapt2 (app R as source, the libraries' R classes compiled here);
//   test: unpack the test-only AARs and write Robolectric's test_config.properties.
// Usage: java AndroidBuild.java main|test BASEDIR BUILDDIR ANDROID_ALL_JAR
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    /**
     * Namespace of the android: attributes; addIfMissing matches manifest elements by the name
     * attribute in this namespace.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    /**
     * Attributes in this namespace, and xmlns declarations bound to it, are stripped from copied
     * library elements by clean.
     */
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    /**
     * Passed as -I to the app link, and dumped by frameworkExtra to learn which framework
     * resources it already holds.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Substituted for ${applicationId} in merged library elements, excluded from the library R
     * classes because the app's own R covers that package, and written as Robolectric's custom
     * package.
     */
    static final String APP_ID = "it.syneno.app";

    /**
     * Set once by main before any step runs: base is the project folder, build the Maven build
     * folder, and work the build/android folder that holds unpacked libraries, caches and
     * intermediate files.
     */
    static Path base, build, work;

    /**
     * args[0] picks the mode, and args[3] is read only in main mode; any other value runs the test
     * step, which only writes paths to main's outputs, so the main step must have run before it.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[1]).toAbsolutePath();
        build = Paths.get(args[2]).toAbsolutePath();
        work = build.resolve("android");
        Files.createDirectories(work);
        if (args[0].equals("main")) buildMain(Paths.get(args[3]));
        else buildTest();
    }

    // ---------------------------------------------------------------- main
    static void buildMain(Path androidAll) throws Exception {
        // Order matters: the merged manifest and the framework extra must exist before linking,
        // and libraryRClasses reads the R.txt that the link writes.
        Path classes = build.resolve("classes");
        List<Path> libs = unpackAars(build.resolve("aar/main"), classes);
        Path manifest = mergeManifests(libs);
        Path fwExtra = frameworkExtra(androidAll);

        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", build.resolve("resources.ap_").toString(),
                "-I", FRAMEWORK, "-I", fwExtra.toString(), "--manifest", manifest.toString(), "--auto-add-overlay",
                "--java", build.resolve("generated-sources/r").toString(),
                "--output-text-symbols", work.resolve("R.txt").toString()));
        // Libraries come in the sorted order unpackAars returns; under aapt2's overlay rule the
        // last -R to define a resource wins, so a later library overrides an earlier one and the
        // app, added last, overrides them all.
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            // One archive per library, kept between builds: an existing file is reused, so macros
            // are inlined and resources compiled only on the first build after unpacking.
            Path flata = work.resolve("flat/" + lib.getFileName() + ".flata");
            if (!Files.exists(flata)) {
                Files.createDirectories(flata.getParent());
                inlineMacros(res);
                run("aapt2", "compile", "--dir", res.toString(), "-o", flata.toString());
            }
            link.add("-R");
            link.add(flata.toString());
        }
        // The app's resources change between builds, so its archive is deleted and compiled afresh
        // every time.
        Path appFlata = work.resolve("flat/app.flata");
        Files.deleteIfExists(appFlata);
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appFlata.toString());
        link.add("-R");
        link.add(appFlata.toString());
        // Assets are optional; without the folder no -A is passed.
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            link.add("-A");
            link.add(base.resolve("src/main/assets").toString());
        }
        // Writes resources.ap_, the app's R.java under generated-sources/r, and the R.txt that
        // libraryRClasses needs.
        run(link.toArray(new String[0]));
        libraryRClasses(libs, classes, androidAll);
    }

    /** Unpacks each AAR (classes.jar and libs/*.jar into the class folder) and returns the unpacked folders. */
    static List<Path> unpackAars(Path aarDir, Path classes) throws IOException {
        // Returns work/libs/<name> for every AAR found, sorted by file name, including those
        // unpacked by an earlier build; the list is empty when aarDir is missing.
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(aarDir)) return out;
        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example, x.aar unpacks to the folder work/libs/x.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve("libs/" + name);
            out.add(dir);
            // .done is created only after every jar is unpacked, so an interrupted unpack is
            // redone from the start next time.
            if (Files.exists(dir.resolve(".done"))) continue;
            unzip(aar, dir);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            // All jars share one class folder and overwrite existing files, so when two jars hold
            // the same class, the one unpacked later stays.
            for (Path jar : jars) unzip(jar, classes);
            Files.createFile(dir.resolve(".done"));
        }
        return out;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Normalizing before the startsWith check skips entries such as ../x, whose path
                // would leave the target folder.
                Path target = to.resolve(e.getName()).normalize();
                if (!target.startsWith(to)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    // Copies only the current entry's bytes, since ZipInputStream reads up to the
                    // end of that entry.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // True when the folder has no entries at all.
            return s.findAny().isEmpty();
        }
    }

    /** aapt2 can't read material's <macro> elements: put each macro's value where it is used and drop them. */
    static void inlineMacros(Path res) throws IOException {
        // The first pass collects every definition across all files, so a use in one file can take
        // its value from another; when one name is defined twice, the file walked later wins.
        Map<String, String> macros = new HashMap<>();
        // Matches only a macro whose value is plain text, along with its trailing whitespace, so
        // removing a definition leaves no blank line; for example, <macro name="a">b</macro>
        // records a as b.
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(res)) {
            xmls = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        for (Path p : xmls) {
            Matcher m = def.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        if (macros.isEmpty()) return;
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path p : xmls) {
            String text = Files.readString(p);
            // A file without the text "macro" can hold neither definitions nor uses.
            if (!text.contains("macro")) continue;
            String replaced = def.matcher(text).replaceAll("");
            // Every @macro/ use must name a collected macro; quoteReplacement keeps any $ or
            // backslash in a value literal.
            replaced = use.matcher(replaced).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
            // Writes only the files that changed; the edits land in the unpacked library folder,
            // so they persist across builds.
            if (!replaced.equals(text)) Files.writeString(p, replaced);
        }
    }

    /** Adds each library's application entries, permissions and features to the app's manifest, as Android's merger does. */
    static Path mergeManifests(List<Path> libs) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS to find android:name.
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        Element root = app.getDocumentElement();
        // The app manifest must have an application element; the first one receives the libraries'
        // components.
        Element application = (Element) root.getElementsByTagName("application").item(0);
        // Libraries are merged in sorted order, so when two of them define the same element, the
        // first one's copy is kept.
        for (Path lib : libs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            Element libRoot = f.newDocumentBuilder().parse(m.toFile()).getDocumentElement();
            for (Node n = libRoot.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                // Only uses-permission and uses-feature are taken from a library's top level; its
                // other top-level elements are not copied.
                if (e.getTagName().equals("uses-permission") || e.getTagName().equals("uses-feature")) {
                    addIfMissing(app, root, e);
                } else if (e.getTagName().equals("application")) {
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) addIfMissing(app, application, (Element) c);
                    }
                }
            }
        }
        // The merged result goes to the work folder, and the project's own manifest stays
        // unchanged.
        Path out = work.resolve("AndroidManifest.xml");
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.transform(new DOMSource(app), new StreamResult(out.toFile()));
        return out;
    }

    /** Same tag and android:name make one element (the app's attributes win, the children are merged alike). */
    static void addIfMissing(Document app, Element parent, Element e) {
        // getAttributeNS gives "" when the attribute is absent, so unnamed elements with the same
        // tag all match each other.
        String name = e.getAttributeNS(ANDROID_NS, "name");
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(e.getTagName())
                    && ((Element) n).getAttributeNS(ANDROID_NS, "name").equals(name)) {
                for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                    // Children are merged only for named matches; an unnamed library element that
                    // meets an unnamed one with the same tag, such as a second intent-filter, is
                    // not added and its children are not merged.
                    if (c instanceof Element && !name.isEmpty()) addIfMissing(app, (Element) n, (Element) c);
                }
                return;
            }
        }
        // A deep import brings the element and its whole subtree into the app document before
        // clean edits it.
        Element copy = (Element) app.importNode(e, true);
        clean(copy);
        parent.appendChild(copy);
    }

    static void clean(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backward because removing an attribute shifts the later indices of the live
        // NamedNodeMap.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI())
                    || (a.getName().startsWith("xmlns:") && TOOLS_NS.equals(a.getValue()))) {
                e.removeAttributeNode(a);
            } else if (a.getValue().contains("${applicationId}")) {
                // For example, "${applicationId}.provider" becomes "it.syneno.app.provider"; only
                // attribute values are rewritten, not text content.
                a.setValue(a.getValue().replace("${applicationId}", APP_ID));
            }
        }
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) clean((Element) c);
        }
    }

    /**
     * Debian's framework-res.apk is API 29. Newer libraries use public framework resources it lacks: declare them in
     * a tiny package named "android", with the real ids read from android-all's android.R classes.
     */
    static Path frameworkExtra(Path androidAll) throws Exception {
        Path apk = work.resolve("fw-extra.apk");
        // Built once and then reused for as long as the file exists, even if androidAll changes.
        if (Files.exists(apk)) return apk;
        Set<String> known = new HashSet<>();
        // stderr is merged into the read stream so the process cannot stall on a full error pipe,
        // and the output is read to its end before waitFor.
        Process p = new ProcessBuilder("aapt2", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        // For example, the line "resource 0x01010000 attr/theme" adds "attr/theme" to known.
        Pattern line = Pattern.compile("^\\s*resource 0x[0-9a-f]+ ([a-z]+/[A-Za-z0-9_.]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = line.matcher(l);
                if (m.find()) known.add(m.group(1));
            }
        }
        p.waitFor();
        // A placeholder value per type, there only so that aapt2 accepts the definition; the
        // <public> id carries the meaning, and attrs get no value at all.
        Map<String, String> values = Map.of("attr", "", "color", "#000000", "dimen", "0dp", "integer", "0",
                "bool", "false", "string", "", "drawable", "#00000000");
        StringBuilder defs = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder();
        // With a null parent, android.R is loaded from the android-all jar alone, not from this
        // program's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            // A sorted type order keeps values.xml identical from run to run.
            for (String type : new TreeSet<>(values.keySet())) {
                Field[] fields = cl.loadClass("android.R$" + type).getFields();
                // a few newer resources of a type stand in a second type id, which one package can't hold: skip them
                Map<Integer, Long> typeIds = Arrays.stream(fields).filter(fl -> fl.getType() == int.class)
                        .collect(Collectors.groupingBy(fl -> typeId(fl), Collectors.counting()));
                // The type byte shared by the most fields; for example, if most attr ids look like
                // 0x0101xxxx, the type id is 0x01 and fields with any other type byte are left
                // out. Each class needs at least one int field, or max throws.
                int mainTypeId = Collections.max(typeIds.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Field field : fields) {
                    String name = field.getName();
                    // Skips resources that framework-res.apk already has, fields that are not int,
                    // and fields outside the main type id.
                    if (known.contains(type + "/" + name) || field.getType() != int.class
                            || typeId(field) != mainTypeId) continue;
                    defs.append(type.equals("attr") ? "  <attr name=\"" + name + "\"/>\n"
                            : "  <" + type + " name=\"" + name + "\">" + values.get(type) + "</" + type + ">\n");
                    // The real id, printed by %08x as for example 0x0101061c, pins the resource to
                    // the id that android-all gives it.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name,
                            field.getInt(null)));
                }
            }
        }
        Path src = work.resolve("fw-extra/res/values");
        Files.createDirectories(src);
        Files.writeString(src.resolve("values.xml"), defs.append(pub).append("</resources>\n").toString());
        Path manifest = work.resolve("fw-extra/AndroidManifest.xml");
        // Naming the package "android" lets these resources resolve as @android: references when
        // the apk is passed as a second -I.
        Files.writeString(manifest, "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Path flata = work.resolve("fw-extra/res.flata");
        run("aapt2", "compile", "--dir", src.getParent().toString(), "-o", flata.toString());
        // Linked without -I, so the placeholder values cannot refer to other resources.
        run("aapt2", "link", "-o", apk.toString(), "--manifest", manifest.toString(), flata.toString());
        return apk;
    }

    static int typeId(Field field) {
        try {
            // Takes bits 16 to 23 of the id; for example, 0x01020003 gives 0x02.
            return (field.getInt(null) >> 16) & 0xff;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One R class per library package, holding the symbols of its R.txt with the app's ids, compiled to classes. */
    static void libraryRClasses(List<Path> libs, Path classes, Path androidAll) throws Exception {
        Map<String, String> appSymbols = new HashMap<>();
        // Maps "type name" to the app's whole R.txt line, for example "id foo" to "int id foo
        // 0x7f080001"; the split limit of 4 keeps an array value with spaces in one part.
        for (String l : Files.readAllLines(work.resolve("R.txt"))) {
            String[] parts = l.split(" ", 4);
            appSymbols.put(parts[1] + " " + parts[2], l);
        }
        Map<String, TreeSet<String>> byPackage = new TreeMap<>();
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            Path manifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            // The package attribute of the library manifest names the R class; libraries that
            // share a package fill one set, and the TreeSet drops duplicate lines.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // The app's own R, produced by the link, already covers APP_ID.
            if (!m.find() || m.group(1).equals(APP_ID)) continue;
            TreeSet<String> symbols = byPackage.computeIfAbsent(m.group(1), k -> new TreeSet<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] parts = l.split(" ", 4);
                // Only symbols that the app's link produced are kept, with the app's final ids
                // rather than the library's own; the length check skips blank lines.
                if (parts.length == 4 && appSymbols.containsKey(parts[1] + " " + parts[2])) {
                    symbols.add(appSymbols.get(parts[1] + " " + parts[2]));
                }
            }
        }
        Path srcDir = work.resolve("lib-r");
        List<File> sources = new ArrayList<>();
        for (Map.Entry<String, TreeSet<String>> e : byPackage.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : e.getValue()) {
                String[] parts = l.split(" ", 4);
                // Strips every brace and wraps the trimmed rest in one pair, so the value stays a
                // valid Java array initializer.
                String value = parts[0].equals("int[]") ? "{ " + parts[3].replaceAll("[{}]", "").trim() + " }" : parts[3];
                types.computeIfAbsent(parts[1], k -> new StringBuilder())
                        .append("    public static final ").append(parts[0]).append(' ').append(parts[2])
                        .append(" = ").append(value).append(";\n");
            }
            // One top-level R per package, with a nested class per resource type in sorted order.
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n")
                    .append(body).append("  }\n"));
            java.append("}\n");
            Path file = srcDir.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.toString());
            sources.add(file.toFile());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            // Compiled straight into the main class folder, next to the unpacked library classes;
            // a failed compile stops the build.
            boolean ok = javac.getTask(null, fm, null, List.of("--release", "17", "-d", classes.toString(), "-nowarn"),
                    null, fm.getJavaFileObjectsFromFiles(sources)).call();
            if (!ok) throw new IllegalStateException("library R classes failed to compile");
        }
    }

    // ---------------------------------------------------------------- test
    static void buildTest() throws Exception {
        Path testClasses = build.resolve("test-classes");
        // Test AARs whose file name also appears under aar/main are skipped, since their classes
        // are already in the main class folder.
        Set<String> main = new HashSet<>();
        if (Files.isDirectory(build.resolve("aar/main"))) {
            try (Stream<Path> s = Files.list(build.resolve("aar/main"))) {
                s.forEach(p -> main.add(p.getFileName().toString()));
            }
        }
        Path testOnly = work.resolve("aar-test-only");
        Files.createDirectories(testOnly);
        if (Files.isDirectory(build.resolve("aar/test"))) {
            try (Stream<Path> s = Files.list(build.resolve("aar/test"))) {
                for (Path p : s.collect(Collectors.toList())) {
                    if (!main.contains(p.getFileName().toString())) {
                        Files.copy(p, testOnly.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        // Test-only jars go to test-classes; the AARs themselves unpack under work/libs, like
        // main's.
        unpackAars(testOnly, testClasses);
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Points at files that the main step writes; nothing here checks that they exist.
        String text = "android_merged_manifest=" + work.resolve("AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + build.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + APP_ID + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n";
        Files.writeString(config, text);
    }

    static void run(String... command) throws IOException, InterruptedException {
        // Output goes straight to the build log, and a nonzero exit aborts with the full command
        // line in the message.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
