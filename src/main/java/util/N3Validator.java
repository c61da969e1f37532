/*
 * Tests each line of every .nt file in a folder by parsing that line alone as N-Triples. Lines
 * that parse are written to temp.nt. Lines that fail are printed and appended, prefixed with their
 * source path, to bad_lines.nt. When a file is done, temp.nt replaces it, so the file keeps only
 * the lines that parsed. The handler ignores every event, because parsing serves only as the
 * validity test. main checks the folder argument and passes it to processInFolder, which runs
 * processOneFile on each matching file.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Scanner;

import org.openrdf.model.Statement;
import org.openrdf.rio.RDFFormat;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;
import org.openrdf.rio.RDFParser;
import org.openrdf.rio.Rio;

/**
 * Process one {@link File} and drop all the non valid NT lines and places them into 
 * bad_lines.nt file.
 */
public class N3Validator {

	void processOneFile(File inFile) {

		try {
			// A single temp.nt in the working directory is reused for each file and moved over the
			// input at the end.
			File outFile = new File("temp.nt");
			PrintWriter goodLines = new PrintWriter(outFile);
			Scanner input = new Scanner(inFile);
			// The append flag makes bad lines accumulate across files and across runs rather than
			// overwrite earlier ones.
			PrintWriter badLines = new PrintWriter(new FileWriter("bad_lines.nt",true));


			RDFParser parser = Rio.createParser(RDFFormat.NTRIPLES);
			RDFHandler handler = new RDFHandler() {

				@Override
				public void startRDF() throws RDFHandlerException {
				}

				@Override
				public void handleStatement(Statement statement)
						throws RDFHandlerException {
				}

				@Override
				public void handleNamespace(String prefix, String uri)
						throws RDFHandlerException {
				}

				@Override
				public void handleComment(String comment)
						throws RDFHandlerException {
				}

				@Override
				public void endRDF() throws RDFHandlerException {
				}
			};

			parser.setRDFHandler(handler);


			while(input.hasNextLine()) {
				final String line = input.nextLine();
				// Each line gets its own stream, so one bad line cannot stop later lines from
				// being checked. getBytes uses the platform default charset.
				final ByteArrayInputStream bais = new ByteArrayInputStream(line.getBytes());

				try {
					// The base URI is used only to resolve relative IRIs. A parse failure throws
					// before the line reaches goodLines.
					parser.parse(bais, "http://example.org");
					// nextLine strips the terminator, so it is restored here.
					goodLines.write(line + "\n");
				}
				catch (Exception pe) { //Not a valid NT line
					System.out.println("Parse: " + inFile.toString() +":\t" +  line);
					badLines.write(inFile.toString() + ":\t" + line + "\n");

				} 
			}

			goodLines.close();
			badLines.close();
			input.close();
			// Scanner stores read errors instead of throwing them. Rethrowing here sends control
			// to the catch block before the move can replace the input with partial output.
			if (input.ioException() != null) throw input.ioException();
			
			Files.move(outFile.toPath(), inFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (Exception e) {
			System.out.println("Err: ");
			e.printStackTrace();


		}
	}

	void processInFolder(File folder) {
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".nt");
			}
		});

		for(int i=0; i < files.length ;i++) {
			// The counter shown is zero-based.
			System.out.println("start processing: "+ files[i] + " " + i +"/"+files.length);
			try {
				processOneFile(files[i]);
			} catch(Exception e){e.printStackTrace();}
		}
	}

	/**
	 * Command line projection. Not exactly UI but need to do better if you need more features.
	 * @param args the folder with the files to be valid
	 */
	public static void main(String [] args) {
		if(args.length == 0) {
			System.out.println("usage: <In folder with all the files>");
			System.exit(-1);
		}


		File rootFolder = new File(args[0]);
		if (!rootFolder.exists()) {
			System.out.println("folder:" + rootFolder.getAbsolutePath() +" doesn't exist! Aborting!");
			System.exit(-1);
		}

		try {
			new N3Validator().processInFolder(rootFolder);
		} catch (Exception prob) {
			prob.printStackTrace();
		}

	}
}
