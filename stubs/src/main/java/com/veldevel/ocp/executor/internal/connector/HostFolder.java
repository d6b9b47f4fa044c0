// Stand-in for the file system, packages and processes of a host: a folder of this machine, below which the host's absolute paths lie.
package com.veldevel.ocp.executor.internal.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import com.veldevel.ocp.common.version.Version;

/**
 * Paths are resolved below the folder: "/home/admin/x" and "home/admin/x" both give
 * folder/home/admin/x; a path that leaves the folder is refused. Shell quotes in a path are
 * dropped and a "*" in its last part is a pattern. Installed packages are recorded as property
 * files under var/lib/stand-in/packages, started processes (with a pid of their own and the CPU
 * cores they are bound to) under var/lib/stand-in/processes; the tokens of the agent's async tasks
 * are kept in memory. The folder is the host: it is not made here, and an address without one has
 * no host, so a write there fails.
 */
public class HostFolder {

    private static final String PACKAGES = "var/lib/stand-in/packages";

    private static final String PROCESSES = "var/lib/stand-in/processes";

    private final Path root;

    private final Set<String> agentTasks = ConcurrentHashMap.newKeySet();

    HostFolder(Path root) {
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }

    public Path resolve(String path) {
        String plain = unquote(path);
        Path resolved = root.resolve(StringUtils.stripStart(plain, "/")).normalize();
        if (!resolved.startsWith(root)) {
            throw new IllegalArgumentException("path leaves the host: " + path);
        }
        return resolved;
    }

    public void makeDirectories(String path) {
        mkdirs(resolve(path));
    }

    public boolean exists(String path) {
        return Files.exists(resolve(path));
    }

