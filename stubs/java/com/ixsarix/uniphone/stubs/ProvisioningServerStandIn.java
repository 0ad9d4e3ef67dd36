package com.ixsarix.uniphone.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the provisioning server, which can't be had. Not part of the app.
 *
 * A small HTTP server on 127.0.0.1 speaking the REST v3 protocol of the app's provisioning classes
 * (GET, answers as XML with an operationCode):
 *   .../rest/v3/client/activate/{number}                     issues an SMS code and a challenge
 *   .../rest/v3/client/activate/register/{number}/{hash}/... activates: hash of SMS code + challenge
 *   .../rest/v3/client/challenge/{number}                    issues a challenge
 *   .../rest/v3/client/register/{number}/{hash}/...          re-registers: hash of activated code + challenge
 * with hash = lowercase hex MD5 of the trimmed Base64 (76-character lines) of code + challenge.
 * Activation and registration answer the account's settings (hashcode, registration periods,
 * useraccount, serviceprofile). Refusals come from its own records: 3 unknown number, 5 wrong hash,
 * 6 too many activations, 7 too many wrong codes.
 *
 * It holds its accounts in memory: a test or run adds a number (addAccount), and reads the SMS code
 * the server issued for it (getIssuedSmsCode), as the SMS network would deliver it. A test can make
 * it fail some requests (failRequests), as a faulty server does. The app is
 * pointed at it by the setting Provisioning.PREF_PROVISIONING_SERVER = getBaseUrl().
 * Run alone: java ProvisioningServerStandIn [port] [number ...]; issued codes are printed.
 */
public class ProvisioningServerStandIn {

	public static final int RESPONSE_OK = 1;
	public static final int RESPONSE_ACCOUNT_NOT_FOUND = 3;
	public static final int RESPONSE_AUTHENTICATION_FAILED = 5;
	public static final int RESPONSE_MAX_NO_ACTIVATION_REACHED = 6;
	public static final int RESPONSE_MAX_NO_FAULTY_ACTIVATIONS_REACHED = 7;

	private static final String API_PATH = "/rest/v3/client/";

	/** An account of the server; the public fields are its settings and limits */
	public static class Account {
		public final String number;
		public String sipPassword;
		public String sipAuthenticationUser;
		public String sipProxy = "127.0.0.1";
		public String sipOutboundProxy = "";
		public int sipExpiryTime = 3600;
		/** UDP, TCP or TLS */
		public String sipTransportType = "UDP";
		/** YES or NO */
		public String srtpEnabled = "NO";
		/** RTP_INBAND, RTP_OUT-OF-BAND or RTP_SIP_INFO */
		public String dtmfMode = "RTP_OUT-OF-BAND";
		/** YES or NO */
		public String nativeMode = "NO";
		public int registrationPeriod = 86400;
		public int registrationRetryPeriod = 3600;
		public int registrationDeactivateFailedAttempts = 3;
		public int maxActivations = 5;
		public int maxFaultyActivations = 3;

		private String m_sIssuedSmsCode = null;
		private String m_sActivatedCode = null;
		private String m_sChallenge = null;
		private int m_iActivations = 0;
		private int m_iFaultyActivations = 0;

		private Account(String number, String password) {
			this.number = number;
			this.sipPassword = password;
			this.sipAuthenticationUser = number;
		}
	}

	private final Map<String, Account> m_Accounts = new HashMap<String, Account>();
	private final List<String> m_Requests = new ArrayList<String>();
	private final SecureRandom m_Random = new SecureRandom();
	private final int m_iPort;
	private HttpServer m_Server = null;
	private String m_sFailedRequests = null;
	private int m_iFailedStatus = 0;

	/** A server on a free port */
	public ProvisioningServerStandIn() {
		this(0);
	}

	public ProvisioningServerStandIn(int port) {
		m_iPort = port;
	}

