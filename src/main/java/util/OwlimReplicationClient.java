/*
 * Listens on a port for one replication connection and writes the received files under distDir,
 * reading the same sequence the server sends: a file count, then for each file a name relative to
 * distDir and its framed contents. shutDown only ends the wait for a connection. run returns true
 * on completion or shutdown and false on any error.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class OwlimReplicationClient {


	final static String LUCENE_DIR = "lucene/";
	
	int port = 0;
	String distDir;
	
	private boolean isShuttingDown = false;
	private Socket socket = null;

	
	public OwlimReplicationClient(int port, String distDir) {
		this.port = port;
		this.distDir = distDir;
	}
	
	public void shutDown() {
		this.isShuttingDown = true;
	}

	
	
	public boolean run() {
		try (ServerSocket listener = new ServerSocket(port)) {
			// The 200 ms accept timeout lets the loop recheck isShuttingDown between waits.
			listener.setSoTimeout(200);
			
			// start listening
			while (this.socket == null) { 
				if (this.isShuttingDown) return true;
				try {
					socket = listener.accept();
				} catch (SocketTimeoutException stx) { }
			}
			InputStream in = socket.getInputStream();
			
			// distDir is joined by plain concatenation, so it needs a trailing separator. The
			// lucene subdirectory must exist before names such as lucene/x are written.
			new File (distDir + LUCENE_DIR).mkdir();
			final int nof_files = (int)ByteStream.toInt(in);
			for(int cur_file=0; cur_file < nof_files; cur_file++) {
				final String file_name = distDir + ByteStream.toString(in);
				
				File file = new File(file_name);
				// A name that resolves outside distDir, for example through .., aborts the whole
				// transfer with an IOException.
				if (!file.toPath().toAbsolutePath().normalize().startsWith(new File(distDir).toPath().toAbsolutePath().normalize())) throw new IOException("Not in " + distDir + ": " + file_name);
				ByteStream.toFile(in, file);
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			return false;
		} finally {
			try {
				if (socket != null) socket.close();
			} catch (IOException ex) { }
		}
	}
	
	
}
