/*
 * Holds one message of the client side of an authentication exchange: m_nType picks the wire
 * format and the public fields hold the payload. Write sends either a single type byte or a text
 * frame of the form "<type><TAG>value</TAG>...@end". Read takes only the reply's type and, for a
 * verify result, its boolean. ConnectedThread owns one instance, sets its fields and alternates
 * Write and Read on it.
 */
package com.brameto.bt;

import com.brameto.bigInteger.BigInteger;
import com.user.CUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CClientAuthMsg {
	public static final int MSG_STARTUP = 0; // 启动认证
	public static final int MSG_CONNECT = 1; // 申请连接
	public static final int MSG_SIGNATURE = 2; // 签名
	public static final int MSG_ACQUIRE_KEYPARA = 3; // 请求密钥参数
	public static final int MSG_ANSWER_PUBLIC = 4;
	public static final int MSG_APPLY_KEY = 5;
	public static final int MSG_ANSWER_APPLY = 6; // 应允公钥申请
	public static final int MSG_SENDCHALLANGE = 7;
	public static final int MSG_VERIFY_RESULT = 8;
	public static final int MSG_REQUEST_KEYPARA = 9; // 请求密钥参数(ack)
	public static final int MSG_RANDOM_PARA = 10; // 随机数(ack)
	public static final int MSG_DISCONNECT = 0xFF;

	public int m_nType;
	public BigInteger m_bnChallenge = null;
	public BigInteger m_x = null;
	public BigInteger m_y = null;
	public CUser m_user = null;
	public boolean m_verifyRet;

	/**
	 * Reads the type as a 4-byte big-endian int, even though Write sends it as one byte or as
	 * decimal text. Only MSG_VERIFY_RESULT has a payload here (one boolean byte); other payloads
	 * are read afterwards by ConnectedThread.ReadDataStr.
	 */
	public void Read(DataInputStream intStream) throws IOException {
		m_nType = intStream.readInt();

		switch (m_nType) {
		case MSG_VERIFY_RESULT:
			m_verifyRet = intStream.readBoolean();
			break;
		}
	}

	public void SetResponse() {
		m_nType = MSG_SIGNATURE;
	}

	public void SetType(int type) {
		m_nType = type;
	}

	public void Write(DataOutputStream outStream) throws IOException {
		switch (m_nType) {
		case MSG_CONNECT:
			if (m_user != null) {
				// The type goes out as decimal text, e.g. type 1 with user "bob" becomes
				// "1<U>bob</U>@end", encoded in the platform default charset.
				String data = m_nType + "<U>" + m_user.m_userName + "</U>" + "@end";
				outStream.write(data.getBytes());
				break;
			}
			outStream.writeByte(m_nType);
			// falls through: the type byte is written again
		case MSG_DISCONNECT:
			outStream.writeByte(m_nType);
			break;
		case MSG_SIGNATURE:
			// Both numbers are written in hex, e.g. x=255, y=16 gives "2<X>ff</X><Y>10</Y>@end".
			// m_x and m_y must already be filled by GetSignature.
			String data = m_nType + "<X>" + m_x.toString(16) + "</X>" + "<Y>"
					+ m_y.toString(16) + "</Y>" + "@end";
			outStream.write(data.getBytes());
			break;
		case MSG_ACQUIRE_KEYPARA:
			if (m_user != null) {
				String data2 = m_nType + "<U>" + m_user.m_userName + "</U>" + "@end";
				outStream.write(data2.getBytes());
			} else
				outStream.writeByte(m_nType);
			break;
		case MSG_VERIFY_RESULT:
			outStream.writeByte(m_nType);
			break;
		case MSG_REQUEST_KEYPARA:
			outStream.writeByte(m_nType);
			break;
		case MSG_SENDCHALLANGE:
			outStream.writeByte(m_nType);
			break;
		case MSG_RANDOM_PARA:
			outStream.writeByte(m_nType);
			break;
		default:
			outStream.writeByte(m_nType);
			break;
		}
		// Flushed after every message so that it has left before the caller blocks on the reply.
		outStream.flush();
	}
}
