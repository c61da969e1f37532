/*
 * Connects to the client and pushes a snapshot of repDir. It sends the count of plain files in
 * repDir and its lucene subdirectory, then each file's name and contents through ByteStream.
 * Top-level files go first, sorted by name, followed by lucene files prefixed with lucene/. The
 * connection is retried every second until it succeeds or shutDown is set. Once connected, the
 * snapshot is sent a single time and the method returns, whether sending succeeded or failed.
 */
package util;

import java.io.File;
import java.io.FileFilter;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class OwlimReplicationServer {
	
	// For shutting down
	private boolean isShuttingDown = false;
	
	
	final static String LUCENE_DIR = "lucene/";
	
	String host;
	int port;
	String repDir;
	
	public OwlimReplicationServer(String host, int port, String repDir) {
		this.host = host;
		this.port = port;
		this.repDir = repDir;
	}
	
	public void shutDown() {
		this.isShuttingDown = true;
	}

	
	
	public void start() {
		
		while(true) {
			boolean isConnected = false;
			if (this.isShuttingDown) return ;
			// isConnected separates a failed connect, which is retried, from a failure during the
			// transfer, which ends the loop.
			try (Socket socket = new Socket(host,port)) {
				isConnected = true;
				OutputStream os = socket.getOutputStream();
				
				FileFilter fileFilter = new FileFilter() {
					public boolean accept(File file) {
						return !file.isDirectory();
					}
				};
				
				File dir = new File(repDir);
				File[] fileList = dir.listFiles(fileFilter);
				
				// The directory is created first so listFiles returns an array even when it was
				// absent.
				new File(repDir + LUCENE_DIR).mkdir();
				File dirLucene = new File(repDir + LUCENE_DIR);
				File[] fileListLucene =  dirLucene.listFiles(fileFilter);
				// Only the top-level list is sorted. Lucene files keep whatever order listFiles
				// returns.
				Arrays.sort(fileList);
				// The client loops exactly this many times, so the count must equal the name and
				// content pairs sent below.
				ByteStream.toStream(os, fileList.length+fileListLucene.length);
				for(int cur_file=0;cur_file < fileList.length; cur_file++) {
					ByteStream.toStream(os, fileList[cur_file].getName());
					ByteStream.toStream(os, fileList[cur_file]);
				}
				for(int cur_file=0;cur_file < fileListLucene.length; cur_file++) {
					ByteStream.toStream(os, LUCENE_DIR + fileListLucene[cur_file].getName());
					ByteStream.toStream(os, fileListLucene[cur_file]);
				}
				break;
			} catch (Exception ex) {
				if (!isConnected) {
					System.out.println(ex.getMessage());
					try {
						// A one-second pause between connection attempts.
						Thread.sleep(1000);
					} catch (InterruptedException ex1) { }
				} else {
					ex.printStackTrace(System.out);
					break;
				}
			}
		}
	}
}
