/*
 * Exposes networking operations to a script layer through execute, which maps an action name and a
 * JSONArray of arguments onto plain HTTP, form, multipart, SOAP and raw-body requests, file
 * downloads, email intents and connectivity checks. Most actions return their result as a string
 * straight away, while postFileAsync and checkInternetConnection run on new threads and report
 * back by passing app.getJSONTargetReturn results to app.aSyncReturn. Static state is shared by
 * all calls: one HttpClient, the last Set-Cookie value, and the connect and disconnect rule names
 * that NetworkChangeReceiver fires when a broadcast shows connectivity has changed.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {
    /**
     * Used when a response names no charset; extractCharsetFrom, postData and both SOAP methods
     * fall back to it.
     */
    private static final String DEFAULT_CHARSET = "iso-8859-1";
    private static final int NETWORK_BUFFER_SIZE = 1024;
    private static final int FILE_BUFFER_SIZE = 4096;
    /**
     * boundary, twoHyphens and lineEnd build the multipart part headers whose length getFilesSize
     * adds to the file sizes.
     */
    public static String boundary = "-------------------123467**";
    public static String lineEnd = "\r\n";
    public static String twoHyphens = "--";
    /**
     * Built once at class load and shared by postFile, postFileAsyncThread and the SOAP actions,
     * possibly from several threads at once; getNewHttpClient normally backs it with a thread-safe
     * connection manager.
     */
    public static HttpClient client = NetworkUtils.getNewHttpClient();
    /**
     * Holds the value of the last Set-Cookie header seen by postData or either SOAP method; each
     * later one overwrites it, and sendImageInBody sends it back as its Cookie header.
     */
    public static String cookie = null;  

    /**
     * Dispatches on the action name and reads arguments by position from args; an unknown action
     * falls through to the message at the end. Exceptions are rethrown unchanged, so callers see
     * the original failure.
     */
    public String execute(String action, JSONArray args) throws Exception {
    try {
        if (action.equals("postDataHttps")) {
            return postDataHttps(args.getString(0), args.getString(1), args.getString(2));
        } else if (action.equals("sendImageInBody")) {
            return sendImageInBody(args.getString(0), args.getString(1));
        } else if (action.equals("setRuleOnConnect")) {
            // An empty or literal "null" rule name leaves the current rule untouched; a "null"
            // second argument gives the rule an empty parameter array instead of failing on
            // getJSONArray.
            if (!args.getString(0).isEmpty() && !args.getString(0).equals("null")) {
                ruleOnConnect = args.getString(0);
                if (args.getString(1).equals("null")) {
                    ruleOnConnectParams = new JSONArray();
                } else {
                    ruleOnConnectParams = args.getJSONArray(1);
                }
            }
            return "";
        } else if (action.equals("setRuleOnDisconnect")) {
            // Same rules as setRuleOnConnect, applied to the rule fired when connectivity is lost.
            if (!args.getString(0).isEmpty() && !args.getString(0).equals("null")) {
                ruleOnDisconnect = args.getString(0);
                if (args.getString(1).equals("null")) {
                    ruleOnDisconnectParams = new JSONArray();    
                } else {
                    ruleOnDisconnectParams = args.getJSONArray(1);
                }
            }
            return "";       
        } else if (action.equals("sendEmail")) {
            sendEmail(args.getString(0), args.getString(1),args.getString(2));
            return "";
        } else if (action.equals("downloadStart")) {
            return (downloadStart(args.getString(0), args.getString(1)));
        } else if (action.equals("networkstatus")) {
            return networkstatus();
        } else if (action.equals("sendSoapMessage")) {
            String url          = args.getString(0);
            String soapAction   = args.getString(1);
            String envelope     = args.getString(2);
            String charset      = args.getString(3);        
            return sendSoapMessage(client, url, soapAction, envelope, charset);

        } else if (action.equals("sendSoapMessage2")) {
            String url          = args.getString(0);
            String envelope     = args.getString(1);
            String charset      = args.getString(2);
            String login        = args.getString(3);
            String password     = args.getString(4);  
            return sendSoapMessage2(client, url, envelope, charset, login, password);
        } else if (action.equals("isOnline")) {  
            // Arguments are success rule, its params, fail rule, its params; the outcome arrives
            // later from the background check, so an empty string is returned at once.
            checkInternetConnection(args.getString(0),(JSONArray) args.get(1),args.getString(2),(JSONArray) args.get(3));
            return "";
        }else if (action.equals("postFileAsync")) {
            // Argument order: url, form fields, files map, callback id (fuid), success rule,
            // success params, fail rule, fail params.
            JSONArray on_success_params = (JSONArray)args.get(5);
            String on_fail = args.getString(6);
            JSONArray fail_params = (JSONArray) args.get(7);
            String url = args.getString(0);
            JSONObject params = (JSONObject)args.get(1);
            JSONObject files = (JSONObject) args.get(2);
            String fuid = args.getString(3);
            postFileAsync(url, params, files, args.getString(4), on_success_params, on_fail, fail_params, fuid);
            return "";
        }else if (action.equals("postData")) {
            String url = args.get(0).toString();
            String type = args.get(1).toString();
            // Three routes by argument shape: a non-null fifth argument means a multipart upload
            // of files with the fourth as form fields; a SENDPOST with five arguments and a
            // non-empty fourth object becomes a urlencoded form; anything else sends the fourth
            // argument as a raw body with the third as headers.
            if (args.length() > 4 && args.get(4) != JSONObject.NULL) {
                return postFile(url, (JSONObject) args.get(3), (JSONObject) args.get(4));
                } else if (type.equals("SENDPOST") && args.length() > 4 && args.get(3) != JSONObject.NULL
                        && args.get(3).toString().length() > 0) {
                    return postData(url, (JSONObject) args.get(3));
                } else {
                    String request;
                    if (type.equals("SENDPOST")) {
                        request = "POST";
                    } else {
                        // Any method other than GET, such as PUT, still ends up as an HttpPost
                        // below; only the literal "GET" produces a GET.
                        request = type;
                    }
                    String data = (args.get(3) == JSONObject.NULL ? null : args.get(3).toString());
                    
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                
                    HttpRequestBase httpRequest = null;
                
                    if (request.equals("GET")) {
                        httpRequest = new HttpGet(url);
                    } else {
                        httpRequest = new HttpPost(url);
                        // A null body sends the request without one.
                        if (data != null) {
                            StringEntity se = new StringEntity(data);
                            ((HttpPost) httpRequest).setEntity(se);
                        }
                    }
                
                    // Headers are applied only when the third argument is a JSON object; a
                    // JSONObject.NULL or a string there adds none.
                    if (args.get(2) instanceof JSONObject) {
                        JSONObject cabec = (JSONObject) args.get(2);
                        Iterator<String> iter = cabec.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            httpRequest.setHeader(key, cabec.getString(key));
                        }
                    }
                    HttpResponse response = httpClient.execute(httpRequest);
                    byte[] buffer = new byte[NETWORK_BUFFER_SIZE];
                    ByteArrayOutputStream dados = new ByteArrayOutputStream();
                    InputStream stream = response.getEntity().getContent();
                    // The first chunk is read before the Content-Type check so the same buffer
                    // feeds whichever of the two loops runs.
                    int bytesRead = stream.read(buffer, 0, NETWORK_BUFFER_SIZE);
                    Header contenttypeHeader = response.getFirstHeader("Content-Type");
                    String contenttype;
                    if (contenttypeHeader == null) {
                        // A response without Content-Type is handled as text, so
                        // extractCharsetFrom returns the default iso-8859-1 for it.
                        contenttype = "text/plain";
                    } else {
                        contenttype = contenttypeHeader.getValue();
                    }
                    String charset = extractCharsetFrom(contenttype);
                    // Non-text bodies are returned as a JSON array of signed byte values, e.g.
                    // bytes 0x41 and 0xFF become [65,-1], so binary data survives the string
                    // return type.
                    if (!contenttype.toLowerCase().startsWith("text")) {
                        JSONArray byteArray = new JSONArray();
                        while (bytesRead != -1) {
                            for (int i = 0; i < bytesRead; i++)
                                byteArray.put(buffer[i]);
                            bytesRead = stream.read(buffer, 0, NETWORK_BUFFER_SIZE);
                        }
                        // The connection manager of this per-call client is shut down on both
                        // paths once the body has been fully read.
                        httpClient.getConnectionManager().shutdown();
                        return String.valueOf(byteArray);
                    } else {
                        while (bytesRead != -1) {
                            dados.write(buffer, 0, bytesRead);
                            bytesRead = stream.read(buffer, 0, NETWORK_BUFFER_SIZE);
                        }
                        httpClient.getConnectionManager().shutdown();
                        // Text bodies are decoded with the charset named in Content-Type, e.g.
                        // utf-8 for "text/html; charset=UTF-8".
                        return dados.toString(charset);
                    }  
                }
        }
    } catch (Exception e) {
         throw e;
    }
    return action + "' not found!";
}

