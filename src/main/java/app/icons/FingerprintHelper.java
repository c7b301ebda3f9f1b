/*
 * Checks whether fingerprint login can run and starts it through FingerprintManager with an
 * AES/CBC cipher, backed by an Android Keystore key that requires user authentication. The key and
 * cipher are built once, on the first startAuthentication call, and cached in fields, so later
 * calls reuse the same CryptoObject. Each system callback passes through an internal wrapper that
 * forwards to the caller's callback and clears cancellationSignal on success or error; isListening
 * reads that signal. Requires API 23.
 */
package app.icons;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHelper {

    public FingerprintManager.AuthenticationCallback authCallback;
    public Context context;
    public KeyguardManager keyguardManager;
    public FingerprintManager fingerprintManager;

    public KeyStore keyStore;
    /**
     * Set during the one-time setup in startAuthentication and kept for later calls.
     */
    public Cipher cipher;

    /**
     * Stays null if the key was permanently invalidated; authentication then runs without a crypto
     * object.
     */
    public FingerprintManager.CryptoObject cryptoObject;
    /**
     * Non-null only while a scan is in progress; the wrapper nulls it on success or error, and a
     * failed availability check nulls it too.
     */
    public CancellationSignal cancellationSignal;

    // Forwards to the caller's callback and clears the signal once authentication ends
    private FingerprintManager.AuthenticationCallback wrapperCallback = new FingerprintManager.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            authCallback.onAuthenticationError(errMsgId, errString);
            cancellationSignal = null;
        }

        @Override
        public void onAuthenticationFailed() {
            // The signal is kept on a non-matching finger because the sensor goes on listening for
            // another try.
            authCallback.onAuthenticationFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            authCallback.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            authCallback.onAuthenticationSucceeded(result);
            cancellationSignal = null;
        }
    };

    public FingerprintHelper(Context context, FingerprintManager.AuthenticationCallback callback) {
        // The application context is stored so that the helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
        authCallback = callback;
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isFingerprintAvailable() {
        // All five conditions must hold: the service exists, the hardware is present, the
        // USE_FINGERPRINT permission is granted, at least one finger is enrolled, and a secure
        // lock screen is set.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED
                && fingerprintManager.hasEnrolledFingerprints() && keyguardManager.isKeyguardSecure();
    }

    public void startAuthentication() {
        // Each call creates a fresh signal, so isListening reflects only the latest request.
        cancellationSignal = new CancellationSignal();
        if (!isFingerprintAvailable()) {
            // Nothing listens without a sensor and an enrolled finger.
            cancellationSignal = null;
            return;
        }
        // A null keyStore marks the first run. Key generation and cipher setup happen only then,
        // and every later call skips straight to authenticate.
        if (keyStore == null) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (Exception e) {
                e.printStackTrace();
            }

            final String KEY_STORE_ALIAS = "com.garrevia.unnative.utils.FingerprintHelper.KEY_STORE_ALIAS";
            KeyGenerator keyGenerator;
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new RuntimeException("Failed to get KeyGenerator instance", e);
            }

            try {
                // AndroidKeyStore must be loaded, with a null parameter, before keys can be
                // created or read.
                keyStore.load(null);
                // Because user authentication is required, the key can only be used for encryption
                // after the user authenticates.
                KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(KEY_STORE_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build();
                keyGenerator.init(keySpec);
                // Creates the key under the fixed alias each time this setup runs, that is, once
                // per helper instance.
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
                throw new RuntimeException(exc);
            }

            //Init cipher
            try {
                cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get Cipher", e);
            }

            boolean cipherInit;
            try {
                // The store is loaded again before the freshly generated key is read back by
                // alias.
                keyStore.load(null);
                SecretKey key = (SecretKey) keyStore.getKey(KEY_STORE_ALIAS,
                        null);
                // Initialising for encryption is where an invalidated key shows up, for example
                // after fingerprints are added or the lock screen is removed.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                cipherInit = true;
            } catch (KeyPermanentlyInvalidatedException e) {
                // An invalidated key is not fatal; cryptoObject stays null and authentication
                // proceeds without it.
                cipherInit = false;
            } catch (KeyStoreException | CertificateException
                    | UnrecoverableKeyException | IOException
                    | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new RuntimeException("Failed to init Cipher", e);
            }

            if (cipherInit) {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);
            }
        }
        // Flags must be 0. A null handler makes the system deliver callbacks on the main looper,
        // through the wrapper rather than directly to authCallback.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, wrapperCallback, null);
    }

    public boolean isListening() {
        // False before any start, after success or error, and after the signal is cancelled
        // elsewhere.
        return cancellationSignal != null && !cancellationSignal.isCanceled();
    }
}
