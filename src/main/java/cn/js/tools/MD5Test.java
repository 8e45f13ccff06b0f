/*
 * Computes the MD5 digest of a fixed string's bytes and prints it as hex.
 */
package cn.js.tools;

import cn.js.icode.common.cipher.ICodeCipher;

public class MD5Test {
	public static void main(String[] args) {
		String str = "00010676-00020800-0000E39D-BFEBFBFF";
		byte[] bts = ICodeCipher.digest(str.getBytes(), "MD5");
		System.out.println(ICodeCipher.byte2hex(bts));
	}
}
