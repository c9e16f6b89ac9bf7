// Stand-in for Firebase Auth (a sign-in service that can't be had here): accounts kept in memory
// in the app's process (empty at each launch). E-mail accounts sign in with their password;
// Google accounts with the id token that the Google Sign-In stand-in issues; custom tokens carry
// a "uid" claim; phone numbers with the code of the SMS, which is logged under "PhoneAuthProvider".
// A provider's sign-in page (startActivityForSignInWithProvider) is answered by finishWebSignIn,
// which the start calls (@webauth). The e-mails it would send are logged under "FirebaseAuth";
// applyActionCode plays the user opening the verification link. Tasks complete on the main thread.
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, FirebaseUser> verificationCodes = new HashMap<>();
    final Map<String, String[]> smsCodes = new HashMap<>();
    private FirebaseUser current;
    private TaskCompletionSource<AuthResult> webSignIn;
    private String webProvider;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    static <T> Task<T> answer(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    /** The account with that key (an e-mail, a uid or a phone number), made on first sign-in. */
    FirebaseUser account(String key, String email, String name, String phone) {
        return accounts.computeIfAbsent(key, k -> new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, name, phone));
    }

    Task<AuthResult> signIn(FirebaseUser user) {
        current = user;
        return answer(() -> user, null);
    }

    public FirebaseUser getCurrentUser() {
        return current;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null || user.password == null) {
            return answer(null, new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no account for " + email + "."));
        } else if (!user.password.equals(password)) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is wrong."));
        }
        return signIn(user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return answer(null, new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", "The e-mail " + email + " already has an account."));
        } else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The e-mail address is badly formatted."));
        } else if (password.length() < 6) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The password must have 6 characters or more."));
        }
        FirebaseUser user = account(email, email, null, null);
        user.password = password;
        return signIn(user);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return credential.signIn(this);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        String uid = GoogleAuthProvider.claims(token).optString("uid");
        if (uid.isEmpty()) {
            return answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CUSTOM_TOKEN", "The custom token is not valid."));
        }
        return signIn(account(uid, null, null, null));
    }

    /** Opens the provider's sign-in page; the task ends when the page answers (finishWebSignIn). */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        webSignIn = new TaskCompletionSource<>();
        webProvider = provider.providerId;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + provider.providerId + "/login")));
        return webSignIn.getTask();
    }

    /** The provider's page: the user signs in as that account, or closes it (a null e-mail). */
    void finishWebSignIn(String name, String email) {
        TaskCompletionSource<AuthResult> pending = webSignIn;
        webSignIn = null;
        if (email == null) {
            pending.setException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED", "The user closed the sign-in page."));
        } else {
            FirebaseUser user = account(webProvider + ":" + email, email, name, null);
            current = user;
            pending.setResult(() -> user);
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return answer(null, new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no account for " + email + "."));
        }
        Log.i("FirebaseAuth", "password reset e-mail to " + email);
        return answer(null, null);
    }

    Task<Void> sendEmailVerification(FirebaseUser user) {
        String code = UUID.randomUUID().toString();
        verificationCodes.put(code, user);
        Log.i("FirebaseAuth", "verification e-mail to " + user.getEmail() + ", code " + code);
        return answer(null, null);
    }

    public Task<Void> applyActionCode(String code) {
        FirebaseUser user = verificationCodes.remove(code);
        if (user == null) {
            return answer(null, new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The code is not valid."));
        }
        user.verified = true;
        return answer(null, null);
    }

    public void signOut() {
        current = null;
    }
}
