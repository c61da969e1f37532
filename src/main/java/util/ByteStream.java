/*
 * Frames longs, strings and file contents on byte streams for the replication sender and receiver.
 * A long goes out as eight base-127 bytes, a string as that long length followed by one byte per
 * char, and a file as its length followed by its raw bytes. No field carries a type tag, so a
 * reader must call the matching read methods in the same order the writer called the write
 * methods.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteStream {

	// Encodes the value as 8 base-127 digits, least significant first
	private static byte [] toByteArray(long in_int) {
		final int size = 8;
		byte [] bytes = new byte [size];
		for(int i=0;i<size;i++) {
			bytes[i] = (byte)(in_int % 127);
			in_int /= 127;
		}
		return bytes;
	}

	/**
	 * Reverses toByteArray: 300 is written as 46, 2, 0, ... (300 % 127 = 46, 300 / 127 = 2) and
	 * read back as 46 + 2 * 127 = 300.
	 */
	private static long toInt(byte [] byte_array_8){
		final int size = 8;
		long ret = 0;
		long st = 1;
		for(int i=0;i<size;i++) {
			ret += byte_array_8[i] * st;
			st *= 127;
		}
		return ret;
	}

	public static long toInt(InputStream in) throws IOException {
		final byte [] byte_array_8 = new byte[8];
		// Always takes exactly eight single-byte reads, matching the fixed width written by
		// toStream(OutputStream, long).
		for(int i=0;i<8;i++) byte_array_8[i] = (byte)in.read();
		return toInt(byte_array_8);
	}

	public static String toString(InputStream ins) throws IOException {
		final long len = toInt(ins);
		return toString(ins,len);
	}

	private static String toString(InputStream ins, long len) throws IOException {
		String ret = "";
		for(int i=0;i < len; i++) {
			// Each byte value from read() becomes the char with that code.
			ret += (char)ins.read();
		}
		return ret;
	}

	public static void toStream(OutputStream os, long value) throws IOException {
		os.write(toByteArray(value));
	}

	public static void toStream(OutputStream os, String s) throws IOException {
		final long len_s = s.length();
		toStream(os,len_s);
		// Only the low 8 bits of each char are written, so the byte count equals the length prefix
		// the reader relies on.
		for(int i=0;i<len_s;i++) os.write((byte)s.charAt(i));
		os.flush();
	}

	// Reads exactly len bytes, halving the buffer for the remainder so no more than len is consumed
	private static void toFile(InputStream ins, FileOutputStream fos, long len, int buf_size) 
		throws FileNotFoundException, IOException {
		byte [] buffer = new byte[buf_size];
		int len_read = 0;
		long total_len_read = 0;

		// Full buffers are read while one still fits in the remaining length. With len 10000 and
		// 8192, a full first read leaves 1808. The recursion then retries with 4096 and 2048,
		// neither of which fits, and reads with 1024.
		while(total_len_read + buf_size <= len) {
			len_read = ins.read(buffer);
			total_len_read += len_read;
			fos.write(buffer,0,len_read);
		}

		if(total_len_read < len) {
			toFile(ins,fos,len-total_len_read,buf_size/2);
		}
	}

	private static void toFile(InputStream ins, File file, long len) 
		throws FileNotFoundException, IOException {

		// The target file is created or truncated, and the finally block closes it even when
		// reading fails.
		FileOutputStream fos = new FileOutputStream(file);
		try {
			toFile(ins,fos,len,8192);
		} finally {
			fos.close();
		}
	}

	public static void toFile(InputStream ins, File file) 
		throws FileNotFoundException, IOException {

		final long len = toInt(ins);
		toFile(ins,file,len);
	}

	public static void toStream(OutputStream os, File file) throws FileNotFoundException, IOException
	{
		// The size goes first so that toFile(InputStream, File) on the other end knows how many
		// bytes belong to this file.
		toStream(os, file.length());
		byte[] buffer = new byte[8192];
		InputStream is = new FileInputStream(file);
		try {
			for (int numRead = 0; (numRead = is.read(buffer)) > 0;) {
				os.write(buffer, 0, numRead);
			}
		} finally {
			is.close();
		}
		os.flush();
	}

}
