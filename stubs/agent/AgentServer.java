/*
 * Stand-in for the agent of an enrolled computer, the program on another machine that the app commands
 * over TCP 3644 (session status, open, lock, close, OTP delivery). It listens on 127.0.0.1, speaks the
 * framing of TransportSecurityClient/TransportSecurityHeader, proves the RSA key pair it makes at start,
 * and prints at start the enrolment link (a type-2 code) the user scans.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=agent.AgentServer -Dexec.classpathScope=compile [-Dexec.args="3644"]
 */
package agent;

import com.elrilix.mobile.mobileauth.Blob;
import com.elrilix.mobile.mobileauth.CommonSymetricKey;
import com.elrilix.mobile.mobileauth.ICommonSymetricKey;
import com.elrilix.mobile.mobileauth.TransportSecurityHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class AgentServer {

	static final int REQ_AUTH_GENERICBLOB = 0x0003000E;
	static final int SENDOTP = 0x00030001;
	static final int GETSTATUS = 0x00030005;
	static final int LOCKORCLOSE = 0x00030006;
	static final int OPEN = 0x00030007;
	static final int AUTHENTICATE = 0x00030008;
	static final int CLIENTSIDE_DECRYPTQRENTRYOTP = 0x0003D000;
	static final int MUST_REAUTHENTICATE = 0x8200201D;
	static final int NEED_CLIENT_SIDE_ACTION = 0x01014001;
	static final int UNKNOWN_REQUEST = 0x81014006;

	public static final int STATUS_OPEN = 1;
	public static final int STATUS_LOCKED = 2;
	public static final int STATUS_CLOSED = 8;

	public final String computerId;
	public final String prettyName;
	private final KeyPair keyPair;
	private ServerSocket server;
	private final Random random = new Random();
	/** Session state per user id. */
	public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
	/** What the agent reports on its console, kept for a run or test to read. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
	private volatile String qrToDecrypt;
	private final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());

	public AgentServer(String computerId, String prettyName) throws Exception {
		this.computerId = computerId;
		this.prettyName = prettyName;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	public static void main(String[] args) throws Exception {
		AgentServer agent = new AgentServer("PC-" + Integer.toHexString(new Random().nextInt()), "Office PC");
		agent.start(args.length > 0 ? Integer.parseInt(args[0]) : 3644);
		System.out.println("Computer agent stand-in on 127.0.0.1:" + agent.port() + "; enrolment code:");
		System.out.println(agent.enrolmentLink());
		// The accept thread is a daemon (tests stop the agent themselves): listen until stopped (Ctrl-C).
		Thread.currentThread().join();
	}

	public void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					connections.add(socket);
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Stops listening and drops the mobiles' connections, as the agent does when it exits. */
	public void stop() throws IOException {
		server.close();
		synchronized (connections) {
			for (Socket socket : connections) socket.close();
			connections.clear();
		}
	}

	private void report(String line) {
		System.out.println("[agent stand-in] " + line);
		reports.add(line);
	}

	/** The next request is first answered by asking the mobile to decrypt this QR code (client-side request). */
	public void decryptOnNextRequest(String qrText) {
		qrToDecrypt = qrText;
	}

	/** The computer's enrolment code: type 2, its id, name, address 127.0.0.1 and its modulus. */
	public String enrolmentLink() throws Exception {
		byte[] modulus = ((RSAPublicKey) keyPair.getPublic()).getModulus().toByteArray();
		if (modulus[0] == 0) modulus = java.util.Arrays.copyOfRange(modulus, 1, modulus.length);
		Blob key = new Blob(2 + modulus.length);
		key.writeByte(1);
		key.writeByte(2);
		key.writeBytes(modulus);
		Blob data = new Blob(1 + Blob.getBlobLengthForString(computerId) + Blob.getBlobLengthForString(prettyName)
				+ Blob.getBlobLengthForString("127.0.0.1") + Blob.getBlobLengthForBlob(key));
		data.writeByte(1);
		data.writeString(computerId);
		data.writeString(prettyName);
		data.writeString("127.0.0.1");
		data.writeBlob(key);
		Blob inner = new Blob(6 + Blob.getBlobLengthForBlob(data));
		inner.writeByte(1);
		inner.writeDWORD(inner.GetLength());
		inner.writeByte(2);
		inner.writeBlob(data);
		byte[] cipher = new CommonSymetricKey(ICommonSymetricKey.gKey).encrypt(inner.getBytes());
		Blob outer = new Blob(4 + cipher.length);
		outer.writeByte(1);
		outer.writeByte(1);
		outer.writeByte(0);
		outer.writeByte(0);
		outer.writeBytes(cipher);
		return "http://127.0.0.1/qrentry?" + Base64.getEncoder().encodeToString(outer.getBytes());
	}

	// ---------------------------------------------------------------- one connection

	private void serve(Socket socket) {
		String user = null;
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// Handshake: give the challenge back decrypted, then the session header.
			byte[] hello = readFrame(in);
			byte[] answer = new byte[0];
			if (hello.length > 0) {
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
				answer = rsa.doFinal(hello);
			}
			int session = random.nextInt(Integer.MAX_VALUE);
			out.write(TransportSecurityHeader.frame(0, 0, answer).getBytes());
			out.write(TransportSecurityHeader.frame(0, session, new byte[0]).getBytes());
			while (true) {
				Blob request = new Blob(readFrame(in));
				int code = request.readDWORD();
				request.readDWORD();
				Blob data = new Blob(request.readRestOfBlob());
				if (code != REQ_AUTH_GENERICBLOB) {
					respond(out, session, UNKNOWN_REQUEST, new byte[0]);
					continue;
				}
				String pending = qrToDecrypt;
				if (pending != null) {
					qrToDecrypt = null;
					askToDecrypt(in, out, session, pending);
				}
				data.readWORD();
				data.readWORD();
				int type = data.readDWORD();
				switch (type) {
				case GETSTATUS: {
					String guid = data.readString();
					if (!guid.equals(user)) {
						respond(out, session, MUST_REAUTHENTICATE, new byte[0]);
						break;
					}
					Blob reply = header(type, 4);
					reply.writeDWORD(sessions.getOrDefault(guid, STATUS_OPEN));
					respond(out, session, 0, reply.getBytes());
					break;
				}
				case AUTHENTICATE: {
					user = data.readString();
					data.readDWORD();
					String keyId = data.readString();
					report("authenticated " + user + " (key " + keyId + ")");
					Blob reply = header(type, Blob.getBlobLengthForString(user));
					reply.writeString(user);
					respond(out, session, 0, reply.getBytes());
					break;
				}
				case LOCKORCLOSE: {
					boolean close = data.readByte() == 1;
					if (user == null) {
						respond(out, session, MUST_REAUTHENTICATE, new byte[0]);
						break;
					}
					sessions.put(user, close ? STATUS_CLOSED : STATUS_LOCKED);
					report((close ? "closed" : "locked") + " the session of " + user);
					respond(out, session, 0, header(type, 0).getBytes());
					break;
				}
				case OPEN: {
					String login = data.readString();
					if (user == null) user = login;
					sessions.put(user, STATUS_OPEN);
					report("opened the session of " + user);
					respond(out, session, 0, header(type, 0).getBytes());
					break;
				}
				case SENDOTP: {
					String otp = data.readString();
					int fmkSession = data.readDWORD();
					report("OTP received: " + otp + " (session " + fmkSession + ")");
					respond(out, session, 0, header(type, 0).getBytes());
					break;
				}
				default:
					report("unknown request 0x" + Integer.toHexString(type));
					respond(out, session, UNKNOWN_REQUEST, new byte[0]);
				}
			}
		} catch (Exception e) {
			// the mobile went away; its sessions stay as they are
		}
	}

	/** Asks the mobile to decrypt a QR code (client-side request) and reports the OTP it answers. */
	private void askToDecrypt(DataInputStream in, OutputStream out, int session, String qrText) throws Exception {
		Blob request = header(CLIENTSIDE_DECRYPTQRENTRYOTP, Blob.getBlobLengthForString16(qrText));
		request.writeString16(qrText);
		respond(out, session, NEED_CLIENT_SIDE_ACTION, request.getBytes());
		Blob answer = new Blob(readFrame(in));
		answer.readDWORD(); // 0xFFFFFFFF: answer to a client-side request
		int result = answer.readDWORD();
		answer.readDWORD();
		Blob data = new Blob(answer.readRestOfBlob());
		String otp = "";
		if (result == 0 && data.GetLength() > 8) {
			data.readWORD();
			data.readWORD();
			data.readDWORD();
			otp = data.readString();
		}
		report("QR code decrypted by the mobile: " + (result == 0 ? otp : "error 0x" + Integer.toHexString(result)));
	}

	private static Blob header(int type, int extra) throws Exception {
		Blob blob = new Blob(8 + extra);
		blob.writeWORD(1);
		blob.writeWORD(1);
		blob.writeDWORD(type);
		return blob;
	}

	private static void respond(OutputStream out, int session, int result, byte[] data) throws Exception {
		Blob payload = new Blob(8 + data.length);
		payload.writeDWORD(result);
		payload.writeDWORD(data.length);
		payload.writeBytes(data);
		out.write(TransportSecurityHeader.frame(0, session, payload.getBytes()).getBytes());
		out.flush();
	}

	private static byte[] readFrame(DataInputStream in) throws Exception {
		byte[] head = new byte[TransportSecurityHeader.SIZE];
		in.readFully(head);
		Blob header = new Blob(head);
		if (header.readDWORD() != TransportSecurityHeader.MAGIC) throw new IOException("not a frame");
		header.readDWORD();
		header.readDWORD();
		byte[] payload = new byte[header.readDWORD()];
		in.readFully(payload);
		return payload;
	}

	public BigInteger modulus() {
		return ((RSAPublicKey) keyPair.getPublic()).getModulus();
	}
}
