// Stand-in for Firebase Auth (a sign-in service that can't be had here).
// Not written yet: the sign-in issue gives it its in-memory accounts.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseAuth {
    public static FirebaseAuth getInstance() {
        throw new UnsupportedOperationException("Firebase Auth stand-in: not available");
    }

    public abstract FirebaseUser getCurrentUser();

    public abstract Task<AuthResult> signInWithEmailAndPassword(String email, String password);

    public abstract Task<AuthResult> createUserWithEmailAndPassword(String email, String password);

    public abstract Task<AuthResult> signInWithCredential(AuthCredential credential);

    public abstract Task<AuthResult> signInWithCustomToken(String token);

    public abstract Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider);

    public abstract Task<Void> sendPasswordResetEmail(String email);

    public abstract void signOut();
}
