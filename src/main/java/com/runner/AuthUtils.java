/*
 * Bridges a web-view front end to Firebase Authentication. `execute` takes an action name and a
 * JSON argument array whose first five entries name the calling form, the success callback with
 * its arguments, and the error callback with its arguments. It keeps these in static fields and
 * then starts the matching sign-in, password reset, email verification or sign-out flow. Each flow
 * finishes asynchronously and reports back in one of two ways: it passes a rule and an argument
 * array to app.aSyncReturn, or it builds a javascript: call that app.executeJsOnWebView runs
 * against the form's window. The class is also an Activity: the Facebook path starts a separate
 * instance of it, and that instance reads the same static callback targets in `onCreate`, so
 * `execute` must have stored them first.
 */
package com.runner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance receives `execute` calls and uses app.contexto as its host activity.
 * `facebookLogin` starts another instance as a real activity, and that instance finishes itself
 * once the Facebook login callback fires.
 */
public class AuthUtils extends Activity{

    /**
     * Static so the static `firebaseAuthWithGoogle`, which has no instance, can reach the same
     * FirebaseAuth. Each flow either assigns it from FirebaseAuth.getInstance() or, for
     * isUserLoggedIn and googleLogin, only when it is still null.
     */
    private static FirebaseAuth mAuth;

    //Facebook
    private CallbackManager callbackManager;
    /**
     * Target form for callbacks. Like the rule and parameter fields below, it is written by each
     * `execute` call and read later by asynchronous listeners and by the Facebook activity
     * instance. A later `execute` call therefore changes where any still-pending flow reports.
     */
    private static String formCaller;
    /**
     * Name of the JavaScript function called on success. It is concatenated directly after
     * getWindow("form"). to form the call.
     */
    private static String successRule;
    /**
     * Text of the success argument array, for example ["a",1]. Callers strip the first and last
     * character with substring(1, length - 1) to get the bare argument list "a",1. An empty array
     * [] yields an empty list.
     */
    private static String successParams;
    private static String errorRule;
    /**
     * Text of the error argument array, bracket-stripped the same way before it is spliced into
     * the JavaScript call.
     */
    private static String errorParams;
    /**
     * The array object taken from params.get(2) itself, not a rebuilt copy. Flows write their
     * result into index 0 with put(0, ...), which overwrites the first element or appends when the
     * array is empty.
     */
    private static JSONArray paramsSucess;
    /**
     * Error counterpart of paramsSucess, taken from params.get(4). Flows put a message, status
     * object or exception at index 0.
     */
    private static JSONArray paramsError;

    //SMS Verification;
    private static PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Code-entry dialog created by promptSMSCode. The verification callbacks dismiss it when
     * verification ends without the user typing a code.
     */
    private MaterialDialog showConfirm;
    /**
     * Set by onCodeSent. verifyPhoneNumber treats the empty string as "no code has been sent" and
     * reports the error rule instead of building a credential.
     */
    private static String verificationId = "";
    /**
     * Number passed to PhoneAuthProvider. A number the provider rejects for format reaches the
     * "E.164" branch of onVerificationFailed.
     */
    private static String telephoneNumber;

    //Twitter
    private OAuthProvider.Builder provider = OAuthProvider.newBuilder("twitter.com");

    //Google
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Built by the googleLogin case. It requests an ID token because firebaseAuthWithGoogle needs
     * acct.getIdToken() to make the Firebase credential.
     */
    public GoogleSignInOptions gso;
    /**
     * Request code for the Google sign-in activity. Its result returns to the activity behind
     * app.contexto, not to this class's onActivityResult.
     */
    public static final int SIGN_IN_GOOGLE = 9001;

    /**
     * Intent from the Google client, started with startActivityForResult under SIGN_IN_GOOGLE.
     */
    public static Intent signInIntent;