    public List<String> list(String path) {
        Path dir = resolve(path);
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> children = Files.list(dir)) {
            return children.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Removes the path, or every entry its last part matches when that part holds a "*". A missing
     * path is no error.
     */
    public void remove(String path) {
        Path resolved = resolve(path);
        String last = resolved.getFileName() == null ? "" : resolved.getFileName().toString();
        if (!last.contains("*")) {
            FileUtils.deleteQuietly(resolved.toFile());
            return;
        }
        Path dir = resolved.getParent();
        if (!Files.isDirectory(dir)) {
            return;
        }
        PathMatcher matcher = dir.getFileSystem().getPathMatcher("glob:" + last);
        try (Stream<Path> children = Files.list(dir)) {
            children.filter(p -> matcher.matches(p.getFileName())).forEach(p -> FileUtils.deleteQuietly(p.toFile()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A target ending with "/" is a folder to copy into; folders are copied whole.
     */
    public void copy(String source, String target) {
        Path from = resolve(source);
        Path to = target.endsWith("/") ? resolve(target).resolve(from.getFileName().toString()) : resolve(target);
        try {
            mkdirs(to.getParent());
            if (Files.isDirectory(from)) {
                FileUtils.copyDirectory(from.toFile(), to.toFile());
            } else {
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("copy " + source + " to " + target + " failed", e);
        }
    }

    public void symlink(String link, String target) {
        Path linkPath = resolve(link);
        try {
            mkdirs(linkPath.getParent());
            Files.deleteIfExists(linkPath);
            Files.createSymbolicLink(linkPath, resolve(target));
        } catch (IOException e) {
            throw new UncheckedIOException("link " + link + " to " + target + " failed", e);
        }
    }

    public void write(String path, String content) {
        Path file = resolve(path);
        try {
            mkdirs(file.getParent());
            Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sets the keys in the properties file at the path, keeping its other keys.
     */
    public synchronized void mergeProperties(String path, Map<String, String> values) {
        Path file = resolve(path);
        Properties properties = Files.exists(file) ? load(file) : new Properties();
        values.forEach(properties::setProperty);
        store(file, properties);
    }

    public String read(String path) {
        try {
            return new String(Files.readAllBytes(resolve(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("read " + path + " failed", e);
        }
    }

    /**
     * Copies what a file: URL names; this machine reaches no other server, so for other URLs the
     * file is created empty.
     */
    public void download(String url, String path) {
        Path file = resolve(path);
        mkdirs(file.getParent());
        try {
            if (url.startsWith("file:")) {
                try (InputStream in = new URL(url).openStream()) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                Files.write(file, new byte[0]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("download " + url + " failed", e);
        }
    }

    /**
     * [total, used, available] bytes of the file system that holds the folder.
     */
    public long[] diskUsage() {
        try {
            FileStore store = Files.getFileStore(root);
            long total = store.getTotalSpace();
            long available = store.getUsableSpace();
            return new long[] {total, total - store.getUnallocatedSpace(), available};
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- packages

    /**
     * Downloads the package file into downloadPath and records it as installed, creating
     * installPath when given. Another file of an installed package name replaces it when its
     * version is newer (an upgrade) and is refused otherwise unless forced. The record holds name,
     * version, fileName, installPath, source and packagePath.
     */
    public synchronized Properties installPackage(String downloadUrl, String downloadPath, String fileName,
            String installPath, boolean force) {
        String packagePath = StringUtils.removeEnd(StringUtils.defaultIfEmpty(downloadPath, "/tmp"), "/") + "/" + fileName;
        String baseName = fileName.replaceAll("(\\.[A-Za-z][A-Za-z0-9_]*)?\\.(x86_64|aarch64|noarch)\\.rpm$|\\.rpm$|\\.tar\\.gz$", "");
        Matcher matcher = Pattern.compile("^(.+?)-(\\d[^-]*)(?:-(.+))?$").matcher(baseName);
        String name = matcher.matches() ? matcher.group(1) : baseName;
        String version = matcher.matches() ? matcher.group(2) + (matcher.group(3) == null ? "" : "-" + matcher.group(3)) : "";
        Properties installed = findInstalledPackage(name);
        if (installed != null && !force && !fileName.equals(installed.getProperty("fileName"))
                && new Version(version).compareTo(new Version(installed.getProperty("version"))) <= 0) {
            throw new IllegalStateException("package " + fileName + " conflicts with installed "
                    + installed.getProperty("fileName"));
        }
        download(downloadUrl, packagePath);
        if (StringUtils.isNotEmpty(installPath)) {
            makeDirectories(installPath);
        }
        Properties record = new Properties();
        record.setProperty("name", name);
        record.setProperty("version", version);
        record.setProperty("fileName", fileName);
        record.setProperty("installPath", StringUtils.defaultString(installPath));
        record.setProperty("source", downloadUrl);
        record.setProperty("packagePath", packagePath);
        recordPackage(record);
        return record;
    }

    public synchronized Properties findInstalledPackage(String name) {
        Path record = resolve(PACKAGES).resolve(name + ".properties");
        return Files.exists(record) ? load(record) : null;
    }

    public synchronized void recordPackage(Properties record) {
        store(resolve(PACKAGES).resolve(record.getProperty("name") + ".properties"), record);
    }

    /**
     * Records of the installed packages whose name the pattern finds.
     */
    public synchronized List<Properties> findPackages(String namePattern) {
        Pattern pattern = Pattern.compile(namePattern);
        return records(PACKAGES).stream()
                .filter(p -> pattern.matcher(p.getProperty("name")).find())
                .collect(Collectors.toList());
    }

    public synchronized void removePackage(String name) {
        FileUtils.deleteQuietly(resolve(PACKAGES).resolve(name + ".properties").toFile());
    }

    // ---- async tasks of the agent

    public void recordAgentTask(String token) {
        agentTasks.add(token);
    }

    public boolean hasAgentTask(String token) {
        return agentTasks.contains(token);
    }

    public void removeAgentTask(String token) {
        agentTasks.remove(token);
    }

    // ---- processes

    /**
     * Records the process with a pid one above the highest recorded on the host (from 1000).
     */
    public synchronized void recordProcess(String name, String commandLine) {
        int pid = records(PROCESSES).stream().mapToInt(p -> Integer.parseInt(p.getProperty("pid", "999")))
                .max().orElse(999) + 1;
        Properties record = new Properties();
        record.setProperty("name", name);
        record.setProperty("command", commandLine);
        record.setProperty("pid", String.valueOf(pid));
        store(resolve(PROCESSES).resolve(name + ".properties"), record);
    }

    /**
     * Command lines of the recorded processes that hold every keyword.
     */
    public synchronized List<String> findProcesses(List<String> keywords) {
        return findProcessRecords(keywords).stream().map(p -> p.getProperty("command"))
                .collect(Collectors.toList());
    }

    /**
     * Records (name, command, pid, cpuCores when bound) of the processes that hold every keyword.
     */
    public synchronized List<Properties> findProcessRecords(List<String> keywords) {
        return records(PROCESSES).stream()
                .filter(p -> keywords.stream().allMatch(p.getProperty("command")::contains))
                .collect(Collectors.toList());
    }

    /**
     * Binds the process of the pid to the CPU cores, or unbinds it when cpuCores is null; false
     * when no recorded process has the pid.
     */
    public synchronized boolean bindProcess(Integer pid, String cpuCores) {
        for (Properties record : records(PROCESSES)) {
            if (String.valueOf(pid).equals(record.getProperty("pid"))) {
                if (cpuCores == null) {
                    record.remove("cpuCores");
                } else {
                    record.setProperty("cpuCores", cpuCores);
                }
                store(resolve(PROCESSES).resolve(record.getProperty("name") + ".properties"), record);
                return true;
            }
        }
        return false;
    }

    /**
     * Records of the processes whose command line names the port (a word of it).
     */
    public synchronized List<Properties> findProcessesOfPort(Integer port) {
        return records(PROCESSES).stream()
                .filter(p -> List.of(p.getProperty("command").split(" ")).contains(String.valueOf(port)))
                .collect(Collectors.toList());
    }

    public synchronized int removeProcesses(List<String> keywords) {
        int removed = 0;
        for (Properties record : records(PROCESSES)) {
            String command = record.getProperty("command");
            if (keywords.stream().allMatch(command::contains)) {
                FileUtils.deleteQuietly(resolve(PROCESSES).resolve(record.getProperty("name") + ".properties").toFile());
                removed++;
            }
        }
        return removed;
    }

    private List<Properties> records(String dir) {
        Path folder = resolve(dir);
        if (!Files.isDirectory(folder)) {
            return Collections.emptyList();
        }
        List<Properties> result = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            files.sorted().forEach(file -> result.add(load(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    private static Properties load(Path file) {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    private void store(Path file, Properties properties) {
        mkdirs(file.getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void mkdirs(Path dir) {
        if (!Files.isDirectory(root)) {
            throw new IllegalStateException("no host at " + root.getFileName());
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String unquote(String path) {
        return path.replace("'\\''", "\u0000").replace("'", "").replace("\u0000", "'");
    }
}
