/*
 * Holds the state of one connection: role and status flags, sequence numbers, the negotiated
 * suite, session id and cache, handshake hashes, secrets, and the read and write cipher and MAC
 * settings. After the premaster secret and both randoms are set, deriveMasterSecret yields the
 * 48-byte master secret, deriveKeyBlock splits key material into MAC keys, write keys and IVs, and
 * initReadState and initWriteState install them, each side reading with the peer's keys. Sessions
 * are saved to or restored from SessionState, and destroy zeroes the key material.
 */
package app.tls;

import java.util.Hashtable;

import app.Cipher;
import app.Digest;
import app.IvCipher;
import app.KeyParameter;
import app.MD5Digest;
import app.RandomSource;
import app.RsaPrivateCrtKey;
import app.Sha1Digest;
import app.TlsUtils;

class SessionState2 extends ProtocolOptions {
	/**
	 * Sequence numbers fed into each record MAC by TlsRecord.
	 */
	long readSeq, writeSeq;
	boolean client, renegotiated, finishedReceived,
		closeNotifySent, closed, aborted, handshaking;

	int epoch = 0;
	CipherSuite suite;
	SessionId sessionId;
	Hashtable sessionCache;
	byte[] masterSecret;
	byte[] clientMacKey, serverMacKey,
		clientWriteKey, serverWriteKey,
		clientIv, serverIv;

	TlsSocket socket;
	SecurityParameters params;

	Cipher readCipher, writeCipher;
	byte[] readMacKey, writeMacKey;
	int readMacAlgorithm, writeMacAlgorithm;
	/**
	 * Indexed by MAC algorithm, then 0 for the outer and 1 for the inner digest, as
	 * TlsRecord.computeMac reads them.
	 */
	Digest readMacDigests[][], writeMacDigests[][];

	HandshakeRandom serverRandom, clientRandom;
	ServerKeyExchange serverKeyExchange;
	Certificate localCertificate, peerCertificate;

	RsaPrivateCrtKey tempRsaKey;

	MD5Digest handshakeMd5;
	Sha1Digest handshakeSha1;
	byte md5ClientFinished[], sha1ClientFinished[],
		md5ServerFinished[], sha1ServerFinished[];
	byte preMasterSecret[];
	RandomSource random;

	TlsRecord recordLayer;
	Record inputRecord;

	SessionState2(TlsSocket socket, boolean client,
		SecurityParameters params) {
		this.socket = socket;
		this.client = client;
		this.renegotiated = this.aborted =
			this.closeNotifySent = this.closed =
			this.finishedReceived = this.handshaking = false;
		this.writeSeq = this.readSeq = 0L;

		this.suite = new CipherSuite();
		// All four key arrays start as one shared empty array until deriveKeyBlock replaces them.
		this.clientMacKey = this.serverMacKey =
			this.clientWriteKey =
			this.serverWriteKey = new byte[0];

		// these need to be set in case no encryption is set up
		initReadState(); 
		initWriteState();

		initFromParams(params);
		this.handshakeMd5 = new MD5Digest();
		this.handshakeSha1 = new Sha1Digest();
		this.readMacDigests = new Digest[3][2];
		this.writeMacDigests = new Digest[3][2];
		this.recordLayer = new TlsRecord(this);
		this.inputRecord = new Record(this);
	}

	void initFromParams(SecurityParameters params) {
		this.params = params;
		setServerMode(this.params.serverMode);

		// A random source from the parameters wins; otherwise one already set is kept, and
		// RandomSource.getInstance is used only if there is none.
		if(this.params.randomSource != null)
			this.random = this.params.randomSource;
		if(this.random == null)
			this.random = RandomSource.getInstance();

		// A client takes its peer certificate from the parameters, a server takes its own
		// certificate from them.
		if(this.client) this.peerCertificate
			= this.params.remoteCertificate;
		else this.localCertificate =
			this.params.localCertificate;
		if(this.params.tempRsaKey != null)
			this.tempRsaKey =
				this.params.tempRsaKey;
		// Only a client resumes a session given in the parameters, and only a server uses the
		// session cache given there.
		if(this.params.resumedSession != null
			&& this.client)
			restoreSession(this.params.resumedSession);
		if(this.params.sessionCache != null
			&& !this.client)
			this.sessionCache = this.params.sessionCache;
	}

	void updateLocalCertificate() {
		// When the suite's server certificate type is 3 and a DSA certificate is configured, that
		// certificate replaces the local one.
		if(this.suite.serverCertType == 3
			&& this.params.dsaCertificate != null)
			this.localCertificate
				= this.params.dsaCertificate;
	}

