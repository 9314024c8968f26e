/*
 * Holds a Diffie-Hellman private exponent drawn from a random source and its public value g^x mod
 * p, and computes the shared secret from the peer's public value.
 */
package app.tls;

import java.math.BigInteger;

import app.RandomSource;

class DhKeyPair {
	private BigInteger p, g, x, gx;
	private static BigInteger ONE =
		BigInteger.valueOf(1L);

	public DhKeyPair(BigInteger p, BigInteger g,
		RandomSource rs) {
		this.p = p;
		this.g = g;

		// Redraws x until 1 < x < p, and draws again whenever g^x mod p comes out as 1.
		do { 
			do {
				this.x = new BigInteger(
					this.p.bitLength(), rs);
			} while(this.x.compareTo(DhKeyPair.ONE) <= 0
				|| this.x.compareTo(this.p) >= 0);
			this.gx = this.g.modPow(this.x, this.p);
		} while(this.gx.equals(DhKeyPair.ONE));
		
	}

	public BigInteger getPublicValue() {
		return this.gx;
	}

	public BigInteger computeSecret(BigInteger Y) {
		return Y.modPow(this.x, this.p);
	}

	public String toString() {
		return new StringBuffer("p = ").append(this.p)
			.append(", g = ").append(this.g)
			.append(", x = ").append(this.x)
			.append(", gx = ").append(this.gx).toString();
	}
}
