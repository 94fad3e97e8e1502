package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the authentication program on the user's PC, which these machines lack. It
 * registers its user with the phone, hands out fresh key parameters on a password change, and
 * checks a log on by a challenge and the phone's signature. Per user it keeps N, E, PRV^E mod N,
 * the salt and the phone's Bluetooth address.
 */
public class PcAuth {
	private record Account(BigInteger n, BigInteger e, BigInteger prvE, BigInteger salt, String phone) {
	}

	private final String userName;
	private final Map<String, Account> accounts = new HashMap<>();
	private final SecureRandom rand = new SecureRandom();

	/** userName: the name that the PC's user registers. */
	public PcAuth(String userName) {
		this.userName = userName;
	}

	/** Serves one connection from the phone whose Bluetooth address is phone, until it ends. */
	public void serve(InputStream in, OutputStream out, String phone) {
		DataInputStream din = new DataInputStream(in);
		DataOutputStream dout = new DataOutputStream(out);
		try {
			for (int b = din.read(); b >= 0 && b != 0xFF; b = din.read()) {
				if (b == 3) {
					sendKeys(userName, phone, dout);
					continue;
				}
				String name = tag(readText(din), "U");
				if (b == '3' && accounts.containsKey(name)) {
					sendKeys(name, phone, dout);
				} else if (b == '1') {
					boolean ok = accounts.containsKey(name) && verify(accounts.get(name), din, dout);
					dout.writeInt(8);
					dout.writeBoolean(ok);
					dout.flush();
				} else {
					return;
				}
			}
		} catch (IOException e) {
			// the phone closed the link
		}
	}

	private void sendKeys(String name, String phone, DataOutputStream dout) throws IOException {
		BigInteger n = BigInteger.probablePrime(256, rand).multiply(BigInteger.probablePrime(256, rand));
		BigInteger e = BigInteger.valueOf(65537);
		BigInteger prv;
		do {
			prv = new BigInteger(n.bitLength() - 1, rand);
		} while (prv.signum() == 0 || !prv.gcd(n).equals(BigInteger.ONE));
		BigInteger salt = new BigInteger(64, rand);
		accounts.put(name, new Account(n, e, prv.modPow(e, n), salt, phone));
		dout.writeInt(3);
		dout.write(("<U>" + name + "</U><N>" + n.toString(16) + "</N><E>" + e.toString(16) + "</E><PRV>"
				+ prv.toString(16) + "</PRV><S>" + salt.toString(16) + "</S>@end").getBytes(StandardCharsets.UTF_8));
		dout.flush();
	}

	/** Sends a challenge and checks Y^E * PRV^E = X^h (mod N) for the phone's answer. */
	private boolean verify(Account a, DataInputStream din, DataOutputStream dout) throws IOException {
		BigInteger c = new BigInteger(160, rand);
		dout.writeInt(7);
		dout.write(("<C>" + c.toString(16) + "</C>@end").getBytes(StandardCharsets.UTF_8));
		dout.flush();
		if (din.read() != '2') {
			return false;
		}
		String answer = readText(din);
		BigInteger x = new BigInteger(tag(answer, "X"), 16);
		BigInteger y = new BigInteger(tag(answer, "Y"), 16);
		String token = a.phone().replace(":", "");
		BigInteger h = digest(c.toString(16) + x.toString(16) + a.salt().toString(16) + token).mod(a.n());
		return y.modPow(a.e(), a.n()).multiply(a.prvE()).mod(a.n()).equals(x.modPow(h, a.n()));
	}

	/** The number whose big-endian bytes are the Base64 text of SHA-1(s). */
	private static BigInteger digest(String s) {
		try {
			byte[] sha = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			return new BigInteger(1, Base64.getEncoder().encode(sha));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Reads up to "@end" and returns the text before it. */
	private static String readText(DataInputStream din) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		while (!buf.toString(StandardCharsets.UTF_8).endsWith("@end")) {
			int b = din.read();
			if (b < 0) {
				throw new IOException("link closed");
			}
			buf.write(b);
		}
		String text = buf.toString(StandardCharsets.UTF_8);
		return text.substring(0, text.length() - 4);
	}

	private static String tag(String text, String name) {
		int start = text.indexOf("<" + name + ">");
		int end = text.indexOf("</" + name + ">");
		return start < 0 || end < 0 ? "" : text.substring(start + name.length() + 2, end);
	}
}