/**
 * Opens a chooser for apps accepting message/rfc822 with a single recipient string; when no
 * activity can take it, a short toast is shown instead of an exception.
 */
private void sendEmail(String DestinatariosList,String Message,String Subject) {        
    
    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
    sendIntent.setType("message/rfc822");
    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{DestinatariosList});
    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, Message);
    try{
        app.contexto.startActivity(Intent.createChooser(sendIntent, "Enviar e-mail"));
    } catch (ActivityNotFoundException ex){
        Toast.makeText(app.contexto, "Não há clientes de e-mail configuradas neste aparelho."
        , Toast.LENGTH_SHORT).show();
    }
}

/**
 * Downloads URL into a file under the app's private files directory and returns the absolute path,
 * the untouched LocalPath for an empty or "null" URL, an empty string when storage permission must
 * first be requested, or an error message on IOException.
 */
private String downloadStart(String URL , String LocalPath) {
            
        try {   
            if (URL == null || URL.equals("") || URL.equals("null")) { return LocalPath; }
            
            int READ_EXTERNAL_STORAGE_REQUEST_CODE = 101;
            if (ContextCompat.checkSelfPermission(app.contexto,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is asynchronous, so this call gives up with an empty
                // string and the caller has to retry after the user grants it. The cast needs
                // app.contexto to be an Activity.
                ActivityCompat.requestPermissions((Activity) app.contexto,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_EXTERNAL_STORAGE_REQUEST_CODE);
                return "";
            }
            URL url = new URL(URL);
            // LocalPath is relative to getFilesDir, e.g. "docs/a.pdf" becomes the files directory
            // plus "/docs/a.pdf"; parent folders are not created here.
            LocalPath = app.contexto.getFilesDir().getAbsolutePath() + "/" + LocalPath;
            new File(LocalPath).createNewFile();
            URLConnection ucon = url.openConnection();
            ucon.connect();            
            try (InputStream is = ucon.getInputStream();
                 FileOutputStream fos = new FileOutputStream(LocalPath)) {
                // buffer() hands back the backing array, so each read fills at most its 50-byte
                // capacity and exactly the bytes read are written out.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = is.read(baf.buffer())) != -1) {
                    fos.write(baf.buffer(),0,current);
                }
            }
            return LocalPath;
        } catch (java.io.IOException e) {
            return "Erro ao efetuar download " + e.getMessage();
        }
}

