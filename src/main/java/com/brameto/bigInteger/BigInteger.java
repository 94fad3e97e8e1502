/*
 * Overrides four arithmetic methods so their results come back as this subclass, copying each
 * java.math result through its byte array; getBn makes a number from a string's bytes.
 */
package com.brameto.bigInteger;

/**
 * Big numbers for the key math: java.math.BigInteger's arithmetic, with results kept in this type.
 */
public class BigInteger extends java.math.BigInteger {

	public BigInteger(String val, int radix) {
		super(val, radix);
	}

	private BigInteger(java.math.BigInteger val) {
		super(val.toByteArray());
	}

	public BigInteger modInverse(java.math.BigInteger m) {
		return new BigInteger(super.modInverse(m));
	}

	public BigInteger modPow(java.math.BigInteger exponent, java.math.BigInteger m) {
		return new BigInteger(super.modPow(exponent, m));
	}

	public BigInteger multiply(java.math.BigInteger val) {
		return new BigInteger(super.multiply(val));
	}

	public BigInteger mod(java.math.BigInteger m) {
		return new BigInteger(super.mod(m));
	}

	/*
	 * 字符串的字节按大端序组成的非负整数
	 */
	public static BigInteger getBn(String s) {
		// Signum 1 keeps the value non-negative: "ab" gives bytes 0x61 0x62, so the result is
		// 0x6162 = 24930.
		return new BigInteger(new java.math.BigInteger(1, s.getBytes()));
	}
}
