/*
 * Tests the library resolver through a DefaultLibraryResolver. They cover how jar names are
 * trimmed and split into artifact id and version, how class paths are read from WebLogic-style and
 * JEUS-style class loaders, and how generateInfo describes a jar file. Every jar is made in a
 * temporary folder holding the three bytes "abc", so each expected SHA-1 is the digest of that
 * content. rememberLib is a static field, so whatever one test stores there stays visible to later
 * tests in the same JVM.
 */
package renlanor.libraryclient.core.resolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import renlanor.libraryclient.core.resolver.weblogic.ClasspathLoader;

public class AbstractLibraryResolverTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	AbstractLibraryResolver resolver = new DefaultLibraryResolver();

	/** the nine samples of main, which pass through every branch of trimLibraryName */
	@Test
	public void mainPrintsTheTrimmedSamples() throws Exception {
		// System.out is swapped for an in-memory UTF-8 stream so main's printing can be inspected.
		// The finally block restores it even when main throws.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			AbstractLibraryResolver.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// Splitting on LF or CRLF keeps the check independent of the platform line separator.
		String[] lines = out.toString("UTF-8").split("\\r?\\n");
		String[] after = {"aopalliance-1.0.jar", "cglib-nodep-2.2.jar", "commons-cli-1.2.jar", "commons-cli-1.2.jar",
				"commons-io.jar", "commons-cli-1.2.jar", "renlanor-library.jar", "renlanor-library-2.4.jar", "wsdl4j"};
		// 18 lines means one before/after pair for each of the nine samples, with the after lines
		// at odd indices.
		assertEquals(18, lines.length);
		assertEquals("[before] $aopalliance-aopalliance-1.0.jar", lines[0]);
		for (int i = 0; i < after.length; i++) {
			assertEquals("[after] " + after[i], lines[2 * i + 1]);
		}
		// a dotted leading token is dropped too
		assertEquals("lib-1.0.jar", resolver.trimLibraryName("$org.sample-lib-1.0.jar"));
	}

	/** the class paths of WebLogic and JEUS class loaders */
	@Test
	public void classPathsOfApplicationServers() throws Exception {
		URL jar = new File("/opt/a.jar").toURI().toURL();
		URLClassLoader urlClassLoader = new URLClassLoader(new URL[] {jar});
		ClasspathLoader weblogicLoader = new ClasspathLoader();

		// A URLClassLoader's URLs come back from the JEUS path. The WebLogic path reports the two
		// paths from ClasspathLoader's getClassPath even though that loader holds no URLs, and it
		// gives null for a plain URLClassLoader.
		assertArrayEquals(new URL[] {jar}, resolver.getURLsOnJeus(urlClassLoader));
		// getURLs is inherited, not declared, by this loader
		assertNull(resolver.getURLsOnJeus(weblogicLoader));
		assertArrayEquals(new URL[] {jar, new File("/opt/b.jar").toURI().toURL()},
				resolver.getURLsOnWeblogic(weblogicLoader));
		assertNull(resolver.getURLsOnWeblogic(urlClassLoader));

		assertTrue(resolver.isOnWeblogic(weblogicLoader));
		assertFalse(resolver.isOnJeus(weblogicLoader));
		assertFalse(resolver.isOnWeblogic(urlClassLoader));
	}

	/** the keyword filter, lib_required and lib_sha1 */
	@Test
	public void generateInfoFiltersAndDescribesJars() throws Exception {
		// One copy sits under WEB-INF/lib and the other elsewhere. With isStandard Y, lib_required
		// is Y only for the WEB-INF/lib copy, and with isStandard N the key is absent.
		File required = jar("app/WEB-INF/lib/commons-cli-1.2.jar");
		File other = jar("app/other/commons-cli-1.2.jar");

		Map<String, String> lib = resolver.generateInfo(required.getPath(), param("commons-cli", "Y"));
		assertEquals("commons-cli-1.2.jar", lib.get("lib_nm"));
		assertEquals(required.getPath(), lib.get("lib_fullpath"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", lib.get("lib_sha1"));
		assertEquals("commons-cli", lib.get("lib_artifact_id"));
		assertEquals("1.2", lib.get("lib_version"));
		assertEquals("Y", lib.get("lib_required"));
		assertEquals("N", resolver.generateInfo(other.getPath(), param("", "Y")).get("lib_required"));
		assertFalse(resolver.generateInfo(other.getPath(), param(null, "N")).containsKey("lib_required"));

		// A keyword that the name doesn't contain, or a directory instead of a jar, yields null
		// rather than a map.
		assertNull(resolver.generateInfo(required.getPath(), param("commons-io", "Y")));
		assertNull(resolver.generateInfo(folder.newFolder("classes").getPath(), param("", "Y")));
	}

	/** the licence jar's version is remembered even when the keyword leaves it out */
	@Test
	public void generateInfoRemembersTheLicenseVersion() throws Exception {
		File license = jar("lib/renlanor-license-1.0.2.jar");
		// The keyword excludes the licence jar, so no map comes back, but its version is still
		// stored in the static rememberLib under the artifact id.
		assertNull(resolver.generateInfo(license.getPath(), param("commons-io", null)));
		assertEquals("1.0.2", AbstractLibraryResolver.rememberLib.get("renlanor-license"));
	}

	@Test
	public void addOrgVersionSplitsEachKindOfName() {
		// A qualifier after the version stays in the version. A version in the middle of the name
		// is cut out and the remaining parts joined. A name without a version gives an empty
		// version, and lib_group_id is empty in every case.
		assertOrgVersion("renlanor-library", "2.4-SNAPSHOT", "renlanor-library-2.4-SNAPSHOT.jar");
		assertOrgVersion("standard-ui", "3.0", "standard-3.0-ui.jar");
		assertOrgVersion("bootstrap", "", "bootstrap.jar");
		assertOrgVersion("commons-cli", "1.2", "commons-cli-1.2.jar");
		assertOrgVersion("catalina", "", "catalina.jar");
	}

	void assertOrgVersion(String artifactId, String version, String name) {
		Map<String, String> lib = new HashMap<String, String>();
		assertEquals(version, resolver.addOrgVersion(name, lib));
		assertEquals(artifactId, lib.get("lib_artifact_id"));
		assertEquals(version, lib.get("lib_version"));
		assertEquals("", lib.get("lib_group_id"));
	}

	File jar(String path) throws Exception {
		File file = new File(folder.getRoot(), path);
		// The same three-byte content in every jar gives the fixed digest asserted in the
		// generateInfo test.
		FileUtils.writeStringToFile(file, "abc", "UTF-8");
		return file;
	}

	/**
	 * The raw Map matches generateInfo's parameter type. A null isStandard leaves the key absent,
	 * while a null keyword is stored as a null value.
	 */
	Map param(String keyword, String isStandard) {
		Map param = new HashMap();
		param.put("keyword", keyword);
		if (isStandard != null)
			param.put("isStandard", isStandard);
		return param;
	}
}
