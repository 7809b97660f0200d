package com.brinotec.vgo.ho;

import java.util.LinkedList;

/**
 * Daemon thread that runs queued injectors one after another, so that
 * injection does not happen on the calling thread.
 */
public class InjectorThread extends Thread {

    /**
     * Logger is shared by all injector threads.
     */
    private static FileLogger logger = FileLogger.getLogger();

    private static final String THREAD_NAME_PREFIX = "Injector_";

    private ApplicationWindow appWindow = null;
    private LinkedList workQueue = null;
    /**
     * Cleared by stopRunning. getWork and run both check it, so a stop ends the wait and the loop,
     * even one made before run starts.
     */
    private boolean go = true;

    public InjectorThread( ApplicationWindow appWindow ) {
        this.appWindow = appWindow;
        setDaemon(true);
        setName(THREAD_NAME_PREFIX + appWindow.getWindowName());

        workQueue = new LinkedList();

        logger.debug("InjectorThread initialized");
    }

    public synchronized void addWork( ApplicationWindowAccessBase.Injector injector ) {
        logger.debug("addWork injector=" + injector.toString());
        workQueue.addLast(injector);
        logger.debug("Added Work to " + this.getName());
        try {
            // Wakes getWork if it is waiting on an empty queue.
            notifyAll();
        } catch (IllegalMonitorStateException imse) {
            logger.error(imse);
        }
    }

    // Blocks until work is queued; returns null once the thread is stopped.
    private synchronized ApplicationWindowAccessBase.Injector getWork() {
        ApplicationWindowAccessBase.Injector injector = null;
        // Re-checks after every wakeup. An interrupt is logged and the wait repeats, and a stop
        // returns null even while work is still queued.
        do {
            if (!go) {
                break;
            } else if (workQueue.size() > 0) {
                injector = (ApplicationWindowAccessBase.Injector)workQueue.removeFirst();
                break;
            } else {
                try {
                    logger.debug("waiting for work");
                    wait();
                } catch (InterruptedException ie) {
                    logger.error(ie);
                }
            }
        } while (go);
        return injector;
    }

    public void run() {
        logger.info("Injector Thread " + getName() + " started running.");
        try {
            logger.info("Injector Thread " + getName() + " running.");

            while (go) {
                ApplicationWindowAccessBase.Injector injector = getWork();
                // Re-checked because getWork returns null after stopRunning. Injectors still
                // queued at that point are not run.
                if (go) {
                    logger.debug("getWork injector=" + injector.toString());
                    // A failing injector is logged; the work queued after it still runs.
                    try {
                        injector.inject();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        } catch( Exception e ) {
            logger.error(e);
        }
        logger.info("Injector Thread " + getName() + " finished running.");
    }

    public synchronized void stopRunning() {
        logger.debug("Stopping " + this.getName());
        go = false;
        // Wakes a waiting getWork so it sees the cleared flag.
        notifyAll();
    }
}
