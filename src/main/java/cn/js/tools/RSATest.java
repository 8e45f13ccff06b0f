/*
 * Checks that RSA keys can be rebuilt from their numbers: the public key from modulus and public
 * exponent, the private key from modulus and private exponent. Both encoded forms of each key are
 * printed in hex for comparison.
 */
package cn.js.tools;

import cn.js.icode.common.cipher.ICodeCipher;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

//Rivest、Shamir、Adleman
public class RSATest {
	public static void main(String[] args) throws Exception {
		String s = "我们都很好！邮件：@sina.com";
		KeyPair pair = ICodeCipher.getRSAKeyPair();
		PublicKey publicKey = pair.getPublic();
		PrivateKey privateKey = pair.getPrivate();
		BigInteger n1 = ((RSAPublicKey)publicKey).getModulus();
		BigInteger n2 = ((RSAPublicKey)publicKey).getPublicExponent();
		PublicKey key1 = ICodeCipher.recoverRSAPublicKey(n1, n2);
		
		n1 = ((RSAPrivateKey)privateKey).getModulus();
		n2 = ((RSAPrivateKey)privateKey).getPrivateExponent();
		PrivateKey key2 = ICodeCipher.recoverRSAPrivateKey(n1, n2);
		System.out.println("公钥：\n" + ICodeCipher.byte2hex(publicKey.getEncoded()));
		System.out.println("公钥：\n" + ICodeCipher.byte2hex(key1.getEncoded()));
		System.out.println("私钥：\n" + ICodeCipher.byte2hex(privateKey.getEncoded()));
		System.out.println("私钥：\n" + ICodeCipher.byte2hex(key2.getEncoded()));
		// Encrypts with the original public key, then decrypts once with the original and once
		// with the rebuilt private key, so both printed lines show the input text when the rebuilt
		// key equals the original.
		byte[] data = ICodeCipher.encryptRSA(s.getBytes(), publicKey);
		byte[] d1 = ICodeCipher.decryptRSA(data, privateKey);
		System.out.println(new String(d1));
		byte[] d2 = ICodeCipher.decryptRSA(data, key2);
		System.out.println(new String(d2));
	}
}
