/*
 * Runs the client side of a request/response exchange over an already connected Bluetooth socket,
 * one CClientAuthMsg at a time, and reports progress to StateActivity's handler. The constructor
 * picks the first request from the mode. run then loops: it waits a second, logs and writes the
 * current message, reads the reply into the same object and picks the next message from the reply
 * type. Registration and password change end once key parameters are received and saved through
 * CUser; logon ends after a challenge is answered with a signature built from the user's key
 * values and the server sends a verify result. A normal exit calls close, which posts a closed
 * state; any exception calls connectionLost and cancle instead.
 */
package com.brameto.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brameto.app.StateActivity;
import com.brameto.bigInteger.BigInteger;
import com.user.CUser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;

public class ConnectedThread extends Thread {
	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	private final Context mContext;
	
	private int type;
	
	DataInputStream m_dataIN = null;
	DataOutputStream m_dataOut = null;

	CClientAuthMsg _msg;

	BluetoothSocket btSocket;

	/**
	 * Loop-exit flag for run; set by a disconnect request, a verify result or an unexpected
	 * message type.
	 */
	private boolean m_Flag = false;

	/**
	 * Copied from the verify reply; in logon mode close sends it to the activity.
	 */
	public boolean m_verifyRet = false;
	
	public final static int TYPE_REGISTER = 0;
	public final static int TYPE_CHANGEPASSWORD = 1;
	public final static int TYPE_LOGON = 2;
	
	public ConnectedThread(Context context, int type, BluetoothSocket bts, Handler handler) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;

		this.type = type;
		_msg = new CClientAuthMsg();

		// Registration starts with no user, and run uses that to tell its log line apart from
		// password change, since both modes begin with MSG_ACQUIRE_KEYPARA.
		if (type == TYPE_REGISTER) {
			_msg.SetType(CClientAuthMsg.MSG_ACQUIRE_KEYPARA);
			_msg.m_user = null;
		} else if (type == TYPE_CHANGEPASSWORD) {
			_msg.m_user = new CUser(context);
			_msg.m_user.LoadUserInfo();
			_msg.SetType(CClientAuthMsg.MSG_ACQUIRE_KEYPARA);
		} else if (type == TYPE_LOGON) {
			_msg.m_user = new CUser(context);
			_msg.m_user.LoadUserInfo();
			_msg.SetType(CClientAuthMsg.MSG_CONNECT);
		}

