/*
 * Holds an exclusive lock on a file through its FileChannel and reports 0 for success and -1 for
 * failure.
 */
package org.qtproject.qt5.android.bindings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;

public class UnixFileLocker {
    private FileChannel m_channel;

    public UnixFileLocker(String lockFilePath) throws FileNotFoundException {
        m_channel = new RandomAccessFile(lockFilePath, "rw").getChannel();
    }

    /**
     * If the lock is refused, overlaps one already held in this JVM, or fails with an I/O error,
     * the channel is closed, so a failed locker can't try again.
     */
    public int tryLock() {
        try {
            if (m_channel.tryLock() != null)
                return 0;
        } catch (IOException | OverlappingFileLockException e) {
        }
        unlock();
        return -1;
    }

    public void unlock() {
        try {
            // Closing the channel also releases any lock it holds.
            m_channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