/**
 * Builds a multipart body from text fields and files and sends it synchronously with the shared
 * client, returning the response body as text.
 */
private static String postFile(String url, JSONObject AParams, JSONObject AFiles) throws Exception {
    
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    
    client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    
    HttpPost httppost = new HttpPost(url);
    
    if(AParams != null){
        Iterator<String> iter = AParams.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            StringBody campo = new StringBody(AParams.getString(key));    
            entity.addPart(key, campo);
        }
    }
    
    Iterator<String> iter = AFiles.keys();
    FileBody fb = null;
    File file;

    while (iter.hasNext()) {
        String key = iter.next();
        String filePath = (String) AFiles.get(key);
        filePath =  Uri.decode(filePath); 
        if (filePath.contains("file://")) {
            filePath = filePath.replace("file://", "");
            file = new File(filePath);
            fb  = new FileBody(file);
        } else {
            filePath = getRealPathFromURI(Uri.parse(filePath));
            file = new File(filePath);
            fb = new FileBody(file);
        }
        // Files that do not exist are left out of the request without error, so the server may
        // receive fewer parts than there are keys.
        if(file.exists()){
           entity.addPart(key, fb);
        }  
    }
    
    httppost.setEntity(entity.build());
    // Making server call
    HttpResponse response = client.execute(httppost);
    HttpEntity r_entity = response.getEntity();
    
    // Returned as is when the response carries no entity.
    String responseString = "File Not Found!";
    
    // Parse response to string
    if (r_entity != null) {
        responseString = EntityUtils.toString(r_entity);
    }
    return responseString;
}

