/*
 * Holds cancellation listeners and delivers one exception to each, in the order they were added.
 * sendException detaches the list before its loop, so the queue is empty afterward and a repeat
 * send reaches nobody until listeners are added again. An exception thrown by a listener ends
 * delivery to the listeners after it.
 */
package com.ellefen.xmlconverter.platform;

import com.ellefen.xmlconverter.interfaces.ICancellable;

import java.util.Iterator;
import java.util.LinkedList;

/**
 *
 * Stores a list of exception listeners. Used to notify exception listeners of a
 * dispatching exception regardless of ordering.
 *
 */
public class ExceptionListenerQueue {
    private LinkedList m_handlers;

    public void addListener(final ICancellable handler) {
        if (m_handlers == null) {
            m_handlers = new LinkedList();
        }
        m_handlers.addLast(handler);
    }

    public void removeListener(final ICancellable handler) {
        if (m_handlers != null) {
            m_handlers.remove(handler);
        }
    }

    public void sendException(Throwable exception) {
        if (m_handlers != null) {
            LinkedList h = m_handlers;
            m_handlers = null;
            Iterator iter = h.iterator();
            while (iter.hasNext()) {
                ICancellable handler = (ICancellable)iter.next();
                handler.cancel(exception);
            }
        }
    }

    public void removeAllListeners() {
        m_handlers = null;
    }
}
