/*
 * Calls WaterWall.render in a loop that starts paused: after each frame it blocks on its own
 * monitor while wait is true. resumePainting clears wait, so frames follow one another with no
 * delay. pausePainting sets it, so the loop stops after the next frame. switchOff clears both
 * flags and wakes the thread so run returns.
 */
package com.jalmeLix.anWaterWall;

public class WaterWallThread extends Thread {
	private WaterWall _waterwall;
	private boolean _running;
	private boolean wait;
	
	public WaterWallThread(WaterWall waterwall){
		_waterwall=waterwall;
		wait = true;
	}
	public void switchOn(){
		_running=true;
		// Thread.start may run only once per thread object, so WaterWall.stop makes a new one.
		start();
	}
	public void pausedo(){
		_running=false;
	}
	public void continuedo(){
		_running=true;
	}
	public void pausePainting() {
        wait = true;
        synchronized (this) {
                this.notify();
        }
	}
	public void resumePainting() {
        wait = false;
        synchronized (this) {
                this.notify();
        }
	}
	public void switchOff() {
        _running = false;
        wait = false;
        synchronized (this) {
                this.notify();
        }
	}
	public void run(){
		while (_running) {
			_waterwall.render();
			synchronized (this) {
                if (wait) {
                        try {
                                this.wait();
                        } catch (Exception e) {
                        }}}
			}
		}
}