	public synchronized ProvisioningServerStandIn start() throws IOException {
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_iPort), 0);
		m_Server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		m_Server.start();
		return this;
	}

	public synchronized void stop() {
		if (m_Server != null) {
			m_Server.stop(0);
			m_Server = null;
		}
	}

	/** @return "http://127.0.0.1:port", the value of the app's server setting */
	public synchronized String getBaseUrl() {
		return "http://127.0.0.1:" + m_Server.getAddress().getPort();
	}

	/** Adds an account for the number (a leading '+' is ignored), with a new SIP password */
	public synchronized Account addAccount(String number) {
		Account account = new Account(key(number), randomDigits(12));
		m_Accounts.put(account.number, account);
		return account;
	}

	public synchronized Account getAccount(String number) {
		return m_Accounts.get(key(number));
	}

	public synchronized void removeAccount(String number) {
		m_Accounts.remove(key(number));
	}

	/** @return The SMS code last issued for the number and not used yet, or null */
	public synchronized String getIssuedSmsCode(String number) {
		Account account = m_Accounts.get(key(number));
		return (account == null) ? null : account.m_sIssuedSmsCode;
	}

	/** @return The paths of the requests received so far, the API prefix left off ("challenge/4670...") */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(m_Requests);
	}

	/**
	 * Answers the requests whose path (the API prefix left off) starts with request with the HTTP
	 * status and no body, instead of their answer; null: answers all again.
	 */
	public synchronized void failRequests(String request, int status) {
		m_sFailedRequests = request;
		m_iFailedStatus = status;
	}

	/** The hash the app sends for a code and a challenge */
	public static String hash(String code, String challenge) {
		String base64 = Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString((code + challenge).getBytes()).trim();
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(base64.getBytes()))
				hex.append(String.format("%02x", b & 0xFF));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		int api = path.indexOf(API_PATH);
		String body = null;
		int failed = 0;
		if ("GET".equals(exchange.getRequestMethod()) && api >= 0) {
			String request = path.substring(api + API_PATH.length());
			synchronized (this) {
				if (m_sFailedRequests != null && request.startsWith(m_sFailedRequests)) {
					m_Requests.add(request);
					failed = m_iFailedStatus;
				}
			}
			if (failed == 0)
				body = handle(request.split("/"));
		}
		byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(failed != 0 ? failed : body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** @return The XML answer of the request, null for an unknown request */
	private synchronized String handle(String[] parts) {
		m_Requests.add(String.join("/", parts));
		if (parts.length >= 4 && parts[0].equals("activate") && parts[1].equals("register"))
			return activateRegister(parts[2], parts[3]);
		if (parts.length >= 2 && parts[0].equals("activate"))
			return activate(parts[1]);
		if (parts.length >= 2 && parts[0].equals("challenge"))
			return challenge(parts[1]);
		if (parts.length >= 3 && parts[0].equals("register"))
			return register(parts[1], parts[2]);
		return null;
	}

	private String activate(String number) {
		Account account = m_Accounts.get(key(number));
		if (account == null)
			return result(RESPONSE_ACCOUNT_NOT_FOUND, null);
		if (account.m_iActivations >= account.maxActivations)
			return result(RESPONSE_MAX_NO_ACTIVATION_REACHED, null);
		account.m_iActivations++;
		account.m_iFaultyActivations = 0;
		account.m_sIssuedSmsCode = randomDigits(6);
		account.m_sChallenge = randomDigits(16);
		System.out.println("ProvisioningServerStandIn: SMS to " + account.number + ": " + account.m_sIssuedSmsCode);
		return result(RESPONSE_OK, account.m_sChallenge);
	}

	private String activateRegister(String number, String hash) {
		Account account = m_Accounts.get(key(number));
		if (account == null)
			return result(RESPONSE_ACCOUNT_NOT_FOUND, null);
		if (account.m_sIssuedSmsCode == null || account.m_sChallenge == null
				|| !hash(account.m_sIssuedSmsCode, account.m_sChallenge).equals(hash)) {
			account.m_iFaultyActivations++;
			if (account.m_iFaultyActivations >= account.maxFaultyActivations) {
				account.m_sIssuedSmsCode = null;
				return result(RESPONSE_MAX_NO_FAULTY_ACTIVATIONS_REACHED, null);
			}
			return result(RESPONSE_AUTHENTICATION_FAILED, null);
		}
		account.m_sActivatedCode = account.m_sIssuedSmsCode;
		account.m_sIssuedSmsCode = null;
		account.m_sChallenge = null;
		account.m_iFaultyActivations = 0;
		return settings(account);
	}

	private String challenge(String number) {
		Account account = m_Accounts.get(key(number));
		if (account == null)
			return result(RESPONSE_ACCOUNT_NOT_FOUND, null);
		account.m_sChallenge = randomDigits(16);
		return result(RESPONSE_OK, account.m_sChallenge);
	}

	private String register(String number, String hash) {
		Account account = m_Accounts.get(key(number));
		if (account == null)
			return result(RESPONSE_ACCOUNT_NOT_FOUND, null);
		boolean valid = account.m_sActivatedCode != null && account.m_sChallenge != null
				&& hash(account.m_sActivatedCode, account.m_sChallenge).equals(hash);
		account.m_sChallenge = null;
		return valid ? settings(account) : result(RESPONSE_AUTHENTICATION_FAILED, null);
	}

	private static String result(int operationCode, String challenge) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><provisioning>");
		element(xml, "operationCode", String.valueOf(operationCode));
		if (challenge != null)
			element(xml, "challenge", challenge);
		return xml.append("</provisioning>").toString();
	}

	private static String settings(Account account) {
		StringBuilder user = new StringBuilder("<useraccount>");
		element(user, "sip_username", account.number);
		element(user, "sip_password", account.sipPassword);
		element(user, "sip_authentication_user", account.sipAuthenticationUser);
		user.append("</useraccount>");

		StringBuilder service = new StringBuilder("<serviceprofile>");
		element(service, "sip_proxy", account.sipProxy);
		element(service, "sip_outbound_proxy", account.sipOutboundProxy);
		element(service, "sip_expiry_time", String.valueOf(account.sipExpiryTime));
		element(service, "sip_transport_type", account.sipTransportType);
		element(service, "srtp_enabled", account.srtpEnabled);
		element(service, "dtmf_mode", account.dtmfMode);
		element(service, "native_mode", account.nativeMode);
		service.append("</serviceprofile>");

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><provisioning>");
		element(xml, "operationCode", String.valueOf(RESPONSE_OK));
		// The hashcode changes whenever the settings do
		element(xml, "hashcode", hash(user.toString(), service.toString()));
		element(xml, "registration_period", String.valueOf(account.registrationPeriod));
		element(xml, "registration_retry_period", String.valueOf(account.registrationRetryPeriod));
		element(xml, "registration_deactivate_failed_attempts", String.valueOf(account.registrationDeactivateFailedAttempts));
		return xml.append(user).append(service).append("</provisioning>").toString();
	}

	/** Appends the element; an empty value is left out (the app can't read empty elements) */
	private static void element(StringBuilder xml, String name, String value) {
		if (value == null || value.length() == 0)
			return;
		xml.append('<').append(name).append('>')
			.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
			.append("</").append(name).append('>');
	}

	private static String key(String number) {
		return number.startsWith("+") ? number.substring(1) : number;
	}

	private String randomDigits(int count) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < count; i++)
			digits.append((char) ('0' + m_Random.nextInt(10)));
		return digits.toString();
	}

	public static void main(String[] args) throws IOException {
		ProvisioningServerStandIn server = new ProvisioningServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		for (int i = 1; i < args.length; i++)
			server.addAccount(args[i]);
		System.out.println("ProvisioningServerStandIn: " + server.getBaseUrl());
	}
}
