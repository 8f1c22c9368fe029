/*
 * Queues bytes in one array between a head and a tail index. write appends at the tail, and read
 * takes from the head, resetting both indices to zero once the queue drains. Before each write,
 * ensure makes room by sliding the unread bytes to the front or, if they still would not fit, by
 * moving them into a larger array.
 */
package com.ellefen.xmlconverter.platform;

/**
 * A growable first-in first-out queue of bytes.
 */
class ByteBuffer
{
    private byte[] m_data = new byte[4096];
    private int m_head;
    private int m_tail;

    ByteBuffer()
    {
    }

    long getLength()
    {
        return m_tail - m_head;
    }

    void write(byte[] b, int off, int len)
    {
        ensure(len);
        System.arraycopy(b, off, m_data, m_tail, len);
        m_tail += len;
    }

    void write(int b)
    {
        ensure(1);
        m_data[m_tail++] = (byte) b;
    }

    /**
     * Removes up to len bytes into b.
     * @return the count removed
     */
    int read(byte[] b, int off, int len)
    {
        int n = Math.min(len, m_tail - m_head);
        System.arraycopy(m_data, m_head, b, off, n);
        m_head += n;
        if (m_head == m_tail)
            m_head = m_tail = 0;
        return n;
    }

    private void ensure(int len)
    {
        if (m_tail + len <= m_data.length)
            return;
        int used = m_tail - m_head;
        byte[] d = m_data;
        // The array only grows when the unread bytes plus the new ones exceed it. It grows to
        // double its size or to the exact need if that is larger: 4096 bytes with 4000 unread and
        // 200 to add gives 8192.
        if (used + len > m_data.length)
            d = new byte[Math.max(m_data.length * 2, used + len)];
        System.arraycopy(m_data, m_head, d, 0, used);
        m_data = d;
        m_head = 0;
        m_tail = used;
    }
}
