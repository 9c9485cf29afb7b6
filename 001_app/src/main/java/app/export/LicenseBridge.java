/*
 * Exposes trial and licence state to JavaScript in the page as JSON strings. status() keeps two
 * timestamps in the manager's shared preferences, the first time it ran and the latest clock value
 * seen, and uses them to spot a clock set back before choosing licensed, trial or expired.
 * activate() checks a typed name and key through the manager and stores them, so later status()
 * calls find them. Signature and device-code work is left to LicenseManager, and failures become
 * JSON replies rather than exceptions.
 */
package app.export;

import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.Locale;

import org.json.JSONObject;

/** Bridge the page uses for trial and licence state. */
public final class LicenseBridge {
    /** Length of the free trial: 7 days. */
    private static final long TRIAL_MAX = 604800000L;
    /** Clock changes within 3 hours are not taken as the clock being set back. */
    private static final long SKEW = 3 * 3600000L;

    public final LicenseManager manager;

    public LicenseBridge(LicenseManager manager) {
        this.manager = manager;
    }

    /** {@code {"state":licensed|trial|expired, "device":, "name":, "exp":, "days":, "msg":}} */
    @JavascriptInterface
    public String status() {
        SharedPreferences prefs = manager.prefs;
        JSONObject o = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            // "f" holds the first time status ran and "m" the largest clock value seen; 0 means
            // not yet stored, so the first call uses now for both.
            long first = prefs.getLong("f", 0);
            long last = prefs.getLong("m", 0);
            if (first == 0) {
                first = now;
            }
            // Tampered when the clock reads more than three hours (10,800,000 ms) before the
            // latest time seen, or the stored first launch lies more than three hours ahead; e.g.
            // last seen at T and now at T − 4 h gives now < T − 3 h.
            boolean tampered = now < last - SKEW || first > now + SKEW;
            // Written before any check, so the first launch is fixed on the first call and the
            // latest-seen mark only moves forward, even when this call ends in expired.
            prefs.edit().putLong("f", first).putLong("m", Math.max(last, now)).apply();

            o.put("device", manager.deviceCode());

            String n = prefs.getString("n", null);
            String k = prefs.getString("k", null);
            if (n != null && k != null) {
                String[] p = k.trim().split("\\.");
                // The expiry part must already be upper-case LIFETIME or eight digits; keys stored
                // by activate meet this because it upper-cases that part.
                if (p.length == 2 && p[0].matches("LIFETIME|\\d{8}") && manager.verifyKey(n, p[0], p[1])) {
                    long exp = LicenseManager.parseExpiry(p[0]);
                    // A lifetime key counts whatever the clock says; a dated key needs an
                    // untampered clock and an unexpired date. A dated, unexpired key on a set-back
                    // clock falls through to the clock message, and an invalid key falls through
                    // to the trial logic.
                    if (exp == Long.MAX_VALUE || (!tampered && exp >= now)) {
                        o.put("state", "licensed").put("name", LicenseManager.normalizeName(n)).put("exp", p[0]);
                        return o.toString();
                    }
                    if (exp < now) {
                        o.put("state", "expired")
                                .put("msg", "Your license has expired. Message us to renew.");
                        return o.toString();
                    }
                }
            }
            if (tampered) {
                o.put("state", "expired")
                        .put(
                                "msg",
                                "The phone clock appears to have been set back. Set the correct"
                                        + " date and time, or activate a license.");
                return o.toString();
            }
            // The trial ends at whichever comes first, seven days after first launch or the build
            // cut-off; if trialEnd() returns 0 the end is 0 and the trial is over at once.
            long end = Math.min(first + TRIAL_MAX, LicenseManager.trialEnd());
            if (end <= now) {
                // True when the build cut-off, not the seven days, is what ended the trial.
                boolean build = now > LicenseManager.trialEnd();
                o.put("state", "expired")
                        .put(
                                "msg",
                                build
                                        ? "This trial version has expired. Get the latest version or"
                                                + " activate a license."
                                        : "Your 7-day free trial has ended. Thank you for trying"
                                                + " DRANEDOR!");
            } else {
                // Days left round up: 1.5 days remaining (129,600,000 ms) gives ceil(1.5) = 2.
                o.put("state", "trial").put("days", (int) Math.ceil((end - now) / 86400000d));
            }
        } catch (Exception e) {
            // JSONObject.put declares JSONException, so the fallback reply needs its own try.
            try {
                o.put("state", "expired").put("msg", "License check failed.");
            } catch (Exception ignored) {
            }
        }
        return o.toString();
    }

    /**
     * Verifies a key for this device and stores it. Returns {@code {ok, name, exp | msg}}.
     *
     * <p>The name is compared after {@link LicenseManager#normalizeName}: upper-cased, runs of
     * whitespace collapsed and trimmed.
     */
    @JavascriptInterface
    public String activate(String name, String key) {
        JSONObject o = new JSONObject();
        try {
            // A null key becomes an empty string, which splits into one part and fails the length
            // check.
            String[] p = (key == null ? "" : key.trim()).split("\\.");
            // The expiry is upper-cased so a lower-case "lifetime" still matches; the name goes in
            // as typed because verifyKey normalizes it.
            boolean ok = !LicenseManager.normalizeName(name).isEmpty() && p.length == 2
                    && p[0].toUpperCase(Locale.ROOT).matches("LIFETIME|\\d{8}")
                    && manager.verifyKey(name, p[0].toUpperCase(Locale.ROOT), p[1]);
            // A genuine key whose date has passed is rejected and not stored.
            if (ok && LicenseManager.parseExpiry(p[0].toUpperCase(Locale.ROOT)) < System.currentTimeMillis()) {
                o.put("ok", false).put("msg", "This license has expired. Message us for a renewal.");
                return o.toString();
            }
            if (ok) {
                // The raw name is stored, and the key with its expiry upper-cased, the form
                // status() expects.
                manager.prefs.edit().putString("n", name).putString("k", p[0].toUpperCase(Locale.ROOT) + "." + p[1]).apply();
                o.put("ok", true).put("name", LicenseManager.normalizeName(name)).put("exp", p[0].toUpperCase(Locale.ROOT));
            } else {
                o.put(
                        "ok",
                        false);
                // The device code is included so the user can compare it with the code the key was
                // made for.
                o.put(
                        "msg",
                        "Name, key and this phone's device code do not match. Type the name"
                                + " exactly as on your license and paste the full key made for"
                                + " device "
                                + manager.deviceCode()
                                + ".");
            }
        } catch (Exception e) {
            try {
                o.put("ok", false).put("msg", "License check failed.");
            } catch (Exception ignored) {
            }
        }
        return o.toString();
    }

    @JavascriptInterface
    public String device() {
        return manager.deviceCode();
    }
}
