/*
 * Tests the HTTP service against a local EchoServer started on a free port for each test. As the
 * asserts show, the server's answer holds the text from the "say" query parameter, then the verb
 * and path, the headers and the body. The "type" parameter sets its content type, and "status"
 * sets its status code. Calls go through network() to the bridge. Synchronous actions return their
 * answer as a string. Asynchronous ones and connectivity rules answer by loading execFuncOnTarget
 * URLs, read with awaitLoaded or loaded.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class NetworkUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000007}";
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the URL is built from the port actually
        // bound.
        server = EchoServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once after each test so no server outlives its test.
        server.stop(0);
    }

    private String network(String action, String args) throws Exception {
        return exec("NetworkUtils", action, args);
    }

    private File file(String text) throws Exception {
        // The file always has the same name, so the multipart filename checked below is
        // "envio.txt", and each call replaces its content.
        File file = new File(activity.getFilesDir(), "envio.txt");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void postDataSendsVerbHeadersAndBodyAndDecodesTextByItsCharset() throws Exception {
        // "a" and 600 "ç" fill more than one read, so a character's two bytes straddle two reads.
        String get = network("postData", "[\"" + url + "/a?type=text/plain;charset=utf-8&say=a" + "%C3%A7".repeat(600) + "%C3%A7%C3%A3o%20\", \"GET\", {\"X-Token\": \"t1\"}, null]");
        assertTrue(get, get.startsWith("a" + "ç".repeat(601) + "ão GET /a\n"));
        // The echoed header name keeps only its first letter capital, so the check uses "X-token".
        assertTrue(get, get.contains("X-token: t1\n"));
        // Without a charset the answer is read as ISO-8859-1, as the server wrote it.
        String latin = network("postData", "[\"" + url + "/a?type=text/plain&say=%C3%A7\", \"GET\", null, null]");
        assertTrue(latin, latin.startsWith("çGET"));
        // Another verb goes as a POST carrying the raw body.
        String put = network("postData", "[\"" + url + "/b\", \"PUT\", null, \"corpo\"]");
        // PUT reaches the server as POST, and the raw body ends the echo after the blank line.
        assertTrue(put, put.startsWith("POST /b\n") && put.endsWith("\ncorpo"));
        // A null body sends the POST without one.
        assertTrue(network("postData", "[\"" + url + "/b\", \"POST\", null, null]").startsWith("POST /b\n"));
    }

    @Test
    public void answersThatAreNotTextComeAsByteArrays() throws Exception {
        // A non-text content type makes the answer a JSON array of byte values instead of a
        // string.
        assertEquals("[71,69,84,32,47,99,10,10]", network("postData", "[\"" + url + "/c?type=image/png\", \"GET\", null, null]"));
    }

    @Test
    public void sendPostGoesAsAFormAndKeepsTheCookieWhileFilesGoAsMultipart() throws Exception {
        // The cookie is static, so it is cleared for the check below to see only this request's
        // cookie.
        NetworkUtils.cookie = null;
        // The client reference is kept so the identity check after the form post can compare it.
        org.apache.http.client.HttpClient shared = NetworkUtils.client;
        // Arguments for SENDPOST: URL, verb, headers, form fields and files, with files null here.
        String form = network("postData", "[\"" + url + "/d?type=text/plain;charset=utf-8&say=a" + "%C3%A7".repeat(600) + "\", \"SENDPOST\", null, {\"nome\": \"Ana\"}, null]");
        assertTrue(form, form.startsWith("a" + "ç".repeat(600) + "POST /d\n") && form.contains("application/x-www-form-urlencoded\n\nnome=Ana"));
        // The cookie set by the server's answer is kept in the static field.
        assertEquals("sessao=1", NetworkUtils.cookie);
        // The form post leaves the shared thread-safe client to the uploads.
        assertTrue(shared == NetworkUtils.client);

        String multipart = network("postData", "[\"" + url + "/e\", \"SENDPOST\", null, {\"nome\": \"Ana\"}, {\"arq\": \"file://" + file("conteúdo").getPath() + "\"}]");
        assertTrue(multipart, multipart.contains("name=\"nome\"\r\n\r\nAna\r\n"));
        assertTrue(multipart, multipart.contains("name=\"arq\"; filename=\"envio.txt\""));
        assertTrue(multipart, multipart.contains("conteúdo"));
    }

    @Test
    public void uploadsReachTheServerAndTheAsyncAnswerReachesTheSuccessRuleOnTheForm() throws Exception {
        String path = "file://" + file("imagem").getPath();
        // Arguments: URL, fields, files, the form, success rule with its args, failure rule with
        // its args.
        network("postFileAsync", "[\"" + url + "/f\", {\"campo\": \"1\"}, {\"arq\": \"" + path + "\"}, \"" + FORM + "\", \"enviou\", [\"x\"], \"falhou\", []]");
        String js = awaitLoaded().get(0);
        // The echo is passed as a JSON string, so its slashes come escaped as `\/` and its newline
        // as `\n`.
        assertTrue(js, js.startsWith("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"enviou\",\"funArgs\":[\"POST \\/f\\n"));
        assertTrue(js, js.contains("imagem"));

        // An upload that can't reach the server ends in the failure rule.
        network("postFileAsync", "[\"http://127.0.0.1:" + freePort() + "/f\", {}, {\"arq\": \"" + path + "\"}, \"" + FORM + "\", \"enviou\", [\"x\"], \"falhou\", []]");
        assertEquals(List.of("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\",\"funName\":\"falhou\",\"funArgs\":[\"Connection refused\"]})"), awaitLoaded());

        String inBody = network("sendImageInBody", "[\"" + url + "/g\", \"" + path + "\"]");
        // The file's content is the whole body; the echo ends with it and a carriage return.
        assertTrue(inBody, inBody.startsWith("POST /g") && inBody.endsWith("imagem\r"));
    }

    @Test
    public void soapMessagesCarryTheirActionOrTheBasicCredentials() throws Exception {
        // Arguments: URL, SOAP action, envelope, charset.
        String soap = network("sendSoapMessage", "[\"" + url + "/h\", \"urn:Somar\", \"<env/>\", \"utf-8\"]");
        // The charset joins the text/xml content type, and the action goes in the SOAPAction
        // header.
        assertTrue(soap, soap.contains("Content-type: text/xml;charset=utf-8\n") && soap.contains("Soapaction: urn:Somar\n"));
        assertTrue(soap, soap.endsWith("\n<env/>"));
        String soap2 = network("sendSoapMessage2", "[\"" + url + "/i\", \"<env/>\", \"utf-8\", \"ana\", \"senha\"]");
        // The user and password arguments go in a Basic authorization header. This variant takes
        // no action argument and sends application/soap+xml.
        assertTrue(soap2, soap2.contains("Authorization: Basic YW5hOnNlbmhh\n"));
        assertTrue(soap2, soap2.contains("Content-type: application/soap+xml;charset=utf-8\n"));
    }

    @Test
    public void postDataHttpsAnswersTheWholeBodyOrTheErrorCode() throws Exception {
        assertEquals("POST /j\nContent-type: application/json\n\n{}", network("postDataHttps", "[\"" + url + "/j\", \"{}\", \"application/json\"]"));
        // A non-success status returns a message naming the code instead of the body.
        assertEquals("Failed : HTTP error code : 500", network("postDataHttps", "[\"" + url + "/j?status=500\", \"{}\", \"application/json\"]"));
    }

    @Test
    public void downloadAsksForStorageFirstThenLandsInTheFilesDir() throws Exception {
        // Without storage permission it returns "" and asks for it with request code 101.
        assertEquals("", network("downloadStart", "[\"" + url + "/k.txt\", \"k.txt\"]"));
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Only the read permission is granted, and that is enough for the second call.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        String path = network("downloadStart", "[\"" + url + "/k.txt\", \"k.txt\"]");
        assertEquals(new File(activity.getFilesDir(), "k.txt").getPath(), path);
        // The saved file holds the server's echo of the download request.
        assertEquals("GET /k.txt\n\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void isOnlineReachesTheSuccessRuleWhenTheCheckConnectsAndTheFailureRuleWhenNot() throws Exception {
        // The check address is host:port taken from the settings. The app is relaunched after each
        // change so the new value is in place.
        ConfigAssets.settings.setProperty("ChecagemDeConexao", "127.0.0.1:" + server.getAddress().getPort());
        relaunch();
        network("isOnline", "[\"online\", [1], \"offline\", [2]]");
        // The rule gets its arguments as given.
        assertTrue(awaitLoaded().get(0).contains("\"funName\":\"online\",\"funArgs\":[1]"));

        // A port nothing listens on makes the check fail, so the offline rule runs.
        ConfigAssets.settings.setProperty("ChecagemDeConexao", "127.0.0.1:" + freePort());
        relaunch();
        network("isOnline", "[\"online\", [1], \"offline\", [2]]");
        assertTrue(awaitLoaded().get(0).contains("\"funName\":\"offline\",\"funArgs\":[2]"));
    }

    @Test
    public void connectivityChangesReachTheirRulesAndNetworkStatusNamesTheNetwork() throws Exception {
        // A null argument list reaches the page as [].
        network("setRuleOnConnect", "[\"conectou\", null]");
        network("setRuleOnDisconnect", "[\"caiu\", [\"x\"]]");
        // The launch starts on Wi-Fi, which Start.wifi toggles below.
        assertEquals("WIFI", network("networkstatus", "[]"));

        Start.wifi(false);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // With Wi-Fi off, the status names no known network.
        assertEquals("Unknown connection", network("networkstatus", "[]"));
        Start.wifi(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Both rules run on a fixed target, not on FORM, in the order the changes happened:
        // disconnect first, then connect.
        assertEquals(List.of(
                "javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000001}\",\"funName\":\"caiu\",\"funArgs\":[\"x\"]})",
                "javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000001}\",\"funName\":\"conectou\",\"funArgs\":[]})"),
                loaded());
    }

    @Test
    public void sendEmailOpensTheChooserWithTheMessage() throws Exception {
        // Arguments in order: address, text, subject.
        network("sendEmail", "[\"ana@exemplo.com\", \"Oi\", \"Assunto\"]");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ana@exemplo.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Assunto", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Oi", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
