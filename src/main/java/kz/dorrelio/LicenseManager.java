/*
 * Decides whether the application may keep running by checking a license by one of three routes: a
 * local properties file listing server URLs that are queried directly, a stored key checked online
 * through fetchFromServer after resolveServerUrl picks a reachable base URL, or saved license data
 * whose expiry and signature are checked offline. checkLicense picks the route. Each route records
 * edition, validUntil, expiryMillis or validated on the single instance, and describeStatus,
 * getLicenseType and getExpiryTime read those back. Failures show a dialog and start an exit task
 * on a new thread. Every literal text comes from decryptString, which decodes a table built once
 * in the static initializer.
 */
package kz.dorrelio;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;

/**
 * Final with a private constructor, so the only instance is the one created at the end of the
 * static initializer and handed out by getInstance.
 */
public final class LicenseManager {
    /**
     * Parsed in the static initializer from a decoded string. A value of -1 means no trial bound,
     * a value above zero makes getLicenseType return the first label, and applyLicenseData returns
     * early while ServerClock's time is still before it.
     */
    private static long trialExpiry;
    private static final LicenseManager instance;

    /**
     * Public and mutable. Most methods copy it into a local once at entry, so a change made while
     * a method runs does not affect that call.
     */
    public static boolean skipChecks = false;
    /**
     * Stays -1 until applyLicenseData parses an expiry date; describeStatus and getExpiryTime
     * treat -1 as not set.
     */
    private long expiryMillis = -1;
    /**
     * Set either from the fourth field of a five-field online response or from the edition entry
     * of saved data; describeStatus uses a non-null value to choose its first form.
     */
    private String edition;
    /**
     * Parsed from the fifth field of a five-field online response; describeStatus shows it only
     * when edition is set and the expiryMillis branch is not taken.
     */
    private Date validUntil;
    /**
     * Becomes true only after a response passes the hash, date-window and signature checks in
     * loadLicenseFile or validateOnline.
     */
    private boolean validated;

    private LicenseManager() {
    }