/**
 * Runs postFileAsyncThread on a new thread and returns at once; failures there surface only
 * through the fail rule, with the exception message written at index 0 of fail_params, replacing
 * whatever was there.
 */
private static void postFileAsync(final String url,final  JSONObject AParams,final JSONObject AFiles,final String upload_callback,final JSONArray upload_params,final String fail_callback,final JSONArray fail_params,final String fuid) throws Exception {
Runnable runnable = new Runnable() {
        public void run() {
            try {
                    postFileAsyncThread(url, AParams, AFiles, upload_callback, upload_params, fail_callback,  fail_params, fuid);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    fail_params.put(0, e.getMessage());
                    app.aSyncReturn(app.getJSONTargetReturn(fuid, fail_callback, fail_params));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };
    Thread mythread = new Thread(runnable);
    mythread.start();
}

/**
 * Same upload as postFile, but the outcome is delivered through app.aSyncReturn keyed by fuid
 * rather than returned.
 */
private static void postFileAsyncThread(String url, JSONObject AParams, JSONObject AFiles, String on_success, JSONArray on_success_params, String on_fail, JSONArray fail_params, String fuid) throws Exception {
    MultipartEntityBuilder entity = MultipartEntityBuilder.create();
    entity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    
    client.getParams() .setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
    
    HttpPost httppost = new HttpPost(url);
    if(AParams != null){
        Iterator<String> iter = AParams.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            StringBody campo = new StringBody(AParams.getString(key));    
            entity.addPart(key, campo);
        }
    }
    Iterator<String> iter = AFiles.keys();
    FileBody fb = null;
    File file;
    while (iter.hasNext()) {
        String key = iter.next();
        String filePath = (String) AFiles.get(key);
        filePath =  Uri.decode(filePath); 
        if (filePath.contains("file://")) {
            filePath = filePath.replace("file://", "");
            file = new File(filePath);
            fb  = new FileBody(file);
        } else {
            filePath = getRealPathFromURI(Uri.parse(filePath));
            file = new File(filePath);
            fb = new FileBody(file);
        }
        if(file.exists()){
           entity.addPart(key, fb);
        }  
    }
    
    httppost.setEntity(entity.build());
    // Making server call
    HttpResponse response = client.execute(httppost);
    HttpEntity response_entity = response.getEntity();
    
    // Parse response to string
    String response_string = null; 
    if (response_entity != null) {
        response_string = EntityUtils.toString(response_entity);
    } else {
        // A response without an entity triggers the fail rule with fail_params unchanged, carrying
        // no message.
        app.aSyncReturn(app.getJSONTargetReturn(fuid, on_fail, fail_params));
        return;
    }
    
    // The response text replaces index 0 of the success params, so callers should reserve that
    // slot.
    on_success_params.put(0, response_string);

    app.aSyncReturn(app.getJSONTargetReturn(fuid, on_success, on_success_params));
}

/**
 * Example: "Text/HTML; Charset=UTF-8" is lowercased, split on ';' into "text/html" and "
 * charset=utf-8", and the trimmed part after '=' gives "utf-8". A value with no ';', such as
 * "text/plain", yields DEFAULT_CHARSET.
 */
private static String extractCharsetFrom(String contenttypeHeader) {
    contenttypeHeader = contenttypeHeader.trim().toLowerCase();
    if (contenttypeHeader.contains(";")) {
        String[] entries = contenttypeHeader.split(Pattern.quote(";"));
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i];
            if (entry.contains("charset=")) {
                return entry.split(Pattern.quote("="))[1].trim().toLowerCase();
            }
        }
    }
    return DEFAULT_CHARSET;
}

