/*
 * Checks sign-in through Firebase Auth as the page sees it: email login that creates unknown
 * accounts, password reset, email verification, custom tokens, Google and Twitter sign-in through
 * started activities, Facebook login through a second AuthUtils activity, and SMS codes typed into
 * a dialog. Each call passes a form and a success and an error rule with their args, and results
 * come back as execFuncOnTarget or getWindow(...) URLs read with loaded(). The signed-in user
 * stays across calls within a test, so several checks depend on the order of login, logout and
 * repeated calls.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

public class AuthUtilsTest extends PageTest {
    /**
     * The form on which the email, token, Facebook and SMS rules run.
     */
    private static final String FORM = "{00000000-0000-0000-0000-000000000043}";
    /**
     * Shared leading args: the form, success rule "ok" with [""], error rule "erro" with [""];
     * each call appends its own args after them.
     */
    private static final String RULES = "\"" + FORM + "\", \"ok\", [\"\"], \"erro\", [\"\"]";

    /**
     * Adds the brackets, so callers pass only the body of the args list.
     */
    private String auth(String action, String args) throws Exception {
        return exec("AuthUtils", action, "[" + args + "]");
    }

    /**
     * Builds the exact URL the page receives when a rule runs on form; arg is already JSON text,
     * e.g. rule(FORM, "ok", "true") ends in "funArgs":[true]}).
     */
    private String rule(String form, String name, String arg) {
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + form + "\",\"funName\":\"" + name + "\",\"funArgs\":[" + arg + "]})";
    }

    /**
     * Returns the first URL sent after the login, which is the success or the error rule call.
     */
    private String emailLogin(String email, String password) throws Exception {
        auth("emailLogin", RULES + ", \"" + email + "\", \"" + password + "\"");
        return loaded().get(0);
    }

    @Test
    public void emailLoginCreatesTheAccountThenSignsInAndRefusesAWrongPassword() throws Exception {
        assertEquals("false", auth("isUserLoggedIn", ""));
        String created = emailLogin("ana@exemplo.com", "segredo1");
        // An unknown email is created and signed in, and only this first sign-in carries
        // primeiroCadastro true.
        assertTrue(created, created.contains("\"funName\":\"ok\",\"funArgs\":[{\"status\":\"OK\",\"UID\":\"") && created.contains("\"primeiroCadastro\":true"));
        assertEquals("true", auth("isUserLoggedIn", ""));
        auth("onLogout", "");
        assertEquals("false", auth("isUserLoggedIn", ""));

        // A second login finds the account, so primeiroCadastro is absent and the message is
        // Logado!.
        String again = emailLogin("ana@exemplo.com", "segredo1");
        assertTrue(again, again.contains("\"mensagem\":\"Logado!\"") && !again.contains("primeiroCadastro"));
        // A wrong password gives a fixed message with an empty UID; the JSON writer escapes the
        // slash in e/ou as \/.
        assertEquals(rule(FORM, "erro", "{\"status\":\"ERROR\",\"UID\":\"\",\"mensagem\":\"E-mail e\\/ou senha inválidos.\"}"), emailLogin("ana@exemplo.com", "errada"));
        // A new account whose creation fails reports the service's message.
        assertEquals(rule(FORM, "erro", "{\"status\":\"ERROR\",\"UID\":\"\",\"mensagem\":\"The password must have 6 characters or more.\"}"), emailLogin("bia@exemplo.com", "123"));
    }

    @Test
    public void passwordResetAndEmailVerificationAnswerByTheAccount() throws Exception {
        emailLogin("ana@exemplo.com", "segredo1");
        // passwordReset answers by whether an account exists for the address given.
        auth("passwordReset", RULES + ", \"ana@exemplo.com\"");
        assertTrue(loaded().get(0).contains("\"funName\":\"ok\",\"funArgs\":[{\"status\":\"OK\""));
        auth("passwordReset", RULES + ", \"bia@exemplo.com\"");
        assertTrue(loaded().get(0).contains("\"funName\":\"erro\",\"funArgs\":[{\"status\":\"ERROR\",\"mensagem\":\"There is no account for bia@exemplo.com.\"}"));

        // The user signed in above is not verified yet, so the first call sends the link.
        auth("emailVerification", RULES);
        assertEquals(List.of(rule(FORM, "ok", "\"Um link para verificar o seu email foi enviado para ana@exemplo.com\"")), loaded());
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("FirebaseAuth");
        // The verification code is the last word of the latest FirebaseAuth log line; applying it
        // marks the email verified, so the next call is refused.
        String message = sent.get(sent.size() - 1).msg;
        FirebaseAuth.getInstance().applyActionCode(message.substring(message.lastIndexOf(' ') + 1));
        auth("emailVerification", RULES);
        assertEquals(List.of(rule(FORM, "erro", "\"Este usuário já possui o email verificado.\"")), loaded());
        // After logout there is no user, so the third message applies.
        auth("onLogout", "");
        auth("emailVerification", RULES);
        assertEquals(List.of(rule(FORM, "erro", "\"Usuário não conectado ou não encontrado. Verifique e tente novamente.\"")), loaded());
    }

    @Test
    public void tokenLoginTakesATokenWithAUid() throws Exception {
        // The claims part is URL-safe base64 with no padding or line breaks, as token parts are
        // written; joined with a fixed first part and an empty third part, a token carrying a uid
        // is accepted and the rule gets true.
        String claims = Base64.encodeToString("{\"uid\":\"servidor-42\"}".getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        auth("tokenLogin", RULES + ", \"eyJhbGciOiJub25lIn0." + claims + ".\"");
        assertEquals(List.of(rule(FORM, "ok", "true")), loaded());
        // A string with no token parts is refused, and the exception's class and message reach the
        // error rule as one string.
        auth("tokenLogin", RULES + ", \"qualquer\"");
        assertEquals(List.of(rule(FORM, "erro", "\"com.google.firebase.auth.FirebaseAuthInvalidCredentialsException: The custom token is not valid.\"")), loaded());
    }

    @Test
    public void googleAndTwitterSignInReportTheAccountOrTheCancel() throws Exception {
        // Google and Twitter results target this id rather than the FORM given in RULES.
        String current = "{00000000-0000-0000-0000-000000000001}";
        auth("googleLogin", RULES);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started under request code 9001, and its answer must come back under the
        // same code.
        assertEquals(9001, picker.requestCode);
        // The picker's email and displayName extras become Email and DisplayName, followed by a
        // Uid.
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("email", "ana@gmail.com").putExtra("displayName", "Ana"));
        idle();
        String signedIn = loaded().get(0);
        String ok = "javascript:execFuncOnTarget({\"winTarget\":\"" + current + "\",\"funName\":\"ok\",\"funArgs\":[{\"Email\":";
        assertTrue(signedIn, signedIn.startsWith(ok + "\"ana@gmail.com\",\"DisplayName\":\"Ana\",\"Uid\":\""));
        auth("googleLogin", RULES);
        // A cancelled picker with no intent sends "Operação cancelada" to the error rule.
        shadowOf(activity).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of(rule(current, "erro", "\"Operação cancelada\"")), loaded());

        auth("twitterLogin", RULES);
        // Twitter sign-in opens its login page as a plain activity; finishWebSignIn is then called
        // by reflection to complete the web sign-in with a name and an email.
        assertEquals("https://twitter.com/login", shadowOf(activity).getNextStartedActivity().getDataString());
        ReflectionHelpers.callInstanceMethod(FirebaseAuth.getInstance(), "finishWebSignIn",
                ClassParameter.from(String.class, "Ana"), ClassParameter.from(String.class, "ana@twitter.com"));
        idle();
        assertTrue(loaded().get(0).startsWith(ok + "\"ana@twitter.com\",\"DisplayName\":\"Ana\",\"Uid\":\""));
    }

    /** Android opens the AuthUtils activity that facebookLogin starts; it asks Facebook to log in. */
    private ShadowActivity.IntentForResult facebookLogin(String permissions) throws Exception {
        // permissions is JSON text, either a list of names or null.
        auth("facebookLogin", RULES + ", " + permissions);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        // The started intent is built into a real AuthUtils activity so that its own request to
        // Facebook can be read.
        Activity login = Robolectric.buildActivity(AuthUtils.class, opened).setup().get();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        // Kept so the Facebook answer is delivered to that activity, not to the main one.
        facebookActivity = login;
        return facebook;
    }

    /**
     * Replaced by each facebookLogin call; holds the latest AuthUtils activity.
     */
    private Activity facebookActivity;

    @Test
    public void facebookLoginAsksTheGivenPermissionsAndReportsSuccessCancelAndError() throws Exception {
        ShadowActivity.IntentForResult facebook = facebookLogin("[\"public_profile\", \"user_birthday\"]");
        // The requested permissions travel as the "permissions" string list extra.
        assertEquals(new ArrayList<>(List.of("public_profile", "user_birthday")), facebook.intent.getStringArrayListExtra("permissions"));
        shadowOf(facebookActivity).callOnActivityResult(facebook.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("id", "1001").putExtra("name", "Ana").putExtra("email", "ana@exemplo.com").putExtra("locale", "pt_BR"));
        idle();
        // Facebook answers use getWindow(form).ok(...) instead of execFuncOnTarget; the profile
        // keeps id, name and email, drops locale, and is followed by an empty string.
        assertEquals(List.of("javascript:getWindow(\"" + FORM + "\").ok({\"id\":\"1001\",\"name\":\"Ana\",\"email\":\"ana@exemplo.com\"}, \"\")"), loaded());

        // A cancel and an error extra both end in the same erro call with an empty string, so two
        // equal URLs are expected.
        facebook = facebookLogin("null");
        shadowOf(facebookActivity).callOnActivityResult(facebook.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        facebook = facebookLogin("null");
        shadowOf(facebookActivity).callOnActivityResult(facebook.requestCode, Activity.RESULT_OK, new Intent().putExtra("error", "conta bloqueada"));
        idle();
        String erro = "javascript:getWindow(\"" + FORM + "\").erro(\"\")";
        assertEquals(List.of(erro, erro), loaded());
    }

    /**
     * Types code into the latest dialog's input, presses its positive button, then idles so the
     * check finishes before loaded() is read.
     */
    private void typeCode(String code) {
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.getInputEditText().setText(code);
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    @Test
    public void authSmsSignsInWithTheCodeSentOnlyAndRefusesABadNumber() throws Exception {
        // The code sent is read from the latest PhoneAuthProvider log line, everything after "code
        // ".
        auth("authSMS", RULES + ", \"+5571999990000\"");
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String code = sms.get(sms.size() - 1).msg.replaceAll(".*code ", "");
        // Picks a code sure to differ from the one sent: "000000", or "111111" when "000000" was
        // sent.
        typeCode(code.equals("000000") ? "111111" : "000000");
        assertEquals(List.of("javascript:getWindow(\"" + FORM + "\").erro(\"\")"), loaded());
        // The right code signs the user in, so isUserLoggedIn then answers true.
        typeCode(code);
        assertEquals(List.of("javascript:getWindow(\"" + FORM + "\").ok(\"\")"), loaded());
        assertEquals("true", auth("isUserLoggedIn", ""));

        // A number written as "71 99999-0000" is refused at once, and the error rule gets its own
        // arg, "e4".
        auth("authSMS", "\"" + FORM + "\", \"ok\", [\"\"], \"erro\", [\"e4\"], \"71 99999-0000\"");
        assertEquals(List.of(rule(FORM, "erro", "\"e4\"")), loaded());
    }
}
