/*
 * Turns an encrypted asset stream into a plaintext one. It reads a one-byte version and chooses
 * the matching key, skips eight bytes, reads a 16-byte IV, and wraps the rest of the stream in an
 * AES-CBC decrypting stream.
 */
package com.cyrelor.base.asset;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AssetDecryptor {

	public static InputStream decrypt(InputStream es) throws IOException
	{
		// A null source passes straight through as null instead of raising an exception.
		if (es == null)
			return null;

		DataInputStream eds = new DataInputStream(es);

		SecretKeySpec keySpec;
		// '*', '+' and ',' select KEY_1, KEY_2 and KEY_3, and any other byte fails. An empty
		// stream throws EOFException from readByte.
		switch (eds.readByte()) {
			case '*': keySpec = new SecretKeySpec(AesKeys.KEY_1, "AES"); break;
			case '+': keySpec = new SecretKeySpec(AesKeys.KEY_2, "AES"); break;
			case ',': keySpec = new SecretKeySpec(AesKeys.KEY_3, "AES"); break;
			default: throw new IOException("unsupported encryption version");
		}

		// skip 8 bytes
		byte[] skipBytes = new byte[8];
		eds.readFully(skipBytes, 0, 8);

		// get 16 bytes for iv
		byte[] iv = new byte[16];
		eds.readFully(iv, 0, 16);

		Cipher cipher;
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
		} catch( InvalidKeyException err ) {
			throw new IOException( "invalid key", err );
		} catch( InvalidAlgorithmParameterException err ) {
			throw new IOException( "invalid algorithm parameter", err );
		} catch( NoSuchAlgorithmException err ) {
			throw new IOException( "no such algorithm", err );
		} catch( NoSuchPaddingException err ) {
			throw new IOException( "no such padding", err );
		}

		// The header consumed 1 + 8 + 16 = 25 bytes, so decryption starts at byte 25. With
		// NoPadding, any padding in the plaintext reaches the caller unstripped.
		return new CipherInputStream(eds, cipher);
	}

}
