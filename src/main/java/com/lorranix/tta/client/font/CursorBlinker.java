/*
 * Blinks a text cursor. A background thread waits until it has a positive delay, sleeps for that
 * delay, and then reports the last drawn visibility to its StateListener. Separately, drawCursor
 * paints or erases an XOR bar covering a band of a character cell. The blink loop and the setters
 * share state under the object's monitor, and setDelay, unpause and shutdown wake a waiting loop.
 * A null listener leaves running false, so run returns at once.
 */
package com.lorranix.tta.client.font;

import java.awt.Color;
import java.awt.Graphics;

class CursorBlinker extends Thread {
	private static final int MIN_LINE = 0;
	private static final int MAX_LINE = 0xf;
	/**
	 * The cell height is split into 16 line slots, numbered 0 through 15, and top and bottom
	 * select from these slots.
	 */
	private static final int LINE_SCALE = MAX_LINE+1;
	private static final String THREAD_NAME = "TDE Cursor";

	private StateListener listener     = null;
	private boolean       running;
	private int           delay;
	private boolean       visible;
	private boolean       paused;
	private int           top;
	private int           bottom;

	public CursorBlinker( StateListener listener ) {
		this.listener = listener;
		this.running  = ( this.listener != null );
		this.paused   = false;
		this.delay    = 0;
		this.visible  = false;
		this.top      = MIN_LINE;
		this.bottom   = MAX_LINE;
		setName( THREAD_NAME );
	}
	public final synchronized void setDelay( int value ) {
		if( this.delay >= 0 ) {
			this.delay = value;
			if( this.delay > 0 ) notifyAll( );
		}
	}
	public final synchronized void setRange( int t, int b ) {
		this.top = t;
		this.bottom = b;
	}
	public final synchronized void shutdown( ) {
		this.running = false;
		notifyAll( );
	}
	public final synchronized void unpause( ) {
		this.paused = false;
		notifyAll( );
	}
	public final synchronized void pause( ) {
		this.paused = true;
	}
	public void run( ) {
		while( this.running ) {
			synchronized( this ) {
				try {
					// Blocks while no positive delay is set or the blinker is paused; shutdown
					// ends this wait and also the outer loop.
					while( this.running && ( this.delay <= 0 || this.paused ) ) {
						wait( );
					}
				} catch( InterruptedException e ) { }
			}
			try { Thread.sleep( this.delay ); } catch( InterruptedException e ) { }
			synchronized( this ) {
				if( this.running && !this.paused ) {
					// Reports the visibility recorded by the last drawCursor call, not a toggled
					// value.
					listener.onStateChanged( this.visible );
				}
			}
		}
	}
	private final void drawBar( Graphics g, int x, int y, int w, int h ) {
		if( bottom >= top ) {
			// Example with top 14, bottom 15 and h 32: the bar starts 14*32/16 = 28 pixels down
			// and is 2*32/16 = 4 pixels tall. The default range 0..15 covers the whole cell.
			g.fillRect( x, y + top*h / LINE_SCALE, w, (bottom - top + 1)*h / LINE_SCALE );
		}
	}
	public final void drawCursor( Graphics g, boolean state, int x, int y, int w, int h, Color fg, Color bk ) {
		// Both branches draw in XOR mode with fg and bk as the pair, so bar pixels of one color
		// swap to the other. Drawing the same bar again restores them.
		if( state ) {
			g.setColor( fg );
			g.setXORMode( bk );
			drawBar( g, x, y, w, h );
			g.setPaintMode( );
		}
		else {
			g.setColor( bk );
			g.setXORMode( fg );
			drawBar( g, x, y, w, h );
			g.setPaintMode( );
			g.setColor( fg );
		}
		this.visible = state;
	}
}
