/*
 * Checks that a WindowCloseNotifier listening on a frame wakes a thread waiting on its lock when
 * the frame is disposed.
 */
package kz.dorrelio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WindowCloseNotifierTest {

    @Test
    void waiterWakesWhenTheWindowCloses() throws Exception {
        Object lock = new Object();
        JFrame frame = new JFrame();
        frame.addWindowListener(new WindowCloseNotifier(lock));
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
        long start = System.nanoTime();
        synchronized (lock) {
            // This is queued while this thread holds the lock, and wait then releases it. Any
            // notify must hold the lock, so the wake-up cannot come before the wait begins.
            SwingUtilities.invokeLater(frame::dispose);
            lock.wait(10_000);
        }
        assertTrue(System.nanoTime() - start < 5_000_000_000L, "the waiting thread was not woken");
    }
}
