/*
 * Holds one lazily created, process-wide Otto bus that only accepts posts on the main thread.
 * postToMain lets background code publish by queuing the post onto the main looper.
 */
package com.teltario.service.asuscloud.registerhelper;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class InnerCNN {

	private static Bus sBus;
	
	/**
	 * Synchronized so that concurrent first calls cannot create two buses.
	 */
	public static synchronized Bus getInnerBus() {
		if (sBus == null) {
			sBus = new Bus(ThreadEnforcer.MAIN);
		}
		return sBus;
	}
	
	public static void postToMain(final Object event){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
	        @Override
	        public void run() {
	            getInnerBus().post(event);
	        }
	    });
	}
	
}