    /**
     * Dispatches one action. Only isUserLoggedIn produces a value ("true" or "false" as strings).
     * Every other branch returns null and delivers its outcome later through callbacks. Apart from
     * isUserLoggedIn and onLogout, each branch reads params indexes 0 to 4, so a shorter array
     * makes params.get throw JSONException before any flow starts.
     */
    public String execute(String acao, JSONArray params) throws JSONException {
        switch (acao) {
            case "isUserLoggedIn":
                // isUserLoggedIn can run before any flow has set mAuth, so it initialises it here.
                if (mAuth == null) {
                    mAuth = FirebaseAuth.getInstance();
                }

                // A non-null current user means a session exists; no network call is made.
                if (mAuth.getCurrentUser() != null) {
                    return "true";
                } else {
                    return "false";
                }
            case "googleLogin":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                // The casts require indexes 2 and 4 to be JSON arrays. The string copies above
                // keep the same content for the bracket-stripping paths.
                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);

                // The client ID is looked up by resource name at run time through app.getResource.
                // The client is created here, inside execute, because googleLogin on the next line
                // needs it.
                gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(app.contexto.getString(app.getResource("string", "default_web_client_id"))).requestEmail().build();
                mGoogleSignInClient = GoogleSignIn.getClient(((Activity) app.contexto), gso);
                googleLogin();
                break;
            case "twitterLogin":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                // Same as the Google case. The stored arrays receive the user status or the
                // failure message when the provider flow finishes.
                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);
                twitterLogin();
                break;
            case "facebookLogin":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                // Index 5 holds the permission list. For the JSON array ["email","user_friends"],
                // toString gives ["email","user_friends"], and removing quotes gives
                // [email,user_friends].
                String permissions = params.get(5).toString().replace("\"", "");
                // A JSON null prints as "null" and becomes the empty string. Otherwise the outer
                // brackets are cut, so [email,user_friends] becomes email,user_friends.
                String params_permissions = (permissions.equals("null") ? "" : permissions.substring(1, permissions.length() - 1));

                // When no permissions are given, the static list keeps its current value, which
                // starts as public_profile and email. Otherwise the comma split gives [email,
                // user_friends]. Only the whole string is trimmed, not each item.
                if (!params_permissions.isEmpty()) {
                    paramsFacebookAuthorization = Arrays.asList(params_permissions.trim().split(","));
                }

