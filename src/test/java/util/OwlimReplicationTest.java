/*
 * Drives OwlimReplicationServer and OwlimReplicationClient against each other over localhost
 * sockets. The client listens on a port and returns true from run() on success; the server
 * connects to it, retrying while nothing listens, and sends a directory tree. The tests cover a
 * full transfer, shutDown ending both waiting sides, and a failure on the server that both ends
 * report.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class OwlimReplicationTest {

	/**
	 * Binding port 0 lets the system choose an unused port, which is released on close so the test
	 * can use it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void serverRetriesUntilClientListensThenSendsTheTree() throws Exception {
		Path rep = Files.createTempDirectory(Paths.get(""), "rep");
		Path dist = Files.createTempDirectory(Paths.get(""), "dist");
		Files.createDirectory(rep.resolve("lucene"));
		String[] names = { "storage.bin", "config.ttl", "lucene/segments.bin" };
		Random random = new Random(3);
		// Sizes are 17, 20017 and 40017 bytes, and one file sits inside the lucene subdirectory.
		for (int i = 0; i < names.length; i++) {
			byte[] content = new byte[20000 * i + 17];
			random.nextBytes(content);
			Files.write(rep.resolve(names[i]), content);
		}
		int port = freePort();

		Thread server = new Thread(() -> new OwlimReplicationServer("localhost", port, rep + "/").start());
		server.start();
		// The pause lets the server start before the client listens, so its retry path is
		// exercised.
		Thread.sleep(300);
		assertTrue(new OwlimReplicationClient(port, dist + "/").run());
		server.join(5000);

		// The server thread ending shows that start() returns once the tree has been sent.
		assertFalse(server.isAlive());
		for (String name : names) {
			assertArrayEquals(name, Files.readAllBytes(rep.resolve(name)), Files.readAllBytes(dist.resolve(name)));
		}
		// Three entries, two files and the lucene folder, so nothing extra was copied.
		assertEquals(3, dist.toFile().list().length);
		assertEquals(1, dist.resolve("lucene").toFile().list().length);
	}

	@Test
	public void shutDownStopsWaitingClientAndRetryingServer() throws Exception {
		// Client and server get separate ports, so neither ever connects and both keep waiting
		// until shut down.
		int clientPort = freePort();
		OwlimReplicationClient client = new OwlimReplicationClient(clientPort, "unused/");
		AtomicBoolean result = new AtomicBoolean();
		Thread waiting = new Thread(() -> result.set(client.run()));
		waiting.start();
		OwlimReplicationServer server = new OwlimReplicationServer("localhost", freePort(), "unused/");
		Thread retrying = new Thread(server::start);
		retrying.start();
		Thread.sleep(300);

		client.shutDown();
		server.shutDown();
		waiting.join(5000);
		retrying.join(5000);

		assertFalse(waiting.isAlive());
		// A client that was shut down still reports true.
		assertTrue(result.get());
		assertFalse(retrying.isAlive());
		// Rebinding the port fails if the client kept its listening socket open.
		new ServerSocket(clientPort).close();
	}

	@Test
	public void failureAfterConnectingIsReportedOnBothSides() throws Exception {
		int port = freePort();
		OwlimReplicationClient client = new OwlimReplicationClient(port, Files.createTempDirectory(Paths.get(""), "dist") + "/");
		// Starting at true means the false asserted below must come from run().
		AtomicBoolean result = new AtomicBoolean(true);
		Thread receiving = new Thread(() -> result.set(client.run()));
		receiving.start();
		Thread.sleep(300);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The server runs on this thread and its failure shows only as text on standard output, so
		// that output is captured and restored afterward.
		System.setOut(new PrintStream(out, true));
		try {
			// The missing root folder makes the server fail after it has connected.
			new OwlimReplicationServer("localhost", port, "missing/").start();
		} finally {
			System.setOut(stdout);
		}
		receiving.join(5000);

		assertTrue(out.toString().contains("NullPointerException"));
		assertFalse(result.get());
	}
}
