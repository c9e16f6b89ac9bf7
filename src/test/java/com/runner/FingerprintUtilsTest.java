/*
 * Checks that a fingerprint request from the page opens the FingerprintUtils activity, and that
 * each outcome of the reader reaches the success or the error rule. authenticate runs execute,
 * checks that the next started activity is FingerprintUtils and builds it from that same intent,
 * so the screen sees the page's rules. Start then plays the reader's state and each finger.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class FingerprintUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000031}";

    /** The page asks for a finger; Android opens the FingerprintUtils activity it starts. */
    private FingerprintUtils authenticate() throws Exception {
        exec("FingerprintUtils", "execute", "[\"" + FORM + "\", \"entrou\", [\"\"], \"recusou\", [\"\"]]");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FingerprintUtils.class.getName(), started.getComponent().getClassName());
        // Building from the started intent hands the screen the rules the page sent.
        FingerprintUtils screen = Robolectric.buildActivity(FingerprintUtils.class, started).setup().get();
        idle();
        return screen;
    }

    private String rule(String name, String message) {
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"" + name + "\",\"funArgs\":[\"" + message + "\"]})";
    }

    @Test
    public void eachOutcomeOfTheFingerReachesItsRule() throws Exception {
        Start.fingerprintReader(activity).setIsHardwareDetected(true);
        Start.fingerprintReader(activity).setDefaultFingerprints(1);
        FingerprintUtils screen = authenticate();
        // A rejected finger reports to the error rule but leaves the screen open for another try.
        Start.finger(activity, "reject");
        assertFalse(screen.isFinishing());
        Start.finger(activity, "accept");
        assertTrue(screen.isFinishing());
        // Both reports arrive in order: the reject first, then the accept.
        assertEquals(List.of(rule("recusou", "Erro na autenticação."), rule("entrou", "Autenticado com sucesso!!")), loaded());

        screen = authenticate();
        // A lockout reports to the error rule and closes the screen.
        Start.finger(activity, "lockout");
        assertTrue(screen.isFinishing());
        // The doubled backslash puts a literal \n into the javascript text.
        assertEquals(List.of(rule("recusou", "Authentication error \\nMuitas tentativas. Tente novamente mais tarde.")), loaded());
    }

    @Test
    public void withoutAReaderOrAnEnrolledFingerTheErrorRuleIsTold() throws Exception {
        // With no reader set up, the error rule gets the unavailable-reader message.
        authenticate();
        assertEquals(List.of(rule("recusou", "Authentication error \\nLeitor biométrico indisponível.")), loaded());
        Start.fingerprintReader(activity).setIsHardwareDetected(true);
        // A reader with no enrolled finger gives a different message.
        authenticate();
        assertEquals(List.of(rule("recusou", "Authentication error \\nNenhuma digital cadastrada.")), loaded());
    }
}
