package de.lanritro.integration.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.server.CommandLineHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the four adapters, run through the command-line host as the server would run it. */
class AdapterJobsTest {
	private static final String GZIP = "de.lanritro.integration.adapter.GZipAdapter";
	private static final String ZIP = "de.lanritro.integration.adapter.zipadapter.ZipAdapter";
	private static final String FOLDER = "de.lanritro.integration.adapter.zipfolderadapter.ZipFolderAdapter";
	private static final String IN_MEMORY = "de.lanritro.integration.adapter.zipinmemory.ZipInMemory";

	@TempDir
	Path dir;

	private record Result(int exitCode, byte[] output) {
		String text() {
			return new String(output, StandardCharsets.UTF_8);
		}
	}

	private static Result run(final byte[] input, final String... args) throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final int exitCode = CommandLineHost.run(args, new ByteArrayInputStream(input), out);
		return new Result(exitCode, out.toByteArray());
	}

	private static Result run(final String input, final String... args) throws Exception {
		return run(input.getBytes(StandardCharsets.UTF_8), args);
	}

	private static String base64(final String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** A zip's entries in order, each name with its content as text. */
	private static Map<String, String> entries(final byte[] zip) throws IOException {
		final Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	private static byte[] zipOfTwoFiles() throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("a.txt"));
			zip.write("alpha".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("dir/b.txt"));
			zip.write("beta".getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	@Test
	void gzipEncodeGivesWhatGunzipsToTheInput() throws Exception {
		final Result result = run("some text to compress", GZIP, "Encode");
		assertEquals(0, result.exitCode());
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(result.output()))) {
			assertEquals("some text to compress", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void gzipDecodeGivesTheOriginalBack() throws Exception {
		final byte[] original = {0, 1, 2, (byte) 255, 42, 42, 42};
		final ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
			out.write(original);
		}
		final Result result = run(gzipped.toByteArray(), GZIP, "Decode");
		assertEquals(0, result.exitCode());
		assertArrayEquals(original, result.output());
	}

	@Test
	void gzipFailsOnNoGzipAndOnNoInput() throws Exception {
		final Result notGzip = run("plain text", GZIP, "Decode");
		assertEquals(1, notGzip.exitCode());
		assertTrue(notGzip.text().contains("Not in GZIP format"), notGzip.text());

		final Result noInput = run("", GZIP, "Encode");
		assertEquals(1, noInput.exitCode());
		assertEquals(0, noInput.output().length);
	}

	@Test
	void zipAdapterWritesTheArchiveIntoTheDirectory() throws Exception {
		final String input = "<data><documents>"
				+ "<document><filename>a.txt</filename><content>" + base64("first") + "</content></document>"
				+ "<document><filename>sub/b.txt</filename><content>" + base64("second") + "</content></document>"
				+ "</documents></data>";
		final Result result = run(input, ZIP, "Zip", "directory=" + dir, "zipName=out.zip");
		assertEquals(0, result.exitCode());
		assertEquals("ok", result.text());
		assertEquals(Map.of("a.txt", "first", "sub/b.txt", "second"), entries(Files.readAllBytes(dir.resolve("out.zip"))));
	}

	@Test
	void zipAdapterFailsOnADocumentWithoutContent() throws Exception {
		final String input = "<data><documents><document><filename>a.txt</filename></document></documents></data>";
		final Result result = run(input, ZIP, "Zip", "directory=" + dir, "zipName=out.zip");
		assertEquals(1, result.exitCode());
		assertTrue(result.text().contains("Incomplete document entry found."), result.text());
	}

	private Path folder() throws IOException {
		final Path folder = dir.resolve("folder");
		Files.createDirectories(folder.resolve("inner"));
		Files.writeString(folder.resolve("one.txt"), "one");
		Files.writeString(folder.resolve("inner/two.txt"), "two");
		return folder;
	}

	@Test
	void zipFolderZipsTheConfiguredFolder() throws Exception {
		final Result result = run("", FOLDER, "Execute", "zipFolderPath=" + folder());
		assertEquals(0, result.exitCode());
		assertEquals(Map.of("folder/one.txt", "one", "folder/inner/two.txt", "two"), entries(result.output()));

		final Path bare = Files.createTempDirectory(Path.of(""), "folder");
		try {
			Files.writeString(bare.resolve("one.txt"), "one");
			final Result fromBareName = run("", FOLDER, "Execute", "zipFolderPath=" + bare);
			assertEquals(Map.of(bare + "/one.txt", "one"), entries(fromBareName.output()), fromBareName.text());
		} finally {
			Files.delete(bare.resolve("one.txt"));
			Files.delete(bare);
		}
	}

	@Test
	void zipFolderTakesThePathFromTheInputAndFailsOnAMissingFolder() throws Exception {
		final String input = "<X4><ZipFolderAdapter><zipfolderpath>" + folder() + "</zipfolderpath></ZipFolderAdapter></X4>";
		final Result fromInput = run(input, FOLDER, "Execute");
		assertEquals(0, fromInput.exitCode());
		assertEquals(Map.of("folder/one.txt", "one", "folder/inner/two.txt", "two"), entries(fromInput.output()));

		assertEquals(1, run("", FOLDER, "Execute", "zipFolderPath=" + dir.resolve("missing")).exitCode());
	}

	@Test
	void zipInMemoryUnzipGivesAnArchivOfBase64Files() throws Exception {
		final Result result = run(zipOfTwoFiles(), IN_MEMORY, "Unzip");
		assertEquals(0, result.exitCode());
		final String xml = result.text();
		assertTrue(xml.contains("<Archiv>"), xml);
		assertTrue(xml.contains("name=\"a.txt\">" + base64("alpha") + "</File>"), xml);
		assertTrue(xml.contains("name=\"dir/b.txt\">" + base64("beta") + "</File>"), xml);
	}

	@Test
	void zipInMemoryUnzipIteratorGivesOneElementPerEntry() throws Exception {
		final Result result = run(zipOfTwoFiles(), IN_MEMORY, "UnzipIterator", "--iterate");
		assertEquals(0, result.exitCode());
		final String[] documents = result.text().split("<\\?xml");
		assertEquals(3, documents.length, result.text());
		assertTrue(documents[1].contains("name=\"a.txt\">" + base64("alpha") + "</File>"), documents[1]);
		assertTrue(documents[2].contains("name=\"dir/b.txt\">" + base64("beta") + "</File>"), documents[2]);

		final ByteArrayOutputStream cp850 = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(cp850, Charset.forName("CP850"))) {
			zip.putNextEntry(new ZipEntry("gr\u00fcn.txt"));
		}
		final Result defaultEncoding = run(cp850.toByteArray(), IN_MEMORY, "UnzipIterator", "--iterate");
		assertTrue(defaultEncoding.text().contains("name=\"gr\u00fcn.txt\""), defaultEncoding.text());
	}

	@Test
	void zipInMemoryZipGivesTheFilesAndDirectories() throws Exception {
		final String input = "<Archiv><File name=\"a.txt\">" + base64("alpha") + "</File><Directory name=\"d\"/></Archiv>";
		final Result result = run(input, IN_MEMORY, "Zip");
		assertEquals(0, result.exitCode());
		assertEquals(Map.of("a.txt", "alpha", "d/", ""), entries(result.output()));
	}

	@Test
	void zipInMemoryZipMendsDuplicateAndMissingNames() throws Exception {
		final String input = "<Archiv><File name=\"a.txt\">" + base64("1") + "</File><File name=\"a.txt\">" + base64("2")
				+ "</File><File>" + base64("3") + "</File><Directory name=\"d\"/><Directory name=\"d\"/></Archiv>";
		final Result result = run(input, IN_MEMORY, "Zip");
		assertEquals(0, result.exitCode());
		assertEquals(Map.of("a.txt", "1", "a (1).txt", "2", "unnamed1", "3", "d/", ""), entries(result.output()));
	}

	@Test
	void zipInMemoryUnzipFailsOnAnEncodingThatIsNoCharset() throws Exception {
		final Result result = run(zipOfTwoFiles(), IN_MEMORY, "Unzip", "encoding=no-such-charset");
		assertEquals(1, result.exitCode());
		assertEquals("The provided encoding is not valid for input files contained in the zip", result.text());
	}
}