	void deriveMasterSecret() {
		this.masterSecret = new byte[48];

		// Each of the three rounds yields 16 bytes: MD5(pre_master + SHA1(letters + pre_master +
		// client_random + server_random)), with the letters 'A', 'BB', then 'CCC'.
		for(int i = 0; i < 3; i++) {
			MD5Digest md5 = new MD5Digest();
			Sha1Digest sha1 = new Sha1Digest();

			for(int j = 0; j < i + 1; j++)
				sha1.update((byte) ('A' + i));

			sha1.update(this.preMasterSecret);
			sha1.update(TlsUtils.toByteArray(this.clientRandom));
			sha1.update(TlsUtils.toByteArray(this.serverRandom));
			sha1.finish();
			md5.update(this.preMasterSecret);
			md5.update(sha1.digest);
			md5.finish();

			System.arraycopy(md5.digest, 0,
				this.masterSecret, i * 16, 16);
		}
		// The premaster secret is wiped once used, so a second call would hash zeros.
		TlsUtils.fill(this.preMasterSecret, (byte) 0);
	}

	void deriveKeyBlock() {
		int macSize = CipherSuite.HASH_PAD_LENGTHS
			[this.suite.macAlgorithm],
			keySize = this.suite.keyMaterialSize,
			expKeySize = this.suite.expKeyMaterialSize,
			ivSize = this.suite.ivSize;
		boolean exportable = this.suite.exportable;

		byte clientRandom[] =
				TlsUtils.toByteArray(this.clientRandom),
			serverRandom[] =
				TlsUtils.toByteArray(this.serverRandom);
		this.clientMacKey = new byte[macSize];
		this.serverMacKey = new byte[macSize];
		this.clientWriteKey = new byte[keySize];
		this.serverWriteKey = new byte[keySize];
		this.clientIv = new byte[ivSize];
		this.serverIv = new byte[ivSize];

		// Rounds up to whole 16-byte MD5 blocks; e.g. MAC 20, key 16 and no IV give 2 * 36 = 72
		// bytes and (72 - 1) / 16 + 1 = 5 blocks. Export suites leave out the IVs because they
		// derive them separately below.
		int numBlocks = (2 * (macSize + keySize
			+ (exportable ? 0 : ivSize)) - 1) / 16 + 1;
		byte block[] = new byte[numBlocks * 16];

		for(int i = 0; i < numBlocks; i++) {
			MD5Digest md5 = new MD5Digest();
			Sha1Digest sha1 = new Sha1Digest();

			// Same round scheme as deriveMasterSecret, but keyed with the master secret and with
			// the server random before the client random.
			for(int j = 0; j < i + 1; j++)
				sha1.update((byte) ('A' + i));

			sha1.update(this.masterSecret);
			sha1.update(serverRandom);
			sha1.update(clientRandom);
			sha1.finish();
			md5.update(this.masterSecret);
			md5.update(sha1.digest);
			md5.finish();

			System.arraycopy(md5.digest, 0,
				block, i * 16, 16);
		}

		// Block layout: client MAC key, server MAC key, client write key, server write key, then,
		// for non-export suites, client IV and server IV.
		System.arraycopy(block, 0,
			this.clientMacKey, 0, macSize);
		System.arraycopy(block, macSize,
			this.serverMacKey, 0, macSize);
		System.arraycopy(block, 2 * macSize,
			this.clientWriteKey, 0, keySize);
		System.arraycopy(block, 2 * macSize
			+ keySize, this.serverWriteKey, 0,
			keySize);
		if(!exportable) {
			System.arraycopy(block,
				2 * (macSize + keySize),
				this.clientIv, 0, ivSize);
			System.arraycopy(block,
				2 * (macSize + keySize)
				+ ivSize, this.serverIv, 0, ivSize);
		} else {
			// Export IVs are MD5 of both randoms, client random first for the client IV and server
			// random first for the server IV, cut to ivSize.
			MD5Digest md5 = new MD5Digest();
			md5.update(clientRandom);
			md5.update(serverRandom);
			md5.finish();
			System.arraycopy(md5.digest, 0,
				this.clientIv, 0, ivSize);

			MD5Digest md5a = new MD5Digest();
			md5a.update(serverRandom);
			md5a.update(clientRandom);
			md5a.finish();
			System.arraycopy(md5a.digest, 0,
				this.serverIv, 0, ivSize);
		}

		// Export write keys are shortened to MD5 of the full key and both randoms, in the same
		// order as the IVs, cut to expKeySize bytes.
		if(exportable) {
			MD5Digest md5 = new MD5Digest();
			md5.update(this.clientWriteKey);
			md5.update(TlsUtils.toByteArray(
				this.clientRandom));
			md5.update(TlsUtils.toByteArray(
				this.serverRandom));
			md5.finish();
			this.clientWriteKey = new byte[expKeySize];
			System.arraycopy(md5.digest, 0,
				this.clientWriteKey, 0, expKeySize);

			MD5Digest md5a = new MD5Digest();
			md5a.update(this.serverWriteKey);
			md5a.update(
				TlsUtils.toByteArray(this.serverRandom));
			md5a.update(
				TlsUtils.toByteArray(this.clientRandom));
			md5a.finish();
			this.serverWriteKey = new byte[expKeySize];
			System.arraycopy(md5a.digest, 0,
				this.serverWriteKey, 0, expKeySize);
		}
	}

