/*
 * Builds and parses the body of one record: content, an optional MAC and, for block ciphers,
 * padding plus a padding-length byte, preceded by a 2-byte length. prepareFragment must run before
 * encode, since it stores the caller's data, MAC and padding length that encode and encodedLength
 * read. decode reads, decrypts and splits a received fragment into content and MAC, then checks
 * the MAC with the connection's read settings. Both directions take cipher, MAC keys and sequence
 * numbers from the shared SessionState2, and the buffers are reused from record to record.
 */
package app.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.CryptoException;
import app.DerEncodable;
import app.Digest;
import app.NullCipher;
import app.StreamCipher;
import app.TlsUtils;

class TlsRecord implements DerEncodable {
	int length, bufferOffset;
	byte buffer[];
	private int contentType;
	private byte macValue[];
	private int paddingLength;

	private byte fragmentBuffer[] = new byte[256],
		workBuffer[] = new byte[256];

	private SessionState2 connection;

	TlsRecord(SessionState2 connection) {
		this.buffer = new byte[256];
		this.connection = connection;
	}

	void prepareFragment(int contentType,
		byte buf[], int offs, int len) {
		this.contentType = contentType;
		// The caller's array is referenced, not copied, so it must stay unchanged until encode has
		// run.
		this.buffer = buf;
		this.bufferOffset = offs;
		this.length = len;
		// Content type, buffer and length are set first because computeMac reads them from the
		// fields.
		this.macValue = computeMac(
			this.connection.writeSeq,
			this.connection.writeMacAlgorithm, false,
			this.connection.writeMacKey);

		// A stream cipher gets padding length -1, meaning neither padding nor a length byte is
		// written.
		if(!(this.connection.writeCipher
			instanceof StreamCipher)) {
			int blockSize =
				this.connection.writeCipher.blockSize();
			// Padding brings content, MAC and the length byte up to a block multiple; e.g. len 10,
			// MAC 20, block 8: 31 % 8 = 7, so padding is 1 and the total is 32. An exact multiple
			// yields blockSize, which is reset to 0.
			this.paddingLength
				= blockSize - (len + this.macValue.length
				+ 1) % blockSize;
			if(this.paddingLength == blockSize)
				this.paddingLength = 0;
		} else this.paddingLength = -1;
	}

	void setContentType(int contentType) {
		this.contentType = contentType;
	}

	private byte[] computeMac(long sequenceNumber,
		int hashAlgorithm, boolean decrypting,
		byte macKey[]) {
		if(hashAlgorithm == CipherSuite.MAC_NULL) return null;
		Digest inner, outer;
		if(decrypting) {
			outer = this.connection.readMacDigests[
				hashAlgorithm][0];
			inner = this.connection.readMacDigests[
				hashAlgorithm][1];
		} else {
			outer = this.connection.writeMacDigests[
				hashAlgorithm][0];
			inner = this.connection.writeMacDigests[
				hashAlgorithm][1];
		}

		// The shared digests are reset so no earlier record's input enters this MAC; the result is
		// hash(key + outer pad + hash(key + inner pad + seq + type + length + data)).
		outer.reset();
		inner.reset();

		outer.update(macKey);
		outer.update(CipherSuite
			.OUTER_PADS[hashAlgorithm]);
		inner.update(macKey);
		inner.update(CipherSuite
			.INNER_PADS[hashAlgorithm]);
		inner.update(sequenceNumber);
		inner.update((byte) this.contentType);
		inner.update((short) this.length);
		inner.update(this.buffer, this.bufferOffset,
			this.length);
		inner.finish();

		outer.update(inner.digest);
		outer.finish();

		return outer.digest;
	}
	
	public void encode(OutputStream stream)
		throws IOException {
		// len excludes the 2-byte prefix that encodedLength counts; offs starts right after the
		// content, where the MAC goes.
		int len = encodedLength() - 2, offs = this.length;
		TlsUtils.writeUint16(len, stream);
		if(len > this.fragmentBuffer.length) {
			// The buffers grow only up to 0x4800 bytes; a larger fragment throws.
			int size = len < 0x4800 ? len : 0x4800;
			if(len > size) {
				throw new IllegalStateException(
					"SLLCiphertext.fragment too large."
					);
			}
			this.fragmentBuffer = new byte[size];
			this.workBuffer = new byte[size];
		}

		System.arraycopy(this.buffer, this.bufferOffset,
			this.fragmentBuffer, 0, this.length);
		if(this.macValue != null) {
			System.arraycopy(this.macValue, 0,
				this.fragmentBuffer, offs,
				this.macValue.length);
			offs += this.macValue.length;
		}
		// Padding bytes are zero, and the final byte holds their count.
		if(this.paddingLength >= 0) {
			for(int i = 0; i < this.paddingLength; i++)
				this.fragmentBuffer[offs++] = 0;
			this.fragmentBuffer[offs] =
				(byte) this.paddingLength;
		}

		if(this.connection.writeCipher instanceof NullCipher)
			stream.write(this.fragmentBuffer, 0, len);
		else {
			try {
				this.connection.writeCipher.encrypt(
					this.fragmentBuffer, 0, len,
					this.workBuffer, 0);
			} catch(CryptoException e) {
				throw new IOException(e.toString());
			}
			stream.write(this.workBuffer, 0, len);
		}
	}

