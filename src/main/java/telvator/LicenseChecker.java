/*
 * Checks a license key with a remote service and stores the returned terms in static fields.
 * checkLicense builds a JSON request and encrypts it with AES-CBC. The key and IV come from
 * deriveKeyAndIV, using a password and a random salt. The result is laid out as the "Salted__"
 * magic, then the salt, then the ciphertext, as OpenSSL's enc command writes it. It is then
 * base64-encoded and POSTed. The response JSON sets watermarkRequired and durationLimit and
 * decides the return code. All network I/O blocks the calling thread.
 */
package telvator;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LicenseChecker {
    /**
     * -1 until a response carries durationLimit; a later response without the key leaves the
     * previous value in place.
     */
    public static int durationLimit = -1;
    /**
     * Reset to false before each response is parsed, so it reflects only the latest response.
     */
    public static boolean watermarkRequired = false;

    /**
     * Returns -1 for a 200 whose shouldPlay is "true", or for a status above 500. A 200 with any
     * other shouldPlay returns the parsed errorCode. Any other status returns Integer.MAX_VALUE,
     * so 500 gives MAX_VALUE while 503 gives -1. An IOException anywhere in the request returns
     * -2. A malformed response or a missing shouldPlay throws JSONException, and encryption
     * failures surface as RuntimeException.
     */
    public static int checkLicense(String licenseKey, String appDomain, String sdkVersion, String content) throws JSONException {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); //enable network access from main thread (for licensing)

        // JSONObject.put declares JSONException, which is why this method declares it too.
        JSONObject jsonBody = new JSONObject(){{
            put("licenseKey", licenseKey);
            put("agentBrowser", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.5563.116 Mobile Safari/537.36");
            put("appDomain", appDomain);
            put("sdkVersion", sdkVersion);
            put("platform", "android");
            put("numberOfPlayers", "1");
            put("content", content);
        }};

        String json = jsonBody.toString();
        String encrypted;

        try {
            // Eight fresh random bytes per request make the same body encrypt differently each
            // time; the salt travels in clear after the magic.
            final SecureRandom r = new SecureRandom();
            final byte[] salt = new byte[8];
            r.nextBytes(salt);
            byte[] inBytes = json.getBytes(StandardCharsets.UTF_8);
            // With MD5's 16-byte digest, three rounds yield a 32-byte AES key and a 16-byte IV.
            byte[][] keyAndIV = deriveKeyAndIV(
                    salt,
                    "<LICENSE_PAYLOAD_PASSWORD>".getBytes(
                            StandardCharsets.UTF_8),
                    MessageDigest.getInstance("MD5"));

            // Requested from the BouncyCastle provider by name; if that provider is not
            // registered, getInstance throws, and the catch below rethrows it as RuntimeException.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
            aesCipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(keyAndIV[0], "AES"),
                    new IvParameterSpec(keyAndIV[1]));

            byte[] outBytes = aesCipher.doFinal(inBytes);

            byte[] _opensslMagicBytes = "Salted__".getBytes(StandardCharsets.UTF_8);
            // Example: a 100-byte JSON body pads to 112 bytes of ciphertext, so the result is 8 +
            // 8 + 112 = 128 bytes.
            byte[] _result = new byte[outBytes.length + _opensslMagicBytes.length + salt.length];
            System.arraycopy(_opensslMagicBytes, 0, _result, 0, _opensslMagicBytes.length);
            System.arraycopy(salt, 0, _result, _opensslMagicBytes.length, salt.length);
            System.arraycopy(outBytes, 0, _result, _opensslMagicBytes.length + salt.length, outBytes.length);

            encrypted = Base64.getEncoder().encodeToString(_result);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            URL url = new URL("https://licenses.streamkit.example/licensecheck");
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
            HisLog.log(2, "License requires connect");
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

            con.setDoOutput(true);

            // writeBytes keeps only the low byte of each char, which loses nothing here because
            // base64 output is ASCII.
            try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                wr.writeBytes(encrypted);
                wr.flush();
            }

            HisLog.log(2, "Reading license response");
            int responseCode = con.getResponseCode();
            con.getResponseMessage();

            StringBuilder responseText;
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(con.getInputStream(), "utf-8"))) {
                responseText = new StringBuilder();
                String responseLine;
                while ((responseLine = br.readLine()) != null) {
                    // Lines are trimmed and joined without newlines before the JSON is parsed.
                    responseText.append(responseLine.trim());
                }
            }

            watermarkRequired = false;

            JSONObject responseJson = new JSONObject(String.valueOf(responseText));
            // A missing shouldPlay throws JSONException, which is not caught here and leaves the
            // method.
            String shouldPlay = responseJson.getString("shouldPlay");

            // The key's presence alone, whatever its value, turns the watermark on.
            if (responseJson.has("watermark")) {
                watermarkRequired = true;
                HisLog.log(2, "License requires watermark");
            }

            if (responseJson.has("durationLimit")) {
                durationLimit = responseJson.getInt("durationLimit");
                HisLog.log(2, "License requires duration limit");
            }

            if (responseCode == 200) {
                // parseBoolean is true only for "true" in any letter case; anything else takes the
                // errorCode branch.
                if (Boolean.parseBoolean(shouldPlay)) {
                    return -1;
                } else {
                    // errorCode must be a decimal integer string, or parseInt throws
                    // NumberFormatException.
                    return Integer.parseInt(responseJson.getString("errorCode"));
                }
            } else if (responseCode > 500) {
                return -1;
            } else {
                return Integer.MAX_VALUE;
            }
        } catch (IOException e) {
            HisLog.log(4, "License Request exception with message: " + e.getMessage());
            return -2;

        }
    }

    /**
     * Derives the key and IV with one hash iteration per block. D1 = H(password || salt), and each
     * later Di = H(D(i-1) || password || salt). The blocks are concatenated until 48 bytes exist.
     * The key is bytes 0-31 and the IV bytes 32-47. A salt shorter than 8 bytes makes the update
     * call throw.
     */
    public static byte[][] deriveKeyAndIV(byte[] salt, byte[] password, MessageDigest md) {
        int digestLength = md.getDigestLength();
        int keyLength = 32;
        int ivLength = 16;
        // Rounds 48 up to a whole number of digests: 48 for MD5's 16 bytes, 60 for a 20-byte
        // digest.
        int requiredLength = (keyLength + ivLength + digestLength - 1) / digestLength * digestLength;
        byte[] generatedData = new byte[requiredLength];
        int generatedLength = 0;
        try {
            md.reset();
            // Repeat process until sufficient data has been generated
            while (generatedLength < keyLength + ivLength) {
                // Digest data (last digest if available, password data, salt):
                if (generatedLength > 0)
                    md.update(generatedData, generatedLength - digestLength, digestLength);
                md.update(password);
                // Only the first 8 bytes of the salt are used
                md.update(salt, 0, 8);
                // Writes the digest straight into generatedData and resets md, ready for the next
                // round.
                md.digest(generatedData, generatedLength, digestLength);
                generatedLength += digestLength;
            }
            byte[][] result = new byte[2][];
            result[0] = Arrays.copyOfRange(generatedData, 0, keyLength);
            if (ivLength > 0)
                result[1] = Arrays.copyOfRange(generatedData, keyLength, keyLength + ivLength);
            return result;
        } catch (DigestException e) {
            throw new RuntimeException(e);
        } finally {
            // Zeroes the intermediate buffer on every exit; the returned key and IV are separate
            // copies and are kept.
            Arrays.fill(generatedData, (byte) 0);
        }
    }
}
