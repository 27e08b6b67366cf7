/*
 * A Runnable whose only action is to end the JVM with exit status 1.
 */
package kz.dorrelio;

final class ExitTask implements Runnable {

    @Override
    public void run() {
        System.exit(1);
    }
}
