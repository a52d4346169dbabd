/*
 * Keeps one shared class loader that adds jars and native-library folders to the running program
 * after start-up. Jars are found by file-name prefix in the working directory (`user.dir`), with
 * the newest name by string order chosen per prefix. Jars are also found by following a manifest's
 * `Class-Path` entries and its custom `Packages` attribute, which can lead on through nested
 * manifests. Folders given to `addToLibraryPath` are searched first when a native library is
 * loaded. Most lookup failures are logged and skipped rather than thrown.
 */
package net.ralmelor.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * This <i>Loader</i> is used for adding dynamic/optional packages at run-time.
 * Note files are referenced by <b>Path</b> and <b>Not</b> by URL Class.
 */
public final class AddonClassLoader extends URLClassLoader {
	private static final Logger classlogger = Logger.getLogger(AddonClassLoader.class.getName());

	static {
		// runs before the instance below is built, as registration only affects later instances
		ClassLoader.registerAsParallelCapable();
	}

	/**
	 * The single shared instance, built after the static block so that it is created as parallel
	 * capable.
	 */
	private static final AddonClassLoader ucl = new AddonClassLoader();
	/**
	 * Manifest attribute holding space-separated jar name prefixes, which are resolved through
	 * `findPackageJars` in the working directory.
	 */
	private final static Attributes.Name PACKAGES = new Attributes.Name("Packages");

	public static AddonClassLoader getClassLoader() {
		return ucl;
	}

	/**
	 * Each non-null, non-blank trimmed string becomes a file URL, with a relative path made
	 * absolute against the current directory by `toUri`. A bad path is rethrown unchecked with the
	 * original stack trace, and this stops the rest of the stream.
	 */
	public ClassLoader addToClasspath(final Stream<String> newpaths) {
		newpaths.filter(Objects::nonNull).map(String::trim).filter(MiscTools::notEmpty).map((final String newpath) -> {
			try {
				return Paths.get(newpath).toUri().toURL();
			} catch (IllegalArgumentException | MalformedURLException e) {
				final RuntimeException re = new RuntimeException(e);
				re.setStackTrace(e.getStackTrace());
				throw re;
			}
		}).forEach(this::addURL);
		return this;
	}

	/**
	 * True only when the class path has exactly one non-blank entry, as launching with `java -jar`
	 * produces.
	 */
	public static boolean isLoadedWithJarSwitch() {
		final String[] cp = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
		return (cp.length == 1) && !cp[0].trim().isEmpty();
	}

