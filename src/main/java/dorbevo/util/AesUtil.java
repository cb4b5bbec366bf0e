package dorbevo.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encoding of the passwords that the plug-in's UI sends and that the config file keeps:
 * AES/CBC/PKCS5Padding with the shared key and IV below, as Base64 text.
 */
public final class AesUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"dorbevoPluginKey".getBytes(StandardCharsets.UTF_8), "AES");

	private static final IvParameterSpec IV = new IvParameterSpec(
			"dorbevoPluginIV0".getBytes(StandardCharsets.UTF_8));

	private AesUtil() {
	}

	public static String encrypt(String plainText) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KEY, IV);
		return Base64.getEncoder().encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * @return the plain text, or "" when the value is null or not a ciphertext of this class
	 */
	public static String decrypt(String cipherText) {
		if (cipherText == null) {
			return "";
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, IV);
			return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return "";
		}
	}
}
