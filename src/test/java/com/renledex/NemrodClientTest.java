/*
 * Runs the client against a stub server that is started fresh on a free port before each test and
 * stopped after it. Helpers log in and resolve the Demo project, write a one-key master file, and
 * export a module into the temporary folder while checking the returned file's name.
 */
package com.renledex;

import static org.junit.Assert.*;

import com.renledex.model.Locale;
import com.renledex.model.Module;
import com.renledex.model.Project;
import com.renledex.stubs.NemrodServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NemrodClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private NemrodServer server;
	private NemrodClient client;
	private Project demo;

	@Before
	public void start() throws IOException {
		server = new NemrodServer(0, "src/test/resources/nemrod-test.properties");
		client = new NemrodClient(server.url(), "user", "pass");
	}

	@After
	public void stop() {
		server.stop();
	}

	private void loginToDemo() {
		client.login();
		demo = client.findProject("Demo");
	}

	private File master() throws IOException {
		File master = tmp.newFile("master.properties");
		Files.writeString(master.toPath(), "hello=Hello\n");
		return master;
	}

	private String export(Module module, String iso, boolean empty, boolean approved) throws IOException {
		File file = client.export(demo, client.findLocale(demo, iso), module, "properties", empty, approved, tmp.getRoot().getPath());
		// The file is expected inside the given folder and named module name, underscore, ISO code
		// and .properties; module app with iso fr gives app_fr.properties.
		assertEquals(new File(tmp.getRoot(), module.getName() + "_" + iso + ".properties"), file);
		return Files.readString(file.toPath());
	}

	@Test
	public void loginNeedsTheRightPassword() {
		assertTrue(client.login());
		assertFalse(new NemrodClient(server.url(), "user", "wrong").login());
	}

	@Test
	public void findsProjectByExactName() {
		client.login();
		assertEquals(2, client.listProject().size());
		assertEquals(Long.valueOf(1), client.findProject("Demo").getId());
		// Project lookup is case-sensitive, so "demo" finds nothing although "Demo" exists.
		assertNull(client.findProject("demo"));
	}

	@Test
	public void findsLocaleIgnoringCase() {
		loginToDemo();
		assertEquals(2, client.listLocale(demo).size());
		// Locale lookup ignores case, so "FR" matches the fr locale with id 11.
		assertEquals(Long.valueOf(11), client.findLocale(demo, "FR").getId());
		assertNull(client.findLocale(demo, "de"));
	}

	@Test
	public void findsModuleByNameAndPath() {
		loginToDemo();
		assertEquals(2, client.listModule(demo).size());
		assertEquals(Long.valueOf(20), client.findModule(demo, "app", "/app").getId());
		// Name and path must both match, so "app" at "/out" gives null.
		assertNull(client.findModule(demo, "app", "/out"));
	}

	@Test
	public void exportWritesSyncedValuesAsFlagsSay() throws IOException {
		loginToDemo();
		Module app = client.findModule(demo, "app", "/app");
		client.sync(demo, "properties", app, master());
		// After the sync, en exports the synced Hello. fr shows hello as empty only when empty
		// values are requested, next to its bye entry. An approved-only export of fr holds
		// nothing.
		assertEquals("hello=Hello\n", export(app, "en", false, false));
		assertEquals("bye=Au revoir\nhello=\n", export(app, "fr", true, false));
		assertEquals("", export(app, "fr", false, true));
	}

	@Test
	public void exportRefusesFileOutsideWorkFolder() throws IOException {
		loginToDemo();
		Module out = client.findModule(demo, "../out", "/out");
		File work = tmp.newFolder("work");
		assertThrows(IOException.class, () -> client.export(demo, client.findLocale(demo, "en"), out, "properties", true, false, work.getPath()));
		// The module name "../out" would put the file above the work folder, so the export must
		// throw and leave only the work folder in the temporary root.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void syncIsTrueOnlyForAKnownImporter() throws IOException {
		loginToDemo();
		Module app = client.findModule(demo, "app", "/app");
		File master = master();
		assertTrue(client.sync(demo, "properties", app, master));
		assertFalse(client.sync(demo, "xliff", app, master));
	}
}
