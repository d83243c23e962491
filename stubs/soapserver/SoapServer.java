/*
 * Stand-in for the app's server (the SOAP web service that enrols users and keeps their applications,
 * accounts and notes). It listens on 127.0.0.1 only: HTTPS with a self-signed certificate made at start,
 * and plain HTTP for the debug screen. Its directory is directory.properties beside it; what changes
 * (enrolled keys, accounts, notes, audit events, push tokens) is kept in memory while it runs.
 *
 * Start: mvn -q compile exec:java -Dexec.mainClass=soapserver.SoapServer [-Dexec.args="9765 9764"]
 */
package soapserver;

import com.elrilix.mobile.mobileauth.Blob;
import com.elrilix.mobile.mobileauth.CommonSymetricKey;
import com.elrilix.mobile.mobileauth.CommonTools;
import com.elrilix.mobile.mobileauth.CryptoManager;
import com.elrilix.mobile.mobileauth.ICommonSymetricKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SoapServer {

	static final String FAILED = "0x81012000";

	/** A user of the directory, with what the server learns of it. */
	static class User {
		String name, email, password, id, prettyName, ntName, upn, auth, offlineDelay;
		PublicKey key;
		String keyId = "";
		String virtualId = "";
		String notificationToken = "";
		byte[] tableKey = new byte[32];
		final Map<String, String> accounts = new LinkedHashMap<>();
		/** Roles granted with no account yet (directory entries without a login): the user may add one. */
		final List<String> emptyRoles = new ArrayList<>();
		final Map<String, String> notes = new LinkedHashMap<>();
		final List<String> auditEvents = new ArrayList<>();
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Properties directory = new Properties();
	final List<String> appIds = new ArrayList<>();
	/** OTP sessions: session id to the user's e-mail and the OTP sent to the user or awaited from a mobile. */
	final Map<String, String[]> otpSessions = Collections.synchronizedMap(new LinkedHashMap<>());
	final Map<String, byte[]> pushSessionKeys = Collections.synchronizedMap(new LinkedHashMap<>());
	/** What the server reports on its console, kept for a run or test to read. */
	public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
	private HttpsServer https;
	private HttpServer http;
	private final SecureRandom random = new SecureRandom();

	public SoapServer(InputStream directoryData) throws IOException {
		directory.load(directoryData);
		for (String name : list("users")) {
			User u = new User();
			u.name = name;
			u.email = get(name + ".email");
			u.password = get(name + ".password");
			u.id = get(name + ".id");
			u.prettyName = get(name + ".prettyName");
			u.ntName = get(name + ".ntName");
			u.upn = get(name + ".upn");
			u.auth = get(name + ".auth");
			u.offlineDelay = get(name + ".offlineDelay");
			random.nextBytes(u.tableKey);
			users.put(name, u);
		}
		appIds.addAll(list("apps"));
	}

	private String get(String key) {
		return directory.getProperty(key, "");
	}

	private List<String> list(String key) {
		List<String> values = new ArrayList<>();
		for (String v : get(key).split(",")) {
			if (!v.trim().isEmpty()) values.add(v.trim());
		}
		return values;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9765;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9764;
		String data = args.length > 2 ? args[2] : "stubs/soapserver/directory.properties";
		SoapServer server = new SoapServer(new FileInputStream(data));
		server.start(port, httpPort);
		System.out.println("SOAP stand-in on https://127.0.0.1:" + server.httpsPort() + "/soap/ and http://127.0.0.1:" + server.httpPort() + "/soap/");
	}

	/** Starts both listeners on 127.0.0.1; port 0 takes a free port. */
	public void start(int httpsPort, int httpPort) throws Exception {
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
		https.createContext("/soap/", this::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/soap/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int httpsPort() {
		return https.getAddress().getPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		https.stop(0);
		http.stop(0);
		((java.util.concurrent.ExecutorService) https.getExecutor()).shutdown();
		((java.util.concurrent.ExecutorService) http.getExecutor()).shutdown();
	}

	private static SSLContext selfSignedContext() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost");
		Date now = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 86400000L), new Date(now.getTime() + 365 * 86400000L), name, pair.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", pair.getPrivate(), new char[0], new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, new char[0]);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void report(String line) {
		System.out.println("[soap stand-in] " + line);
		reports.add(line);
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		String request = body.toString(StandardCharsets.UTF_8.name());
		String inner;
		try {
			inner = answer(request);
		} catch (Exception e) {
			report("request failed: " + e);
			inner = result(FAILED, "");
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wgws=\"urn:wg-ws\">\n<soap:Body>\n<wgws:GenericCommandResponse>\n<response>"
				+ escape(inner) + "</response>\n</wgws:GenericCommandResponse>\n</soap:Body>\n</soap:Envelope>";
		byte[] bytes = envelope.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String result(String code, String content) {
		return "<SoapXmlRequestResult>\n<result-code>" + code + "</result-code>\n" + content + "</SoapXmlRequestResult>";
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(2) : null;
	}

	static String attribute(String element, String name) {
		Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(element);
		return m.find() ? m.group(1) : null;
	}

	static List<String> elements(String xml, String name) {
		List<String> found = new ArrayList<>();
		Matcher m = Pattern.compile("<" + name + "(\\s[^>]*)?>.*?</" + name + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) found.add(m.group());
		return found;
	}

	/** The inner reply to one GenericCommand. */
	String answer(String request) throws Exception {
		String type = tag(request, "wgws:RequestType");
		String message = tag(request, "wgws:XmlRequest");
		if (type == null || message == null) return result(FAILED, "");
		int requestType = Integer.parseInt(type.trim());
		report("request " + requestType);
		switch (requestType) {
		case 8:
			return globalConfig(message);
		case 9:
			return enrol(message);
		case 11:
			return otp(message);
		default:
			break;
		}
		User user = authenticate(message);
		if (user == null) {
			report("request " + requestType + " refused: unknown or wrong authentication token");
			return result(FAILED, "");
		}
		String token = tag(message, "NotificationToken");
		if (token != null) user.notificationToken = token;
		for (String event : elements(message, "AuditEvent")) user.auditEvents.add(event);
		switch (requestType) {
		case 1:
			return result("0x0", configuration(user));
		case 2: {
			String id = attribute(elements(message, "Account").get(0), "id");
			return result("0x0", user.accounts.getOrDefault(id, ""));
		}
		case 3: {
			String account = elements(message, "Account").get(0);
			user.accounts.put(attribute(account, "id"), account);
			return result("0x0", account);
		}
		case 4:
			return result("0x0", "<Notes>" + String.join("", user.notes.values()) + "</Notes>" + keyTable(user));
		case 5: {
			String note = elements(message, "Note").get(0);
			user.notes.put(attribute(note, "id"), note);
			return result("0x0", note);
		}
		case 6:
			user.notes.remove(attribute(elements(message, "Note").get(0), "id"));
			return result("0x0", "");
		default:
			return result("0x0", "");
		}
	}

	private User userByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email) || u.upn.equalsIgnoreCase(email) || u.name.equalsIgnoreCase(email)) return u;
		}
		return null;
	}

	private User userById(String id) {
		for (User u : users.values()) {
			if (u.id.equals(id)) return u;
		}
		return null;
	}

	/** Request 8: how the user authenticates: a password, or an OTP the server sends (printed here). */
	private String globalConfig(String message) {
		User user = userByEmail(String.valueOf(tag(message, "UserEMail")));
		if (user == null) return result(FAILED, "<ResultText>Unknown user</ResultText>");
		if ("OTP".equals(user.auth)) {
			String session = openOtpSession(user.email);
			return result("0x0", "<CloudVersion>1</CloudVersion><AuthenticationMethod>OTPESSO</AuthenticationMethod><OTPSessionID>" + session + "</OTPSessionID>");
		}
		return result("0x0", "<CloudVersion>1</CloudVersion><AuthenticationMethod>PASSWORD</AuthenticationMethod>");
	}

	/** Request 9: checks the password or OTP, keeps the mobile's public key, answers ids. */
	private String enrol(String message) throws Exception {
		String token = tag(message, "AuthenticationToken");
		Blob clear = tokenContent(token);
		User user = null;
		if (clear != null && token != null) {
			int type = CommonTools.getBlobFromBase64(token).readByte();
			if (type == 1) {
				clear.readDWORD();
				User candidate = userByEmail(clear.readString());
				if (candidate != null && candidate.password.equals(clear.readString())) user = candidate;
			} else if (type == 2) {
				String email = clear.readString();
				String session = clear.readString();
				String otp = clear.readString();
				String[] expected = otpSessions.remove(session);
				User candidate = expected == null ? null : userByEmail(email.isEmpty() ? expected[0] : email);
				if (candidate != null && candidate.email.equals(expected[0]) && otp.equals(expected[1])) user = candidate;
			}
		}
		if (user == null) {
			report("enrolment refused: wrong password or OTP");
			return result(FAILED, "<ResultText>Authentication failed</ResultText>");
		}
		String modulus = tag(message, "Modulo");
		user.key = publicKey(Base64.getDecoder().decode(modulus.trim()));
		user.keyId = "K-" + UUID.randomUUID().toString().substring(0, 8);
		// The app reads the device id as hex (the NFC card emulation answers it in bytes).
		user.virtualId = String.format("%016X", random.nextLong());
		String certificateId = attribute(elements(message, "Certificate").get(0), "id");
		report("enrolled " + user.email + " with key " + user.keyId);
		return result("0x0", "<UserId>" + user.id + "</UserId><Mobile name=\"mobile\" type=\"1\" id=\"mobile\" virtual-id=\"" + user.virtualId
				+ "\" shared=\"no\" state=\"2\"><MobileEnrollments><MobileEnrollment type=\"1\" state=\"2\" id=\"" + certificateId
				+ "\"/></MobileEnrollments></Mobile><Certificates><Certificate id=\"" + certificateId + "\" serial-number=\"" + user.keyId
				+ "\"><CryptoKey type=\"2\" algo=\"131073\" length=\"2048\"><Modulo>" + modulus + "</Modulo><PublicExponent>AQABAA==</PublicExponent></CryptoKey></Certificate></Certificates>");
	}

	/** Request 11: the OTP a mobile sends for an OTP session. */
	private String otp(String message) {
		String session = tag(message, "OTPSessionID");
		String otp = tag(message, "OTP");
		String[] expected = otpSessions.get(session);
		report("OTP for session " + session + ": " + otp + (expected == null ? " (no such session)" : otp.equals(expected[1]) ? " matches" : " does not match"));
		return result("0x0", "");
	}

	/** Opens an OTP session for a user (sign-in at a computer, or enrolment): its OTP is printed, as the server mails it. */
	public String openOtpSession(String email) {
		String session = UUID.randomUUID().toString();
		String otp = String.format("%06d", random.nextInt(1000000));
		otpSessions.put(session, new String[] { userByEmail(email).email, otp });
		report("OTP for " + email + " (session " + session + "): " + otp);
		return session;
	}

	/**
	 * The code a mobile scans (or gets pushed) to sign in on an OTP session: type 1, version 2, the
	 * session's OTP encrypted for the user's enrolled key, to be sent back to this server (request 11).
	 */
	public String otpCode(String session, String serverAddress) throws Exception {
		String[] expected = otpSessions.get(session);
		User user = userByEmail(expected[0]);
		Blob clear = new Blob(1 + Blob.getBlobLengthForString(session) + Blob.getBlobLengthForString(expected[1]));
		clear.writeByte(Blob.getBlobLengthForString(session));
		clear.writeString(session);
		clear.writeString(expected[1]);
		byte[] cipher = encryptFor(user, clear.getBytes());
		Blob data = new Blob(1 + Blob.getBlobLengthForString(user.keyId) + Blob.getBlobLengthForString(user.id) + 1
				+ Blob.getBlobLengthForBlob(cipher) + Blob.getBlobLengthForString(serverAddress) + 4);
		data.writeByte(2);
		data.writeString(user.keyId);
		data.writeString(user.id);
		data.writeByte(0);
		data.writeBlob(cipher);
		data.writeString(serverAddress);
		data.writeDWORD(-1);
		Blob inner = new Blob(6 + Blob.getBlobLengthForBlob(data.getBytes()));
		inner.writeByte(1);
		inner.writeDWORD(inner.GetLength());
		inner.writeByte(1);
		inner.writeBlob(data.getBytes());
		byte[] encrypted = new CommonSymetricKey(ICommonSymetricKey.gKey).encrypt(inner.getBytes());
		Blob outer = new Blob(4 + encrypted.length);
		outer.writeByte(1);
		outer.writeByte(1);
		outer.writeByte(0);
		outer.writeByte(0);
		outer.writeBytes(encrypted);
		return "https://" + serverAddress + "/qrentry?" + Base64.getEncoder().encodeToString(outer.getBytes());
	}

	public String sessionOtp(String session) {
		return otpSessions.get(session)[1];
	}

	/**
	 * The push ("message_data", sent through Firebase) that asks the user's mobile to approve an OTP
	 * session: a new session key, the session, its OTP and the prompt, encrypted for the user's key.
	 */
	public String pushRequest(String session, String accessPoint) throws Exception {
		String[] expected = otpSessions.get(session);
		User user = userByEmail(expected[0]);
		byte[] sessionKey = new byte[16];
		random.nextBytes(sessionKey);
		pushSessionKeys.put(session, sessionKey);
		String[] texts = { session, expected[1], user.id, "Logon request", user.prettyName + " is logging on " + accessPoint,
				user.prettyName, accessPoint, "controller-1" };
		int length = 4 + Blob.getBlobLengthForBlob(sessionKey);
		for (String text : texts) length += Blob.getBlobLengthForString16(text);
		Blob clear = new Blob(length);
		clear.writeDWORD(1);
		clear.writeBlob(sessionKey);
		for (String text : texts) clear.writeString16(text);
		byte[] cipher = encryptFor(user, clear.getBytes());
		Blob message = new Blob(4 + Blob.getBlobLengthForBlob(cipher));
		message.writeDWORD(1);
		message.writeBlob(cipher);
		return Base64.getEncoder().encodeToString(message.getBytes());
	}

	/** An upstream reply a mobile sent through Firebase (its sender, message id and "data"): the approved OTP is checked. */
	public void pushReply(String sender, String messageId, String data) throws Exception {
		CommonSymetricKey transport = new CommonSymetricKey("DERIVER_PREFIX_PLACEHOLDER" + sender + messageId + "DERIVER_SUFFIX_PLACEHOLDER", 1234, 128, 1);
		Blob reply = new Blob(transport.decrypt(Base64.getDecoder().decode(data)));
		reply.readString16();
		String session = reply.readString16();
		Blob approval = new CommonSymetricKey(pushSessionKeys.get(session)).decryptWithControlCode(reply.readBlob());
		approval.readWORD();
		String otp = approval.readString16();
		String[] expected = otpSessions.get(session);
		report("pushed OTP for session " + session + ": " + otp + (otp.equals(expected[1]) ? " matches" : " does not match"));
	}

	/** The personal key of a user enrolled from a QR code the server made (modulus, e = 65537). */
	public void enrolKey(String email, String keyId, byte[] modulus) throws Exception {
		User user = userByEmail(email);
		user.key = publicKey(modulus);
		user.keyId = keyId;
	}

	/** RSA PKCS#1 with the user's enrolled key, which only the user's mobile can undo. */
	private static byte[] encryptFor(User user, byte[] clear) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, user.key);
		return rsa.doFinal(clear);
	}

	private static PublicKey publicKey(byte[] modulus) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537)));
	}

	/** The clear content of a type-1 or type-2 token, null for another type. */
	private static Blob tokenContent(String token) throws Exception {
		if (token == null || token.isEmpty()) return null;
		Blob blob = CommonTools.getBlobFromBase64(token);
		int type = blob.readByte();
		if (type != 1 && type != 2) return null;
		return new CommonSymetricKey(ICommonSymetricKey.gSoapXmlKey).decrypt(new Blob(blob.readRestOfBlob()));
	}

	/** The user a request's token proves: type 0 by a signature of the enrolled key, type 1 by a password. */
	User authenticate(String message) throws Exception {
		String token = tag(message, "AuthenticationToken");
		if (token == null || token.isEmpty()) return null;
		Blob blob = CommonTools.getBlobFromBase64(token);
		int type = blob.readByte();
		if (type == 0) {
			String userId = blob.readString();
			long time = blob.readLong();
			byte[] signature = blob.readBytes();
			User user = userById(userId);
			if (user == null || user.key == null) return null;
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(user.key);
			verifier.update((userId + ":" + time).getBytes(StandardCharsets.UTF_8));
			return verifier.verify(signature) ? user : null;
		}
		if (type == 1) {
			Blob clear = tokenContent(token);
			clear.readDWORD();
			User user = userByEmail(clear.readString());
			return user != null && user.password.equals(clear.readString()) ? user : null;
		}
		return null;
	}

	// ---------------------------------------------------------------- the user's configuration

	private ICommonSymetricKey tableKey(User user) throws Exception {
		return new CommonSymetricKey(user.tableKey);
	}

	/** The key table: the user's table key, wrapped by the user key, then RSA-encrypted for the personal key. */
	private String keyTable(User user) throws Exception {
		ICommonSymetricKey userKey = new CommonSymetricKey("8e3a97ab" + "5b7ecc40" + user.id + "91660dd9" + "44af6ea6", 1205, 128, 1);
		String wrapped = Base64.getEncoder().encodeToString(encryptFor(user, userKey.encrypt(user.tableKey)));
		// One key for the accounts (category 1, type 1) and the same for the personal notes (65536, 3).
		return "<KeyTable><KeyTableEntry id=\"KT-" + user.name + "\" key-cat=\"1\" key-type=\"1\">" + wrapped
				+ "</KeyTableEntry><KeyTableEntry id=\"KTN-" + user.name + "\" key-cat=\"65536\" key-type=\"3\">" + wrapped + "</KeyTableEntry></KeyTable>";
	}

	private void initialData(User user) throws Exception {
		if (!user.accounts.isEmpty() || !user.notes.isEmpty()) return;
		for (String acc : list("accounts")) {
			if (!get(acc + ".user").equals(user.name)) continue;
			if (get(acc + ".login").isEmpty()) {
				user.emptyRoles.add(acc);
				continue;
			}
			String pwd = CommonTools.getBase64FromBlob(CryptoManager.encryptSSOPwd(tableKey(user), get(acc + ".password")));
			StringBuilder parameters = new StringBuilder();
			for (String parameter : list(get(acc + ".app") + ".parameters")) {
				if (!get(acc + "." + parameter).isEmpty()) parameters.append(parameter(parameter, get(acc + "." + parameter)));
			}
			user.accounts.put(acc, "<Account id=\"" + acc + "\"><Login>" + get(acc + ".login") + "</Login><Password key-cat=\"1\" key-type=\"1\">" + pwd
					+ "</Password>" + parameters + "<Infos><LastModify>1</LastModify><LastChange>1</LastChange></Infos></Account>");
		}
		for (String note : list("notes")) {
			if (!get(note + ".user").equals(user.name)) continue;
			String title = get(note + ".title");
			String content = get(note + ".content");
			Blob clear = new Blob(1 + 8 + Blob.getBlobLengthForString16(title) + Blob.getBlobLengthForString16(content));
			clear.writeByte(1);
			clear.writeLong(1700000000L);
			clear.writeString16(title);
			clear.writeString16(content);
			String encrypted = CommonTools.getBase64FromBlob(CryptoManager.encryptNoteContent(tableKey(user), clear));
			user.notes.put(note, "<Note id=\"" + note + "\"><Content key-cat=\"65536\" key-type=\"3\">" + encrypted + "</Content><LastModify>1700000000</LastModify></Note>");
		}
	}

	/** A parameter (type 0: each account holds its own value, the application's is the default). */
	private String parameter(String id, String value) {
		return "<Parameter id=\"" + get(id + ".id") + "\" name=\"" + get(id + ".name") + "\" type=\"0\" is-default=\"no\">" + escape(value) + "</Parameter>";
	}

	/**
	 * A password policy as the app reads it: its rules in a blob (every DWORD flag on: all four
	 * character classes, at least one of each, anywhere), compressed with zlib behind the raw and
	 * compressed sizes, in base64.
	 */
	private String policy(String id) throws Exception {
		int length = Integer.parseInt(get(id + ".length"));
		String forbidden = get(id + ".forbidden");
		String special = get(id + ".special");
		Blob rules = new Blob(128 + Blob.getBlobLengthForString32Padded(forbidden) + Blob.getBlobLengthForString32Padded("")
				+ Blob.getBlobLengthForString32Padded(special));
		rules.writeDWORD(1);
		for (int i = 0; i < 4; i++) rules.writeDWORD(1);
		rules.writeString32Padded(forbidden);
		// Maxima: digits, repetitions of one character, lower case, special, upper case; then minima.
		for (int max : new int[] { length, Integer.parseInt(get(id + ".repeat")), length, length, length }) rules.writeDWORD(max);
		for (int i = 0; i < 4; i++) rules.writeDWORD(1);
		rules.writeDWORD(length);
		rules.writeDWORD(length);
		rules.writeString32Padded("");
		rules.writeDWORD(0);
		for (int i = 0; i < 12; i++) rules.writeDWORD(1);
		rules.writeDWORD(0);
		rules.writeDWORD(0);
		rules.writeString32Padded(special);
		rules.writeDWORD(0);
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
			out.write(rules.getBytes());
		}
		Blob compressed = new Blob(8 + zlib.size());
		compressed.writeDWORD(rules.getBytes().length);
		compressed.writeDWORD(zlib.size());
		compressed.writeBytes(zlib.toByteArray());
		return "<PFCP id=\"" + id + "\">" + CommonTools.getBase64FromBlob(compressed) + "</PFCP>";
	}

	/** Request 1: the user's applications (those it has accounts for), accounts, notes, key table and profile. */
	private String configuration(User user) throws Exception {
		initialData(user);
		StringBuilder apps = new StringBuilder("<Applications>");
		for (String app : appIds) {
			StringBuilder roles = new StringBuilder();
			Set<String> roleIds = new LinkedHashSet<>(user.accounts.keySet());
			roleIds.addAll(user.emptyRoles);
			String policy = get(app + ".policy").isEmpty() ? "" : " pfcp=\"" + get(app + ".policy") + "\"";
			for (String acc : roleIds) {
				if (get(acc + ".app").equals(app)) {
					roles.append("<Role key-cat=\"1\" key-type=\"1\" revealable=\"yes\" editable=\"yes\"" + policy + ">").append(acc).append("</Role>");
				}
			}
			if (roles.length() == 0) continue;
			String webForm = get(app + ".url").isEmpty()
					? "<WebForm><name>" + get(app + ".name") + "</name><QRKeyBoardComponentName>" + get(app + ".package") + "</QRKeyBoardComponentName><AutoFillAndroidPackageName>"
							+ get(app + ".package") + "</AutoFillAndroidPackageName></WebForm>"
					: "<WebForm><name>" + get(app + ".name") + "</name><Window><Name>Login</Name><Type>Login</Type><URL>" + get(app + ".url")
							+ "</URL><Control><Type>Login</Type><Field>login</Field></Control><Control><Type>Password</Type><Field>password</Field></Control></Window><AutoFillURL>"
							+ get(app + ".domain") + "</AutoFillURL></WebForm>";
			apps.append("<Application id=\"").append(app).append("\" name=\"").append(get(app + ".name")).append("\" type=\"WebForm\"><LastModify>1</LastModify><Roles>")
					.append(roles).append("</Roles><WebForms last-modify=\"1\">").append(escape(webForm)).append("</WebForms>");
			for (String parameter : list(app + ".parameters")) apps.append(parameter(parameter, get(parameter + ".default")));
			apps.append("</Application>");
		}
		apps.append("</Applications><PFCPS>");
		for (String policy : list("policies")) apps.append(policy(policy));
		apps.append("</PFCPS>");
		return "<Information><UserPrettyName>" + user.prettyName + "</UserPrettyName><UserNTName>" + user.ntName + "</UserNTName><UserPrincipalName>" + user.upn
				+ "</UserPrincipalName></Information>" + apps + "<Accounts>" + String.join("", user.accounts.values()) + "</Accounts><Notes>"
				+ String.join("", user.notes.values()) + "</Notes>" + keyTable(user)
				+ "<UserSecurityProfile><UpdateConfigAtStartup>no</UpdateConfigAtStartup><UpdateConfigPeriod>0</UpdateConfigPeriod><ESSO allowed=\"yes\"><OfflineDelay>"
				+ user.offlineDelay + "</OfflineDelay></ESSO><Notes allowed=\"yes\"><Synchronized>yes</Synchronized></Notes><PushNotif><SenderId>" + get("push.senderId")
				+ "</SenderId><ApiId>" + get("push.apiId") + "</ApiId><ApiKey>" + get("push.apiKey") + "</ApiKey></PushNotif></UserSecurityProfile>";
	}

	/** The clear password the server holds for an account. */
	public String accountPassword(String email, String accountId) throws Exception {
		return CryptoManager.decryptSSOPwd(tableKey(userByEmail(email)), CommonTools.getBlobFromBase64(tag(account(email, accountId), "Password")));
	}

	/** An account as the server holds it. */
	public String account(String email, String accountId) {
		return userByEmail(email).accounts.get(accountId);
	}

	public String notificationToken(String email) {
		return userByEmail(email).notificationToken;
	}
}
