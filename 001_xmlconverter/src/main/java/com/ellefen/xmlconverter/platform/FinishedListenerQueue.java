/*
 * Holds finish listeners and calls each one once, in the order they were added. sendFinished
 * detaches the list before its loop, so the queue is left empty and later sends do nothing until
 * new listeners arrive. An IOException from one listener stops delivery, skipping the listeners
 * after it.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.IFinishable;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Stores a list of finished listeners. Used to notify finish events of a
 * dispatching exception regardless of ordering.
 *
 */
public class FinishedListenerQueue {

    private LinkedList m_handlers;

    public void addListener(final IFinishable handler) {
        if (m_handlers == null) {
            m_handlers = new LinkedList();
        }
        m_handlers.addLast(handler);
    }

    public void removeListener(final IFinishable handler) {
        if (m_handlers != null) {
            m_handlers.remove(handler);
        }
    }

    public void sendFinished() throws IOException {
        if (m_handlers != null) {
            LinkedList h = m_handlers;
            m_handlers = null;
            Iterator iter = h.iterator();
            while (iter.hasNext()) {
                IFinishable handler = (IFinishable)iter.next();
                handler.finished();
            }
        }
    }

    public void removeAllListeners() {
        m_handlers = null;
    }
}
