/*
 * Keeps a LicenseManager reference and, when run, ends the JVM with exit status 1.
 */
package kz.dorrelio;

class ProcessExitTask implements Runnable {

    final LicenseManager client;

    ProcessExitTask(final LicenseManager client) {
        this.client = client;
    }

    @Override
    public void run() {
        System.exit(1);
    }
}
