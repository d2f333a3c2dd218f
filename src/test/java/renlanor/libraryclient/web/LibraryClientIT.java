/*
 * Drives the deployed application over HTTP with Basic authentication whose password equals the
 * user name, and checks the JSON answers. The build supplies the server address, JDBC URL, webapp
 * classes folder and licence version as system properties. The licence test writes both a database
 * row and a properties file, then runs an extraction with the licence keyword before loading the
 * licence. The configured licence version decides which of the two texts is expected.
 */
package renlanor.libraryclient.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Library extraction, the licence and the access gate against the web application running in Tomcat
 * (started by cargo in pre-integration-test).
 */
public class LibraryClientIT {

	@Test
	public void adminExtractsTheLibraries() throws Exception {
		// With keyword commons-io and isStandard Y exactly one jar is expected, and it must sit in
		// a folder directly under WEB-INF.
		List<Map> libs = (List<Map>) json(call("libraryclient/extractLibraries.do", "admin",
				"{\"keyword\":\"commons-io\",\"isStandard\":\"Y\"}"));
		assertEquals(1, libs.size());
		Map lib = libs.get(0);
		File jar = new File((String) lib.get("lib_fullpath"));
		assertEquals("commons-io-2.16.1.jar", lib.get("lib_nm"));
		assertEquals("WEB-INF", jar.getParentFile().getParentFile().getName());
		assertEquals("commons-io", lib.get("lib_group_id"));
		assertEquals("commons-io", lib.get("lib_artifact_id"));
		assertEquals("2.16.1", lib.get("lib_version"));
		assertEquals("Y", lib.get("lib_required"));
		// The checksum is recomputed from the file at the reported path, so the test relies on
		// client and server sharing the filesystem.
		byte[] sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(jar.toPath()));
		assertEquals(String.format("%040x", new BigInteger(1, sha1)), lib.get("lib_sha1"));
	}

	@Test
	public void othersAreRefused() throws Exception {
		// A known user without the admin role gets 403, and a call with no credentials at all gets
		// 401.
		assertEquals(403, call("libraryclient/extractLibraries.do", "user", "{}").getResponseCode());
		assertEquals(401, call("developer/loadLicense.do", null, null).getResponseCode());
	}

	/** up to 1.0.2 the licence comes from license_*.properties, later from the database */
	@Test
	public void adminLoadsTheLicense() throws Exception {
		Connection connection = DriverManager.getConnection(System.getProperty("jdbc.url"), "sa", "");
		// MERGE with KEY (name) inserts or replaces the row, so repeated runs don't fail on a
		// duplicate name.
		PreparedStatement statement = connection.prepareStatement("MERGE INTO license KEY (name) VALUES (?, ?)");
		statement.setString(1, "renlanor-license");
		statement.setString(2, "licence from the database");
		statement.executeUpdate();
		connection.close();
		FileUtils.writeStringToFile(new File(System.getProperty("webapp.classes"), "license_test.properties"),
				"license=licence from the file", "UTF-8");

		json(call("libraryclient/extractLibraries.do", "admin", "{\"keyword\":\"renlanor-license\"}"));
		Map result = (Map) json(call("libraryclient/loadLicense.do", "admin", null));
		// Versions are compared as strings. Up to and including "1.0.2" the file text is expected,
		// and above it the database text.
		boolean fromFile = System.getProperty("renlanor.license.version").compareTo("1.0.2") <= 0;
		assertEquals(fromFile ? "licence from the file" : "licence from the database", result.get("license"));
		// Resolving the reported ip accepts either the IPv4 or the IPv6 loopback form.
		assertTrue(InetAddress.getByName((String) result.get("ip")).isLoopbackAddress());
	}

	HttpURLConnection call(String path, String user, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("tomcat.url") + path).openConnection();
		// Credentials are "user:user", Base64-encoded.
		if (user != null)
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
		// Enabling output and writing a body makes HttpURLConnection send a POST. The response is
		// read only later, by getResponseCode.
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return connection;
	}

	Object json(HttpURLConnection connection) throws IOException {
		// Any status other than 200 fails the test before the body is read. Jackson turns the body
		// into plain maps, lists and strings.
		assertEquals(200, connection.getResponseCode());
		return new ObjectMapper().readValue(connection.getInputStream(), Object.class);
	}
}
