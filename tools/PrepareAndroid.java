/*
 * Turns the AAR dependencies and app resources of an Android project into inputs that a plain JVM
 * compile and Robolectric can use. Everything is driven from main, which runs its steps in a fixed
 * order over the two static paths base and target. The helpers fall into three groups: file-tree
 * utilities (copy, delete, mtime, list), regex-based XML filtering against the attribute set that
 * frameworkAttrs reads from the framework APK, and publicXml, which reads ids out of the hand-kept
 * R.java. Every failure is raised as a RuntimeException or a checked exception from main, which
 * stops the build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's
 * single-file source launcher:  java tools/PrepareAndroid.java <basedir> <framework-res.apk> <minSdk> <targetSdk>
 *
 *  1. target/aars/main/*.aar (compile+runtime) : classes.jar and libs/*.jar unpacked into target/classes
 *     target/aars/test/*.aar (test only)       : unpacked into target/test-classes
 *  2. every AAR's res/ copied to target/aar-res/NAME/res, dropping android:* attributes that the
 *     API 29 framework-res.apk used by Debian's aapt (v1) does not know (android:lStar, ...)
 *  3. aapt package: app res (src/main/res, with res/values/public.xml pinning the app's ids) + all
 *     library res -> target/android/resources.ap_ ; R.java for every library package (--extra-packages)
 *     into target/generated-sources/aapt. The app's own R.java is kept from src (aapt's copy is moved
 *     to target/android/aapt-app-R.java for comparison).
 *  4. target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources).
 *  5. src/main/java copied to target/app-src, less the files named in tools/compile-excludes.txt
 *     (the files that don't compile yet); the compile reads target/app-src.
 *  6. src/main/res copied to target/android/app-res with a values/public.xml that pins, for each name
 *     that res/ defines, the id that the hand-kept R.java gives it.
 */
public class PrepareAndroid {
    /**
     * Both are set at the start of main; target is always base/target.
     */
    static Path base, target;