	public void loadAllJARs() {
		if (!AddonClassLoader.isLoadedWithJarSwitch()) {
			return;
		}
		// Read the Class-Path line and collect the jars already on it
		final Set<String> cpset = new HashSet<>();
		final String[] cp = System.getProperty("java.class.path").split(System.getProperty("path.separator"));
		// first value := actual jar
		cpset.add(cp[0]);
		// The launched jar and the names in its manifest `Class-Path` are collected so that they
		// are not added twice; names are matched by bare file name.
		try (JarFile sysjar = new JarFile(cp[0]);) {
			final Attributes cpa = sysjar.getManifest().getMainAttributes();
			// Without a `Class-Path` attribute, `getValue` returns null and the trim fails. That
			// failure is logged as a warning, and the directory scan still runs with only the
			// launched jar excluded.
			MiscTools.spacePattern.splitAsStream(cpa.getValue(Attributes.Name.CLASS_PATH).trim()).forEach(cpset::add);
		} catch (final Exception e) {
			classlogger.log(Level.WARNING, "Issue reading " + cp[0], e);
		}
		// Load all jars from user.dir derived directory
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("user.dir")),
				"*.jar");) {
			// Jars are added by file name only, so each resolves against the current directory.
			files.forEach((final Path filepath) -> {
				if (!cpset.contains(filepath.getFileName().toString())) {
					addToClasspath(filepath.getFileName().toString());
				}
			});
		} catch (final Exception e) {
			classlogger.log(Level.SEVERE, "Error trying to add jars to classpath", e);
		}
	}

	/**
	 * A null or empty array leaves the loader unchanged.
	 */
	public ClassLoader addToClasspath(final String... newpaths) {
		if ((newpaths == null) || (newpaths.length == 0)) {
			return this;
		}
		return addToClasspath(Arrays.stream(newpaths));
	}

	/**
	 * Yields one of the names matched for the trimmed prefix, or empty for a null or blank prefix.
	 */
	public Optional<String> findPackageJar(final String fileprefix) {
		if ((fileprefix == null) || fileprefix.trim().isEmpty()) {
			return Optional.empty();
		}
		return findPackageJars(fileprefix.trim()).findAny();
	}

	/**
	 * Absolute library folders that `findLibrary` walks in insertion order; duplicates are ignored
	 * by the set.
	 */
	private final Set<Path> userLibPaths = new CopyOnWriteArraySet<>();

	private AddonClassLoader() {
		// When this class's own loader is reported as null, the system loader becomes the parent.
		super(new URL[] {}, AddonClassLoader.class.getClassLoader() == null ? getSystemClassLoader()
				: AddonClassLoader.class.getClassLoader());
	}

	/**
	 * Overridden so that other classes in this package can call the otherwise inaccessible
	 * `URLClassLoader.addURL`.
	 */
	@Override
	protected void addURL(final URL url) {
		super.addURL(url);
	}

	protected void addLibPath(final String newpath) {
		// A relative folder is fixed against the current directory at the time of this call.
		userLibPaths.add(Paths.get(newpath).toAbsolutePath());
	}

	public void addToLibraryPath(final Stream<String> newpaths) {
		newpaths.filter(Objects::nonNull).map(String::trim).filter(MiscTools::notEmpty).forEach(this::addLibPath);
	}

	public void addToLibraryPath(final String... newpaths) {
		if ((newpaths != null) && (newpaths.length > 0)) {
			addToLibraryPath(Arrays.stream(newpaths));
		}
	}

	/**
	 * "Add one" to the last character of the string, giving the exclusive upper
	 * bound for a prefix range.
	 */
	private static String plusone(final String start) {
		// Needs a non-empty string. For example, "jna" becomes "jnb", so the range from "jna" up
		// to but not including "jnb" holds exactly the names starting with "jna".
		return start.substring(0, start.length() - 1) + (char) (start.charAt(start.length() - 1) + 1);
	}

	public void addPackagesToClasspath(final String... fileprefixes) {
		// Only the first element is checked for null.
		if ((fileprefixes == null) || (fileprefixes.length <= 0) || fileprefixes[0] == null) {
			return;
		}
		addToClasspath(findPackageJars(fileprefixes));
	}

	public Stream<String> findPackageJars(final String... fileprefix) {
		if ((fileprefix == null) || (fileprefix.length == 0) || (fileprefix[0] == null)) {
			return Stream.empty();
		}
		// The sorted set drops duplicate prefixes; a null beyond the first element makes the
		// `TreeSet` throw.
		final Set<String> fileprefixes = new TreeSet<>(Arrays.asList(fileprefix));
		// special case for jna platform, provide jna package if jna-platform is listed
		if (fileprefixes.contains("jna-platform")) {
			fileprefixes.add("jna");
		}

		// For prefixes {jna, jna-platform}, the glob becomes "{jna,jna-platform}*.jar".
		final StringJoiner filelookup = new StringJoiner(",", "{", "}*.jar");
		fileprefixes.forEach(filelookup::add);
		final TreeSet<String> filenames = new TreeSet<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("user.dir")),
				filelookup.toString());) {
			// File names are stored without their four-character ".jar" suffix.
			files.forEach((final Path filepath) -> filenames.add(
					(filepath.getFileName().toString()).substring(0, filepath.getFileName().toString().length() - 4)));
		} catch (final Exception e) {
			// After a listing failure, the name set stays empty and the method returns an empty
			// stream.
			classlogger.log(Level.SEVERE, "Error trying to find " + fileprefixes.toString(), e);
		}
		if (filenames.isEmpty()) {
			return Stream.empty();
		}
		// special case for jna
		final NavigableSet<String> jnapset = filenames.subSet("jna-platform", true, "jna-platforn", false);
		// `pollLast` takes the highest jna-platform name and removes it; `removeAll` drops the
		// older ones. This leaves nothing for the "jna-platform" prefix itself, so that prefix is
		// emitted separately below.
		final String jnaplatform = jnapset.pollLast();
		filenames.removeAll(jnapset);

		final Stream.Builder<String> sj = Stream.builder();
		// The highest name in each prefix range is taken. For example, between jna-5.12.1 and
		// jna-5.13.0 it picks jna-5.13.0.jar. `pollLast` also removes that name from the set.
		fileprefixes.forEach((final String prefix) -> Optional
				.ofNullable(filenames.subSet(prefix, true, AddonClassLoader.plusone(prefix), false).pollLast())
				.map((final String jarName) -> (jarName.concat(".jar"))).ifPresent(sj::accept));
		// special case for jna
		if ((jnaplatform != null) && (fileprefixes.contains("jna-platform"))) {
			sj.accept(jnaplatform.concat(".jar"));
		}
		return sj.build();
	}

	private void loadClassPathPackages(final Manifest mf) {
		// Manifest `Class-Path` entries are handled first, each one recursively through its own
		// manifest, and then the `Packages` prefixes are resolved.
		if (mf == null) { // a jar without a manifest lists nothing more
			return;
		}
		final Attributes ma = mf.getMainAttributes();

		String cp = ma.getValue(Attributes.Name.CLASS_PATH);
		if ((cp != null) && !(cp = cp.trim()).isEmpty()) {
			// build the URL for each Entry, in the Manifest "Class-Path:" line
			loadClassPathPackages(MiscTools.spacePattern.splitAsStream((cp.trim())));
		}

		cp = ma.getValue(PACKAGES);
		if ((cp != null) && !(cp = cp.trim()).isEmpty()) {
			addPackagesToClasspath(MiscTools.spacePattern.split(cp.trim()));
		}
	}

	public ClassLoader loadClassPathPackages(final Stream<String> cpPackageJars) {
		cpPackageJars.filter(Objects::nonNull).map(String::trim).filter(MiscTools::notEmpty)
				.filter(Predicate.isEqual("javAPRSSrvrCore.jar").negate()).forEach((final String packagejar) -> {
					try (JarFile jar = new JarFile(packagejar);) {
						// A jar's own manifest entries are loaded before the jar itself is added.
						// A missing jar is only logged as a warning, and the other entries
						// continue.
						loadClassPathPackages(jar.getManifest());
						addToClasspath(packagejar);
					} catch (FileNotFoundException | NoSuchFileException nfe) {
						classlogger.warning(packagejar + " not found");
					} catch (final Exception e) {
						classlogger.log(Level.SEVERE, "Unable to access Manifest", e);
					}
				});
		return this;
	}

	public ClassLoader loadClassPathPackages(final String... cpPackageJars) {
		if ((cpPackageJars == null) || (cpPackageJars.length == 0)) {
			return this;
		}
		return loadClassPathPackages(Arrays.stream(cpPackageJars));
	}

	public void loadClassPathAndPackages(final String basejar) {
		// Does nothing unless started from a single-jar class path.
		if (!AddonClassLoader.isLoadedWithJarSwitch()) {
			return;
		}
		// Read the Packages line and "obtain" viable jars to load
		try (JarFile sysjar = new JarFile(basejar)) {
			loadClassPathPackages(sysjar.getManifest());
			addToClasspath(basejar);
		} catch (final Exception e) {
			classlogger.log(Level.WARNING, "Issue reading " + basejar, e);
		}
	}

	/**
	 * Loads the Class-Path and Packages entries of the manifest that the given
	 * class sees.
	 *
	 * @param baseclass class used to locate the manifest
	 */
	public void loadClassPathPackages(final Class<?> baseclass) {
		// The absolute name is looked up through the class's loader, which may return the first
		// manifest on the class path. Any failure, including a missing resource, is logged rather
		// than thrown.
		try (InputStream is = baseclass.getResourceAsStream("/META-INF/MANIFEST.MF");) {
			loadClassPathPackages(new Manifest(is));
		} catch (final Exception ie) {
			classlogger.log(Level.SEVERE, "Unable to access Manifest", ie);
		}
	}

	@Override
	protected String findLibrary(final String libname) {
		// Each user folder is checked for the platform-mapped file name, for example "foo" becomes
		// "libfoo.so" on Linux. The first existing file wins; otherwise the parent lookup's answer
		// is returned.
		return userLibPaths.stream().map((final Path tpath) -> tpath.resolve(System.mapLibraryName(libname)))
				.filter((final Path candidate) -> Files.exists(candidate)).map(Path::toString).findFirst()
				.orElse(super.findLibrary(libname));
	}
}
