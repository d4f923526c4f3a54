/*
 * Wraps native lock calls on one file name and keeps the descriptor from tryLock, so unlock can
 * hand it back.
 */
package org.qtproject.qt5.android.bindings;

public class UnixFileLocker {
	private String m_fileName;
	private int m_fd;

	public UnixFileLocker(String fileName) {
		m_fileName = fileName;
		m_fd = -1;
	}

	public int tryLock() {
		return m_fd = tryLockNative(m_fileName);
	}

	public void unlock() {
		unlockNative(m_fileName, m_fd);
	}

	private native int tryLockNative(String fileName);
	private native void unlockNative(String fileName, int fd);
}
