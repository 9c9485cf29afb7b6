/*
 * Does the offline licence arithmetic the bridge relies on: it derives a short device code from a
 * SHA-256 hash of the Android ID, turns expiry strings and the build cut-off into UTC
 * milliseconds, and checks a key's ECDSA P-256 signature over the normalized name, expiry and
 * device code. Raw r||s signatures are rewritten into the DER form the Java Signature API
 * verifies. Trial timestamps and stored keys live in the shared preferences opened here, which the
 * bridge reads and writes directly.
 */
package app.export;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dranedor.toolkit.MainActivity;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Offline licensing: a 7-day trial from first launch that ends no later than {@link #trialEnd()},
 * and licence keys that unlock the app.
 *
 * <p>A key is {@code EXPIRY.SIGNATURE}, where EXPIRY is {@code LIFETIME} or {@code yyyyMMdd} and
 * SIGNATURE is a base64url 64-byte raw ECDSA P-256 signature over
 * {@code VX2|NAME|EXPIRY|DEVICE}, checked against the public key below. DEVICE is the code from
 * {@link #deviceCode()}.
 */
public final class LicenseManager {
    /**
     * Affine coordinates of the verifying public key, base64url without padding, decoded in
     * verifyKey.
     */
    private static final String PUB_X = "rz25JOu8cNP8MSOjyhT4gSRVGAy9lnZ7SDEkSzsjjzU";
    private static final String PUB_Y = "fKbLMQX2MMN6NG2RvtomzjuI8hUvkLhJD5STcGnO2PE";

    public final Context context;
    public final SharedPreferences prefs;

    public LicenseManager(MainActivity activity) {
        this.context = activity.getApplicationContext();
        // Opened on the application context rather than on the activity passed in.
        this.prefs = context.getSharedPreferences("vx", Context.MODE_PRIVATE);
    }

    /** Last moment any trial of this build may run, or 0 if the date cannot be parsed. */
    public static long trialEnd() {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Parsed in UTC so the cut-off is the same instant on every device, whatever its time
            // zone.
            return fmt.parse("2027-06-30 23:59:59").getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Upper-cases a holder name and collapses its whitespace; the signature covers the result. */
    public static String normalizeName(String n) {
        if (n == null) {
            return "";
        }
        // e.g. "  a   b " becomes "A B"; keys are signed over this form, so typed spacing and case
        // do not matter.
        return n.toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /** 8-character device code, shown as XXXX-XXXX, derived from the Android ID and part of the signed message. */
    public String deviceCode() {
        try {
            // A null ID is hashed as "none", so a code is still produced.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] sha = MessageDigest.getInstance("SHA-256")
                    .digest(("DRANEDOR|dev1|" + ((android_id == null) ? "none" : android_id)).getBytes(StandardCharsets.UTF_8));
            // 32 symbols, so each 5-bit group picks exactly one.
            String al = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder sb = new StringBuilder();
            long bits = 0;
            int n = 0;
            // Each pass shifts in one hash byte and emits a character while 5 or more unread bits
            // remain; five bytes give 40 bits, emitted 1, 2, 1, 2, 2 per byte, exactly 8
            // characters.
            for (int idx = 0; sb.length() < 8; idx++) {
                bits = (bits << 8) | (sha[idx] & 0xff);
                n += 8;
                while (n >= 5 && sb.length() < 8) {
                    n -= 5;
                    sb.append(al.charAt((int) ((bits >> n) & 0x1f)));
                }
            }
            return sb.substring(0, 4) + "-" + sb.substring(4);
        } catch (Exception e) {
            // On any exception a fixed placeholder code is returned.
            return "XXXX-XXXX";
        }
    }

    /** End of the given day in UTC, {@code Long.MAX_VALUE} for LIFETIME, or 0 if it cannot be parsed. */
    public static long parseExpiry(String exp) {
        if ("LIFETIME".equals(exp)) {
            return Long.MAX_VALUE;
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Adding the last second keeps the key valid through the whole named day in UTC; a
            // malformed date yields 0, which callers treat as already past.
            return fmt.parse(exp + " 23:59:59").getTime();
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Returns true only if sigB64 decodes to 64 bytes that verify against the embedded P-256 key
     * over "VX2|" + normalized name + "|" + exp + "|" + this device's code; exp is used exactly as
     * passed, so callers upper-case it first. Any exception gives false.
     */
    public boolean verifyKey(String n, String exp, String sigB64) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            // Curve parameters come from the platform by name, so only the point coordinates are
            // embedded.
            ap.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec params = ap.getParameterSpec(ECParameterSpec.class);
            java.util.Base64.Decoder b64 = java.util.Base64.getUrlDecoder();
            ECPoint point = new ECPoint(
                    new java.math.BigInteger(1, b64.decode(PUB_X)), new java.math.BigInteger(1, b64.decode(PUB_Y)));
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, params));
            // Characters outside the base64url alphabet, such as '=' padding or pasted whitespace,
            // are dropped before decoding.
            byte[] raw = b64.decode(sigB64.replaceAll("[^A-Za-z0-9_-]", ""));
            if (raw.length != 64) {
                return false;
            }
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            s.update(("VX2|" + normalizeName(n) + "|" + exp + "|" + deviceCode()).getBytes(StandardCharsets.UTF_8));
            return s.verify(toDerSignature(raw));
        } catch (Exception e) {
            return false;
        }
    }

    /** Converts a raw 64-byte r||s signature into the DER form {@link Signature} expects. */
    public static byte[] toDerSignature(byte[] raw) {
        byte[] r = toDerInteger(raw, 0);
        byte[] s = toDerInteger(raw, 32);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(0x30);
        // A one-byte length suffices: each integer is at most 33 bytes, so the body is at most 33
        // + 33 + 4 = 70, below the 128 that would need DER's long form.
        o.write(r.length + s.length + 4);
        o.write(0x02);
        o.write(r.length);
        o.write(r, 0, r.length);
        o.write(0x02);
        o.write(s.length);
        o.write(s, 0, s.length);
        return o.toByteArray();
    }

    /** Strips leading zeros from one 32-byte half and adds a zero byte if its top bit is set. */
    public static byte[] toDerInteger(byte[] raw, int off) {
        int len = 32, i = off;
        // Stops at the half's last byte, so an all-zero half still yields one zero byte.
        while (i < off + len - 1 && raw[i] == 0) {
            i++;
        }
        // A set top bit would read as negative in DER; e.g. a half starting 00 00 9A skips two
        // bytes and yields 31 bytes starting 00 9A.
        boolean pad = (raw[i] & 0x80) != 0;
        byte[] out = new byte[len - i + off + (pad ? 1 : 0)];
        System.arraycopy(raw, i, out, pad ? 1 : 0, len - i + off);
        return out;
    }

    /** Lower-case hex of the given bytes. */
    public static String toHex(byte[] bytes) {
        // %02x always gives two digits, and a negative byte prints as its unsigned value, e.g. -1
        // becomes "ff".
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }
}
