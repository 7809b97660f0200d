package com.brinotec.vgo.ho;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;

import javax.swing.SwingUtilities;

/**
 * EventDispatchRunner, a utility class for making sure code runs on the EventQueue.
 * <p>
 * This class posts an InvocationEvent to defer execution back to the AWT EventQueue.
 *
 */

public abstract class EventDispatchRunner implements RunnableReturnable {

	/**
	 * Object used for logging
	 */
	private static FileLogger logger = FileLogger.getLogger();

	private EventQueue eventQueue;
	protected Object result=null;

	/*
	 * We need to stash a pointer to the event queue.
	 */
	EventDispatchRunner(EventQueue eventQueue) {
		this.eventQueue=eventQueue;
	}

	/**
	 * Run the code inside of the EventQueue.
	 *
	 * @see java.awt.EventQueue#invokeLater
	 */
	public void runLater() {

		logger.debug("runLater invokeLater on EventQueue: " + eventQueue.toString());

		// The event is posted to the stored queue, not the system queue, so run executes on that
		// queue's dispatch thread.
		InvocationEvent event = new InvocationEvent(this, this);

		eventQueue.postEvent(event);
	}

	public Object runAndWait() {
		try {
			// Posting and then waiting from the dispatch thread would block the thread that must
			// run the event, so run is called directly here.
			if (SwingUtilities.isEventDispatchThread())
			{
				logger.debug("runAndWait run on current EventQueue: " + Toolkit.getDefaultToolkit().getSystemEventQueue().toString());
				run();
			} else {

				logger.debug("runAndWait invokeAndWait on EventQueue: " + eventQueue.toString());

				class VGOInvocationLock {}
				Object lock = new VGOInvocationLock();
				InvocationEvent event = new InvocationEvent(this, this, lock, true);
				// Posting while holding the lock means the notify after run cannot happen before
				// wait starts, because wait is what releases the lock.
				synchronized (lock) {
					eventQueue.postEvent(event);
					while (!event.isDispatched()) {
						lock.wait();
					}
				}

				// With catchExceptions set, exceptions from run are held by the event and only
				// logged here; the caller still gets getResult.
				Exception eventException = event.getException();
				if ((eventException != null) && (logger.isErrorEnabled())) {
					logger.error("EventDispatchRunner::runAndWait", eventException);
				}
			}

		} catch (Exception ex) {
			if (ex instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			if (logger.isErrorEnabled()) {
				logger.error("EventDispatchRunner::runAndWait", ex);
			}
		}

		// This is whatever run stored in result, or null if run never set it.
		return getResult();
	}

	public Object getResult() {
		return result;
	}

	public abstract void run();
}