    /**
     * args[0] and args[1] are required; minSdk and targetSdk fall back to 24 and 35 when omitted.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        Path fw = Paths.get(args[1]);
        String minSdk = args.length > 2 ? args[2] : "24";
        String targetSdk = args.length > 3 ? args[3] : "35";
        target = base.resolve("target");
        // Runs before the aapt and framework checks and before the up-to-date test, so
        // target/app-src is refreshed on every run, even when the rest is skipped.
        copySources(base.resolve("src/main/java"), target.resolve("app-src"), base.resolve("tools/compile-excludes.txt"));
        if (!Files.exists(fw) || !onPath("aapt")) {
            throw new RuntimeException("need Debian's aapt and " + fw + ": apt-get install -y aapt android-framework-res");
        }
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resOut = target.resolve("aar-res"), gen = target.resolve("generated-sources/aapt");
        Path android = target.resolve("android");
        Files.createDirectories(android);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path srcRes = base.resolve("src/main/res");
        // The path follows the manifest package; for example, package com.example.app gives
        // src/main/java/com/example/app/R.java.
        Path appR = base.resolve("src/main/java").resolve(manifestPackage(manifest).replace('.', '/')).resolve("R.java");

        List<Path> mainAars = list(target.resolve("aars/main")), testAars = list(target.resolve("aars/test"));
        // up-to-date check: skip when nothing changed since the last run
        Path stamp = android.resolve("prepare.stamp");
        // Missing files count as 0. Including this script's own mtime means that editing the tool
        // forces a full rerun.
        long newest = Stream.of(mainAars, testAars).flatMap(List::stream).mapToLong(PrepareAndroid::mtime).max().orElse(0);
        newest = Math.max(newest, Math.max(treeMtime(srcRes), Math.max(mtime(manifest), mtime(appR))));
        newest = Math.max(newest, mtime(base.resolve("tools/PrepareAndroid.java")));
        // The stamp must be strictly newer than every input, and two outputs must still exist: the
        // unpacked androidx classes and the Robolectric config. This way, a cleaned classes or
        // test-classes directory forces a rerun even if the stamp survived.
        if (Files.exists(stamp) && mtime(stamp) > newest && Files.exists(classes.resolve("androidx"))
                && Files.exists(testClasses.resolve("com/android/tools/test_config.properties"))) {
            System.out.println("[prepare-android] up to date");
            return;
        }

        Path appRes = android.resolve("app-res");
        // app-res is rebuilt from scratch so that deleted resources do not linger. The public.xml
        // written after the copy replaces any values/public.xml that came from src/main/res.
        deleteTree(appRes);
        copyTree(srcRes, appRes);
        Files.createDirectories(appRes.resolve("values"));
        Files.writeString(appRes.resolve("values/public.xml"), publicXml(appR, appRes));

        Set<String> fwAttrs = frameworkAttrs(fw, android.resolve("framework-attrs.txt"));
        // the API 29 framework-res doesn't know newer manifest attributes (localeConfig, ...) nor newer
        // foreground service types: aapt gets a copy without them
        Path srcManifest = manifest;
        // From here on, manifest is the filtered copy, and aapt -M, appPkg and the Robolectric
        // config all use it. Unknown android:* attributes go first, then the foreground service
        // types matched by FG_TYPE.
        manifest = android.resolve("AndroidManifest.xml");
        Files.writeString(manifest, FG_TYPE.matcher(filterXml(Files.readString(srcManifest), false, fwAttrs)).replaceAll(""));
        // Cleared so that a removed AAR leaves behind neither a res dir nor a stale R.java.
        deleteTree(resOut);
        deleteTree(gen);
        // kotlinModules maps each .kotlin_module entry to the first AAR that had it and is used
        // only for duplicate warnings. packages keeps insertion order and drops duplicates, so
        // --extra-packages follows the sorted AAR order.
        Map<String, String> kotlinModules = new HashMap<>();
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        List<Path> resDirs = new ArrayList<>();
        int nClasses = 0, removedAttrs = 0;
        for (List<Path> group : List.of(mainAars, testAars)) {
            Path out = group == mainAars ? classes : testClasses;
            for (Path aar : group) {
                // The file name without .aar names the res copy; for example, foo-1.0.aar goes to
                // aar-res/foo-1.0/res.
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                try (ZipFile z = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        // This takes classes.jar and any .jar under libs/. Jars are unpacked in
                        // AAR order with REPLACE_EXISTING, so a later AAR overwrites a same-named
                        // class from an earlier one.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            nClasses += unpackJar(z.getInputStream(e), out, name, kotlinModules);
                        }
                    }
                    ZipEntry mf = z.getEntry("AndroidManifest.xml");
                    String pkg = null;
                    if (mf != null) {
                        String txt = new String(z.getInputStream(mf).readAllBytes(), StandardCharsets.UTF_8);
                        // Only the first package= match in the library manifest is used; without a
                        // match, pkg stays null and the library gets no R class.
                        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(txt);
                        if (m.find()) pkg = m.group(1);
                    }
                    ZipEntry rtxt = z.getEntry("R.txt");
                    // A non-empty R.txt counts as the library having symbols, even when it ships
                    // no res/ files.
                    boolean hasR = rtxt != null && rtxt.getSize() != 0;
                    boolean hasRes = false;
                    Path resRoot = resOut.resolve(name).resolve("res");
                    for (ZipEntry e : Collections.list(z.entries())) {
                        String n = e.getName();
                        if (!n.startsWith("res/") || e.isDirectory()) continue;
                        hasRes = true;
                        // Stripping the first four characters removes "res/", so res/layout/a.xml
                        // lands at resRoot/layout/a.xml.
                        Path dst = resRoot.resolve(n.substring(4));
                        Files.createDirectories(dst.getParent());
                        byte[] data = z.getInputStream(e).readAllBytes();
                        if (n.endsWith(".xml")) {
                            String s = new String(data, StandardCharsets.UTF_8);
                            // The "res/values" prefix also covers qualified folders such as
                            // res/values-v21, which get declaration and item filtering. All other
                            // XML gets attribute filtering.
                            String f = filterXml(s, n.startsWith("res/values"), fwAttrs);
                            // This counts changed files, not removed attributes. The id-tag
                            // rewrite alone also counts as a change.
                            if (!f.equals(s)) removedAttrs++;
                            data = f.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dst, data);
                    }
                    if (hasRes) resDirs.add(resRoot);
                    // A package gets an R class only with both a manifest package and either
                    // symbols or resources.
                    if (pkg != null && (hasR || hasRes)) packages.add(pkg);
                }
            }
        }
        System.out.printf("[prepare-android] %d AARs (%d main, %d test-only), %d class files, %d res dirs, %d library packages, %d xml files filtered%n",
                mainAars.size() + testAars.size(), mainAars.size(), testAars.size(), nClasses, resDirs.size(), packages.size(), removedAttrs);

        // --- aapt (v1) ---
        String appPkg = manifestPackage(manifest);
        // The app package is removed so that it is not passed again as an extra package; aapt
        // already writes its R from the manifest.
        packages.remove(appPkg);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "--min-sdk-version", minSdk, "--target-sdk-version", targetSdk,
                "-M", manifest.toString(), "-I", fw.toString(),
                "-J", gen.toString(), "-F", android.resolve("resources.ap_").toString(),
                "--output-text-symbols", android.toString()));
        // app-res is passed before every library res dir.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // The command is saved one argument per line with backslash continuations so it can be
        // rerun by hand; arguments are not quoted.
        Files.writeString(android.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
        // stderr is merged into stdout, and all output is read before waitFor, so aapt cannot
        // block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String outTxt = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        Files.writeString(android.resolve("aapt-output.txt"), outTxt);
        if (rc != 0) {
            // The echo is capped at 20000 characters; the full text is in aapt-output.txt.
            System.err.println(outTxt.length() > 20000 ? outTxt.substring(0, 20000) : outTxt);
            throw new RuntimeException("aapt failed (rc=" + rc + "), see target/android/aapt-output.txt");
        }
        // the app's R.java stays the hand-kept one in src/main/java; keep aapt's for comparison
        Path aaptR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        // aapt's app R.java is moved away only when the hand-kept one exists; otherwise it stays
        // in the generated sources and is compiled.
        if (Files.exists(aaptR) && Files.exists(appR)) {
            Files.move(aaptR, android.resolve("aapt-app-R.java"), StandardCopyOption.REPLACE_EXISTING);
        }

        // --- Robolectric build-system API (binary resources) ---
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric is pointed at the filtered manifest and the aapt-built resource package.
        Files.writeString(cfg, "# written by tools/PrepareAndroid.java\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + android.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPkg + "\n");
        // The stamp is written last, so any failure above leaves it old and the next run redoes
        // everything.
        Files.writeString(stamp, new Date() + "\n");
        System.out.println("[prepare-android] aapt ok: " + android.resolve("resources.ap_") + ", R for " + packages.size() + " library packages");
    }

    /** Mirrors src into dst, less the excluded paths (relative to src); unchanged files keep their mtime. */
    static void copySources(Path src, Path dst, Path excludesFile) throws IOException {
        // Entries are paths relative to src with forward slashes; blank lines and lines starting
        // with # are ignored, and duplicates collapse.
        Set<String> excluded = new HashSet<>();
        if (Files.exists(excludesFile)) {
            for (String line : Files.readAllLines(excludesFile)) {
                line = line.strip();
                if (!line.isEmpty() && !line.startsWith("#")) excluded.add(line);
            }
        }
        Set<Path> wanted = new HashSet<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Separators are normalised to '/' so the names match the excludes file on any
                // platform.
                String rel = src.relativize(f).toString().replace(File.separatorChar, '/');
                // Removing the entry marks it as matched; anything left afterwards names a file
                // that does not exist, and the check below fails with it.
                if (excluded.remove(rel)) continue;
                Path d = dst.resolve(rel);
                wanted.add(d);
                // The size is compared first, and the full bytes only when sizes match; identical
                // files are not rewritten, so their mtime stays.
                if (Files.exists(d) && Files.size(d) == Files.size(f) && Arrays.equals(Files.readAllBytes(d), Files.readAllBytes(f))) continue;
                Files.createDirectories(d.getParent());
                Files.copy(f, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (!excluded.isEmpty()) throw new RuntimeException("tools/compile-excludes.txt names missing files: " + excluded);
        // Any file in dst not produced by this run, including a newly excluded one, is deleted.
        // Empty directories stay.
        try (Stream<Path> s = Files.walk(dst)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) if (!wanted.contains(f)) Files.delete(f);
        }
    }

