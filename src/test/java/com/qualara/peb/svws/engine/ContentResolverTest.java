/*
 * Exercises the content resolver on a private copy of the sample repository. It covers resolving
 * resources by id, path and version fragment, reading a stored credential, storing an output file
 * in a new folder, and the command-line entry point that saves and prints views. The copy is made
 * once before the class and its URL is set on the resolver. All tests share one resolver built
 * from a fixed user token, and the override is cleared after the class.
 */
package com.qualara.peb.svws.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.configsys.Configuration;
import com.qualara.repository.schema.Folder;
import com.qualara.repository.schema.IdentificationSpecifier;
import com.qualara.repository.schema.Resource;
import com.qualara.security.token.Credential;
import com.qualara.security.token.UserNameToken;

/** The content resolver against the repository stand-in over the sample repository. */
public class ContentResolverTest {

	private static final String NOTES = "spsscr:///?id=3c5e0a7719b24f0e8d6a00000000000000a1";

	/**
	 * Built when the class loads, which happens before useOwnRepository sets the copy's URL.
	 */
	private static ContentResolver c_resolver = new ContentResolver(new UserNameToken("analyst", "analyst1"));

	/** A copy of the sample repository of this class's own, so its changes reach no other test. */
	@BeforeClass
	public static void useOwnRepository() throws Exception {
		Path sample = Path.of(ServiceServices.getURL("repository/ContentRepository").toURI());
		Path copy = Files.createTempDirectory("repository");
		// Files.walk visits each directory before its contents, and copying a directory creates it
		// empty, so every folder exists before its files are copied in.
		try (Stream<Path> paths = Files.walk(sample)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// REPLACE_EXISTING is needed for the first path, the sample root itself, whose
				// target is the temp directory that already exists.
				Files.copy(path, copy.resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		ContentResolver.setContentRepositoryURL(copy.toUri().toURL());
	}

	@AfterClass
	public static void restoreRepository() {
		// Clears the URL override that useOwnRepository set.
		ContentResolver.setContentRepositoryURL(null);
	}

	@Test
	public void resolvesByIdPathAndVersion() throws Exception {
		Resource byId = c_resolver.getResource(new URI(NOTES));
		assertEquals("/Samples/notes.txt", byId.getResourcePath().getValue());
		// The id and the path resolve to the same resource, whose latest version has marker 2.
		assertEquals("2", byId.getVersion().getMarker());
		Resource byPath = c_resolver.getResource(new URI("spsscr:///Samples/notes.txt"));
		assertEquals(byId.getResourceID().getValue(), byPath.getResourceID().getValue());
		// Fragments select versions: l.draft resolves to marker 1 and l.LATEST to 2, m.1 reads
		// version 1's content, and a v. fragment throws.
		assertEquals("1", c_resolver.getResource(new URI(NOTES + "#l.draft")).getVersion().getMarker());
		assertEquals("2", c_resolver.getResource(new URI(NOTES + "#l.LATEST")).getVersion().getMarker());
		InputStream first = (InputStream) c_resolver.getGenericObject(new URI(NOTES + "#m.1"),
				BufferedInputStream.class, null);
		assertEquals("Notes, first draft.\n", new String(first.readAllBytes(), StandardCharsets.UTF_8));
		assertThrows(IllegalArgumentException.class, () -> c_resolver.getResource(new URI(NOTES + "#v.1")));
	}

	/** Job 20: the command line saves three views on a part and prints them back. */
	@Test
	public void mainPrintsBackTheViewsItSaved() throws Exception {
		// System.out is restored in finally, so a failing main does not leave later output
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			ContentResolver.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Each of the three views is printed as its name and its part, 8, once in the full list
		// and again in the part's list.
		String views = "test\n8\ntest2\n8\ntest3\n8\n";
		// Carriage returns are removed so the comparison holds with either line ending.
		String text = printed.toString(StandardCharsets.UTF_8).replace("\r", "");
		assertTrue(text, text.startsWith("all views\n" + views + "all views for part\n" + views
				+ "all data for particular view\ntest3\nthis is more testing\n"));
	}

	@Test
	public void readsTheStatisticsServerCredential() throws Exception {
		String path = Configuration.getPropertyValue("customDialog.statistics.server.credential");
		// Builds a URI holding only a path, with scheme and fragment null; this constructor quotes
		// any characters a path may not hold.
		CredentialContent content = c_resolver.getCredentialContentObject(new URI(null, path, null));
		Credential credential = content.getCredential();
		assertEquals("statsuser", credential.getUsername());
		assertEquals("stats-secret", credential.getPassword());
		assertEquals("LOCAL", content.getDomain());
	}

	@Test
	public void storesOutputInANewSubmittedFolder() throws Exception {
		File output = File.createTempFile("output", ".spw");
		Files.write(output.toPath(), new byte[] { 1, 2, 3 });
		IdentificationSpecifier id = c_resolver.storeOutputResults("Frequencies", output.getPath());
		com.qualara.repository.schema.File stored = (com.qualara.repository.schema.File) c_resolver.getResource(id);
		// The folder is named after the first argument with " 1" appended, and the file keeps its
		// own name.
		assertEquals("/Frequencies 1/" + output.getName(), stored.getResourcePath().getValue());
		assertEquals("analyst", stored.getAuthor().getValue());
		// The space in the folder name is written as %20 in the URI.
		assertTrue(c_resolver.getResource(new URI("spsscr:///Frequencies%201")) instanceof Folder);
		long days = Long.parseLong(Configuration.getPropertyValue("com.qualara.process.submittedevent/expireInDays"));
		long expires = stored.getExpirationDate().getValue().getTime() - System.currentTimeMillis();
		// The expected expiry is the configured days in milliseconds; for example, 30 days would
		// be 30 × 86,400,000 = 2,592,000,000 ms. The one-minute tolerance covers the time between
		// storing and this check.
		assertEquals(days * 24 * 60 * 60 * 1000, expires, 60 * 1000);
	}

	@Test
	public void unreadableCredentialContentThrows() {
		// A single line of the form "user ..." cannot be read as credential content, so setData
		// throws.
		assertThrows(IllegalArgumentException.class,
				() -> new CredentialContent().setData(new ByteArrayInputStream("user statsuser".getBytes(StandardCharsets.UTF_8))));
	}
}
