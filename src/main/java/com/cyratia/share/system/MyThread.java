package com.cyratia.share.system;

/**
 * A Thread whose sleep needs no try/catch: an interrupt only ends the sleep early.
 * sleep(int) sleeps the calling thread, like Thread.sleep.
 */
public class MyThread extends Thread {

	public void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
