/*
 * Stand-in for the batch-work password encrypter: a printable, reversible encryption. The input is
 * XORed with a stream of SHA-256 blocks of "<key>:<block number>" and written as lowercase hex;
 * applying the same stream to the decoded hex gives the input back.
 */
package com.qualara.work.spssb;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class PassEncrypt {

	public byte[] encryptPrintableString(byte[] input, String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] output = new byte[input.length];
			byte[] block = null;
			for (int i = 0; i < input.length; i++) {
				if (i % 32 == 0) {
					block = digest.digest((key + ":" + i / 32).getBytes(StandardCharsets.UTF_8));
				}
				output[i] = (byte) (input[i] ^ block[i % 32]);
			}
			return Hex.encodeHexString(output).getBytes(StandardCharsets.US_ASCII);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
