// Stand-in for Firebase Auth's AuthCredential (a sign-in service that can't be had here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class AuthCredential {
    abstract Task<AuthResult> signIn(FirebaseAuth auth);
}