	void initReadState() {
		// A client reads what the server writes, so it takes the server cipher, key and IV; a
		// server takes the client's.
		this.readCipher = this.client
			? this.suite.serverCipher
			: this.suite.clientCipher;
		this.readCipher.setKey(new KeyParameter(
			this.client ? this.serverWriteKey
			: this.clientWriteKey));
		if(this.readCipher instanceof IvCipher)
			((IvCipher) this.readCipher)
				.setIv(this.client
				? this.serverIv : this.clientIv);
		this.readMacAlgorithm = this.suite.macAlgorithm;
		// Digests are allocated once per algorithm and then reused; rows 1 and 2 must match the
		// MAC_MD5 and MAC_SHA values because computeMac indexes by the algorithm constant.
		if(this.readMacAlgorithm == CipherSuite.MAC_MD5
			&& this.readMacDigests[1][0] == null) {
			this.readMacDigests[1][0] = new MD5Digest();
			this.readMacDigests[1][1] = new MD5Digest();
		} else if(this.readMacAlgorithm == CipherSuite.MAC_SHA
			&& this.readMacDigests[2][0] == null) {
			this.readMacDigests[2][0] = new Sha1Digest();
			this.readMacDigests[2][1] = new Sha1Digest();
		}
		this.readMacKey = this.client ? this.serverMacKey
			: this.clientMacKey;
	}

	void initWriteState() {
		// Mirror of initReadState: each side writes with its own keys.
		this.writeCipher = this.client
			? this.suite.clientCipher
			: this.suite.serverCipher;
		this.writeCipher.setKey(new KeyParameter(
				this.client ? this.clientWriteKey
				: this.serverWriteKey));
		if(this.writeCipher instanceof IvCipher)
			((IvCipher) this.writeCipher)
				.setIv(this.client
				? this.clientIv : this.serverIv);
		this.writeMacAlgorithm = this.suite.macAlgorithm;
		if(this.writeMacAlgorithm == CipherSuite.MAC_MD5
			&& this.writeMacDigests[1][0] == null) {
			this.writeMacDigests[1][0] = new MD5Digest();
			this.writeMacDigests[1][1] = new MD5Digest();
		} else if(this.writeMacAlgorithm == CipherSuite.MAC_SHA
			&& this.writeMacDigests[2][0] == null) {
			this.writeMacDigests[2][0] = new Sha1Digest();
			this.writeMacDigests[2][1] = new Sha1Digest();
		}
		this.writeMacKey = this.client ? this.clientMacKey
			: this.serverMacKey;
	}

	static void logMessage(String m) {}
	static void logWarning(String m) {}

	static void noOp() {}

