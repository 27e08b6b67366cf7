/*
 * After a window closes, waits 200 ms and then wakes one thread waiting on the shared lock.
 */
package kz.dorrelio;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseNotifier extends WindowAdapter {
    
    WindowCloseNotifier(Object lock) {
        this.lock = lock;
    }
    
    @Override
    public void windowClosed(WindowEvent e) {
        try {
            // An interrupt during the pause is swallowed, and the notify still happens.
            Thread.sleep(200L);
        } catch (Exception ignored) {
        }
        synchronized (lock) {
            lock.notify();
        }
    }
    final Object lock;
}
