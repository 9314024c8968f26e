package app.tls;

import app.DerEncodable;
import app.TlsUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/**
 * DerEncodable Object class used as container for an unsigned BigInteger value
 */
class BigNumberValue implements DerEncodable {
	BigInteger value;
	
	BigNumberValue() {
		value = BigInteger.valueOf(0);
	}

	BigNumberValue(BigInteger value) {
		this.value = value;
	}

	BigNumberValue(byte[] bytes) {
		value = new BigInteger(1, bytes);
	}

	/*
	 * @see DerEncodable#encode(OutputStream)
	 */
	public void encode(OutputStream os) throws IOException 
	{
		TlsUtils.writeUint16((short)(encodedLength() - 2), os);
		TlsUtils.writeBigInteger(value, os);
	}

	/*
	 * @see DerEncodable#decode(InputStream)
	 */
	public void decode(InputStream is) throws IOException 
	{
		int numBytes = TlsUtils.readUint16(is) & 0xffff;
		value = TlsUtils.readBigInteger(numBytes, is);
	}

	/*
	 * @see DerEncodable#encodedLength()
	 */
	public int encodedLength() 
	{
		return 2 + TlsUtils.bigIntegerLength(value);
	}
	
	/**
	 * Return string value representation of BigInteger object
	 * @return string representation of BigInteger
	 */
	@Override
	public String toString() 
	{
		return value.toString();
	}

	/**
	 * Return the value as byte array
	 * @see app.TlsUtils#bigIntegerToBytes(BigInteger)
	 * @return BigInteger as byte array
	 */
	byte[] toBytes() 
	{
		return TlsUtils.bigIntegerToBytes(value);
	}

}
