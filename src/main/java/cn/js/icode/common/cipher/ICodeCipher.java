/*
 * Static helpers for DES and RSA encryption, message digests and hex output. The DES methods share
 * des(), which builds a key from the given bytes and runs one doFinal. The RSA methods share
 * rsa(), which cuts the data into blocks sized from the key modulus and joins the output of each
 * block. RSA keys come from getRSAKeyPair, or are rebuilt from a modulus and an exponent, so a key
 * can be kept as two numbers and restored later.
 */
package cn.js.icode.common.cipher;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密、解密及摘要。
 */
public final class ICodeCipher
{
	private static final String DES = "DES/ECB/PKCS5Padding";
	private static final String RSA = "RSA/ECB/PKCS1Padding";

	/**
	 * 说明：DES加密，使用密钥的前8个字节
	 */
	public static byte[] encryptDES(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return des(Cipher.ENCRYPT_MODE, data, key);
	}

	/**
	 * 说明：DES解密，使用密钥的前8个字节
	 */
	public static byte[] decryptDES(byte[] data, byte[] key) throws GeneralSecurityException
	{
		return des(Cipher.DECRYPT_MODE, data, key);
	}

	/**
	 * DESKeySpec uses the first 8 key bytes and rejects a shorter key with InvalidKeyException;
	 * each call builds its own key and Cipher instance.
	 */
	private static byte[] des(int mode, byte[] data, byte[] key) throws GeneralSecurityException
	{
		Key k = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
		Cipher cipher = Cipher.getInstance(DES);
		cipher.init(mode, k);
		return cipher.doFinal(data);
	}

	/**
	 * 说明：摘要，例如 MD5、SHA-1
	 */
	public static byte[] digest(byte[] data, String algorithm)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			// An unknown algorithm name becomes an unchecked IllegalArgumentException, so callers
			// need no checked exception handling.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * 说明：字节数组转为十六进制字串
	 */
	public static String byte2hex(byte[] bts)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bts)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	/**
	 * 说明：生成RSA密钥对
	 */
	public static KeyPair getRSAKeyPair() throws GeneralSecurityException
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus is 128 bytes long, which fixes the block sizes rsa() uses with these
		// keys.
		kpg.initialize(1024);
		return kpg.generateKeyPair();
	}

	/**
	 * 说明：由模和公钥指数还原公钥
	 */
	public static PublicKey recoverRSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws GeneralSecurityException
	{
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
	}

	/**
	 * 说明：由模和私钥指数还原私钥
	 */
	public static PrivateKey recoverRSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws GeneralSecurityException
	{
		return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(modulus, privateExponent));
	}

	/**
	 * 说明：RSA加密，数据按密钥长度分块
	 */
	public static byte[] encryptRSA(byte[] data, PublicKey key) throws GeneralSecurityException
	{
		return rsa(Cipher.ENCRYPT_MODE, data, key, 11);
	}

	/**
	 * 说明：RSA解密
	 */
	public static byte[] decryptRSA(byte[] data, PrivateKey key) throws GeneralSecurityException
	{
		return rsa(Cipher.DECRYPT_MODE, data, key, 0);
	}

	private static byte[] rsa(int mode, byte[] data, Key key, int padding) throws GeneralSecurityException
	{
		// Block size is the modulus length in bytes minus the padding overhead. PKCS#1 v1.5 needs
		// 11 bytes, so a 1024-bit key encrypts 117-byte chunks, while decryption reads whole
		// 128-byte ciphertext blocks. A 300-byte input encrypts as 117, 117 and 66 bytes into 384
		// bytes of output.
		int block = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - padding;
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty input skips the loop and returns an empty array.
		for (int i = 0; i < data.length; i += block)
		{
			byte[] bts = cipher.doFinal(data, i, Math.min(block, data.length - i));
			out.write(bts, 0, bts.length);
		}
		return out.toByteArray();
	}
}
