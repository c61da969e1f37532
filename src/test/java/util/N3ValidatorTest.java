/*
 * Runs N3Validator over a folder and checks three things: valid and comment lines stay in place,
 * malformed lines move to bad_lines.nt in the working directory, and files it should skip are left
 * alone.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

public class N3ValidatorTest {

	@Test
	public void keepsGoodLinesAndMovesBadOnesToBadLines() throws Exception {
		// Clears earlier output, because the assertion below expects only this run's two lines.
		Files.deleteIfExists(Paths.get("bad_lines.nt"));
		Path folder = Files.createTempDirectory(Paths.get("/dev/shm"), "nt"); // another file system than temp.nt's
		Path nt = folder.resolve("data.nt");
		Path txt = folder.resolve("notes.txt");
		String good = "<http://ex.org/s> <http://ex.org/p> <http://ex.org/o> .";
		String literal = "_:b <http://ex.org/p> \"x\"@en .";
		// Of these five lines the third and fifth are malformed, the fifth through its unclosed
		// quote, while the blank-node literal with a language tag counts as valid.
		Files.write(nt, Arrays.asList(good, "# a comment", "not a triple", literal, "<http://ex.org/s> <http://ex.org/p> \"open ."));
		Files.write(txt, Arrays.asList("not a triple"));
		// Latin-1 bytes that are not valid UTF-8; the exact-byte check below expects this file
		// unchanged even though it holds a bad line.
		byte[] latin1 = "<http://ex.org/s> <http://ex.org/p> \"caf\u00e9\" .\nnot a triple\n".getBytes("ISO-8859-1");
		Path unreadable = Files.write(folder.resolve("latin1.nt"), latin1);

		new N3Validator().processInFolder(folder.toFile());

		assertEquals(Arrays.asList(good, "# a comment", literal), Files.readAllLines(nt));
		File file = nt.toFile();
		// Each moved line is prefixed with its file's path, a colon and a tab.
		assertEquals(Arrays.asList(file + ":\tnot a triple", file + ":\t<http://ex.org/s> <http://ex.org/p> \"open ."),
				Files.readAllLines(Paths.get("bad_lines.nt")));
		assertEquals(Arrays.asList("not a triple"), Files.readAllLines(txt));
		assertArrayEquals(latin1, Files.readAllBytes(unreadable));
		for (File each : folder.toFile().listFiles()) each.delete();
		Files.delete(folder);
	}
}
