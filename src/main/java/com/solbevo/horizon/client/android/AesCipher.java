/*
 * Derives one 32-byte block from a password by XOR-folding its bytes, and uses that same block as
 * both the AES key and the IV. Encrypt and decrypt therefore agree only when both ciphers were
 * built from the same password bytes.
 */
package com.solbevo.horizon.client.android;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private static int KEY_LENGTH = 32;
	private static String ALGORITHM = "AES";
	private static String CIPHER_NAME = "AES";

	private final byte[] iv;
	private final SecretKeySpec key;

	// The key and iv are "foldXor-ed" versions of the password.
	public AesCipher(String password) {
		// The password is encoded with the device's default charset, so the same password can give
		// a different block where the default charset differs.
		iv = foldXor(password.getBytes(Charset.defaultCharset()), KEY_LENGTH);
		key = new SecretKeySpec(iv, ALGORITHM);
	}

	private byte[] crypt(byte[] data, int cryptMode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		cipher.init(cryptMode, key, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/**
	 * Example with a 70-byte input: the loop XORs bytes 0–31 into the block and then bytes 32–63.
	 * Since 70-64=6 is not above 32, the tail XORs bytes 64–69 into positions 0–5. A 32-byte input
	 * skips the loop and is handled by the tail alone.
	 */
	private byte[] foldXor(byte[] toFold, int cipherLen) {
		int i, readPtr = 0, writePtr = 0;
		byte[] cipherBlock = new byte[cipherLen];

		while (toFold.length - readPtr > cipherLen) {
			for (writePtr = 0; cipherLen > writePtr; ++writePtr, ++readPtr)
				cipherBlock[writePtr] ^= toFold[readPtr];
		}

		for (writePtr = 0, i = toFold.length - readPtr; i > writePtr; ++writePtr, ++readPtr)
			cipherBlock[writePtr] ^= toFold[readPtr];

		return cipherBlock;
	}

	public void wipe() {
		// The iv array passed here is the same array the key spec was built from.
		PinCache.clear(iv);
	}

	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		return crypt(data, Cipher.ENCRYPT_MODE);
	}

	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		return crypt(data, Cipher.DECRYPT_MODE);
	}
}
