/*
 * Runs queued Runnable jobs on background threads, at most five at a time. Pushing a job adds it
 * to the queue under the queue's lock and records its toString key, so an identical job is ignored
 * while it is queued or running. Each push then starts a new worker or wakes an idle one. A worker
 * drains the queue, waits up to thirty seconds for more, and exits once a pass finds nothing. Jobs
 * can be dropped by tag before a worker takes them.
 */
package com.quabetra.spider.helper;

import com.quabetra.spider.Debugging;

import java.util.ArrayList;
import java.util.HashMap;

public class RunnableHelper {
	private final static String TAG = "RunnableHelper";	// tag for logging
	private static RunnableHelper _SingleInstance = null;
	
	private final ArrayList<RunnableRequest> mRequests
        = new ArrayList<RunnableRequest>();
	/**
	 * Keys are the job's toString; a key stays present from push until the job has finished
	 * running, not only while it is queued.
	 */
	private final HashMap<String, Boolean> mRequestMap = new HashMap<String, Boolean>();
	/**
	 * Workers now blocked in wait; changed only under csLock.
	 */
	private int mThreadsWaiting = 0;
	/**
	 * Live worker threads, raised in startNextThread and lowered when a worker exits.
	 */
	private int mThreadCount = 0;
	private int mMaxThreads = 5;
	// the queue's own lock, so counters, queue and wait/notify change together
	private final Object csLock = mRequests;
	// ---------------------------------------------------------------
	private RunnableHelper() {
	}
	// ---------------------------------------------------------------
	public static RunnableHelper getInstance() {

		if (_SingleInstance == null) {
			_SingleInstance = new RunnableHelper();
		}
		return _SingleInstance;
	}
	// ---------------------------------------------------------------
	public void pushRequestAtFront(Runnable req) {

		synchronized(mRequests) {
			final String key = req.toString();
			
			// A job whose key is already present is dropped silently, even if the earlier copy is
			// running now.
			if (!mRequestMap.containsKey(key)) {
				RunnableRequest request = new RunnableRequest(req);
				mRequestMap.put(key, true);
				// Inserted at index 0, so popRequest hands it out before every job already queued.
				mRequests.add(0, request);
				startNextThread();
			}
		}
	}
	// ---------------------------------------------------------------
	public void pushRequest(Runnable req) {
		pushRequest(req, null);
	}
	// ---------------------------------------------------------------
	public void pushRequest(Runnable req, Object tag) {

		synchronized(mRequests) {
			final String key = req.toString();
			
			if (!mRequestMap.containsKey(key)) {
				RunnableRequest request = new RunnableRequest(req, tag);
				mRequestMap.put(key, true);
				mRequests.add(request);
				startNextThread();
			}
		}
	}
	// ---------------------------------------------------------------
	public void removeRequestsWithTag(Object tag) {
		// tag must not be null, because it is dereferenced for this log line before anything else.
		Debugging.d(TAG, "removeRequestsWithTag tag=" + tag.toString());

		synchronized(mRequests) {
			// Matches are gathered first and removed afterwards, because removing from mRequests
			// inside its for-each would throw ConcurrentModificationException; jobs a worker has
			// already popped keep running.
			ArrayList<RunnableRequest> removeList = new ArrayList<RunnableRequest>();
			for (RunnableRequest req : mRequests) {
				if (req.mTag != null && req.mTag.equals(tag)) {
					removeList.add(req);
				}
			}
			
			for (RunnableRequest req : removeList) {
				// The key is dropped as well, so the same job can be pushed again later.
				mRequestMap.remove(req.mReq.toString());
				mRequests.remove(req);
			}
		}
	}
	// ---------------------------------------------------------------
	private Runnable popRequest() {

		synchronized(mRequests) {
			Runnable req = null;

			if (mRequests.size() > 0) {
				// Taken from the front, so jobs added by pushRequest run in FIFO order.
				RunnableRequest reqObj = mRequests.remove(0);
				if (reqObj.mTag != null) {
					Debugging.d(TAG, "run request " + reqObj.mTag);
				}
				req = reqObj.mReq;
			}

			return req;
		}
	}
	// ---------------------------------------------------------------
	private void startNextThread() {

		// start 1 thread if none is waiting and not exceeding max thread count
		if (mThreadCount < mMaxThreads && mThreadsWaiting == 0) {

    		// start a new thread that will process all request in a row
    		mThreadCount++;
    		// Callers hold the mRequests lock, which is the same object as csLock. Example: with
    		// two workers busy and none waiting, a third is started; with five busy, none is
    		// started and a busy worker takes the job the next time its drain loop pops.
    		Thread rt = new Thread(new RunnableProc());
    		rt.setName("runnable " + mThreadCount);
    		rt.start();
   		}

		// in case there is a thread waiting for more requests
		// tell it to process the next request
		synchronized(csLock) {
			// Wakes at most one waiting worker; if none waits, the notify does nothing and the job
			// is left for a draining or newly started worker.
			csLock.notify();
		}
	}
	// ---------------------------------------------------------------
	class RunnableProc implements Runnable {
		// per thread runnable that will run all waiting request
		// as long as there are new one
		public void run() { 
			try { 
				Runnable req = null;
				Debugging.d(TAG, "---------- mRunnableProc ENTER ---------------");
		
				while (true) {
            		synchronized(csLock) {
            			// A worker starting a pass is not idle, so the count is lowered, and the
            			// check keeps it from going below zero.
            			if (mThreadsWaiting > 0) {
            				mThreadsWaiting--;
            			}
            		}

            		boolean run = false;
            		// Each job runs outside the lock, so other threads can push while it executes.
            		while ((req = popRequest()) != null) {
            			run = true;
            			// A RuntimeException from one job is printed, and the worker goes on to
            			// the next job.
            			try {
            				req.run();
            			} catch(RuntimeException ex) {
            				ex.printStackTrace();
            			}
            			synchronized(csLock) {
            				// Removed only after the job ran, so pushes of the same key during its
            				// run are ignored.
            				mRequestMap.remove(req.toString());
            			}
            		}

            		// A pass that ran nothing ends the thread; this includes the pass after a
            		// 30-second wait that timed out on an empty queue.
            		if (!run) {
            			break;
            		}
            		
            		// no pending requests; so we give them SOME time (30 sec)
            		// to post some and then finally end this thread
            		synchronized(csLock) {
            			mThreadsWaiting++;
            			// wait releases csLock while blocked, so pushes can add jobs and notify
            			// this worker.
            			csLock.wait(5000*6);	// 5*6 = 30 sec
            		}
				}
			}
			catch(InterruptedException e) {
				// An interrupt while waiting also ends the worker.
				e.printStackTrace();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			Debugging.d(TAG, "---------- mRunnableProc EXIT ---------------");
			synchronized(csLock) {
				// Lowered under the lock, so a later startNextThread sees room for a new worker.
				mThreadCount--;
			}
		}
		
	}
	// ---------------------------------------------------------------
	class RunnableRequest {
		public RunnableRequest(Runnable req) {
			mTag = null;
			mReq = req;
		}

		public RunnableRequest(Runnable req, Object tag) {
			mReq = req;
			mTag = tag;
		}
		public Runnable mReq;
		public Object mTag;
		
		@Override
		public String toString() {
			// Appends the tag's text to the job's text when a tag is set; the key in mRequestMap
			// uses only the job's own toString.
			String s = mReq.toString();
			if (mTag != null) {
				s += mTag.toString();
			}
			return s;
		}
	}
	// ---------------------------------------------------------------
}
