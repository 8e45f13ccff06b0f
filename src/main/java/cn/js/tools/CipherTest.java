/*
 * Reads a file's bytes, DES-encrypts them with a fixed key and writes the ciphertext to another
 * file, then decrypts the in-memory ciphertext and prints it to check the round trip.
 */
package cn.js.tools;

import cn.js.icode.common.cipher.ICodeCipher;
import cn.js.icode.common.file.FileReader;
import cn.js.icode.common.file.FileWriter;

public class CipherTest {
	public static void main(String[] args) throws Exception {
		String fromFile = "F:\\mingwen.txt";
		String toFile = "F:\\miwen.dat";
		byte[] key = "123456789".getBytes();
		FileReader fr = new FileReader(fromFile);
		byte[] bts = fr.readBytes();
		bts = ICodeCipher.encryptDES(bts, key);
		FileWriter fw = new FileWriter(toFile);
		fw.writeBytes(bts);
		bts = ICodeCipher.decryptDES(bts, key);
		System.out.println(new String(bts));
	}
}
