/*
 * Round-trips a mixed sequence through ByteStream: a long, two strings and a file's bytes go into
 * one in-memory stream and are read back in the same order, with each reader consuming exactly its
 * own item.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;

import org.junit.Test;

public class ByteStreamTest {

	@Test
	public void readsBackLongStringFileAndStringInOrder() throws Exception {
		// 12513 bytes drawn from seed 7, so any failure repeats with the same data.
		byte[] content = new byte[8192 + 4321];
		new Random(7).nextBytes(content);
		Path dir = Files.createTempDirectory(Paths.get(""), "bytes");
		File sent = Files.write(dir.resolve("sent.bin"), content).toFile();
		File received = dir.resolve("received.bin").toFile();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ByteStream.toStream(os, 123456789012345L);
		ByteStream.toStream(os, "lucene/segments_1");
		ByteStream.toStream(os, sent);
		ByteStream.toStream(os, "after");

		InputStream in = new ByteArrayInputStream(os.toByteArray());
		assertEquals(123456789012345L, ByteStream.toInt(in));
		assertEquals("lucene/segments_1", ByteStream.toString(in));
		ByteStream.toFile(in, received);
		assertArrayEquals(content, Files.readAllBytes(received.toPath()));
		assertEquals("after", ByteStream.toString(in));
		// -1 shows the file reader stopped at the file's own length and the trailing string took
		// the rest.
		assertEquals(-1, in.read());
	}
}