/**
 * Posts params as an application/x-www-form-urlencoded body on a fresh client and returns the body
 * decoded with the response charset.
 */
private static String postData(String sUrl, JSONObject params) throws Exception {
    
    // Milliseconds: 60 s to connect and 300 s of socket inactivity before a read fails.
    int timeoutConnection = 60000;
    int timeoutSocket = 300000;
    BasicHttpParams httpParams = new BasicHttpParams();
    org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
    org.apache.http.params.HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
    HttpClient httpClient = new DefaultHttpClient(httpParams);
    HttpPost postRequest = new HttpPost(sUrl);
            
    
    ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
    // Add all key/value pairs to a pre-encoded request string.
    Iterator<String> iter = params.keys();
    while (iter.hasNext()) {
        String key = iter.next();
        // Each value is sent as its toString form, so nested objects or arrays go as JSON text.
        String value = params.get(key).toString();
        form.add(new BasicNameValuePair(key, value));
    }
    // End Add all parameters.

    postRequest.setEntity(new UrlEncodedFormEntity(form));
    HttpResponse response = httpClient.execute(postRequest);
    Header[] headers = response.getAllHeaders();
    String charset = DEFAULT_CHARSET;
    // If several Content-Type or Set-Cookie headers come back, the last one of each wins.
    for(int i=0;i < headers.length; i++) {
        String headerName = headers[i].getName();
        if (headerName.equalsIgnoreCase("Set-Cookie")) {
            cookie = headers[i].getValue();
        } else if(headerName.equalsIgnoreCase("Content-Type")) {
            charset = extractCharsetFrom(headers[i].getValue());
        }
    }
    
    byte[] buffer = new byte[NETWORK_BUFFER_SIZE];
    ByteArrayOutputStream dados = new ByteArrayOutputStream(); //resposta do servidor
    InputStream stream = response.getEntity().getContent();
    int bytesRead = stream.read(buffer, 0, buffer.length);
    while (bytesRead != -1) {
        dados.write(buffer, 0, bytesRead);
        bytesRead = stream.read(buffer, 0, buffer.length);
    }
    return dados.toString(charset);
}

/**
 * Estimates a multipart upload size as the sum of each file's size from FileUtils.getFileSize plus
 * the character count of the part headers built for every key with the boundary fields.
 */
private static long getFilesSize(JSONObject files) throws JSONException {
    Iterator<String> iterName = files.keys();
    StringBuffer headerBuff = new StringBuffer();
    long totalSize = 0;
    while (iterName.hasNext()) {
        String key = iterName.next();
        String file = (String) files.get(key);
        File sourceFile = new File(file);
        String sourceFileName = sourceFile.getName();
        totalSize += FileUtils.getFileSize(file);
        // prepare for multipart
        headerBuff.append( NetworkUtils.twoHyphens + NetworkUtils.boundary + NetworkUtils.lineEnd);
        headerBuff.append( "Content-Disposition: form-data; name=\"");
        headerBuff.append(key).append( "\"; filename=\"");
        headerBuff.append(sourceFileName).append("\"\r\n");
        headerBuff.append("Content-Type: binary/octet-stream"+NetworkUtils.lineEnd+NetworkUtils.lineEnd);
        headerBuff.append(NetworkUtils.lineEnd);
    }
    totalSize+=headerBuff.length();
    return totalSize;
}

/**
 * Replaces each path in files, in place, with the result of FileUtils.getRealFilePath when that is
 * non-null and different; other entries stay as given.
 */