		// If either stream can't be obtained, the error is only logged and the stream fields stay
		// null.
		try {
			btSocket = bts;
			m_dataIN = new DataInputStream(btSocket.getInputStream());
			m_dataOut = new DataOutputStream(btSocket.getOutputStream());
		} catch (IOException e) {
			ShowLog("获取输入输出出错");
		}
	}

	// 处理挑战数
	public void ChallangeProcess() throws IOException {
		String receiveData = ReadDataStr(m_dataIN);
		// The challenge is the hex text between <C> and </C>; for example "<C>1f</C>" gives 31. If
		// "</C>" is absent, endIndex is -1, substring throws, and run's catch treats it as a lost
		// connection.
		int startIndex = receiveData.indexOf("<C>");
		int endIndex = receiveData.indexOf("</C>");
		String challenge = receiveData.substring(startIndex + 3, endIndex);
		_msg.m_bnChallenge = new BigInteger(challenge, 16);
	}

	// 获取签名
	public void GetSignature() {
		// random nonce below the modulus
		SecureRandom rand = new SecureRandom();
		// The modulus is copied through hex into java.math.BigInteger so its random constructor
		// can be used. A nonce of bitLength-1 bits is below N; for a 1024-bit N it is under
		// 2^1023. Math.max keeps the bit count from going negative.
		java.math.BigInteger bnBound = new java.math.BigInteger(_msg.m_user.m_bnN.toString(16), 16);
		java.math.BigInteger bnNonce = new java.math.BigInteger(Math.max(bnBound.bitLength() - 1, 0), rand);
		BigInteger bnRandom = new BigInteger(bnNonce.toString(16), 16);

		// x = r^e mod N is sent with the signature and is part of the hashed input below.
		_msg.m_x = bnRandom.modPow(_msg.m_user.m_bnE, _msg.m_user.m_bnN);
		BigInteger bnX = _msg.m_user.m_prvKeyInverse;

		// The local adapter address is split on colons and its six groups are joined, which turns
		// the 17-character form into 12 hex characters.
		String[] Address = mAdapter.getAddress().split(":");

		String strToken = Address[0] + Address[1] + Address[2] + Address[3]
				+ Address[4] + Address[5];

		// Hashed parts in order: challenge, x and salt as hex without leading zeros, then the
		// address token.
		String strHash = _msg.m_bnChallenge.toString(16) + _msg.m_x.toString(16)
				+ _msg.m_user.m_salt.toString(16) + strToken;
		String strDigest = GetDigest(strHash);

		BigInteger bnTemp = BigInteger.getBn(strDigest);
		bnTemp = bnTemp.mod(_msg.m_user.m_bnN);
		// y = inverse-key value × r^h mod N, where h is the digest value reduced mod N.
		_msg.m_y = bnX.multiply(bnRandom.modPow(bnTemp, _msg.m_user.m_bnN));
		_msg.m_y = _msg.m_y.mod(_msg.m_user.m_bnN);
	}

	/**
	 * SHA-1 over the string's bytes in the platform default charset, then Base64; the 20-byte
	 * digest always encodes to 28 characters. Any exception returns null.
	 */
	public String GetDigest(String input) {
		String digestText = null;
		try {
			SHA1Digest digEn = new SHA1Digest();
			byte[] strByte = input.getBytes();
			digEn.update(strByte, 0, strByte.length);
			byte[] digest = new byte[digEn.getDigestSize()];
			digEn.doFinal(digest, 0);

			digestText = new String(Base64.encode(digest));

		} catch (Exception ex) {

		}
		return digestText;
	}

	public String ReadDataStr(DataInputStream din) throws IOException {
		// Reads chunk by chunk until "@end" has arrived and no more bytes are waiting, and drops
		// NUL, space and newline characters, so the payload never keeps them.
		byte[] data = new byte[1024];
		StringBuffer buf = new StringBuffer();

		try { // 调用read一直等待新数据输入，直至收到 @end
			do {
				// read返回的是输入/输出流的字节数，而不是字节本身。所以要重新生成字符串
				int length = din.read(data);
				String DataTmpRead = new String(data, 0, length, "UTF-8");
				for (int k = 0; k < DataTmpRead.length(); k++) {
					char c = DataTmpRead.charAt(k);
					if (c != '\0' && c != ' ' && c != '\n') {
						buf.append(c);
					}
				}
			} while (din.available() != 0 || buf.toString().indexOf("@end") == -1);
			// Strips the last four characters, which are the @end marker when it closes the data.
			buf.delete(buf.length() - 4, buf.length());
		} catch (IOException e) {
			ShowLog("读取数据出错");
			throw e;
		}
		return buf.toString();
	}

	public void run() {
		m_Flag = false;
		while (!m_Flag) {
			try {
				// A one-second pause comes before each request.
				sleep(1000);

				// Logs what is about to be sent. Only MSG_DISCONNECT and unknown types set m_Flag;
				// the message is still written, but no reply is read.
				switch (_msg.m_nType) {
				case CClientAuthMsg.MSG_CONNECT:
					ShowLog("请求:申请连接");
					break;
				case CClientAuthMsg.MSG_SIGNATURE:
					if (type == TYPE_LOGON)
						ShowLog("请求：签名");
					else if (type == TYPE_CHANGEPASSWORD)
						ShowLog("请求:签名，等待PC端修改信息");
					break;
				case CClientAuthMsg.MSG_ACQUIRE_KEYPARA:
					if (_msg.m_user != null)
						ShowLog("请求:修改密码");
					else
						ShowLog("请求:注册，等待PC端注册信息");
					break;
				case CClientAuthMsg.MSG_DISCONNECT:
					ShowLog("请求:断开连接");
					m_Flag = true;
					break;
				case CClientAuthMsg.MSG_REQUEST_KEYPARA:
					ShowLog("请求:获取密钥参数");
					break;
				case CClientAuthMsg.MSG_SENDCHALLANGE:
					ShowLog("请求:挑战数");
					break;
				case CClientAuthMsg.MSG_VERIFY_RESULT:
					break;
				case CClientAuthMsg.MSG_RANDOM_PARA:
					ShowLog("请求:随机数");
					break;
				default:
					ShowLog("数据交互有误");
					m_Flag = true;
					break;
				}

				_msg.Write(m_dataOut);

				if (!m_Flag) {
					// Read overwrites _msg with the reply, so its type drives the next request
					// unless a case below changes it.
					_msg.Read(m_dataIN);

					switch (_msg.m_nType) {
					case CClientAuthMsg.MSG_CONNECT:
						ShowLog("服务端:申请连接");
						break;
					case CClientAuthMsg.MSG_DISCONNECT:
						ShowLog("服务端:断开连接");
						break;
					case CClientAuthMsg.MSG_REQUEST_KEYPARA:
						ShowLog("服务端:提取密钥参数");
						break;
					case CClientAuthMsg.MSG_SIGNATURE:
						ShowLog("服务端:签名");
						break;
					case CClientAuthMsg.MSG_ACQUIRE_KEYPARA:
						ShowLog("服务端:传递密钥参数");

						// The key data is saved as the user's info and reloaded to get the name.
						// The type then becomes MSG_DISCONNECT, so the next pass writes it and
						// exits without reading a reply.
						String receiveData = ReadDataStr(m_dataIN);

						CUser t_user = new CUser(mContext);
						if (t_user.Save(receiveData)) {
							ShowLog("保存用户信息成功");
						}
						t_user.LoadUserInfo();

						if (type == TYPE_REGISTER)
							ShowLog("注册成功。欢迎," + t_user.m_userName);
						else if (type == TYPE_CHANGEPASSWORD)
							ShowLog("修改信息成功。欢迎," + t_user.m_userName);

						// 断开通信
						_msg.m_nType = CClientAuthMsg.MSG_DISCONNECT;
						break;
					case CClientAuthMsg.MSG_SENDCHALLANGE:
						ShowLog("服务端:挑战数，请求数字签名");
						// The challenge must be parsed before GetSignature hashes it; SetResponse
						// then prepares the message written on the next pass.
						ChallangeProcess();
						GetSignature();
						_msg.SetResponse();
						break;
					case CClientAuthMsg.MSG_VERIFY_RESULT:
						ShowLog("服务端:验证结果");
						m_verifyRet = _msg.m_verifyRet;
						if (_msg.m_verifyRet) {
							ShowLog("认证通过。欢迎，" + _msg.m_user.m_userName);
						} else
							ShowLog("认证失败，断开连接");

						// The flag is set at once, so the loop ends and close runs without writing
						// this disconnect message.
						_msg.m_nType = CClientAuthMsg.MSG_DISCONNECT;
						m_Flag = true;
						break;
					default:
						ShowLog("数据交互有误");
						m_Flag = true;
						break;
					}
				}
			} catch (Exception e) {
				// Any exception, including read errors, ends the thread through connectionLost and
				// cancle. close is skipped, so neither state 6 nor a logon result is posted.
				connectionLost();
				cancle();
				return;
			}
		}
		close();
	}

	/**
	 * Posts the text as MESSAGE_ADD_STATE so the activity appends it to its list on its own
	 * thread.
	 */
	public void ShowLog(String text) {
		Message msg = mHandler.obtainMessage(StateActivity.MESSAGE_ADD_STATE);
		Bundle bundle = new Bundle();
		bundle.putString(StateActivity.ADD_STATE, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Closes the streams and socket quietly and posts nothing; used after a failure.
	 */
	public void cancle() {
		try {
			if (m_dataIN != null)
				m_dataIN.close();
			if (m_dataOut != null)
				m_dataOut.close();
			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
			}
		} catch (IOException e) {
		}
	}

	public void close() {
		try {
			if (m_dataIN != null)
				m_dataIN.close();
			if (m_dataOut != null)
				m_dataOut.close();
			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
			}

			// state 6: connection closed
			mHandler.obtainMessage(StateActivity.MESSAGE_STATE_CHANGE,
					6, -1).sendToTarget();
			// The logon result goes out after state 6, so the activity has already marked the
			// session closed when it arrives. If any close throws, neither message is sent.
			if (type == TYPE_LOGON) {
				Message msg = mHandler
						.obtainMessage(StateActivity.MESSAGE_LOGON_RESULT);
				Bundle bundle = new Bundle();
				bundle.putBoolean(StateActivity.LOGON_RESULT, m_verifyRet);
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		} catch (IOException e) {
			ShowLog("close关闭连接出错");
		}
	}

	/**
	 * Posts raw state 5 and a log line; it closes nothing itself.
	 */
	private void connectionLost() {
		// state 5: connection lost
		mHandler.obtainMessage(StateActivity.MESSAGE_STATE_CHANGE,
				5, -1).sendToTarget();
		Message msg = mHandler.obtainMessage(StateActivity.MESSAGE_ADD_STATE);
		Bundle bundle = new Bundle();
		bundle.putString(StateActivity.ADD_STATE, "连接被中断");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
}
