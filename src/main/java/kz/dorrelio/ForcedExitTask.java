/*
 * Keeps a LicenseManager reference and, when run, ends the JVM with exit status 1.
 */
package kz.dorrelio;

class ForcedExitTask implements Runnable {

    final LicenseManager client;

    ForcedExitTask(final LicenseManager client) {
        this.client = client;
    }

    @Override
    public void run() {
        System.exit(1);
    }
}