private static void fixFileNames(JSONObject files) throws JSONException {
    Iterator<String> iterName;
    iterName = files.keys();
    while (iterName.hasNext()) {
        String key = iterName.next();
        String file = (String) files.get(key);
        String fixedPath = FileUtils.getRealFilePath(file);
        if (fixedPath != null && !fixedPath.equals(file)) {
            files.put(key, fixedPath);
        }
    }
}

/**
 * Registers http on port 80 and https on 443 with the default SSL socket factory, UTF-8 content
 * and HTTP/1.1, over a ThreadSafeClientConnManager so one instance can serve concurrent requests.
 * Any exception during setup falls back to a default client.
 */
public static HttpClient getNewHttpClient() {
    try {
        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

        return new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
        return new DefaultHttpClient();
    }
}    
/**
 * Posts jsonString with the given content type on a new client. Success returns the body lines
 * joined by newline characters, an empty body returns null, and any failure, including a non-200
 * status, returns the exception message instead of throwing.
 */
public static String postDataHttps(String fullUrl, String jsonString, String contentType) {
    try {
        HttpClient httpclient = getNewHttpClient();
        HttpPost httpPostRequest = new HttpPost(fullUrl);

        //Post Data
        StringEntity params = new StringEntity(jsonString);
        params.setContentType(contentType);
        httpPostRequest.setEntity(params);

        HttpResponse response = httpclient.execute(httpPostRequest);
        //Check for HTTP response
        if(response.getStatusLine().getStatusCode() != 200){
            // Thrown only to reach the catch below, which turns it into the returned message.
            throw new RuntimeException("Failed : HTTP error code : "+ response.getStatusLine().getStatusCode());
        }

        BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
        String output = br.readLine();
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            output += "\n" + line;
        }

        httpclient.getConnectionManager().shutdown();
        if (output != null) {
            return output;
        }

    } catch (Exception e) {
        return e.getMessage();
    }
    return null;
}  
/**
 * Posts a SOAP envelope as text/xml in the caller's charset with an optional SOAPAction header.
 * The response is decoded with that same charset, or, when it is null or empty, with the one in
 * the response Content-Type, else DEFAULT_CHARSET.
 */
protected static final String sendSoapMessage(final HttpClient client, final String url, final String soapAction, final String envelope, String charset) throws Exception {
client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
HttpEntity responseEntity = null;
HttpPost httpPost = new HttpPost(url);
String responseString = null;

// Set SOAPAction(Optional)
if(soapAction != null && soapAction.length()>0){ 
    httpPost.setHeader("SOAPAction", soapAction);
}
httpPost.setHeader("Content-Type", "text/xml;charset=" + charset);
httpPost.setEntity(new StringEntity(envelope, charset));
final HttpResponse response = client.execute(httpPost);

responseEntity = response.getEntity();
Header[] headers = response.getAllHeaders();
for(int i=0;i < headers.length; i++) {
    String headerName = headers[i].getName();
    if (headerName.equalsIgnoreCase("Set-Cookie")) {
        cookie = headers[i].getValue();
    } else if ((charset == null || charset.isEmpty()) && headerName.equalsIgnoreCase("Content-Type")) {
        charset = extractCharsetFrom(headers[i].getValue());
    }
}
if(responseEntity != null) {
    if(charset == null || charset.isEmpty()) charset = DEFAULT_CHARSET;
    responseString = EntityUtils.toString(responseEntity, charset);
    // Releases the entity so the client's connection is freed for reuse.
    responseEntity.consumeContent();
}
return responseString;
}

/**
 * Variant that posts application/soap+xml with no SOAPAction; when login is non-empty, an HTTP
 * Basic Authorization header of login:password encoded by Base64.encodeBytes is added. Response
 * handling matches sendSoapMessage.
 */