	public void decode(InputStream stream) throws IOException {
		int len = TlsUtils.readUint16(stream) & 0xffff;
		if(len > 18432) {
			throw new IOException("fragment longer"
				+ " than 2^14+2048 bytes");
		}
		if(len > this.fragmentBuffer.length) {
			int size = len < 20480
				? len : 20480;
			if(len > size) {
				throw new IOException(
					"SLLCiphertext.fragment "
					+ "too large."
					);
			}
			this.fragmentBuffer = new byte[size];
			this.workBuffer = new byte[size];
		}

		// With no cipher the bytes go straight into workBuffer, where the split below reads them.
		if(this.connection.readCipher instanceof NullCipher) {
			TlsUtils.readFully(this.workBuffer,
				0, len, stream);
			this.paddingLength = -1;
		} else {
			TlsUtils.readFully(this.fragmentBuffer,
				0, len, stream);
			try {
				this.connection.readCipher.decrypt(
					this.fragmentBuffer, 0,
					len, this.workBuffer, 0);
			} catch(CryptoException e) {
				throw new IOException(e.toString());
			}
			if(!(this.connection.readCipher
				instanceof StreamCipher)) {
				// The padding length is the last decrypted byte, read as unsigned.
				this.paddingLength =
					len == 0 ? 0 : this.workBuffer[len - 1] & 0xff;
			} else this.paddingLength = -1;
		}

		if(this.connection.readMacAlgorithm == CipherSuite.MAC_NULL)
			this.macValue = null;
		else {
			if(this.macValue == null
				|| (this.macValue.length
				!= CipherSuite.HASH_PAD_LENGTHS
				[this.connection.readMacAlgorithm])
				)
				this.macValue = new byte[CipherSuite
					.HASH_PAD_LENGTHS
					[this.connection.readMacAlgorithm]];
		}

		// e.g. len 32 with a 20-byte MAC leaves 12; a padding byte of 1 removes 2 more, leaving 10
		// bytes of content.
		int contentLen = (int) len -
			(this.macValue == null ?
				0 : this.macValue.length);
		// SSL 3.0 padding bytes are arbitrary; a padding length that runs
		// past the data fails as a bad MAC does, after the MAC is checked
		// as if there were no padding
		boolean badPadding = this.paddingLength >= contentLen;
		if(this.paddingLength >= 0)
			contentLen -= badPadding ? 1 : this.paddingLength + 1;
		if(contentLen < 0) {
			// fatal alert, illegal_parameter
			this.connection.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_ILLEGAL_PARAMETER);
			this.connection.socket.abort();
			throw new IOException(
				"Invalid encryption block");
		}

		if(contentLen > this.buffer.length) {
			this.buffer = new byte[
				(contentLen < 20480
				? contentLen : 20480)];
		}
		this.bufferOffset = 0;
		this.length = contentLen;

		// workBuffer holds the content and then the MAC; both are copied out before verification.
		System.arraycopy(this.workBuffer, 0,
			this.buffer, 0, this.length);
		if(this.macValue != null) {
			System.arraycopy(this.workBuffer, this.length,
				this.macValue, 0, this.macValue.length);
		}

		// Checking the MAC even when the padding is bad sends both failures down the same path
		// with the same alert.
		if(!verifyMac() || badPadding) {
			// fatal alert, bad_record_mac
			this.connection.socket.sendAlert(TlsAlert.ALERT_LEVEL_FATAL, TlsAlert.ALERT_BAD_RECORD_MAC);
			this.connection.socket.abort();
			throw new TlsException(new StringBuffer(
				"Bad MAC on type ").append(
				this.contentType).append(
				", content ").append(
				TlsUtils.toHexString(this.buffer,
				this.bufferOffset, this.length))
				.toString());
		}
	}

	public int encodedLength() {
		// Mirrors the layout encode writes: 2-byte length, content, MAC if any, then padding and
		// its length byte unless paddingLength is -1.
		int dataLen = this.length;
		dataLen += this.macValue == null
			? 0 : this.macValue.length;
		if(this.paddingLength < 0)
			return 2 + dataLen;
		return 2 + dataLen + this.paddingLength + 1;
	}

	private boolean verifyMac() {
		// The MAC is recomputed over the stored content with the read sequence number and key; the
		// content type used is whatever setContentType last stored, since decode does not read
		// one.
		byte newMac[] = computeMac(this.connection.readSeq,
			this.connection.readMacAlgorithm, true,
			this.connection.readMacKey);

		return Digest.arraysEqual(this.macValue, newMac);
	}
}
