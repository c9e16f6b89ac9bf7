// Stand-in for Firebase Auth's PhoneAuthCredential (a sign-in service that can't be had here).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class PhoneAuthCredential extends AuthCredential {
    private final String verificationId;
    private final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }

    @Override
    Task<AuthResult> signIn(FirebaseAuth auth) {
        String[] sent = auth.smsCodes.get(verificationId);
        // A sent code never expires in this stub, unlike Firebase, where an expired verification
        // session fails sign-in.
        if (sent == null || !sent[1].equals(code)) {
            return FirebaseAuth.answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The SMS code is not valid."));
        }
        return auth.signIn(auth.account(sent[0], null, null, sent[0]));
    }
}