protected static final String sendSoapMessage2(final HttpClient client, final String url, final String envelope, String charset, String login, String password) throws Exception {
client.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
HttpEntity responseEntity = null;
HttpPost httpPost = new HttpPost(url);
String responseString = null;

// Set Login and Password(Optional)
if(!login.equals("")) {
    String credential = login + ":" + password;
    httpPost.setHeader("Authorization", "Basic "+ Base64.encodeBytes(credential.getBytes()));
}
// Set Content-Type
httpPost.setHeader("Content-Type", "application/soap+xml;charset=" + charset);
// Set Envelop
httpPost.setEntity(new StringEntity(envelope, charset));
final HttpResponse response = client.execute(httpPost);
responseEntity = response.getEntity();
Header[] headers = response.getAllHeaders();
for(int i=0;i < headers.length; i++) {
    String headerName = headers[i].getName();
    if (headerName.equalsIgnoreCase("Set-Cookie")) {
        cookie = headers[i].getValue();
    } else if ((charset == null || charset.isEmpty()) && headerName.equalsIgnoreCase("Content-Type")) {
        charset = extractCharsetFrom(headers[i].getValue());
    }
}
if(responseEntity != null) {
    if(charset == null || charset.isEmpty()) charset = DEFAULT_CHARSET;
    responseString = EntityUtils.toString(responseEntity, charset);
    responseEntity.consumeContent();
}
return responseString;
}

/**
 * Queries the content resolver for the Uri; with no cursor the Uri's own path is returned,
 * otherwise the MediaStore DATA column of the first row. getColumnIndexOrThrow throws
 * IllegalArgumentException when that column is absent.
 */
public static String getRealPathFromURI(Uri contentUri) {
    Cursor cursor = app.contexto.getContentResolver().query(contentUri, null, null, null, null);
    if (cursor == null) {
        return contentUri.getPath();
    } else {
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            // Closed in finally so the cursor is released even when the column lookup throws.
            cursor.close();
        }
    }
}

/**
 * Streams a file as the raw POST body, labelled as urlencoded and carrying the stored cookie, and
 * returns the response lines each followed by a carriage return. Any exception is returned as its
 * message, and the connection is disconnected in finally.
 */
public static String sendImageInBody(String ActionURL, String PathFilepath) {
    HttpURLConnection connection = null;
    
    try {
         URL url = new URL(ActionURL);
         connection = (HttpURLConnection) url.openConnection();
         connection.setRequestMethod("POST");

         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         connection.setRequestProperty("Cookie", cookie);
         connection.setUseCaches(false);
         connection.setDoInput(true);
         connection.setDoOutput(true);

         connection.connect();

        // Create a new file object from the image path

        if(PathFilepath.contains("file://")){
                PathFilepath = PathFilepath.replace("file://", "");
            } else {
                PathFilepath = getRealPathFromURI(Uri.parse(PathFilepath));
            }
            
        final File image = new File(PathFilepath);

        // Create a new outputstream for the connection object
        final DataOutputStream request = new DataOutputStream(connection.getOutputStream());

        // Create a buffer of the image
        byte[] imageBuffer = new byte[(int) image.length()];
        final FileInputStream fileInputStream = new FileInputStream(PathFilepath);

        //read image into buffer
        while (fileInputStream.read(imageBuffer) > 0) {
            request.write(imageBuffer);
        }
        fileInputStream.close();

        // POST the image at the server
        request.flush();
        request.close();

        // check server response for e.g. received status code 200
        if (connection.getResponseCode() != 200) {            
            return connection.getErrorStream().toString();
        }
        InputStream istream = connection.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(istream));
        String line;
        StringBuffer response = new StringBuffer();
        while ((line = reader.readLine()) != null) {            
            response.append(line);
            response.append('\r');
        }
        reader.close();
        return response.toString();
    } catch (Exception e) {
            return e.getMessage();
         } finally {
             if (connection != null) {
                 connection.disconnect();
             }
    }
}

/**
 * Reports every action as synchronous.
 */
public boolean isSynch(String action) {
return true;
}

/**
 * Rule names and parameters set through execute and read by NetworkChangeReceiver; a null name
 * means no rule fires for that transition.
 */
