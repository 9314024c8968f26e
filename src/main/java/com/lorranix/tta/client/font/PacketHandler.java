/*
 * Reads framed packets from a socket on its own thread and writes them into a shared byte buffer,
 * from which readPacket later returns them one at a time. Each frame starts with a 3-byte header:
 * a type byte followed by a little-endian length. Type 128 carries a further 2-byte size plus data
 * that the decoder expands into the buffer; other types are copied together with their header.
 * start must be called before data flows. An IOException or halt stops the loop and marks the
 * buffer unwritable.
 */
package com.lorranix.tta.client.font;

import com.lorranix.tta.client.raster.ZlibDecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

class PacketHandler extends Thread {
	private static final int BUFFER_SIZE = 65536;
	private Transport sink;
	private com.lorranix.tta.client.raster.BitInputStream reader;
	private Socket socket;
	private com.lorranix.tta.client.raster.OutByteStream buffer;
	private ZlibDecoder decoder;
	private boolean started = false;
	private boolean  running;
	private byte[] header;
	private long timestamp;

	public PacketHandler( Socket socket, Transport sink ) throws IOException {
		running = false;
		this.sink = sink;
		this.timestamp = 0;
		header = new byte[ 3 ];
		this.socket = socket;
		this.reader = new com.lorranix.tta.client.raster.BitInputStream( new BufferedInputStream(
				this.socket.getInputStream( ), 4096 ) );
		this.decoder = null;
		this.buffer = new com.lorranix.tta.client.raster.OutByteStream( BUFFER_SIZE, this.sink );
		setName( "PacketHandler" );
	}
	protected void finalize( ) {
		this.decoder = null;
		this.reader = null;
		this.socket = null;
		this.header = null;
	}
	public void start( ) {
		if( this.decoder == null ) {
			this.decoder = new ZlibDecoder( this.reader );
		}
		this.started = true;
		this.running = true;
		this.buffer.setWritable( true );
		super.start( );
	}
	public final void halt( ) {
		// If the thread never started, it is started here with running already false, so run skips
		// its loop but still marks the buffer unwritable. Otherwise the loop stops only after its
		// current read returns.
		this.running = false;
		if( !started ) {
			this.started = true;
			super.start( );
		}
	}
	public final int readPacket( byte[] aheader, int offs, byte[] buffer, int pos ) {
		int  l = 0;

		// Returns -1 and sets header byte 0 to -1 when the buffer yields no header or payload
		// bytes. Otherwise it returns the header plus payload size, e.g. 3 + 10 = 13.
		if( this.buffer.read( aheader, 0, 3 ) <= 0 ) {
			aheader[ 0 ] = -1;
			return -1;
		}
		l = readUnsignedShort( aheader, 1 );
		if( l > 0 ) {
			if( this.buffer.read( buffer, 0, l ) <= 0 ) {
				aheader[ 0 ] = -1;
				return -1;
			}
		}
		return l + 3;
	}
	public void run( ) {
		byte[]  lengthBytes = new byte [ 2 ];
		int     length;
		int     uncompressedLength;

		while( this.running ) {
			try {
				switch( readPacketType( ) ) {

				case 128: // compressed packet

					// The two uncompressed-length bytes are counted in length, so only length - 2
					// compressed bytes are decoded into the buffer.
					length = readUnsignedShort( this.header, 1 );
					this.reader.readBytes( lengthBytes, 0, 2 );
					uncompressedLength = readUnsignedShort( lengthBytes, 0 );
					this.buffer.reserve( uncompressedLength );
					this.decoder.decode( this.buffer, length - 2 );
					this.buffer.release( );
					break;

				default:

					length = readUnsignedShort( this.header, 1 );
					// Counts the 3 header bytes so the reservation fits the header and payload
					// together.
					length += 3;
					this.buffer.reserve( length );
					this.buffer.write( 3, 0, this.header );
					this.buffer.drainTo( length - 3, this.reader );
					this.buffer.release( );
				}
			}

			/*------------------------------------------------------------
			 * We exit the handler thread when communication
			 * has failed.
			 *------------------------------------------------------------
			 */
			catch( IOException e ) { this.running = false; }
		}
		this.buffer.setWritable( false );
	}
	private final int readPacketType( ) throws IOException {
		this.reader.readBytes( this.header, 0, 3 );
		return toUnsigned( this.header[ 0 ] );
	}
	private final int readUnsignedShort( byte[] buffer, int pos ) {
		return combineBytes( (int)buffer[ pos ], (int)buffer[ pos + 1 ] );
	}
	private final int toUnsigned( byte b ) {
		// Masks off sign extension, so byte -1 becomes 255.
		return b & 0xff;
	}
	private final int combineBytes( int lsb, int msb ) {
		// Example: bytes 0x34 then 0x12 give 0x1234, i.e. 4660.
		return (lsb & 0xff) + ((msb & 0xff) << 8);
	}
}
