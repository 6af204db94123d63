/*
 * Scans a plugin directory for jar files whose plugin.yml declares an api-version newer than a
 * target, or a main class that has no entry in the jar, and rewrites that plugin.yml inside the
 * jar. patch lists and sorts the jars and reads each plugin.yml with line-based regexes. It lowers
 * the api-version when it parses above the target, and searches the jar's class files for a
 * replacement main class when the declared one is absent. A changed descriptor is written by
 * copying every entry into a temporary jar and moving that over the original; when the write is
 * refused as access denied, the copy is staged in an update folder beside the jar instead. Per-jar
 * outcomes are collected into patched, skipped and error lists and returned in one result.
 */
package dev.example.supportextender.integration.apipatch;

import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PluginApiVersionPatcher {
    /**
     * Matches a whole api-version line, optionally quoted, and captures the value up to the first
     * quote, hash or whitespace; for example api-version: '1.20' # note captures 1.20. Leading
     * indentation is allowed, so an indented key of the same name also matches.
     */
    private static final Pattern API_VERSION_PATTERN = Pattern.compile(
        "^\\s*api-version\\s*:\\s*['\"]?([^'\"#\\s]+)['\"]?.*$"
    );
    /**
     * Captures a dotted class name the same way, so main: com.x.Main captures com.x.Main.
     */
    private static final Pattern MAIN_CLASS_PATTERN = Pattern.compile(
        "^\\s*main\\s*:\\s*['\"]?([^'\"#\\s]+)['\"]?.*$"
    );
    /**
     * Unlike the other two patterns, the captured name may contain spaces; the lazy group stops
     * before an optional closing quote and an optional trailing comment, so name: "My Plugin" # x
     * captures My Plugin.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(
        "^\\s*name\\s*:\\s*['\"]?([^'\"#]+?)['\"]?\\s*(?:#.*)?$"
    );
    /**
     * Slash-separated internal form, as class files store names, so a raw byte search can find
     * classes that mention it.
     */
    private static final String JAVA_PLUGIN_INTERNAL_NAME = "org/bukkit/plugin/java/JavaPlugin";

    private PluginApiVersionPatcher() {
    }

    /**
     * Returns a disabled result without touching any file when the directory cannot be listed or
     * the target parses as zero; otherwise it processes every jar and returns an enabled result. A
     * failure in one jar is recorded and logged, and the loop moves on to the next jar.
     */
    public static PluginApiPatchResult patch(
        File pluginsDirectory,
        String targetApiVersion,
        boolean backupOriginalJar,
        Set<String> excludeJarNameContains,
        Logger logger
    ) {
        File[] files = pluginsDirectory.listFiles();
        // listFiles returns null when the path is not a directory or an I/O error occurs.
        if (files == null) {
            return PluginApiPatchResult.disabled(
                targetApiVersion,
                "Could not read plugin directory: " + pluginsDirectory.getAbsolutePath()
            );
        }

        List<File> jarFiles = new ArrayList<>();
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            // The suffix check ignores case, so PLUGIN.JAR is included.
            if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                continue;
            }
            jarFiles.add(file);
        }
        // Sorting by name makes the processing order, and so the order of the result lists,
        // independent of the directory listing order.
        jarFiles.sort(Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        SemanticVersion targetVersion = SemanticVersion.parse(targetApiVersion);
        // A target that parses to zero is rejected here, before any jar is opened.
        if (targetVersion.isZero()) {
            return PluginApiPatchResult.disabled(
                targetApiVersion,
                "Invalid target API version. Use values like 1.19, 1.20, 1.21."
            );
        }

        List<String> patched = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        int pluginJarCount = 0;

        for (File jarFile : jarFiles) {
            String jarNameLower = jarFile.getName().toLowerCase(Locale.ROOT);
            // Exclusion tokens are matched as substrings of the lowercased jar name, so a token
            // containing uppercase letters never matches; empty tokens are ignored.
            if (containsAny(jarNameLower, excludeJarNameContains)) {
                skipped.add(jarFile.getName() + " (excluded)");
                continue;
            }

            try {
                String pluginYml = readPluginYml(jarFile.toPath());
                // Jars without a plugin.yml are not counted as plugins and appear in no result
                // list.
                if (pluginYml == null) {
                    continue;
                }
                pluginJarCount++;
                String pluginDisplayName = pluginNameOrJar(pluginYml, jarFile.getName());
                // Both changes accumulate on this copy while the reads below still use the
                // original text; patchNotes records each applied change for the result line.
                String patchedPluginYml = pluginYml;
                List<String> patchNotes = new ArrayList<>(2);

                String currentApi = readApiVersion(pluginYml);
                if (currentApi != null && !currentApi.isBlank()) {
                    SemanticVersion currentVersion = SemanticVersion.parse(currentApi);
                    // Only downgrades: a current 1.21 against target 1.20 compares greater and is
                    // rewritten, while 1.19, or a value that parses to zero, is left alone.
                    if (!currentVersion.isZero() && currentVersion.compareTo(targetVersion) > 0) {
                        String replaced = replaceApiVersion(patchedPluginYml, targetApiVersion);
                        // replaceApiVersion returns the same text when no line matches, which
                        // keeps a no-op from being reported as a patch.
                        if (!replaced.equals(patchedPluginYml)) {
                            patchedPluginYml = replaced;
                            patchNotes.add("api " + currentApi + " -> " + targetApiVersion);
                        }
                    }
                }

                String currentMainClass = readMainClass(pluginYml);
                // The candidate search runs only when the declared main class has no .class entry,
                // so a jar whose main class exists skips it.
                if (currentMainClass != null && !currentMainClass.isBlank()
                    && !classExistsInJar(jarFile.toPath(), currentMainClass)) {
                    String fixedMainClass = findLikelyMainClass(jarFile.toPath(), pluginDisplayName, currentMainClass);
                    if (fixedMainClass != null && !fixedMainClass.equals(currentMainClass)) {
                        String replaced = replaceMainClass(patchedPluginYml, fixedMainClass);
                        if (!replaced.equals(patchedPluginYml)) {
                            patchedPluginYml = replaced;
                            patchNotes.add("main " + currentMainClass + " -> " + fixedMainClass);
                        }
                    } else if (fixedMainClass == null) {
                        // With no candidate reaching the score threshold the jar becomes an error
                        // and is not written, even if an api-version change was already prepared
                        // above.
                        errors.add(jarFile.getName()
                            + ": missing main class "
                            + currentMainClass
                            + " and no replacement candidate found");
                        continue;
                    }
                }

                // Reached when neither check changed the text, including when both the api-version
                // and the main class were already acceptable.
                if (patchNotes.isEmpty()) {
                    skipped.add(pluginDisplayName + " (no patch needed)");
                    continue;
                }

                // Write failures other than access denied propagate to the catch below and become
                // error entries.
                PatchWriteMode writeMode = patchJarPluginYmlWithFallback(
                    jarFile.toPath(),
                    patchedPluginYml,
                    backupOriginalJar
                );
                String writeNote = writeMode == PatchWriteMode.DIRECT_REPLACE
                    ? "replaced jar"
                    : "staged to plugins/update";
                patched.add(pluginDisplayName + " (" + String.join(", ", patchNotes) + "; " + writeNote + ")");
            } catch (Exception exception) {
                // Catching Exception also covers runtime failures such as a corrupt jar, so one
                // bad file does not stop the scan.
                errors.add(jarFile.getName() + ": " + exception.getMessage());
                logger.warning("API patch failed for " + jarFile.getName() + ": " + exception);
            }
        }

        // The second argument counts all listed jars; pluginJarCount counts only non-excluded jars
        // that hold a plugin.yml. List.copyOf yields unmodifiable lists.
        return new PluginApiPatchResult(
            targetApiVersion,
            jarFiles.size(),
            pluginJarCount,
            List.copyOf(patched),
            List.copyOf(skipped),
            List.copyOf(errors),
            true,
            "Patched plugin.yml api-version where needed."
        );
    }

    /**
     * Returns true on the first non-empty needle found as a substring; an empty set yields false.
     */
    private static boolean containsAny(String haystack, Set<String> needles) {
        for (String needle : needles) {
            if (!needle.isEmpty() && haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the jar file name when plugin.yml has no name line or only a blank one.
     */
    private static String pluginNameOrJar(String pluginYml, String jarName) {
        String pluginName = readPluginName(pluginYml);
        return pluginName == null || pluginName.isBlank() ? jarName : pluginName;
    }

    private static String readPluginName(String pluginYml) {
        // Returns the first matching line, so only the first name key counts, wherever it appears
        // in the file.
        String[] lines = pluginYml.split("\\r?\\n");
        for (String line : lines) {
            Matcher matcher = NAME_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        return null;
    }

    private static String readApiVersion(String pluginYml) {
        String[] lines = pluginYml.split("\\r?\\n");
        for (String line : lines) {
            Matcher matcher = API_VERSION_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        return null;
    }

    private static String readMainClass(String pluginYml) {
        String[] lines = pluginYml.split("\\r?\\n");
        for (String line : lines) {
            Matcher matcher = MAIN_CLASS_PATTERN.matcher(line);
            if (matcher.matches()) {
                return matcher.group(1).trim();
            }
        }
        return null;
    }

    private static String replaceApiVersion(String pluginYml, String targetApiVersion) {
        // Keeps the file's line ending: if any CRLF is present, the joined result uses CRLF on
        // every line.
        String newline = pluginYml.contains("\r\n") ? "\r\n" : "\n";
        // The -1 limit keeps trailing empty strings, so a final newline survives the split and
        // join.
        String[] lines = pluginYml.split("\\r?\\n", -1);
        boolean replaced = false;

        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = API_VERSION_PATTERN.matcher(lines[i]);
            if (!matcher.matches()) {
                continue;
            }
            // The whole line is replaced, dropping indentation and any trailing comment, and the
            // value is written single-quoted; only the first matching line changes, the same line
            // readApiVersion read.
            lines[i] = "api-version: '" + targetApiVersion + "'";
            replaced = true;
            break;
        }

        if (!replaced) {
            return pluginYml;
        }

        return String.join(newline, lines);
    }

    private static String replaceMainClass(String pluginYml, String mainClass) {
        String newline = pluginYml.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = pluginYml.split("\\r?\\n", -1);
        boolean replaced = false;

        for (int i = 0; i < lines.length; i++) {
            Matcher matcher = MAIN_CLASS_PATTERN.matcher(lines[i]);
            if (!matcher.matches()) {
                continue;
            }
            // Writes the name unquoted, replacing indentation and any trailing comment of the
            // first main line.
            lines[i] = "main: " + mainClass;
            replaced = true;
            break;
        }

        if (!replaced) {
            return pluginYml;
        }

        return String.join(newline, lines);
    }

    private static boolean classExistsInJar(Path jarPath, String className) throws IOException {
        // Converts a dotted name to a jar entry path: com.x.Main becomes com/x/Main.class.
        String classEntry = className.replace('.', '/') + ".class";
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            return jarFile.getJarEntry(classEntry) != null;
        }
    }

    /**
     * Reads every class file in the jar, keeps those whose bytes contain the JavaPlugin internal
     * name, and scores each one. On equal scores the earlier entry in jar order wins, because only
     * a strictly greater score replaces the best.
     */
    private static String findLikelyMainClass(Path jarPath, String pluginDisplayName, String currentMainClass) throws IOException {
        // Every input is lowercased or normalized, so the matching ignores case.
        String expectedSimpleName = simpleClassName(currentMainClass).toLowerCase(Locale.ROOT);
        String pluginToken = normalizeToken(pluginDisplayName);
        String currentPackage = packageName(currentMainClass).toLowerCase(Locale.ROOT);

        String bestClass = null;
        // Starting at MIN_VALUE lets the first candidate become best; with no candidates the score
        // stays there and the threshold below returns null.
        int bestScore = Integer.MIN_VALUE;

        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String entryName = entry.getName();
                // Module descriptors are excluded from the candidates.
                if (!entryName.endsWith(".class") || entryName.contains("module-info")) {
                    continue;
                }

                byte[] bytes;
                try (InputStream input = jarFile.getInputStream(entry)) {
                    // Each class file is read fully into memory for the byte search.
                    bytes = input.readAllBytes();
                }
                // Only classes referencing JavaPlugin in their bytecode are candidates.
                if (!containsAscii(bytes, JAVA_PLUGIN_INTERNAL_NAME)) {
                    continue;
                }

                String className = toClassName(entryName);
                int score = scoreMainCandidate(className, expectedSimpleName, currentPackage, pluginToken);
                if (score > bestScore) {
                    bestScore = score;
                    bestClass = className;
                }
            }
        }

        // Weak matches are rejected rather than guessed.
        if (bestScore < 60) {
            return null;
        }
        // To pass 60 a class needs more than the top-level bonus: a top-level class in the
        // declared package scores 20 + 50 = 70, while a nested class matching only the plugin
        // token scores 40 and is rejected.
        return bestClass;
    }

    /**
     * Declared com.a.Core with plugin name Core and a found class org.b.Core: top-level 20, same
     * simple name 180, token core inside orgbcore 40, for a total of 240. There is no package
     * bonus because org.b does not start with com.a.
     */
    private static int scoreMainCandidate(
        String className,
        String expectedSimpleName,
        String currentPackage,
        String pluginToken
    ) {
        String lower = className.toLowerCase(Locale.ROOT);
        String simpleLower = simpleClassName(className).toLowerCase(Locale.ROOT);
        int score = 0;

        // A $ in a binary name marks a nested or anonymous class.
        if (!className.contains("$")) {
            score += 20;
        }
        if (!expectedSimpleName.isBlank() && simpleLower.equals(expectedSimpleName)) {
            score += 180;
        }
        // The .main test also matches any segment starting with main, such as x.mainframe.
        if (simpleLower.contains("main") || lower.contains(".main")) {
            score += 70;
        }
        // The trailing dot keeps com.ab.X from counting as inside package com.a.
        if (!currentPackage.isBlank() && lower.startsWith(currentPackage + ".")) {
            score += 50;
        }
        if (!pluginToken.isBlank() && normalizeToken(className).contains(pluginToken)) {
            score += 40;
        }

        return score;
    }

    /**
     * Brute-force byte search; when the needle is longer than the array the loop does not run and
     * the result is false.
     */
    private static boolean containsAscii(byte[] bytes, String needle) {
        byte[] pattern = needle.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i <= bytes.length - pattern.length; i++) {
            boolean match = true;
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static String toClassName(String entryName) {
        // The caller has already checked the .class suffix; com/x/Main.class becomes com.x.Main.
        String withoutExt = entryName.substring(0, entryName.length() - ".class".length());
        return withoutExt.replace('/', '.');
    }

    private static String simpleClassName(String className) {
        int index = className.lastIndexOf('.');
        // A name with no dot, or one ending in a dot, is returned unchanged.
        if (index < 0 || index == className.length() - 1) {
            return className;
        }
        return className.substring(index + 1);
    }

    private static String packageName(String className) {
        int index = className.lastIndexOf('.');
        // index <= 0 also treats a leading dot as having no package, so such names get the empty
        // string and the package bonus is skipped.
        if (index <= 0) {
            return "";
        }
        return className.substring(0, index);
    }

    /**
     * Keeps only letters and digits, lowercased, so My-Plugin becomes myplugin, which is a
     * substring of commypluginmain from com.my.plugin.Main.
     */
    private static String normalizeToken(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        StringBuilder out = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                out.append(Character.toLowerCase(c));
            }
        }
        return out.toString();
    }

    /**
     * Returns null when the jar has no plugin.yml; otherwise the text is decoded as UTF-8.
     */
    private static String readPluginYml(Path jarPath) throws IOException {
        try (JarFile jarFile = new JarFile(jarPath.toFile())) {
            JarEntry pluginYmlEntry = findPluginYmlEntry(jarFile);
            if (pluginYmlEntry == null) {
                return null;
            }
            try (InputStream stream = jarFile.getInputStream(pluginYmlEntry)) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    private static JarEntry findPluginYmlEntry(JarFile jarFile) {
        Enumeration<JarEntry> entries = jarFile.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            // The whole entry name is compared ignoring case, so only a root-level plugin.yml
            // matches; the first match wins.
            if (entry.getName().equalsIgnoreCase("plugin.yml")) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Writes a full copy of the jar with plugin.yml replaced to name.zse.tmp beside it, optionally
     * backs up the original to name.zse.bak, then moves the copy over the original.
     */
    private static void patchJarPluginYml(Path jarPath, String patchedPluginYml, boolean backupOriginalJar) throws IOException {
        Path parent = jarPath.getParent();
        if (parent == null) {
            throw new IOException("Invalid jar path: " + jarPath);
        }

        String fileName = jarPath.getFileName().toString();
        // The temp and backup files sit in the jar's own directory, so the move stays within one
        // file system, where an atomic move is possible.
        Path tempPath = parent.resolve(fileName + ".zse.tmp");
        Path backupPath = parent.resolve(fileName + ".zse.bak");

        try (JarFile sourceJar = new JarFile(jarPath.toFile());
             JarOutputStream output = new JarOutputStream(Files.newOutputStream(tempPath))) {
            Enumeration<JarEntry> entries = sourceJar.entries();
            while (entries.hasMoreElements()) {
                JarEntry sourceEntry = entries.nextElement();
                // A fresh entry is built rather than reusing the source entry, so size and
                // checksum are computed for the data actually written, which differs for
                // plugin.yml.
                JarEntry outputEntry = new JarEntry(sourceEntry.getName());
                // getTime returns -1 when unspecified; only known times are carried over.
                if (sourceEntry.getTime() > 0) {
                    outputEntry.setTime(sourceEntry.getTime());
                }

                output.putNextEntry(outputEntry);
                // Each root entry named plugin.yml, in any case, receives the patched text.
                if (sourceEntry.getName().equalsIgnoreCase("plugin.yml")) {
                    output.write(patchedPluginYml.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream input = sourceJar.getInputStream(sourceEntry)) {
                        input.transferTo(output);
                    }
                }
                output.closeEntry();
            }
        } catch (Exception exception) {
            // A partial temp jar is removed before rethrowing, so it does not linger next to the
            // plugin.
            Files.deleteIfExists(tempPath);
            throw exception;
        }

        // An existing backup is kept, so repeated runs preserve the earliest backed-up jar rather
        // than an already patched one.
        if (backupOriginalJar && !Files.exists(backupPath)) {
            Files.copy(jarPath, backupPath);
        }

        try {
            // REPLACE_EXISTING is required because the target is the original jar; where an atomic
            // move is unsupported, a plain replacing move is tried.
            Files.move(tempPath, jarPath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(tempPath, jarPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes it when
            // the move failed.
            Files.deleteIfExists(tempPath);
        }
    }

    /**
     * Returns which path was taken so the caller can label the result.
     */
    private static PatchWriteMode patchJarPluginYmlWithFallback(
        Path jarPath,
        String patchedPluginYml,
        boolean backupOriginalJar
    ) throws IOException {
        try {
            patchJarPluginYml(jarPath, patchedPluginYml, backupOriginalJar);
            return PatchWriteMode.DIRECT_REPLACE;
        } catch (IOException ioException) {
            // Any other I/O failure propagates unchanged.
            if (!isAccessDenied(ioException)) {
                throw ioException;
            }
            // The jar is locked (e.g. loaded on Windows); stage the patched copy in plugins/update instead.
            stagePatchedJarForNextBoot(jarPath, patchedPluginYml);
            return PatchWriteMode.STAGED_UPDATE;
        }
    }

    private static boolean isAccessDenied(IOException exception) {
        if (exception instanceof AccessDeniedException) {
            return true;
        }
        String message = exception.getMessage();
        // Also recognizes access-denied failures reported through a generic IOException whose
        // message contains accessdenied in any case.
        return message != null && message.toLowerCase(Locale.ROOT).contains("accessdenied");
    }

    /**
     * Writes the patched copy into an update directory next to the jar under the same file name,
     * replacing any copy staged earlier; the original jar is left as is and no backup is made.
     */
    private static void stagePatchedJarForNextBoot(Path jarPath, String patchedPluginYml) throws IOException {
        Path parent = jarPath.getParent();
        if (parent == null) {
            throw new IOException("Invalid jar path: " + jarPath);
        }

        Path updateDir = parent.resolve("update");
        // createDirectories does nothing if the directory already exists.
        Files.createDirectories(updateDir);
        String fileName = jarPath.getFileName().toString();
        Path stagedFile = updateDir.resolve(fileName);
        Path tempPath = updateDir.resolve(fileName + ".zse.tmp");

        // Built under a temp name first, so a failed write leaves no incomplete jar under the
        // staged name.
        writePatchedJarCopy(jarPath, tempPath, patchedPluginYml);
        try {
            Files.move(
                tempPath,
                stagedFile,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(tempPath, stagedFile, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tempPath);
        }
    }

    /**
     * Uses the same copy loop as patchJarPluginYml, writing to the given output path and deleting
     * it on failure.
     */
    private static void writePatchedJarCopy(Path sourceJar, Path outputJar, String patchedPluginYml) throws IOException {
        try (JarFile jarFile = new JarFile(sourceJar.toFile());
             JarOutputStream output = new JarOutputStream(Files.newOutputStream(outputJar))) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry sourceEntry = entries.nextElement();
                JarEntry outputEntry = new JarEntry(sourceEntry.getName());
                if (sourceEntry.getTime() > 0) {
                    outputEntry.setTime(sourceEntry.getTime());
                }

                output.putNextEntry(outputEntry);
                if (sourceEntry.getName().equalsIgnoreCase("plugin.yml")) {
                    output.write(patchedPluginYml.getBytes(StandardCharsets.UTF_8));
                } else {
                    try (InputStream input = jarFile.getInputStream(sourceEntry)) {
                        input.transferTo(output);
                    }
                }
                output.closeEntry();
            }
        } catch (Exception exception) {
            Files.deleteIfExists(outputJar);
            throw exception;
        }
    }

    /**
     * Tells patch whether the original jar was replaced or a patched copy was staged.
     */
    private enum PatchWriteMode {
        DIRECT_REPLACE,
        STAGED_UPDATE
    }
}