protected static JSONArray ruleOnDisconnectParams;
protected static String ruleOnDisconnect;
protected static JSONArray ruleOnConnectParams;
protected static String ruleOnConnect;

/**
 * Turns connectivity broadcasts into rule calls, firing only when the connected state differs from
 * the one last seen.
 */
public static class NetworkChangeReceiver extends BroadcastReceiver {
/**
 * Null until the first handled broadcast, so that broadcast always fires a rule; afterwards it
 * holds the last observed state.
 */
private static AtomicBoolean lastConnectionStatus;

/**
 * True only when there is an active network that reports itself connected.
 */
public boolean hasConnection() {
    ConnectivityManager cm = (ConnectivityManager) app.contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ani = cm.getActiveNetworkInfo();
    if (ani != null && ani.isConnected())
        return true;
    return false;
}
@Override
public void onReceive(Context context, Intent intent) {
    // Broadcasts arriving before app.contexto is set are ignored and do not update the stored
    // state.
    if (app.contexto == null)      
        return;
    if (lastConnectionStatus != null && lastConnectionStatus.get() == hasConnection()) {
        return;
    } else if (lastConnectionStatus == null) {
        lastConnectionStatus = new AtomicBoolean();
    }
    // hasConnection is queried again here, so the stored value is the state at this moment, and
    // that value picks the rule below.
    lastConnectionStatus.set(hasConnection());
    try {            
        if (lastConnectionStatus.get()) {
         if (ruleOnConnect != null) app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, ruleOnConnect, ruleOnConnectParams));
        } else {
            if (ruleOnDisconnect != null) app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, ruleOnDisconnect, ruleOnDisconnectParams));
        }
    } catch (org.json.JSONException e) {
        System.out.println("Erro ao executar função");
        try {
            // JSON failures are forwarded to the main form's handleException rule with the
            // message, class name and method name at indexes 0 to 2.
            JSONArray errorParam = new JSONArray();
            errorParam.put(0, e.getMessage());
            errorParam.put(1,"NetworkUtils");
            errorParam.put(2,"hasConnection");
            app.aSyncReturn(app.getJSONTargetReturn(app.mainForm, "handleException", errorParam));
        } catch (JSONException ee) {
            ee.printStackTrace();
        }
    }
}
}

/**
 * Returns the type name of the first network in CONNECTED state, e.g. "WIFI" or "MOBILE", or
 * "Unknown connection" when none is connected.
 */
public String networkstatus(){   
ConnectivityManager connec = (ConnectivityManager)  app.contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
if (connec != null) {
    android.net.NetworkInfo[] infos = connec.getAllNetworkInfo();
    if (infos != null) {
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].getState() == android.net.NetworkInfo.State.CONNECTED) {
                return infos[i].getTypeName();
            }
        }
    }
}
return "Unknown connection";
}

// Checagem de conectividade sócket
private static void checkInternetConnection(final String on_success, final JSONArray success_params, final String on_fail, final JSONArray fail_params) throws Exception {
// Checks reachability by opening a TCP socket on a background thread; the target comes from the
// ChecagemDeConexao property as host:port, with a built-in default.
final Runnable r = new Runnable(){
    Socket sock;
    InetSocketAddress adr;
    @Override
    public void run() {
        try {
                sock = new Socket();
                // The value is split on ':' and the second piece parsed as the port, e.g.
                // "example.org:443" gives host example.org and port 443.
                String[] check = app.properties.getProperty("ChecagemDeConexao", "8.8.8.8:53").split(":");
                adr = new InetSocketAddress(check[0], Integer.parseInt(check[1]));
                // A connection within 1500 ms fires the success rule; an IOException such as a
                // refusal or timeout fires the fail rule instead.
                sock.connect(adr, 1500);
                sock.close();
                try {
                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, on_success, success_params));
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                return;
            } catch(IOException e) {
                try {
                    app.aSyncReturn(app.getJSONTargetReturn(app.currentForm, on_fail, fail_params));
                } catch (org.json.JSONException ee) {
                    ee.printStackTrace();
                }
            }
        }
    };
    new Thread(r).start();
}
   
}
