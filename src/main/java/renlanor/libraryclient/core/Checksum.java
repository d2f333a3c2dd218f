/*
 * Reads a whole file into memory, hashes it with SHA-1 and returns the hex digest. Failures are
 * printed and yield null.
 */
package renlanor.libraryclient.core;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.FileUtils;

/**
 * 파일 Checksum 추출
 *
 */
public class Checksum {

	/**
	 * SHA-1 of the file's bytes as lower-case hex, or null when the file cannot be read.
	 * @param file
	 * @return
	 */
	public static String export(File file) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(FileUtils.readFileToByteArray(file));
			// Signum 1 keeps the digest non-negative, and %040x restores leading zero digits, so a
			// result is always exactly 40 characters.
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
