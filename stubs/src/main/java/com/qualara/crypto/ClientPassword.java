/*
 * Stand-in for the platform's client-side password decrypter: each instance holds its own RSA key
 * pair; the public key goes out as Base64 text (of its X.509 encoding) for a server to encrypt a
 * password with (RSA/ECB/PKCS1Padding, the result Base64 again), and decrypt reads such a password.
 */
package com.qualara.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.binary.Base64;

public class ClientPassword {

	private static final String CIPHER = "RSA/ECB/PKCS1Padding";

	private KeyPair i_keyPair;

	public ClientPassword() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		i_keyPair = generator.generateKeyPair();
	}

	public String getPublicEncryptKey() throws EncoderException {
		return new String((byte[]) new Base64(0).encode((Object) i_keyPair.getPublic().getEncoded()),
				StandardCharsets.US_ASCII);
	}

	public String decrypt(String encrypted) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, i_keyPair.getPrivate());
		return new String(cipher.doFinal(Base64.decodeBase64(encrypted)), StandardCharsets.UTF_8);
	}
}
