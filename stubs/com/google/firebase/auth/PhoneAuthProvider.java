// Stand-in for Firebase Auth (sign-in service): phone verification; the SMS with the code is written to the log.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static final Random random = new Random();
    /**
     * verification id -> {phone, code} of every SMS sent in this process.
     */
    private static final Map<String, String[]> sentCodes = new HashMap<>();

    /**
     * Sends the SMS: makes a 6-digit code, logs it with the phone (a tester reads it there) and
     * answers onCodeSent with a new verification id on the main looper.
     */
    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        sentCodes.put(verificationId, new String[]{options.phoneNumber, code});
        Log.i(TAG, "SMS to " + options.phoneNumber + ": verification code " + code);
        new Handler(Looper.getMainLooper()).post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /**
     * The phone the credential's SMS went to, or null when the id or the code is wrong.
     */
    static String verifiedPhone(PhoneAuthCredential credential) {
        String[] sent = sentCodes.get(credential.verificationId);
        if (sent == null || !sent[1].equals(credential.smsCode))
            return null;
        return sent[0];
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
