// Stand-in for the SameTime server (see README): a small working replacement, run as its own process.
package stubs.sametime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Logs users on with a Diffie-Hellman (RFC 2409 group 2) agreed RC2 key, resolves their names, and
 * answers for the far end of each instant message: it prints each text delivered, each logon,
 * refusal and status change.
 */
public class SameTimeServer {
	private static final short ENCRYPTED_DH_PASSWORD = 4;
	private static final int RICH_TEXT_QUERY = 27191;
	private static final int BAD_PASSWORD = 1;

	private final Map<String, String> passwords = new HashMap<>();
	private final Set<String> plainTextClients = new HashSet<>();
	private final Map<String, String> textsWritten = new HashMap<>();
	private final PrintStream log;

	/**
	 * users: one line each, "name password", with " plain" after it for a plain-text-only client, and
	 * " says " and a text for a client that writes it when an instant message to it opens.
	 */
	public SameTimeServer(String users, PrintStream log) throws IOException {
		this.log = log;
		for (String line : Files.readAllLines(Paths.get(users))) {
			String[] said = line.split(" says ", 2);
			String[] words = said[0].trim().split("\\s+");
			if (words.length >= 2 && !words[0].startsWith("#")) {
				passwords.put(words[0], words[1]);
				if (words.length > 2 && words[2].equals("plain")) {
					plainTextClients.add(words[0]);
				}
				if (said.length > 1) {
					textsWritten.put(words[0], said[1].trim());
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java -jar sametime-server.jar <users file> [port, 1533 if not given]");
			System.exit(2);
		}
		ServerSocket listener = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 1533);
		System.out.println("SameTime server stand-in listening on port " + listener.getLocalPort());
		new SameTimeServer(args[0], System.out).listen(listener);
	}

	/** Serves each connection on a thread of its own, until the listener is closed. */
	public void listen(ServerSocket listener) {
		try {
			while (true) {
				Socket connection = listener.accept();
				new Thread(() -> serve(connection)).start();
			}
		} catch (IOException e) {
			// the listener is closed
		}
	}

	private void serve(Socket connection) {
		String user = null;
		Map<Integer, String> partners = new HashMap<>();
		try (Socket socket = connection) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(1024);
			KeyPair keys = generator.generateKeyPair();
			byte[] challenge = new byte[16];
			new SecureRandom().nextBytes(challenge);
			send(out, "hello", ((DHPublicKey) keys.getPublic()).getY().toByteArray(), challenge);
			while (true) {
				String kind = in.readUTF();
				if (user == null && !kind.equals("login")) {
					return;
				}
				switch (kind) {
				case "login":
					String name = in.readUTF();
					byte[] password = decryptPassword(readBytes(in), (DHPrivateKey) keys.getPrivate(), challenge);
					if (!passwords.containsKey(name) || !Arrays.equals(password, passwords.get(name).getBytes(StandardCharsets.UTF_8))) {
						log.println("refused: " + name);
						send(out, "loggedOut", BAD_PASSWORD);
						return;
					}
					user = name;
					log.println("logon: " + user);
					send(out, "loggedIn");
					break;
				case "status":
					log.println("status of " + user + ": " + in.readShort() + " " + in.readInt() + " " + in.readUTF());
					break;
				case "resolve":
					int resolver = in.readInt();
					String asked = in.readUTF();
					if (passwords.containsKey(asked)) {
						send(out, "resolved", resolver, asked, asked);
					} else {
						send(out, "resolveFailed", resolver, asked);
					}
					break;
				case "imOpen":
					int im = in.readInt();
					String partner = in.readUTF();
					in.readInt();
					if (passwords.containsKey(partner)) {
						partners.put(im, partner);
						send(out, "imOpened", im);
						String written = textsWritten.get(partner);
						if (written != null) {
							log.println("text from " + partner + " to " + user + ": " + written);
							send(out, "imText", im, written);
						}
					} else {
						send(out, "imFailed", im);
					}
					break;
				case "imData":
					im = in.readInt();
					int dataType = in.readInt();
					in.readInt();
					readBytes(in);
					// a plain-text-only client does not know the rich text query and answers another type
					send(out, "imData", im, dataType == RICH_TEXT_QUERY && plainTextClients.contains(partners.get(im)) ? 0 : dataType);
					break;
				case "imText":
					im = in.readInt();
					log.println("text from " + user + " to " + partners.get(im) + ": " + in.readUTF());
					break;
				case "imClose":
					im = in.readInt();
					in.readInt();
					partners.remove(im);
					send(out, "imClosed", im);
					break;
				case "logout":
					log.println("logout: " + user);
					send(out, "loggedOut", 0);
					return;
				default:
					return;
				}
			}
		} catch (IOException | GeneralSecurityException e) {
			// the connection ends
		}
	}

	/**
	 * The logon's data: the encrypted data (the client's public key and, under RC2 with the first 16
	 * bytes of the agreed value as key, the challenge and the password), then the kind of data.
	 */
	private static byte[] decryptPassword(byte[] logon, DHPrivateKey key, byte[] challenge) throws IOException, GeneralSecurityException {
		DataInputStream message = new DataInputStream(new ByteArrayInputStream(logon));
		DataInputStream data = new DataInputStream(new ByteArrayInputStream(readBytes(message)));
		if (message.readShort() != ENCRYPTED_DH_PASSWORD || data.readShort() != 1) {
			return null;
		}
		BigInteger clientsKey = new BigInteger(1, readBytes(data));
		byte[] agreed = clientsKey.modPow(key.getX(), key.getParams().getP()).toByteArray();
		Cipher cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(agreed, 0, 16, "RC2"), new RC2ParameterSpec(128, new byte[8]));
		byte[] plain = cipher.doFinal(readBytes(data));
		if (!Arrays.equals(Arrays.copyOf(plain, challenge.length), challenge)) {
			return null;
		}
		return Arrays.copyOfRange(plain, challenge.length, plain.length);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	/** A message: its kind, then strings as modified UTF-8, ints, and byte arrays after their length. */
	private static void send(DataOutputStream out, String kind, Object... fields) throws IOException {
		out.writeUTF(kind);
		for (Object field : fields) {
			if (field instanceof String) {
				out.writeUTF((String) field);
			} else if (field instanceof Integer) {
				out.writeInt((Integer) field);
			} else {
				out.writeInt(((byte[]) field).length);
				out.write((byte[]) field);
			}
		}
		out.flush();
	}
}
