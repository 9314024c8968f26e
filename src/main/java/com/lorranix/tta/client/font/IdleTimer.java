/*
 * Runs an idle countdown on its own thread. schedule arms it; once the delay elapses, the
 * listener's deactivate is called again every interval until cancel returns to idle and calls
 * activate once. State moves from IDLE to WAIT on schedule, from WAIT to ACTIVE after one delay,
 * and back to IDLE on cancel. Only the IDLE state blocks on the monitor, which is why schedule and
 * shutdown notify it.
 */
package com.lorranix.tta.client.font;

public class IdleTimer extends Thread {
	private static final int IDLE_STATE = 0;
	private static final int WAIT_STATE = 1;
	private static final int ACTIVE_STATE = 2;
	private static final String THREAD_NAME = "TDE Idle";

	private int state = IDLE_STATE;
	private Activatable listener = null;
	private int interval;
	private int delay;
	private boolean running = true;

	public IdleTimer( ) {
		setName( THREAD_NAME );
	}
	public final synchronized void schedule( int delay, int interval, Activatable listener ) {
		this.delay = delay;
		this.interval = interval;
		this.listener = listener;
		this.state = WAIT_STATE;
		notifyAll( );
	}
	public final synchronized void cancel( ) {
		this.state = IDLE_STATE;
		if( this.listener != null ) {
			this.listener.activate( );
		}
		this.listener = null;
	}
	public final synchronized void shutdown( ) {
		this.running = false;
		notifyAll( );
	}
	public void run( ) {
		while( this.running ) {
			try {
				switch( this.state ) {

				case ACTIVE_STATE:

					synchronized( this ) {
						if( this.listener != null && this.interval > 0 ) {
							this.listener.deactivate( );
						}
					}
					Thread.sleep( this.interval );
					break;

				case WAIT_STATE:

					Thread.sleep( this.delay );
					// A cancel during the sleep sets IDLE, which this check honours. A schedule
					// during the sleep does not restart the delay.
					if( this.state == WAIT_STATE ) {
						this.state = ACTIVE_STATE;
					}
					break;

				case IDLE_STATE:

					// Rechecks the state under the lock so that a schedule arriving just before
					// the wait is not missed.
					synchronized( this ) { if( this.running && this.state == IDLE_STATE ) { wait( ); } }
					break;

				default:

					break;
				}
			} catch( InterruptedException e ) { }
		}
	}
}