    /**
     * A missing src is a no-op. Files.copy without REPLACE_EXISTING throws when a file already
     * exists, so the caller clears dst first.
     */
    static void copyTree(Path src, Path dst) throws IOException {
        if (!Files.exists(src)) return;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path d = dst.resolve(src.relativize(f).toString());
                Files.createDirectories(d.getParent());
                Files.copy(f, d);
            }
        }
    }

    /**
     * R_CLASS captures a class name and its body up to the first closing brace. R_FIELD takes an
     * int field with a hex or decimal value.
     */
    static final Pattern R_CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{([^}]*)\\}");
    static final Pattern R_FIELD = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    /**
     * Group 1 is the element, and group 2 is the name attribute of a values entry.
     */
    static final Pattern RES_NAME = Pattern.compile("<(string-array|integer-array|string|plurals|array|style|color|dimen|bool|integer|item)\\b[^>]*?\\bname=\"([^\"]+)\"([^>]*)>");

    /** public.xml for the names that res/ defines, with the ids of the hand-kept R.java. */
    static String publicXml(Path rJava, Path res) throws IOException {
        Set<String> defined = new HashSet<>();
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The qualifier is dropped at the first '-', so drawable-hdpi becomes drawable and
                // values-night becomes values.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String file = f.getFileName().toString();
                if (dir.equals("values")) {
                    Matcher m = RES_NAME.matcher(Files.readString(f));
                    while (m.find()) {
                        String type = switch (m.group(1)) {
                            case "string-array", "integer-array" -> "array";
                            // The whole matched tag is searched for a type attribute, so <item
                            // type="id" name="x"> gives id/x; an item without a type stays "item".
                            case "item" -> { Matcher t = Pattern.compile("type=\"(\\w+)\"").matcher(m.group()); yield t.find() ? t.group(1) : "item"; }
                            default -> m.group(1);
                        };
                        // Dots become underscores as in R.java field names; for example, style
                        // Theme.App becomes style/Theme_App.
                        defined.add(type + "/" + m.group(2).replace('.', '_'));
                    }
                } else {
                    // A file resource is named by its file name up to the first dot; for example,
                    // layout/main.xml becomes layout/main.
                    defined.add(dir + "/" + file.substring(0, file.indexOf('.')));
                }
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- written by tools/PrepareAndroid.java from R.java -->\n<resources>\n");
        Matcher c = R_CLASS.matcher(Files.readString(rJava));
        while (c.find()) {
            Matcher f = R_FIELD.matcher(c.group(2));
            while (f.find()) {
                // Only names that app res defines are pinned; other R.java fields are skipped.
                if (!defined.contains(c.group(1) + "/" + f.group(1))) continue;
                // Ids are parsed as hex or decimal and printed as eight hex digits; for example,
                // 2131034112 becomes 0x7f050000.
                long id = f.group(2).startsWith("0x") ? Long.parseLong(f.group(2).substring(2), 16) : Long.parseLong(f.group(2));
                // Style names get their dots back for aapt, so Theme_App becomes Theme.App.
                String name = c.group(1).equals("style") ? f.group(1).replace('_', '.') : f.group(1);
                sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", c.group(1), name, id));
            }
        }
        return sb.append("</resources>\n").toString();
    }

    static boolean onPath(String exe) {
        // An unset PATH gives a single empty entry, which checks exe relative to the working
        // directory.
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(d, exe))) return true;
        }
        return false;
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting fixes the AAR order, which decides class overwrites and the order of -S.
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static long mtime(Path p) {
        // A missing or unreadable file reads as 0, so it never looks newer than anything.
        try { return Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() : 0; } catch (IOException e) { return 0; }
    }

    static long treeMtime(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        // Directories are walked too, so their own mtimes take part.
        try (Stream<Path> s = Files.walk(p)) { return s.mapToLong(PrepareAndroid::mtime).max().orElse(0); }
    }

    static int unpackJar(InputStream in, Path out, String aar, Map<String, String> kotlinModules) throws IOException {
        int n = 0;
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String name = e.getName();
            // Directories, the jar manifest and module-info classes are not written into the
            // output tree.
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
            if (name.endsWith(".kotlin_module")) {
                // A duplicate .kotlin_module is only warned about; the later AAR's copy overwrites
                // the earlier one.
                String prev = kotlinModules.put(name, aar);
                if (prev != null) System.out.println("[prepare-android] WARNING: " + name + " in both " + prev + " and " + aar);
            }
            Path dst = out.resolve(name);
            Files.createDirectories(dst.getParent());
            Files.copy(zin, dst, StandardCopyOption.REPLACE_EXISTING);
            // Only .class entries are counted; resources and other files are still copied.
            if (name.endsWith(".class")) n++;
        }
        return n;
    }

    /** attrs known to the framework-res.apk given to aapt (cached). */
    static Set<String> frameworkAttrs(Path fw, Path cache) throws Exception {
        // The cache is used only when it is newer than the framework APK.
        if (Files.exists(cache) && mtime(cache) > mtime(fw)) return new HashSet<>(Files.readAllLines(cache));
        Process p = new ProcessBuilder("aapt", "dump", "resources", fw.toString()).redirectErrorStream(true).start();
        Set<String> attrs = new TreeSet<>();
        Pattern pat = Pattern.compile("resource 0x[0-9a-f]+ android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = pat.matcher(line);
                if (m.find()) attrs.add(m.group(1));
            }
        }
        p.waitFor();
        // The exit code is not checked; instead, fewer than 1000 attrs is treated as a failed
        // dump.
        if (attrs.size() < 1000) throw new RuntimeException("could not read attrs of " + fw + " with aapt dump");
        // The TreeSet writes the cache sorted, one name per line.
        Files.write(cache, attrs);
        return attrs;
    }

    /**
     * This matches a self-closing <attr name="android:x"/>, together with its leading whitespace.
     */
    static final Pattern ATTR_DECL = Pattern.compile("\\s*<attr\\s+name=\"android:(\\w+)\"[^>]*?/>");
    /**
     * This matches a style item naming an android attr, either self-closing or with a body. DOTALL
     * lets the body span lines, and the lazy match stops at the first </item>.
     */
    static final Pattern ITEM = Pattern.compile("\\s*<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    /**
     * This matches an android:x="..." attribute with its leading whitespace. All three patterns
     * capture the attr name in group 1 for filterXml.
     */
    static final Pattern XML_ATTR = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"");

    /**
     * Only a value that is exactly one listed type is removed; a combined value such as
     * location|health does not match.
     */
    static final Pattern FG_TYPE = Pattern.compile("\\s+android:foregroundServiceType=\"(shortService|specialUse|health|remoteMessaging|systemExempted|mediaProcessing)\"");

    /**
     * This matches only the self-closing form with a name attribute alone.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");

    static String filterXml(String s, boolean values, Set<String> fw) {
        // aapt2-only syntax: <id name="x"/> ; aapt1 wants <item type="id" name="x"/>
        if (values) s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
        // Values files go through ATTR_DECL and then ITEM; all other XML goes through XML_ATTR
        // only.
        List<Pattern> pats = values ? List.of(ATTR_DECL, ITEM) : List.of(XML_ATTR);
        for (Pattern pat : pats) {
            Matcher m = pat.matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, fw.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
            m.appendTail(sb);
            s = sb.toString();
        }
        return s;
    }

    static String manifestPackage(Path manifest) throws IOException {
        // The first package= in the text is taken; a manifest without one stops the build.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new RuntimeException("no package= in " + manifest);
        return m.group(1);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order visits children before their parent directory, so each directory is
            // empty when deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