                // Unlike the other login cases, this one does not assign paramsSucess or
                // paramsError. The Facebook path reports through successParams and errorParams
                // text instead.
                facebookLogin();
                break;
            case "authSMS":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);

                // The phone number must be stored before startSmsValidate, which reads it from the
                // static field.
                telephoneNumber = params.get(5).toString();
                startSmsValidate();
                break;
            case "emailLogin":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                // Email and password come from indexes 5 and 6. startEmailValidate may also use
                // them to create an account.
                String email = params.get(5).toString();
                String password = params.get(6).toString();

                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);

                startEmailValidate(email, password);
                break;
            case "passwordReset":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                // Address that receives the reset link.
                String emailSend = params.get(5).toString();

                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);

                sendPasswordReset(emailSend);
                break;
            case "emailVerification":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);

                // Acts on whichever user is currently signed in, so it needs no extra argument.
                sendEmailVerification();
                break;
            case "onLogout":
                // Sign-out needs no arguments and reports nothing back, so params is not read.
                userLogout();
                break;
            case "tokenLogin":
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();

                // Custom token at index 5, passed to Firebase's custom-token sign-in.
                String token = params.get(5).toString();

                paramsSucess = (JSONArray) params.get(2);
                paramsError = (JSONArray) params.get(4);

                tokenLogin(token);
                break;
            default:
                // Unknown actions only replace the stored callback targets and start nothing.
                formCaller = params.get(0).toString();
                successRule = params.get(1).toString();
                successParams = params.get(2).toString();
                errorRule = params.get(3).toString();
                errorParams = params.get(4).toString();
                break;
        }

        return null;
    }

    @Override
    public void onCreate(Bundle instance) {
        // Facebook's result reaches this activity only because login is started with `this` below,
        // and onActivityResult forwards it to the callback manager created here.
        super.onCreate(instance);

        // Must exist before registerCallback and before onActivityResult runs, because
        // onActivityResult forwards to it without a null check.
        callbackManager = CallbackManager.Factory.create();

        // Each outcome calls finish(), so this helper activity closes after one login attempt.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                onSuccessFacebook(loginResult);
                finish();
            }

            @Override
            public void onCancel() {
                // Cancellation calls the error rule with the bracket-stripped errorParams. For []
                // the call is errorRule() with no arguments.
                app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + errorRule + "(" + (errorParams.substring(1, errorParams.length() - 1)) + ")");
                finish();
            }

            @Override
            public void onError(FacebookException error) {
                app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + errorRule + "(" + (errorParams.substring(1, errorParams.length() - 1)) + ")");
                // On an authorization failure with a token still present, the SDK session is
                // logged out so the next attempt starts fresh. Other errors leave the token
                // untouched.
                if (error instanceof FacebookAuthorizationException) if (AccessToken.getCurrentAccessToken() != null)
                    LoginManager.getInstance().logOut();
                finish();
            }
        });
        // Runs after the callback is registered, so the result is never delivered to an
        // unregistered manager. It uses whatever permission list execute last stored.
        LoginManager.getInstance().logInWithReadPermissions(this, paramsFacebookAuthorization);

    }

    /**
     * Only launches the picker. The sign-in itself happens in firebaseAuthWithGoogle, which relies
     * on the mAuth set here.
     */
    private void googleLogin() {
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }

        // Requires mGoogleSignInClient, which only the googleLogin branch of execute creates.
        signInIntent = mGoogleSignInClient.getSignInIntent();

        // Started on the host activity so the result comes back there under SIGN_IN_GOOGLE.
        try {
            ((Activity) app.contexto).startActivityForResult(signInIntent, SIGN_IN_GOOGLE);
        } catch (ActivityNotFoundException e) {
            Log.e("googleLogin", e.getStackTrace().toString());
        }
    }

    /**
     * Signs out any current user first, so the provider flow always ends with the Twitter account
     * as the current user.
     */
    private void twitterLogin() {
        userLogout();
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }

        // Firebase runs the Twitter OAuth flow on the host activity using a provider built from
        // the "twitter.com" builder, then calls exactly one of the two listeners.
        mAuth.startActivityForSignInWithProvider(((Activity) app.contexto), provider.build())
                .addOnSuccessListener(
                        new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                Log.d("AuthUtils", "signInWithTwitter:success");
                                // Read from mAuth rather than from authResult. The sign-in has
                                // just completed, so this is the Twitter user.
                                FirebaseUser user = mAuth.getCurrentUser();
                                try {
                                    // Fixed keys Email, DisplayName, PhoneNumber, PhotoUrl and
                                    // Uid. Null fields such as a missing phone number are left out
                                    // by JSONObject.put.
                                    JSONObject status = new JSONObject("{}");
                                    status.put("Email", user.getEmail());
                                    status.put("DisplayName", user.getDisplayName());
                                    status.put("PhoneNumber", user.getPhoneNumber());
                                    status.put("PhotoUrl", user.getPhotoUrl());
                                    status.put("Uid", user.getUid());

                                    // The status object replaces index 0 of the caller's success
                                    // array. For ["x","y"] the result passed on is [status,"y"].
                                    paramsSucess.put(0, status);

                                    // Reports to app.currentForm, not to the stored formCaller as
                                    // the email, SMS and token flows do.
                                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, AuthUtils.successRule, paramsSucess));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                try {
                                    // The exception message becomes the first error argument.
                                    paramsError.put(0, e.getMessage());
                                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, paramsError));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
    }

    /**
     * Exchanges a Google account for a Firebase session. mAuth must already be set, which
     * googleLogin does before launching the picker. A null account is reported as a cancelled
     * operation.
     */
    public static void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        if (acct != null) {
            // Only the ID token is used. The access token argument is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
            // Listening on the host activity ties the callback to that activity's lifecycle.
            mAuth.signInWithCredential(credential)
                    .addOnCompleteListener(((Activity) app.contexto), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d("AuthUtils", "signInWithCredential:success");
                                // Builds the same status object as the Twitter path, with the same
                                // five keys.
                                FirebaseUser user = mAuth.getCurrentUser();
                                try {
                                    JSONObject status = new JSONObject("{}");
                                    status.put("Email", user.getEmail());
                                    status.put("DisplayName", user.getDisplayName());
                                    status.put("PhoneNumber", user.getPhoneNumber());
                                    status.put("PhotoUrl", user.getPhotoUrl());
                                    status.put("Uid", user.getUid());

                                    paramsSucess.put(0, status);

                                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, AuthUtils.successRule, paramsSucess));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // If sign in fails, return the error to the caller.
                                try {
                                    Log.w("AuthUtils", "signInWithCredential:failure", task.getException());
                                    // The exception object itself is stored, not its message.
                                    // JSONArray keeps it as an element and the receiver gets
                                    // whatever form app.getJSONTargetReturn produces from it.
                                    paramsError.put(0, task.getException());
                                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, paramsError));
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            try {
                // A null account reaches this branch. The fixed message goes into index 0 of the
                // error array.
                paramsError.put(0, "Operação cancelada");
                app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, errorRule, paramsError));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the Facebook manager. The manager reacts only to its own
        // request codes, so the order relative to super does not matter here.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    //Facebook
    private static Collection<String> paramsFacebookAuthorization = Arrays.asList("public_profile", "email");
    private boolean returnToken = true;
    ProfileTracker mProfileTracker = null;

    /**
     * Called from the Facebook success callback just before finish(). The Graph request keeps
     * running after the activity closes and reports from its own callback.
     */
    private void onSuccessFacebook(LoginResult loginResult) {
        // The token from this login result, not the cached global one, authorises the /me request.
        AccessToken accessToken = loginResult.getAccessToken();

        Profile profile = Profile.getCurrentProfile();

        if (profile != null) {
            profile.getProfilePictureUri(200, 200);
        }

        // The raw response text is passed to JavaScript unparsed, as the first argument of the
        // success rule.
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject object, GraphResponse response) {
                        // Escaped so the JSON can be embedded in a javascript: URL as an
                        // expression. A null raw response becomes the literal null.
                        String jsonSend = toScriptLiteral(response.getRawResponse());

                        try {
                            // Bracket-stripped success arguments. For ["a"] this gives "a", and
                            // the call becomes successRule(json, "a").
                            String strParams = successParams.substring(1, successParams.length() - 1);

                            // With an empty list, no trailing comma is added, so [] yields
                            // successRule(json).
                            if (strParams.isEmpty()) {
                                app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + successRule + "(" + jsonSend + ")");
                            } else {
                                app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + successRule + "(" + jsonSend + ", " + strParams + ")");
                            }
                        } catch (Exception ex) {
                            Log.e("FacebookUtils", "Erro ao tentar conectar");
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Asks the Graph API for exactly these five fields. Fields the user did not grant are not
        // returned.
        parameters.putString("fields", "id,name,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();


    }  //onSuccessFacebook

    private static String toScriptLiteral(String json) {
        if (json == null) {
            return "null";
        }
        return json.replace("%", "\\u0025")
                .replace(String.valueOf((char) 0x2028), "\\u2028")
                .replace(String.valueOf((char) 0x2029), "\\u2029");
    }

    private void facebookLogin() {
        // Starts this class as its own activity so it can own the Facebook callback manager and
        // receive onActivityResult.
        Intent intent = new Intent(app.contexto, AuthUtils.class);
        // CLEAR_TOP ends any activities above an existing instance of this activity in the task,
        // rather than stacking another above them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            app.contexto.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("FacebookUtils", e.getStackTrace().toString());
        }
    }

    /**
     * The dialog's input callback runs only when the user confirms. The typed text, which may be
     * empty, goes to verifyPhoneNumber.
     */
    public void promptSMSCode() {
        showConfirm = new MaterialDialog.Builder(app.contexto)
                .title("Código de Confirmação")
                .content("Código recebido via SMS")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .input("Ex: 012345", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        verifyPhoneNumber(input.toString());
                    }
                }).theme(Theme.LIGHT)
                .show();
    }

    /**
     * Signing out here means a stale session cannot answer for the new phone sign-in.
     */
    private void initFirebase() {
        mAuth = FirebaseAuth.getInstance();
        mAuth.signOut();
    }

    /**
     * Requires mCallbacks to be assigned first. The 60-second value is the auto-retrieval timeout,
     * and the host activity scopes the callbacks.
     */
    public void phoneNumberVerification() {
        PhoneAuthProvider.getInstance(mAuth).verifyPhoneNumber(
                telephoneNumber, 60, TimeUnit.SECONDS, ((Activity) app.contexto),
                mCallbacks);
    }

    /**
     * Needs both a verification ID from onCodeSent and a non-empty code. If the user confirms
     * before the SMS is sent, or leaves the field blank, the error rule runs at once.
     */
    private void verifyPhoneNumber(String code) {
        if (!verificationId.equals("") && !code.equals("")) {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithPhoneAuthCredential(credential);
        } else {
            app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + errorRule + "(" + (errorParams.substring(1, errorParams.length() - 1)) + ")");
        }
    }

    public void startSmsValidate() {
        initFirebase();
        // Assigned before phoneNumberVerification runs, because that call passes this static field
        // to the provider.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d("AuthUtils", "onVerificationCompleted:" + credential);
                // Verified without a typed code: the prompt closes and the credential signs in.
                showConfirm.dismiss();
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.e("AuthUtils", "Erro ao validar: " + e);
                // A provider message containing E.164 means the number format was rejected. The
                // error rule receives the unchanged error array.
                if (e.toString().contains("E.164")) {
                    showConfirm.dismiss();

                    try {
                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else if (e instanceof FirebaseAuthInvalidCredentialsException || e instanceof FirebaseAuthException) {
                    showConfirm.dismiss();
                    app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\").alert('Você deve definir uma impressão digital do certificado SHA no seu console do Firebase.')");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    showConfirm.dismiss();
                    app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\").alert('Esse recurso foi bloqueado por ter recebido muitas solicitações consecutivas do mesmo dispositivo. Tente novamente mais tarde para resolver.')");
                } else {
                    // Other failures call the error rule but leave the code prompt open.
                    try {
                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onCodeSent(String verificationID, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                Log.d("AuthUtils", "Verification ID received");
                // Stored statically for verifyPhoneNumber, which runs later from the dialog
                // callback.
                verificationId = verificationID;
            }
        };

        // The SMS request is sent before the prompt opens. Both are asynchronous, so onCodeSent
        // may arrive while the dialog is showing.
        phoneNumberVerification();
        promptSMSCode();
    }

    /**
     * Used both for automatically completed credentials and for codes the user typed. The outcome
     * is reported by splicing the stored parameter text into a JavaScript call, not through
     * app.aSyncReturn.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(((Activity) app.contexto), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("AuthUtils", "signInWithCredential:success");

                            app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + successRule + "(" + (successParams.substring(1, successParams.length() - 1)) + ")");
                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w("AuthUtils", "signInWithCredential:failure", task.getException());
                            app.executeJsOnWebView("javascript:getWindow(\"" + formCaller + "\")." + errorRule + "(" + (errorParams.substring(1, errorParams.length() - 1)) + ")");
                        }
                    }
                });
    }

    /**
     * Tries sign-in first. If Firebase reports no such user, it creates the account with the same
     * email and password. Each outcome is reported with a status object of status, UID and
     * mensagem in index 0 of the stored array.
     */
    private void startEmailValidate(final String email, final String password) {
        mAuth = FirebaseAuth.getInstance();

        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(((Activity) app.contexto), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            mAuth = FirebaseAuth.getInstance();

                            // The null check skips reporting altogether if no current user is
                            // available, so neither callback runs in that case.
                            FirebaseUser currentUser = mAuth.getCurrentUser();
                            if (currentUser != null) {
                                JSONObject status = new JSONObject();
                                try {
                                    status.put("status", "OK");
                                    status.put("UID", currentUser.getUid());
                                    status.put("mensagem", "Logado!");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.d("AuthUtils", "startEmailValidate:success");
                                try {
                                    paramsSucess.put(0, status);
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                            String errorCode =
                                    ((FirebaseAuthInvalidUserException) task.getException()).getErrorCode();

                            if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                                // Registration signs the new user in. The inner listener's task
                                // parameter shadows the outer one.
                                mAuth.createUserWithEmailAndPassword(email, password)
                                        .addOnCompleteListener(((Activity) app.contexto), new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    // Sign in success, update UI with the signed-in user's information
                                                    mAuth = FirebaseAuth.getInstance();

                                                    FirebaseUser currentUser = mAuth.getCurrentUser();
                                                    if (currentUser != null) {
                                                        JSONObject status = new JSONObject();
                                                        try {
                                                            status.put("status", "OK");
                                                            status.put("UID", currentUser.getUid());
                                                            // Marks the result as a new registration, so the
                                                            // caller can tell it apart from an ordinary sign-in,
                                                            // which omits this key.
                                                            status.put("primeiroCadastro", true);
                                                            status.put("mensagem", "startEmailValidate:success");
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        Log.d("AuthUtils", "startEmailValidate:success");

                                                        try {
                                                            paramsSucess.put(0, status);
                                                            app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } else {
                                                    JSONObject status = new JSONObject();
                                                    try {
                                                        status.put("status", "ERROR");
                                                        status.put("UID", "");
                                                        // Firebase's localized message is passed through
                                                        // unchanged as mensagem.
                                                        status.put("mensagem", task.getException().getLocalizedMessage());

                                                        Log.w("AuthUtils", task.getException().getLocalizedMessage(), task.getException());

                                                        paramsError.put(0, status);
                                                        app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                JSONObject status = new JSONObject();
                                try {
                                    status.put("status", "ERROR");
                                    status.put("UID", "");
                                    status.put("mensagem", task.getException().getLocalizedMessage());

                                    Log.w("AuthUtils", task.getException().getLocalizedMessage(), task.getException());

                                    paramsError.put(0, status);
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                            JSONObject status = new JSONObject();
                            try {
                                status.put("status", "ERROR");
                                status.put("UID", "");
                                status.put("mensagem", "Este email já cadastrado.");

                                Log.w("AuthUtils", "Este email já cadastrado.", task.getException());

                                paramsError.put(0, status);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            JSONObject status = new JSONObject();
                            try {
                                status.put("status", "ERROR");
                                status.put("UID", "");
                                status.put("mensagem", "E-mail e/ou senha inválidos.");

                                Log.w("AuthUtils", "E-mail e/ou senha inválidos.", task.getException());

                                paramsError.put(0, status);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other failure, including non-Firebase exceptions, gets a fixed
                            // message about Google Play Services.
                            JSONObject status = new JSONObject();
                            try {
                                status.put("status", "ERROR");
                                status.put("UID", "");
                                status.put("mensagem", "Recurso indisponível no momento. Verifique se o Google Play Services está instalado e atualizado.");

                                Log.w("AuthUtils", "Funcionalidade indisponível. Verifique se o Google Play Services está instalado e atualizado.", task.getException());

                                paramsError.put(0, status);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Sends the reset email through Firebase. A fixed confirmation or Firebase's localized error
     * goes in a status object at index 0.
     */
    private void sendPasswordReset(final String email) {
        mAuth = FirebaseAuth.getInstance();

        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(((Activity) app.contexto), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Log.d("AuthUtils", "sendPasswordReset:success");
                            JSONObject returns = new JSONObject();
                            try {
                                returns.put("status", "OK");
                                returns.put("mensagem", "Um link foi enviado ao seu email para redefinir a sua senha.");

                                paramsSucess.put(0, returns);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            JSONObject returns = new JSONObject();
                            try {
                                returns.put("status", "ERROR");
                                returns.put("mensagem", task.getException().getLocalizedMessage());

                                Log.w("AuthUtils", task.getException().getLocalizedMessage(), task.getException());

                                paramsError.put(0, returns);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private void sendEmailVerification() {
        mAuth = FirebaseAuth.getInstance();

        // Reads the current session. A null user is reported as an error without any network call.
        FirebaseUser user = mAuth.getCurrentUser();
        if (user == null) {
            try {
                paramsError.put(0, "Usuário não conectado ou não encontrado. Verifique e tente novamente.");
                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (user != null && !user.isEmailVerified()) {
            user.sendEmailVerification()
                    .addOnCompleteListener(((Activity) app.contexto), new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d("AuthUtils", "sendEmailVerification:success");
                                try {
                                    // The user's email is appended to the confirmation text, which
                                    // is a plain string rather than a status object.
                                    paramsSucess.put(0, "Um link para verificar o seu email foi enviado para " + user.getEmail());
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    paramsError.put(0, task.getException().getMessage());
                                    app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        } else {
            try {
                paramsError.put(0, "Este usuário já possui o email verificado.");
                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports nothing to JavaScript. It is called directly by onLogout and before each Twitter
     * login.
     */
    private void userLogout() {
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();

        if (user != null) {
            mAuth.signOut();
        }

    }

    /**
     * Signs in with a server-issued custom token. On success the value true goes into index 0; on
     * failure the exception object itself goes there.
     */
    private void tokenLogin(String token){
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithCustomToken(token)
                .addOnCompleteListener(((Activity)app.contexto), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // No user details are returned. Callers who need the user have to query
                        // separately, for example via isUserLoggedIn.
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            try {
                                paramsSucess.put(0, true);
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, successRule, paramsSucess));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // If sign in fails, return the error to the caller.
                            try {
                                paramsError.put(0, task.getException());
                                app.aSyncReturn(app.getJSONTargetReturn(formCaller, errorRule, paramsError));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });

    }


}
