/*
 * A Runnable that sleeps for one day and then asks the LicenseManager to validate online. An
 * interrupted sleep ends the process with status 1. A ClientException is sent to ErrorReporter
 * together with the manager's key hash. Any other exception is printed to standard error after a
 * fixed prefix.
 */
package kz.dorrelio;

class DailyRestartTask implements Runnable {

    private static final String logPrefix = decode("");

    final LicenseManager client;

    DailyRestartTask(final LicenseManager client) {
        this.client = client;
    }

    // Reverses the XOR encoding applied to stored strings.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int key;
            // The key repeats with period 7 over the character position, so positions 0 and 7
            // share a key; applying the same XOR twice restores the input.
            switch (i % 7) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 69;
                    break;
                case 3:
                    key = 226;
                    break;
                case 4:
                    key = 246;
                    break;
                case 5:
                    key = 110;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    @Override
    public void run() {
        try {
            // The long literal keeps the arithmetic in long: 24*60*60*1000 = 86,400,000 ms, which
            // is one day.
            Thread.sleep(24L * 60 * 60 * 1000);
            client.validateOnline();
        } catch (final InterruptedException e) {
            System.exit(1);
        } catch (final ClientException ce) {
            ErrorReporter.report(ce.getMessage(), client.getKeyHash());
        } catch (final Exception e) {
            System.err.println(DailyRestartTask.logPrefix + e.getMessage());
        }
    }
}