    /**
     * Tries two candidate base URLs in order, each probed with the same decoded path, and returns
     * the first one that answers HTTP 200. A request that throws is logged and the next candidate
     * is tried. An exception is thrown only when neither candidate succeeds.
     */
    public String resolveServerUrl() throws Exception {
        boolean skipChecksCopy = LicenseManager.skipChecks;

        for (String baseUrl : Arrays.asList(decryptString(-27809, 23269), decryptString(-27835, 2443))) {
            try {
                URL url = new URL(baseUrl + decryptString(-27828, 4486));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                Logger.getLogger(decryptString(-27837, -16636)).info(decryptString(-27801, 22241));
                int responseCode;
                // With skipChecks set, no request is sent and the code is 1 or 0, never 200.
                // Control then reaches the skipChecks return below, so the first candidate is
                // returned without being contacted.
                if (skipChecksCopy) {
                    responseCode = connection instanceof HttpsURLConnection ? 1 : 0;
                } else {
                    // The socket factory and the hostname verifier must be installed before
                    // getResponseCode, because that call opens the connection and settings applied
                    // later would not take effect.
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(SslContextHolder.getSslContext().getSocketFactory());
                        ((HttpsURLConnection) connection).setHostnameVerifier(new PrimaryHostnameVerifier(this));
                    }
                    responseCode = connection.getResponseCode();
                }
                Logger.getLogger(decryptString(-27837, -16636)).log(Level.INFO, decryptString(-27793, -10917), responseCode);
                if (responseCode == 200) {
                    return baseUrl;
                }
            } catch (Exception e) {
                // Logs only the exception message and skips the skipChecks return below, so a
                // candidate that failed with an exception is never returned.
                Logger.getLogger(decryptString(-27837, -16636)).log(Level.INFO, decryptString(-27817, -6299), e.getMessage());
                continue;
            }
            // Without skipChecks, a non-200 answer skips this block and the loop moves on to the
            // next candidate.
            if (skipChecksCopy) {
                BaseMessage.counter++;
                return baseUrl;
            }
        }
        // Reached when both candidates have failed.
        throw new Exception(decryptString(-27805, -32036));
    }

    /**
     * Resolves the base URL again on every call, so each fetch costs a probe request to each
     * candidate until one succeeds, plus the real request. The suffix is appended verbatim to the
     * base, and the body is returned as text in the platform default charset.
     */
    public String fetchFromServer(String endpointSuffix, String ignored) throws Exception {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        String serverUrl = resolveServerUrl();
        URL url = new URL(serverUrl + endpointSuffix);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        Logger.getLogger(decryptString(-27837, -16636)).info(decryptString(-27801, 22241));
        // With skipChecks set, a decoded constant is returned and no request is made.
        if (skipChecksCopy) {
            return decryptString(-27837, -16636);
        }
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(SslContextHolder.getSslContext().getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(new SecondaryHostnameVerifier(this));
        }
        // Sends the request. A non-200 code throws with the code appended to a decoded message, so
        // callers see the status in the exception text.
        int responseCode = connection.getResponseCode();
        Logger.getLogger(decryptString(-27837, -16636)).log(Level.INFO, decryptString(-27793, -10917), responseCode);
        if (responseCode == 200) {
            return new String(StreamUtils.readAllBytes(connection.getInputStream()));
        }
        throw new Exception(decryptString(-27808, 3436) + responseCode);
    }

    /**
     * Builds a one-line status. The first case that applies wins: a known edition (with the expiry
     * date or validUntil appended), then trial expiry, then license expiry, then the validated
     * flag, and otherwise an empty string. Example: edition set and expiryMillis not -1 gives the
     * edition, a label and the expiry formatted with the decoded pattern.
     */
    public String describeStatus() {
        SimpleDateFormat sdf = new SimpleDateFormat(decryptString(-27814, 7176));
        boolean skipChecksCopy = LicenseManager.skipChecks;

        if (edition != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(edition);

            // With skipChecks set, the expiryMillis form is skipped and the validUntil form is
            // used when that date is present.
            if (!skipChecksCopy && expiryMillis != -1L) {
                sb.append(decryptString(-27803, 13188)).append(sdf.format(new Date(expiryMillis))).append("");
            } else if (validUntil != null) {
                sb.append(decryptString(-27794, 21505)).append(sdf.format(validUntil)).append("");
            }

            return sb.toString();
        }

        // With skipChecks set and no edition, the only possible results are a fixed decoded text,
        // when a trial bound exists, or an empty string.
        if (skipChecksCopy) {
            return trialExpiry != -1L ? decryptString(-27798, 11778) : "";
        }

        // An active trial bound takes priority over a parsed license expiry when no edition is
        // known.
        if (trialExpiry != -1L) {
            return decryptString(-27813, -12974) + sdf.format(new Date(trialExpiry)) + "";
        }

        if (expiryMillis != -1L) {
            return decryptString(-27824, 28889) + sdf.format(new Date(expiryMillis)) + "";
        }

        if (validated) {
            return decryptString(-27798, 11778);
        }

        return "";
    }

    /**
     * Never null after class initialization, because the instance is created as the last step of
     * the static initializer.
     */
    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * Only a strictly positive trialExpiry selects the first label, so both -1 and 0 give the
     * second label.
     */
    public String getLicenseType() {
        if (trialExpiry > 0L) {
            return decryptString(-27827, 31528);
        }

        return decryptString(-27823, -1871);
    }

    /**
     * Returns trialExpiry when it is non-negative (0 included) or when skipChecks is set;
     * otherwise returns expiryMillis. Example: with trialExpiry -1 and a parsed expiry, the parsed
     * milliseconds are returned, and -1 is returned if nothing has been parsed yet.
     */
    public long getExpiryTime() {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        if (skipChecksCopy || trialExpiry >= 0L) {
            return trialExpiry;
        }

        return expiryMillis;
    }

    /**
     * Chooses one validation route. A valid license file goes to loadLicenseFile and then starts
     * VerifyTask. Otherwise a stored key goes to validateOnline and then starts DailyRestartTask.
     * Otherwise saved data goes to applyLicenseData. ClientException from the online routes and
     * any exception from applyLicenseData are reported to KeyHashHolder with the key hash and are
     * not rethrown.
     */
    public void checkLicense() throws Exception {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        boolean canContinue = hasLicenseFile();
        if (!skipChecksCopy && !canContinue) {
            canContinue = hasDeviceId();
        }

        // DeviceInfo is told whether a file or a key exists before any validation runs, so it
        // reflects presence and not validity.
        DeviceInfo.setLicensePresent(canContinue);
        // Reads the license file a second time instead of reusing the earlier result.
        boolean licenseFilePresent = hasLicenseFile();
        boolean deviceIdPresent = licenseFilePresent;

        // With skipChecks set this block is skipped, so the file's existence alone leads to
        // validateOnline, and control then also falls through to applyLicenseData.
        if (!skipChecksCopy) {
            if (licenseFilePresent) {
                try {
                    loadLicenseFile();
                } catch (ClientException e) {
                    KeyHashHolder.report(e.getMessage(), getKeyHash());
                }
                // VerifyTask starts even when loadLicenseFile ended in a reported ClientException.
                new Thread(new VerifyTask(this)).start();
                return;
            }
            deviceIdPresent = hasDeviceId();
        }

        if (deviceIdPresent) {
            try {
                validateOnline();
            } catch (ClientException e) {
                KeyHashHolder.report(e.getMessage(), getKeyHash());
            }
            new Thread(new DailyRestartTask(this)).start();
            if (!skipChecksCopy) {
                return;
            }
        }

        try {
            applyLicenseData(null);
        } catch (Exception e) {
            KeyHashHolder.report(e.getMessage(), getKeyHash());
        }
    }

    /**
     * Returns true only when the file exists, loads as properties and contains the required entry.
     * A missing entry throws inside the try, so it ends in the same print-and-return-false path as
     * an I/O error. With skipChecks set, only existence is checked.
     */
    private boolean hasLicenseFile() {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        try {
            File licenseFile = new File(decryptString(-27784, -14812));
            boolean exists = licenseFile.exists();
            if (skipChecksCopy) {
                return exists;
            }
            if (!exists) {
                return false;
            }

            Properties props = new Properties();
            try (FileInputStream stream = new FileInputStream(licenseFile)) {
                props.load(stream);
            }

            String licenseKeyHash = props.getProperty(decryptString(-27779, -505));
            if (licenseKeyHash == null) {
                throw new Exception(decryptString(-27799, 14234));
            }
            return true;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
            return false;
        }
    }

    /**
     * Any exception from LocalStorage is printed and treated as "no stored key".
     */
    private boolean hasDeviceId() {
        try {
            return LocalStorage.getStoredKey() != null;
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads up to two server URLs from the license file, plus an optional extra request parameter,
     * and asks each server in turn to confirm this device's key hash. The first server that
     * returns a correctly hashed, dated and signed result sets validated. Only ClientException
     * reaches the caller. Any other failure is handled here with a dialog and an ExitTask thread,
     * and the method then returns normally.
     */
    private void loadLicenseFile() throws ClientException {
        boolean skipChecksCopy = LicenseManager.skipChecks;

        try {
            File licenseFile = new File(decryptString(-27784, -14812));
            if (!licenseFile.exists()) {
                throw new Exception(decryptString(-27826, -31547));
            }

            Properties props = new Properties();
            try (FileInputStream stream = new FileInputStream(licenseFile)) {
                props.load(stream);
            }

            ArrayList<String> servers = new ArrayList<>();
            String property = props.getProperty(decryptString(-27779, -505));

            // The entry that hasLicenseFile requires is the first server URL, and a second
            // optional entry adds a fallback server. With skipChecks set the list stays empty, so
            // the loop below never runs.
            if (!skipChecksCopy) {
                if (property == null) {
                    throw new Exception(decryptString(-27799, 14234));
                }

                servers.add(property.trim());
                property = props.getProperty(decryptString(-27838, -32592));
                if (property != null) {
                    servers.add(property.trim());
                }

                property = props.getProperty(decryptString(-27836, 16983));
                if (property != null) {
                    property = property.trim();
                }
            }

            // Without skipChecks the key hash is recomputed from the device id rather than read
            // from the file.
            String keyHash = skipChecksCopy ? property : getKeyHash();

            // try each configured server until one answers
            int serverIndex = 0;
            // The index advances only in the catch block, so a failure on any server but the last
            // moves to the next one, while success returns at once.
            while (serverIndex < servers.size()) {
                String serverUrl = servers.get(serverIndex);

                try {
                    Logger.getLogger(decryptString(-27837, -16636)).info(decryptString(-27833, 25610));
                    StringBuilder requestUrl = new StringBuilder();
                    // The request URL is the server, a decoded parameter, and the key hash,
                    // followed by the optional extra parameter when the file supplies one.
                    requestUrl.append(serverUrl).append(decryptString(-27821, 14489)).append(keyHash);
                    if (property != null) {
                        requestUrl.append(decryptString(-27802, -16055)).append(property);
                    }

                    HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl.toString()).openConnection();
                    Logger.getLogger(decryptString(-27837, -16636)).info(decryptString(-27782, 5698));
                    if (connection instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(SslContextHolder.getSslContext().getSocketFactory());
                        ((HttpsURLConnection) connection).setHostnameVerifier(new ThirdHostnameVerifier(this));
                    }

                    int responseCode = connection.getResponseCode();
                    Logger.getLogger(decryptString(-27837, -16636)).log(Level.INFO, decryptString(-27810, 29909), responseCode);

                    // For a non-200 code the error-stream body becomes the exception message, so a
                    // server-sent message can match the special text checked in the catch block.
                    if (responseCode != 200) {
                        String errorBody = new String(StreamUtils.readAllBytes(connection.getErrorStream()));
                        throw new Exception(errorBody);
                    }

                    String body = new String(StreamUtils.readAllBytes(connection.getInputStream()));
                    // Flags value 40 is Pattern.DOTALL (32) plus Pattern.MULTILINE (8), so the
                    // captured result may span line breaks.
                    Matcher resultMatcher = Pattern.compile(decryptString(-27797, -23964), 40).matcher(body);
                    if (!resultMatcher.find()) {
                        // When no result is found, the captured text of the decoded error pattern
                        // becomes the failure message, or a generic decoded message is used if
                        // that pattern does not match either.
                        Matcher errorMatcher = Pattern.compile(decryptString(-27781, -25969), 40).matcher(body);
                        if (errorMatcher.find()) {
                            throw new Exception(errorMatcher.group(1).trim());
                        }
                        throw new Exception(decryptString(-27778, 5072));
                    }

                    String result = resultMatcher.group(1).trim();
                    // Splits at the last separator: the payload is everything before it, and the
                    // signature starts two characters after its start. Example: a last separator
                    // at index 40 gives payload characters 0 to 39 and a signature from index 42.
                    int separatorIndex = result.lastIndexOf(decryptString(-27825, 23625));
                    String signature = result.substring(separatorIndex + 2);
                    String payload = result.substring(0, separatorIndex);
                    // Field 0 must equal this device's key hash and field 2 is the date checked by
                    // checkDateWindow. Only a payload of exactly five fields also sets edition and
                    // validUntil. A payload too short to have field 2 throws here and is handled
                    // like any other server failure.
                    String[] fields = payload.split(decryptString(-27825, 23625));
                    String responseHash = fields[0];
                    String responseDate = fields[2];
                    if (fields.length == 5) {
                        this.edition = fields[3];
                        this.validUntil = (new SimpleDateFormat(decryptString(-27788, 24281))).parse(fields[4]);
                    }

                    if (!responseHash.trim().equals(this.getKeyHash())) {
                        throw new Exception(decryptString(-27777, 25186));
                    }

                    // The date window is checked before the signature; a failure in either moves
                    // on to the next server.
                    this.checkDateWindow(responseDate);
                    if (!SignatureVerifier.verifyResponse(payload, signature)) {
                        throw new Exception(decryptString(-27795, -25208));
                    }

                    Logger.getLogger(decryptString(-27819, -16918)).info(decryptString(-27785, 21471));
                    // Returning here leaves any remaining servers untried.
                    this.validated = true;
                    return;
                } catch (Exception e) {
                    // A failure whose message equals this decoded text ends the search at once as
                    // a ClientException, without trying later servers.
                    if (e.getMessage().equals(decryptString(-27840, 30485))) {
                        throw new ClientException(decryptString(-27822, -11026));
                    }

                    // On the last server the failure is rethrown to the outer handler instead of
                    // being printed here.
                    if (serverIndex == servers.size() - 1) {
                        throw e;
                    }

                    System.err.println(decryptString(-27804, -6441) + serverUrl + "" + e.getMessage());
                    e.printStackTrace(System.err);
                    ++serverIndex;
                }
            }
        } catch (ClientException e) {
            // Rethrown unchanged so that the general handler below does not turn it into a dialog
            // and an exit.
            throw e;
        } catch (Exception e) {
            // The dialog's message type 0 is JOptionPane.ERROR_MESSAGE. The exit runs on its own
            // thread, so this method returns right after the modal dialog closes.
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
            JOptionPane.showMessageDialog(null, decryptString(-27816, 3217) + e.getMessage(), decryptString(-27778, 5072), 0);
            (new Thread(new ExitTask(this))).start();
        }

    }

    /**
     * Accepts the response date only if it equals, as an exact string, the formatted local time
     * now, 86400000 ms (24 hours) earlier, or 24 hours later. The response must therefore use the
     * same pattern as the one on the next line. Example: with a day-level pattern, that allows
     * yesterday, today and tomorrow.
     */
    private void checkDateWindow(String date) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(decryptString(-27788, 24281));
        Set<String> allowedDates = new HashSet<>();
        long now = System.currentTimeMillis();

        try {
            allowedDates.add(format.format(now));
            allowedDates.add(format.format(now - 86400000L));
            allowedDates.add(format.format(now + 86400000L));
            if (!allowedDates.contains(date)) {
                throw new Exception(decryptString(-27786, 6067));
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Checks the stored key online. The path sent to fetchFromServer carries the key hash and the
     * stored key, and the result is parsed and checked exactly as in loadLicenseFile. Failures are
     * printed and then become either a ClientException or one or two error dialogs followed by a
     * ForcedExitTask thread. The exit task is not started when a ClientException is thrown.
     */
    public void validateOnline() throws ClientException {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        // Read before the try, so an exception thrown here propagates to the caller instead of
        // reaching the dialog handling below.
        String storedKey = LocalStorage.getStoredKey();

        try {
            String keyHash = this.getKeyHash();
            Logger.getLogger(decryptString(-27787, 25556)).info(decryptString(-27833, 25610));
            StringBuilder requestPath = new StringBuilder();
            requestPath.append(decryptString(-27783, -2017)).append(decryptString(-27821, 14489)).append(keyHash);
            requestPath.append(decryptString(-27802, -16055)).append(storedKey);
            String response = this.fetchFromServer(requestPath.toString(), null);
            Matcher resultMatcher = Pattern.compile(decryptString(-27797, -23964), 40).matcher(response);
            // With skipChecks set, this branch is entered whether or not the pattern matched.
            if (skipChecksCopy || resultMatcher.find()) {
                String result = resultMatcher.group(1).trim();
                int separatorIndex = result.lastIndexOf(decryptString(-27825, 23625));
                String signature = result.substring(separatorIndex + 2);
                String payload = result.substring(0, separatorIndex);
                String[] fields = payload.split(decryptString(-27825, 23625));
                String responseHash = fields[0];
                String responseDate = fields[2];
                // As in loadLicenseFile, only a five-field payload updates edition and validUntil,
                // and that happens before the hash and signature checks.
                if (fields.length == 5) {
                    this.edition = fields[3];
                    this.validUntil = (new SimpleDateFormat(decryptString(-27788, 24281))).parse(fields[4]);
                }

                if (!responseHash.trim().equals(this.getKeyHash())) {
                    throw new Exception(decryptString(-27777, 25186));
                }

                this.checkDateWindow(responseDate);
                if (!SignatureVerifier.verifyResponse(payload, signature)) {
                    throw new Exception(decryptString(-27795, -25208));
                }

                Logger.getLogger(decryptString(-27819, -16918)).info(decryptString(-27785, 21471));
                this.validated = true;
                return;
            }

            // Without skipChecks, a response with neither a result nor an error match falls
            // through to the generic decoded failure.
            Matcher errorMatcher = Pattern.compile(decryptString(-27781, -25969), 40).matcher(response);
            if (skipChecksCopy || errorMatcher.find()) {
                throw new Exception(errorMatcher.group(1).trim());
            }

            throw new Exception(decryptString(-27778, 5072));
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace(System.err);
            // Without skipChecks: the first decoded text becomes a ClientException; otherwise the
            // second decoded text gets its own dialog and any other message gets a generic dialog
            // with the message. With skipChecks: a match on the first text shows the specific
            // dialog, and the generic dialog is shown as well.
            boolean messageMatches = e.getMessage().equals(decryptString(-27840, 30485));
            if (!skipChecksCopy) {
                if (messageMatches) {
                    throw new ClientException(decryptString(-27822, -11026));
                }
                messageMatches = e.getMessage().equals(decryptString(-27839, 13808));
            }

            if (messageMatches) {
                JOptionPane.showMessageDialog(null, decryptString(-27790, -31095), decryptString(-27778, 5072), 0);
            }

            if (!messageMatches || skipChecksCopy) {
                JOptionPane.showMessageDialog(null, decryptString(-27796, 21276) + e.getMessage(), decryptString(-27778, 5072), 0);
            }
            (new Thread(new ForcedExitTask(this))).start();
        }

    }

    /**
     * Checks license data offline: the stored key hash must equal this device's hash, the expiry
     * date must not have passed, and the signature must cover the key hash and the expiry text,
     * followed by the edition when present. Passing null makes it load the data from LocalStorage.
     * Nothing is checked while a trial is active, meaning ServerClock's time is before
     * trialExpiry.
     */
    public void applyLicenseData(Map<String, String> licenseData) throws Exception {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        if (skipChecksCopy) {
            // With skipChecks set, the early return needs trialExpiry below -1 rather than an
            // active trial.
            if (trialExpiry < -1L) {
                return;
            }
        } else if (trialExpiry != -1L && ServerClock.currentTime() < trialExpiry) {
            return;
        }

        Map<String, String> data = licenseData;
        if (!skipChecksCopy && data == null) {
            try {
                data = LocalStorage.loadLicenseData();
            } catch (Exception e) {
                // Any load failure is replaced by a decoded message, so the original cause is not
                // passed on.
                throw new Exception(decryptString(-27806, 10371));
            }
        }

        String keyHash = this.getKeyHash();
        String expiryText;
        if (skipChecksCopy) {
            expiryText = keyHash;
        } else {
            if (!keyHash.equals(data.get(decryptString(-27812, -18455)))) {
                throw new Exception(decryptString(-27800, -23261));
            }
            expiryText = (String) data.get(decryptString(-27834, 11658));
        }

        Date expiryDate = (new SimpleDateFormat(decryptString(-27811, -3587))).parse(expiryText);
        // expiryMillis is stored before the date comparison, so an expired license still has its
        // date shown by describeStatus and getExpiryTime.
        this.expiryMillis = expiryDate.getTime();
        // A positive comparison means the current time is after the parsed expiry. Example: an
        // expiry parsed as the start of a day fails from the first millisecond after that moment.
        if ((new Date()).compareTo(expiryDate) > 0) {
            throw new ClientException(decryptString(-27822, -11026));
        }

        String signedText = keyHash + "" + expiryText;
        String licenseEdition = (String) data.get(decryptString(-27780, 15266));
        String signature = licenseEdition;
        if (!skipChecksCopy) {
            if (licenseEdition != null) {
                this.edition = licenseEdition;
                // The edition is stored and appended to the signed text only when present, so data
                // without an edition is verified against the hash and expiry alone.
                signedText = signedText + "" + this.edition;
            }
            signature = (String) data.get(decryptString(-27791, -12987));
        }

        boolean showNotice = SignatureVerifier.verifyLicense(signedText, signature);
        if (!skipChecksCopy) {
            if (!showNotice) {
                throw new Exception(decryptString(-27815, -5486));
            }
            // After a valid signature, the variable is reused for DeviceInfo's decision on whether
            // to show the notice and start the background task.
            showNotice = DeviceInfo.shouldShowNotice();
        }

        if (showNotice) {
            JOptionPane.showMessageDialog(null, decryptString(-27789, 31879), decryptString(-27792, -29554), 0);
            startBackground();
        }
    }

    /**
     * Recomputes the hash on every call by trimming the device id, encoding it with the decoded
     * charset, digesting it with the decoded algorithm and passing the result through ByteEncoder.
     * The same device id gives the same hash, which is what the server responses and saved data
     * are compared against. Checked failures are rethrown as RuntimeException.
     */
    public String getKeyHash() {
        try {
            String deviceId = DeviceInfo.getDeviceId().trim();
            MessageDigest digest = MessageDigest.getInstance(decryptString(-27807, 17668));
            digest.update(deviceId.getBytes(decryptString(-27820, 7216)));
            byte[] hash = digest.digest();
            return new String(ByteEncoder.encode(hash));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes the text with ByteCodec, reads it as properties, applies the result and saves it.
     * Because saving comes after applyLicenseData, data that fails a check is never saved, while
     * an early return during an active trial still lets the data be saved unchecked.
     */
    public void importLicenseText(String licenseText) throws Exception {
        boolean skipChecksCopy = LicenseManager.skipChecks;
        ByteArrayInputStream stream = new ByteArrayInputStream(ByteCodec.decode(licenseText.getBytes(decryptString(-27820, 7216))));
        Properties props = new Properties();
        props.load(stream);
        Map<String, String> licenseData = new HashMap<>();

        for (Object key : props.keySet()) {
            licenseData.put((String) key, (String) props.get(key));
            // With skipChecks set, the method returns after copying the first entry, without
            // applying or saving anything.
            if (skipChecksCopy) {
                return;
            }
        }

        this.applyLicenseData(licenseData);
        LocalStorage.saveLicenseData(licenseData);
    }

    /**
     * Starts ProcessExitTask on a new thread and returns at once.
     */
    public static void startBackground() {
        (new Thread(new ProcessExitTask())).start();
    }

    /**
     * Lets code in the same package rerun the private file-based check on a given instance; only
     * ClientException reaches that caller.
     */
    static void reloadLicenseFile(LicenseManager manager) throws ClientException {
        manager.loadLicenseFile();
    }

    // ==================== COMPILED STRING DECRYPTION ====================
    private static final String[] encodedStrings = new String[60];
    /**
     * encodedStrings holds the entries left after the initializer's position-based XOR, and cache
     * holds their final decoded form, filled lazily by decryptString. Both arrays are declared
     * above the static block, so they exist before it runs.
     */
    private static final String[] cache = new String[60];

    static {
        // Splits the packed data into length-prefixed blocks, undoes a position-based XOR on each,
        // and stores them in order in encodedStrings. A second packed string is then handled the
        // same way.
        int index = 0;
        String data = "";
        int length = data.length();
        char blockSize = 10;
        // Starts at -1 because the loop increments before reading, so the first block begins at
        // index 0.
        int offset = -1;
        boolean secondPart = false;
        while (true) {
            offset++;
            String encoded = data.substring(offset, offset + blockSize);
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int xorByte;
                // The XOR byte cycles through seven values by position inside the block, so
                // position 7 uses the same byte as position 0.
                switch (i % 7) {
                    case 0: xorByte = 33; break;
                    case 1: xorByte = 164; break;
                    case 2: xorByte = 38; break;
                    case 3: xorByte = 196; break;
                    case 4: xorByte = 107; break;
                    case 5: xorByte = 92; break;
                    default: xorByte = 16; break;
                }
                chars[i] = (char)(chars[i] ^ xorByte);
            }
            String decodedValue = new String(chars).intern();
            encodedStrings[index++] = decodedValue;
            // The character just after a block holds the next block's length. Example: the first
            // block covers indices 0 to 9, index 10 holds the next length, and the increment at
            // the top of the loop makes the next block start at 11.
            offset += blockSize;
            if (offset < length) {
                blockSize = data.charAt(offset);
                continue;
            }
            // Stops after the second packed string is exhausted; otherwise it switches to that
            // string, whose first block has length 4.
            if (secondPart) {
                break;
            }
            // the second data block starts with a segment of length 4
            secondPart = true;
            offset = -1;
            data = "";
            length = data.length();
            blockSize = 4;
        }

        // trialExpiry needs the finished table, and the instance is created last, so getInstance
        // never sees a partly set-up class.
        trialExpiry = Long.parseLong(decryptString(-27818, -29808));
        instance = new LicenseManager();
    }

    /**
     * Turns key into a table index and uses idx to seed two rolling XOR keys, one for even and one
     * for odd character positions. The result is cached per index, so the idx passed on the first
     * call for an index fixes its value, and later calls with the same key return the cached text
     * whatever idx they pass.
     */
    private static String decryptString(int key, int idx) {
        // Example: -27809 is 0xFFFF935F, which XOR 0xFFFF9377 and masked to 16 bits gives 0x28,
        // index 40.
        int k = (key ^ 0xFFFF9377) & 0xFFFF;
        String s = cache[k];
        if (s == null) {
            char[] chars = encodedStrings[k].toCharArray();
            // The low byte of the entry's first character selects the offset subtracted from both
            // seeds.
            int off = chars[0] & 0xFF;
            // THE 256-VARIANT OFFSET MAP (always uses first char)
            int o = (off == 0) ? 178 :
                    (off == 1) ? 206 :
                    (off == 2) ? 164 :
                    (off == 3) ? 205 :
                    (off == 4) ? 151 :
                    (off == 5) ? 124 :
                    (off == 6) ? 38 :
                    (off == 7) ? 238 :
                    (off == 8) ? 40 :
                    (off == 9) ? 228 :
                    (off == 10) ? 212 :
                    (off == 11) ? 222 :
                    (off == 12) ? 111 :
                    (off == 13) ? 162 :
                    (off == 14) ? 143 :
                    (off == 15) ? 210 :
                    (off == 16) ? 37 :
                    (off == 17) ? 254 :
                    (off == 18) ? 30 :
                    (off == 19) ? 63 :
                    (off == 20) ? 78 :
                    (off == 21) ? 32 :
                    (off == 22) ? 71 :
                    (off == 23) ? 115 :
                    (off == 24) ? 36 :
                    (off == 25) ? 160 :
                    (off == 26) ? 96 :
                    (off == 27) ? 87 :
                    (off == 28) ? 85 :
                    (off == 29) ? 171 :
                    (off == 30) ? 72 :
                    (off == 31) ? 252 :
                    (off == 32) ? 43 :
                    (off == 33) ? 130 :
                    (off == 34) ? 159 :
                    (off == 35) ? 68 :
                    (off == 36) ? 4 :
                    (off == 37) ? 236 :
                    (off == 38) ? 235 :
                    (off == 39) ? 213 :
                    (off == 40) ? 196 :
                    (off == 41) ? 183 :
                    (off == 42) ? 83 :
                    (off == 43) ? 74 :
                    (off == 44) ? 209 :
                    (off == 45) ? 149 :
                    (off == 46) ? 197 :
                    (off == 47) ? 109 :
                    (off == 48) ? 107 :
                    (off == 49) ? 42 :
                    (off == 50) ? 64 :
                    (off == 51) ? 248 :
                    (off == 52) ? 208 :
                    (off == 53) ? 5 :
                    (off == 54) ? 81 :
                    (off == 55) ? 131 :
                    (off == 56) ? 57 :
                    (off == 57) ? 27 :
                    (off == 58) ? 193 :
                    (off == 59) ? 154 :
                    (off == 60) ? 122 :
                    (off == 61) ? 54 :
                    (off == 62) ? 24 :
                    (off == 63) ? 168 :
                    (off == 64) ? 0 :
                    (off == 65) ? 13 :
                    (off == 66) ? 176 :
                    (off == 67) ? 216 :
                    (off == 68) ? 100 :
                    (off == 69) ? 77 :
                    (off == 70) ? 180 :
                    (off == 71) ? 136 :
                    (off == 72) ? 233 :
                    (off == 73) ? 192 :
                    (off == 74) ? 128 :
                    (off == 75) ? 142 :
                    (off == 76) ? 49 :
                    (off == 77) ? 1 :
                    (off == 78) ? 17 :
                    (off == 79) ? 157 :
                    (off == 80) ? 8 :
                    (off == 81) ? 172 :
                    (off == 82) ? 70 :
                    (off == 83) ? 18 :
                    (off == 84) ? 165 :
                    (off == 85) ? 188 :
                    (off == 86) ? 119 :
                    (off == 87) ? 25 :
                    (off == 88) ? 98 :
                    (off == 89) ? 169 :
                    (off == 90) ? 253 :
                    (off == 91) ? 61 :
                    (off == 92) ? 148 :
                    (off == 93) ? 223 :
                    (off == 94) ? 191 :
                    (off == 95) ? 158 :
                    (off == 96) ? 140 :
                    (off == 97) ? 58 :
                    (off == 98) ? 211 :
                    (off == 99) ? 104 :
                    (off == 100) ? 195 :
                    (off == 101) ? 231 :
                    (off == 102) ? 15 :
                    (off == 103) ? 177 :
                    (off == 104) ? 175 :
                    (off == 105) ? 35 :
                    (off == 106) ? 66 :
                    (off == 107) ? 22 :
                    (off == 108) ? 145 :
                    (off == 109) ? 103 :
                    (off == 110) ? 11 :
                    (off == 111) ? 173 :
                    (off == 112) ? 245 :
                    (off == 113) ? 215 :
                    (off == 114) ? 28 :
                    (off == 115) ? 144 :
                    (off == 116) ? 31 :
                    (off == 117) ? 203 :
                    (off == 118) ? 33 :
                    (off == 119) ? 21 :
                    (off == 120) ? 10 :
                    (off == 121) ? 146 :
                    (off == 122) ? 244 :
                    (off == 123) ? 95 :
                    (off == 124) ? 86 :
                    (off == 125) ? 118 :
                    (off == 126) ? 106 :
                    (off == 127) ? 6 :
                    (off == 128) ? 132 :
                    (off == 129) ? 161 :
                    (off == 130) ? 47 :
                    (off == 131) ? 60 :
                    (off == 132) ? 166 :
                    (off == 133) ? 234 :
                    (off == 134) ? 240 :
                    (off == 135) ? 113 :
                    (off == 136) ? 181 :
                    (off == 137) ? 133 :
                    (off == 138) ? 249 :
                    (off == 139) ? 214 :
                    (off == 140) ? 170 :
                    (off == 141) ? 246 :
                    (off == 142) ? 116 :
                    (off == 143) ? 62 :
                    (off == 144) ? 218 :
                    (off == 145) ? 182 :
                    (off == 146) ? 97 :
                    (off == 147) ? 153 :
                    (off == 148) ? 241 :
                    (off == 149) ? 12 :
                    (off == 150) ? 247 :
                    (off == 151) ? 198 :
                    (off == 152) ? 48 :
                    (off == 153) ? 224 :
                    (off == 154) ? 243 :
                    (off == 155) ? 91 :
                    (off == 156) ? 125 :
                    (off == 157) ? 127 :
                    (off == 158) ? 29 :
                    (off == 159) ? 184 :
                    (off == 160) ? 121 :
                    (off == 161) ? 44 :
                    (off == 162) ? 92 :
                    (off == 163) ? 179 :
                    (off == 164) ? 155 :
                    (off == 165) ? 88 :
                    (off == 166) ? 94 :
                    (off == 167) ? 69 :
                    (off == 168) ? 250 :
                    (off == 169) ? 185 :
                    (off == 170) ? 114 :
                    (off == 171) ? 137 :
                    (off == 172) ? 80 :
                    (off == 173) ? 237 :
                    (off == 174) ? 135 :
                    (off == 175) ? 117 :
                    (off == 176) ? 84 :
                    (off == 177) ? 139 :
                    (off == 178) ? 75 :
                    (off == 179) ? 225 :
                    (off == 180) ? 194 :
                    (off == 181) ? 199 :
                    (off == 182) ? 156 :
                    (off == 183) ? 134 :
                    (off == 184) ? 26 :
                    (off == 185) ? 50 :
                    (off == 186) ? 59 :
                    (off == 187) ? 101 :
                    (off == 188) ? 126 :
                    (off == 189) ? 226 :
                    (off == 190) ? 53 :
                    (off == 191) ? 45 :
                    (off == 192) ? 150 :
                    (off == 193) ? 102 :
                    (off == 194) ? 89 :
                    (off == 195) ? 221 :
                    (off == 196) ? 255 :
                    (off == 197) ? 230 :
                    (off == 198) ? 232 :
                    (off == 199) ? 23 :
                    (off == 200) ? 76 :
                    (off == 201) ? 189 :
                    (off == 202) ? 56 :
                    (off == 203) ? 204 :
                    (off == 204) ? 9 :
                    (off == 205) ? 251 :
                    (off == 206) ? 112 :
                    (off == 207) ? 110 :
                    (off == 208) ? 129 :
                    (off == 209) ? 51 :
                    (off == 210) ? 147 :
                    (off == 211) ? 187 :
                    (off == 212) ? 16 :
                    (off == 213) ? 108 :
                    (off == 214) ? 239 :
                    (off == 215) ? 141 :
                    (off == 216) ? 105 :
                    (off == 217) ? 163 :
                    (off == 218) ? 41 :
                    (off == 219) ? 46 :
                    (off == 220) ? 19 :
                    (off == 221) ? 220 :
                    (off == 222) ? 201 :
                    (off == 223) ? 39 :
                    (off == 224) ? 186 :
                    (off == 225) ? 65 :
                    (off == 226) ? 2 :
                    (off == 227) ? 34 :
                    (off == 228) ? 123 :
                    (off == 229) ? 217 :
                    (off == 230) ? 200 :
                    (off == 231) ? 52 :
                    (off == 232) ? 190 :
                    (off == 233) ? 242 :
                    (off == 234) ? 3 :
                    (off == 235) ? 90 :
                    (off == 236) ? 138 :
                    (off == 237) ? 93 :
                    (off == 238) ? 7 :
                    (off == 239) ? 229 :
                    (off == 240) ? 167 :
                    (off == 241) ? 219 :
                    (off == 242) ? 55 :
                    (off == 243) ? 227 :
                    (off == 244) ? 79 :
                    (off == 245) ? 99 :
                    (off == 246) ? 202 :
                    (off == 247) ? 20 :
                    (off == 248) ? 67 :
                    (off == 249) ? 73 :
                    (off == 250) ? 120 :
                    (off == 251) ? 82 :
                    (off == 252) ? 14 :
                    (off == 253) ? 174 :
                    (off == 254) ? 207 :
                    152;
            // Each seed is one byte of idx minus the offset, wrapped into 0 to 255. Example: idx
            // 23269 is 0x5AE5, so the low byte is 229 and the high byte is 90; with an offset of
            // 100, evenKey is 129 and oddKey is 90 - 100 + 256 = 246.
            int evenKey = (idx & 255) - o;
            if (evenKey < 0) {
                evenKey += 256;
            }

            int oddKey = ((idx & '\uffff') >>> 8) - o;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // After each character is decoded, its key is rotated right by 3 bits within 8 bits
            // and XORed with the decoded character. Each key therefore depends on every earlier
            // decoded character of the same parity, so decoding must run in order from index 0.
            for (int i = 0; i < chars.length; ++i) {
                if (i % 2 == 0) {
                    chars[i] = (char)(chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 255;
                } else {
                    chars[i] = (char)(chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 255;
                }
            }

            // Interned and stored, so later calls with the same key skip decoding.
            cache[k] = (new String(chars)).intern();
        }

        return cache[k];
    }

// ================================================================

}
