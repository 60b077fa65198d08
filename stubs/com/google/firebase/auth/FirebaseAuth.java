// Stand-in for Firebase Auth (sign-in service): phone-code and e-mail/password accounts kept in memory for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Accounts live only in this process's memory, not on a server as in Firebase Auth, and every
 * returned task is already complete.
 */
public class FirebaseAuth {
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseAuth instance;

    private final Random random = new Random();
    private final Map<String, FirebaseUser> usersByPhone = new HashMap<>();
    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Succeeds only with the code sent for the credential's verification id: signs in the
     * phone's account, made on its first sign-in.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any credential other than a PhoneAuthCredential throws ClassCastException here, whereas
        // Firebase accepts other providers' credentials.
        String phone = PhoneAuthProvider.verifiedPhone((PhoneAuthCredential) credential);
        if (phone == null)
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        FirebaseUser user = usersByPhone.get(phone);
        if (user == null) {
            user = new FirebaseUser(newUid(), phone);
            usersByPhone.put(phone, user);
        }
        return signIn(user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // A taken address gives a plain FirebaseAuthException here, where Firebase gives
        // FirebaseAuthUserCollisionException; passwords shorter than six characters are not
        // refused as in Firebase.
        if (usersByEmail.containsKey(email))
            return Tasks.forException(new FirebaseAuthException("The email address is already in use by another account."));
        FirebaseUser user = new FirebaseUser(newUid(), null);
        usersByEmail.put(email, user);
        passwords.put(email, password);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Firebase gives FirebaseAuthInvalidUserException for an unknown address, not a plain
        // FirebaseAuthException.
        if (!usersByEmail.containsKey(email))
            return Tasks.forException(new FirebaseAuthException("There is no user with this email address."));
        if (!passwords.get(email).equals(password))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        return signIn(usersByEmail.get(email));
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    private String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++)
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