	void deriveFinishedHashes() {
		// The pads are 48 bytes for MD5 and 40 for SHA-1, filled with 0x36 for the inner hash and
		// 0x5C for the outer.
		byte md5Pad1[] = new byte[48],
			md5Pad2[] = new byte[48];
		TlsUtils.fill(md5Pad1, (byte) 0x36);
		TlsUtils.fill(md5Pad2, (byte) 0x5C);
		// Cloning leaves the running handshake MD5 untouched, so later messages can still be
		// added; each value is MD5(master + pad2 + MD5(handshake + label + master + pad1)).
		MD5Digest cmd5 =
			(MD5Digest) this.handshakeMd5.clone(),
			md5 = new MD5Digest();
		cmd5.update(Finished.CLIENT_LABEL);
		cmd5.update(this.masterSecret);
		cmd5.update(md5Pad1);
		cmd5.finish();
		md5.update(this.masterSecret);
		md5.update(md5Pad2);
		md5.update(cmd5.digest);
		md5.finish();
		this.md5ClientFinished = md5.digest;

		cmd5 = (MD5Digest) this.handshakeMd5.clone();
		md5 = new MD5Digest();
		cmd5.update(Finished.SERVER_LABEL);
		cmd5.update(this.masterSecret);
		cmd5.update(md5Pad1);
		cmd5.finish();
		md5.update(this.masterSecret);
		md5.update(md5Pad2);
		md5.update(cmd5.digest);
		md5.finish();
		this.md5ServerFinished = md5.digest;

		byte sha1Pad1[] = new byte[40],
			sha1Pad2[] = new byte[40];
		TlsUtils.fill(sha1Pad1, (byte) 0x36);
		TlsUtils.fill(sha1Pad2, (byte) 0x5C);
		// The SHA-1 values repeat the same construction with the 40-byte pads.
		Sha1Digest csha1 = (Sha1Digest)
				this.handshakeSha1.clone(),
			sha1 = new Sha1Digest();
		csha1.update(Finished.CLIENT_LABEL);
		csha1.update(this.masterSecret);
		csha1.update(sha1Pad1);
		csha1.finish();
		sha1.update(this.masterSecret);
		sha1.update(sha1Pad2);
		sha1.update(csha1.digest);
		sha1.finish();
		this.sha1ClientFinished = sha1.digest;

		csha1 = (Sha1Digest)
				this.handshakeSha1.clone();
		sha1 = new Sha1Digest();
		csha1.update(Finished.SERVER_LABEL);
		csha1.update(this.masterSecret);
		csha1.update(sha1Pad1);
		csha1.finish();
		sha1.update(this.masterSecret);
		sha1.update(sha1Pad2);
		sha1.update(csha1.digest);
		sha1.finish();
		this.sha1ServerFinished = sha1.digest;
	}

	SessionState saveSession() {
		SessionState sessionState = new SessionState();
		sessionState.sessionId = this.sessionId;
		sessionState.peerCertificate = this.peerCertificate;
		sessionState.cipherSuite = this.suite.cipherSuite;
		// The master secret is copied, so destroy zeroing this connection's array leaves the saved
		// session intact.
		sessionState.masterSecret =
			new byte[this.masterSecret.length];
		System.arraycopy(this.masterSecret, 0,
			sessionState.masterSecret, 0,
			this.masterSecret.length);

		return sessionState;
	}

	void restoreSession(SessionState sessionState) {
		this.sessionId = sessionState.sessionId;
		this.peerCertificate =
			sessionState.peerCertificate;
		// The suite is rebuilt from the saved value, and the local certificate is chosen again to
		// match it.
		this.suite = new CipherSuite(
			sessionState.cipherSuite);
		updateLocalCertificate();

		this.masterSecret = new byte[
			sessionState.masterSecret.length];
		System.arraycopy(sessionState.masterSecret, 0,
			this.masterSecret, 0,
			this.masterSecret.length);
	}

	void cacheSession() {
		if(this.sessionCache == null)
			this.sessionCache = new Hashtable();

		// Entries are keyed by session id; saving again under the same id replaces the earlier
		// entry.
		this.sessionCache.put(this.sessionId,
			saveSession());
	}

	void evictSession() {
		if(this.sessionCache == null
			|| this.sessionId == null)
			return;
		this.sessionCache.remove(this.sessionId);
	}

	void destroy() {
		// Zeroes every secret and key array, destroys both ciphers and leaves both cipher fields
		// null.
		TlsUtils.fill(this.preMasterSecret, (byte) 0);
		TlsUtils.fill(this.masterSecret, (byte) 0);

		TlsUtils.fill(this.clientMacKey, (byte) 0);
		TlsUtils.fill(this.serverMacKey, (byte) 0);
		
		TlsUtils.fill(this.clientWriteKey, (byte) 0);
		TlsUtils.fill(this.serverWriteKey, (byte) 0);
		
		TlsUtils.fill(this.clientIv, (byte) 0);
		TlsUtils.fill(this.serverIv, (byte) 0);
		
		TlsUtils.fill(this.readMacKey, (byte) 0);
		TlsUtils.fill(this.writeMacKey, (byte) 0);

		if(this.readCipher != null) {
			this.readCipher.destroy();
		}
		if(this.writeCipher != null) {
			this.writeCipher.destroy();
		}
		this.writeCipher = this.readCipher = null;
	}
}
