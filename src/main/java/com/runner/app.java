/*
 * Hosts one WebView that loads the bundled www/index.html, exposes a Bridge object to its
 * JavaScript, and sends the results of native work back into the page. Settings come from
 * www/config.properties in the assets and turn on features such as a keep-running notification,
 * keeping the screen on, a status bar color, full screen and a bound location service. Most
 * results pass through static fields: a bridge action stores callback names, a form reference and
 * argument arrays in fields such as Extra, IntentOnSuccess or Camsucess, then starts an activity
 * or a permission request. onActivityResult or onRequestPermissionsResult reads those fields back
 * and replies with an execFuncOnTarget call, built by getJSONTargetReturn and posted to the
 * WebView by executeJsOnWebView. The static helpers read contexto, appView and properties, so
 * onCreate must have run before any of them is called.
 */
package com.runner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.zxing.integration.android.IntentIntegrator;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps almost all of its state in static fields, so the Bridge and the helper classes can reach
 * the current WebView, context and pending callbacks without holding the activity. Each run of
 * onCreate overwrites these fields with the newest instance.
 */
public class app extends Activity {
    /**
     * Set to this activity in onCreate. getResource, getPendingIntent and the JavaScript dialogs
     * use it, and the dialogs cast it to Activity.
     */
    public static Context contexto;
    /**
     * Filled from the assets in onCreate. If the file cannot be read it stays empty, every
     * getProperty default applies, and all optional features stay off.
     */
    public static Properties properties;
    public static Handler mHandler;
    /**
     * The only WebView. Every reply to the page, whether through executeJsOnWebView or a direct
     * loadUrl, goes through it.
     */
    public static WebView appView;
    /**
     * Registered in the page as window.Bridge, and also called directly to rerun an action after a
     * permission or settings result.
     */
    public static Bridge bridge;
    public static InputMethodManager imm;
    public static final int WazeCodeReturn = 1;
    public static String mainForm = "{00000000-0000-0000-0000-000000000000}";
    public static String currentForm = "{00000000-0000-0000-0000-000000000001}";
    /**
     * Window target for the replies to the camera, barcode, location-settings and
     * permission-denied results.
     */
    public static String FormReference;
    public static String IntentFormGuid;
    /**
     * Holds winTarget, the onSuccess and onError names and their parameter arrays, along with keys
     * such as service, acaoPermission and args that the permission results read back. onCreate
     * starts it from getDefaultJSONExtra.
     */
    public static JSONObject Extra;
    /**
     * The result handlers write the result at index 0 and replace anything already there. If the
     * array is still null, the handler catches the NullPointerException, logs it and sends no
     * reply.
     */
    public static JSONArray IntentOnSuccessArgs;
    public static String IntentOnSuccess;
    public static JSONArray IntentOnFailArgs;
    public static String IntentOnFail;
    /**
     * The success and error callback names for a scan. The location-settings result reuses both
     * fields as the callbacks for currentLocation.
     */
    public static String BarcodeFuncSucess;
    public static String BarcodeFuncError;
    public static String BarcodeFormGUID;
    /**
     * True from onPause, onStop and onDestroy, and false from onStart and the end of onResume.
     * onResume reads it before resetting it. On first launch it is false, so onBecomeActive runs.
     * A pause and resume without a stop leaves it true, so onBecomeActive is skipped. A stop and
     * start sets it false first, so the call runs again.
     */
    public static boolean status;
    /**
     * Quality passed to FileUtils.compressImage for every picture compressed in onActivityResult.
     * The default is 100.
     */
    public static int imageQuality = 100;
    /**
     * The callback names used by the camera and gallery results for request codes 166, 16, 17 and
     * 447.
     */
    public static String Camsucess;
    public static String Camfail;
    public static String Imagereference;
    /**
     * The file name given to CameraUtils.getOutputMediaFile to find the picture just captured, for
     * codes 19, 166 and 16. It must be set before the camera starts.
     */
    static String nomeImagem = "";
    /**
     * The fragment that fragmentCreator places in the frame view. It stays on the back stack until
     * onBackPressed pops it.
     */
    public static Fragment mlUtils;
    public static String valor = "";
    public static String reqId;
    /**
     * Set to true just before the location action reruns after result code 99, whether the
     * permission was granted or refused.
     */
    public static boolean checkingPermission;
    public static int GPS_FLAGS;
    private UtilsBroadcastReceiver broadcastReceiver;
    Intent i;
    private FirebaseAnalytics mFirebaseAnalytics;
    static Uri initialURI;
    /**
     * Request code for resolving the location settings. A RESULT_OK for it starts currentLocation
     * through the bridge.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Set only while bound to the location service. onServiceDisconnected clears it.
     */
    private LocationUpdatesService mService = null;
    private boolean mBound = false;
    /**
     * Read once at the end of onCreate. It decides whether onStart binds, onStop unbinds and
     * onDestroy stops the service.
     */
    private boolean isGPSServiceEnabled = false;
    // Redimensiona o conteúdo quando o teclado aparece no modo tela cheia.
    public static class AndroidBug5497Workaround {
        /**
         * The first child of the content frame, whose layout height is changed to follow the
         * keyboard.
         */
        private View mChildOfContent;
        /**
         * Starts at 0, so the first layout pass always adjusts the height.
         */
        private int usableHeightPrevious;
        private FrameLayout.LayoutParams frameLayoutParams;

        /**
         * The new instance stays alive only through the layout listener it registers. It reads
         * child 0 of the content frame, so it must be called after setContentView.
         */
        public static void assistActivity(Activity activity) {
            new AndroidBug5497Workaround(activity);
        }

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            // Runs on every global layout pass, including the passes that requestLayout below
            // causes.
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        /**
         * With a root height of 1920 and a visible bottom of 1100, the difference is 820, which is
         * more than 480 (a quarter), so the child gets a height of 1100. With a visible bottom of
         * 1850, the difference is 70, so the child gets the full 1920.
         */
        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                // The root view height serves as the height without a keyboard.
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                // A threshold of a quarter of the screen separates a keyboard from smaller changes
                // in the visible frame.
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    // keyboard probably just became visible
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    // keyboard probably just became hidden
                    frameLayoutParams.height = usableHeightSansKeyboard;
                }
                mChildOfContent.requestLayout();
                // The value is stored only after a change. Later passes at the same height then do
                // nothing, so the requestLayout above cannot loop.
                usableHeightPrevious = usableHeightNow;
            }
        }

        /**
         * Returns the bottom edge of the visible frame, not its height. Space hidden above, by the
         * status bar, still counts as usable, which matches a layout drawn behind the status bar.
         */
        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        contexto = this;

        // Carregar configuração
        properties = new Properties();
        AssetManager assetManager = contexto.getAssets();
        // try-with-resources closes the stream. An IOException is only printed, which leaves
        // properties empty.
        try (InputStream inputStream = assetManager.open("www/config.properties")) {
            properties.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        //Caso esteja ativada a opção manter em execução, ativar a Notificação de que o app está em execução.
        if (properties.getProperty("ManterEmExecucao","false").equals("true")) {
            Intent i = new Intent(getBaseContext(), CloseNotification.class);
            startService(i);
        }

        // Android accepts window features only before content is added, so this call must stay
        // above setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (properties.getProperty("ModoDebug","false").equals("true")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Layout and view ids are looked up by name at runtime through getResource, not through
        // generated R constants.
        setContentView(getResource("layout","main"));

        appView = findViewById(getResource("id","webview1"));
        // Replaces the page's alert and confirm with native dialogs that cannot be cancelled.
        // Returning true tells the WebView the dialog is handled. The JsResult must then be
        // resolved, or the page's script stays blocked.
        appView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder((Activity) app.contexto)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // For an alert the page only waits for the result to be resolved,
                                // so cancel is enough.
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }

            // The page's confirm() returns true for OK and false for Cancelar.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder((Activity) app.contexto)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.cancel();
                            }
                        })
                        .show();
                return true;
            }
        });

        appView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        appView.getSettings().setBuiltInZoomControls(true);
        appView.getSettings().setDatabaseEnabled(true);
        appView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        appView.getSettings().setDisplayZoomControls(false);

        // Setting any WebViewClient keeps link loads inside this WebView instead of handing them
        // to another app.
        appView.setWebViewClient(new WebViewClient() {});

        appView.getSettings().setJavaScriptEnabled(true);
        appView.getSettings().setAllowFileAccessFromFileURLs(true);
        appView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        appView.getSettings().setAllowFileAccess(true);
        appView.getSettings().setAllowContentAccess(true);
        try {
            if (savedInstanceState != null) {

                // The bundle is emptied before super.onCreate receives it, so no saved view or
                // fragment state from an earlier instance is restored.
                savedInstanceState.clear();
            }
            // Created here, so it runs posted work on the thread that runs onCreate.
            mHandler = new Handler();
        } catch (Exception ex) {
        }
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        bridge = new Bridge();
        // A JavaScript interface takes effect on the next page load, so it has to be added before
        // the loadUrl below.
        appView.addJavascriptInterface(bridge, "Bridge");
        try {
            Extra = new JSONObject(getDefaultJSONExtra());
        } catch (JSONException e) {
            Log.d("MakerMobile", "Erro ao inicializar o JSON\n" + e.getMessage());
        }
        // Manter tela ativa
        if (properties.getProperty("ManterTelaAtiva","false").equals("true")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        //Cor da barra de status para android 5 ou superior
        if (!properties.getProperty("CorBarraDeStatus","").equals("")){
            String cor = properties.getProperty("CorBarraDeStatus");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.parseColor(cor));
            }
        }
        //TELA CHEIA PARA ANDROID É COM FULLSCREEN.
        if (properties.getProperty("TelaCheia","false").equals("true")) {
            // In this mode the window draws behind the system bars, and the workaround class
            // resizes the content for the keyboard.
            transparentStatusAndNavigation();
            AndroidBug5497Workaround.assistActivity(this);
        }
        appView.loadUrl("file:///android_asset/www/index.html");
        // Read after loadUrl but before onStart, so onStart already knows whether to bind the
        // location service.
        isGPSServiceEnabled = properties.getProperty("ServicoGPS","false").equals("true");

    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
            this.runOnUiThread(new Runnable() {
                public void run() {
                    FrameLayout frame = app.this.findViewById(getResource("id","frame"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    frame.setLayoutParams(params);
                }
            });
        } else {
            appView.loadUrl("javascript:backbutton();");

        }
    }

    // Volta uma página no webview ou fecha o app quando não há histórico.
    public static void goBack() {
        // Posted to the WebView because the page's Bridge may call this off the UI thread, and
        // WebView methods must run on the UI thread.
        appView.post(new Runnable() {
            @Override
            public void run() {
                if (appView.canGoBack()){
                    appView.goBack();
                }else{
                    // With no history left, the page's closeApp() decides how to close.
                    appView.loadUrl("javascript:closeApp();");
                }
            }
        });
    }

    //Only called when the application will be destroyed. This doesnt gurantee to called every time
    @Override
    public void onDestroy() {
        status=true;
        appView.clearCache(true);
        appView.clearHistory();
        appView.loadUrl("about:blank");
        if (isGPSServiceEnabled){
            stopService(new Intent(this, LocationUpdatesService.class));
            // Ends the app's own process, which also drops every static field. This happens only
            // when the location service is enabled.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        status = false;
        super.onStart();
        // Liga-se ao serviço de localização.
        if (isGPSServiceEnabled) {
            // Each start binds the service and each stop unbinds it, so the bindings stay paired.
            // onServiceConnected then requests location updates.
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        status=true;
        if (properties.getProperty("ManterEmExecucao","false").equals("true")) {
            // Enviando a notificação
            Utils.createNotificationforBackground();
        }
        // Desliga-se do serviço de localização.
        if (mBound && isGPSServiceEnabled) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    public void onPause(){
        status = true;
        super.onPause();
    }

    // Trata um novo intent recebido com a activity já aberta (ex.: clique em um push)
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry extras go to onNewMessage. setIntent is not called, so onResume
        // still reads the intent that launched the activity.
        if(intent != null && intent.getExtras()!=null && intent.getExtras().size()>0){
            onNewMessage(intent);
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume and checks getIntent(), which is the launching intent.
        getDynamicLink();

        try {
            if (!status){
                executeJsOnWebView( "javascript:top.onBecomeActive()" );
            }

            // getBoolean throws when the key is absent, and it is absent from the default Extra.
            // The catch is therefore the usual path. returnNotificationRule runs only when the
            // flag is present and true.
            if (Extra.getBoolean("MakerMobileNotification")){
                Utils.returnNotificationRule();
            }
        }catch (JSONException j){
            //ignorado
        }
        if (properties.getProperty("ManterEmExecucao","false").equals("true")) {
            // Removendo a notificação.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(Utils.NOTIFICATION_ID);
        }
        // onNewMessage skips intents with no package set, so not every launch intent shows a
        // message.
        if(getIntent().getExtras()!=null){
            onNewMessage(getIntent());
            // The message is shown once, not again on each later resume.
            getIntent().replaceExtras((Bundle) null);
        }

        // Reset only after the check above, so that check still sees whether a pause came just
        // before.
        status = false;
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        File imageF;

        switch (requestCode) {
            case AuthUtils.SIGN_IN_GOOGLE:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                GoogleSignInAccount account = null;
                try {
                    account = task.getResult(ApiException.class);
                    AuthUtils.firebaseAuthWithGoogle(account);
                } catch (ApiException e) {
                    // On ApiException, account is still null, so firebaseAuthWithGoogle receives
                    // null on failure.
                    AuthUtils.firebaseAuthWithGoogle(account);
                    Log.w("SIGN_IN_GOOGLE", "Google sign in failed", e);
                }
                break;
            // Any result that is not OK, or a null intent, sends nothing to the page.
            case AudioUtils.REQ_CODE_SPEECH_INPUT:
                if (resultCode == RESULT_OK && intent != null) {
                    ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    try {
                        // put appends, so the first match follows any parameters already present.
                        // For example, ["a"] becomes ["a","hello"]. If a key is missing from
                        // Extra, the JSONException leads to the onError callback.
                        executeJsOnWebView( "javascript:execFuncOnTarget(" + getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onSuccess"), Extra.getJSONArray("onSuccessParams").put(matches.get(0))) + ")" );
                    } catch (JSONException e) {
                        try {
                            executeJsOnWebView( "javascript:execFuncOnTarget(" + getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onError"), Extra.getJSONArray("onErrorParams")) + ")" );
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                break;
            case 18:
                // Concatenating null produces the text "null", so the page receives the string
                // "null".
                appView.loadUrl("javascript:showconfirmreturn(\"" + null + "\")");
                break;
            case 558:
                if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                    CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                    // The card data goes to the page as JSON text inside a string, not as an
                    // object. The expiry is month/year with no zero padding, so a month of 3 gives
                    // "3/".
                    String result = "{\"number\" : \"" + scanResult.cardNumber + "\"";

                    result += ", \"numberMask\": \"" + scanResult.getRedactedCardNumber() + "\"";

                    result += ", \"name\": \"" + scanResult.cardholderName + "\"";

                    result += ", \"expiryDate\": \"" + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\"";

                    result += ", \"cvv\": \"" + scanResult.cvv + "\"";



                    result += "}";

                    try {
                        // The callback runs only when an onSuccess name is set. The card text
                        // replaces index 0 of onSuccessParams.
                        if (!Extra.getString("onSuccess").equals("")) {
                            Extra.getJSONArray("onSuccessParams").put(0, result);
                            executeJsOnWebView("javascript:execFuncOnTarget(" + getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onSuccess"), Extra.getJSONArray("onSuccessParams")) + ")");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else {
                    // A missing intent or missing scan result counts as a failure, and onError
                    // receives "{}" at index 0.
                    try {
                        if (!Extra.getString("onError").equals("")) {
                            Extra.getJSONArray("onErrorParams").put(0, "{}");
                            executeJsOnWebView("javascript:execFuncOnTarget(" + getJSONTargetReturn(Extra.getString("winTarget"), Extra.getString("onError"), Extra.getJSONArray("onErrorParams")) + ")");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 19:
                // Camera Component
                super.onActivityResult(requestCode, resultCode, intent);
                // Only the presence of the expected file is checked, not resultCode. If the file
                // is missing, nothing is sent.
                imageF = CameraUtils.getOutputMediaFile(nomeImagem);
                if(imageF.exists()) {
                    try {
                        app.IntentOnSuccessArgs.put(0, imageF.getAbsolutePath());
                        aSyncReturn(getJSONTargetReturn(app.IntentFormGuid, app.IntentOnSuccess, app.IntentOnSuccessArgs));
                    } catch (Exception e) {
                        Log.d("MakerMobile", "Erro ao obter executar a operação imagem from field. " + e.getMessage());
                    }
                }
                break;
            case 20:
                // Pick From Gallery Component
                if( intent == null ){
                    return;
                }
                Uri selectedImage = intent.getData();
                String[] filePath = { MediaStore.Images.Media.DATA };
                // Calling loadInBackground directly runs the MediaStore query on the current
                // thread. It reads the DATA column to turn the content Uri into a file path.
                Cursor c = new CursorLoader(this, selectedImage, filePath, null, null, null).loadInBackground();
                int columnindex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                c.moveToFirst();
                String picturePath = c.getString(columnindex);
                c.close();
                try {
                    app.IntentOnSuccessArgs.put(0, picturePath);
                    aSyncReturn(getJSONTargetReturn(app.IntentFormGuid, app.IntentOnSuccess, app.IntentOnSuccessArgs));
                } catch (Exception e) {
                    Log.d("MakerMobile", "Erro ao obter executar a operação imagem from field. " + e.getMessage());
                }
                break;
            case 166:
                File cameraFile = CameraUtils.getOutputMediaFile(nomeImagem);
                if (cameraFile.exists()) {
                    // Compresses over the original file, then replies with a new nested array. The
                    // page's first argument is then an array such as ["/dir/x.jpg"].
                    FileUtils.compressImage(cameraFile, cameraFile, app.imageQuality);
                    app.IntentOnSuccessArgs = new JSONArray();
                    JSONArray pathArray = new JSONArray();
                    try {
                        pathArray.put(0, cameraFile.getAbsolutePath());
                        app.IntentOnSuccessArgs.put(pathArray);
                        aSyncReturn(getJSONTargetReturn(FormReference, Camsucess, app.IntentOnSuccessArgs));
                    } catch (JSONException e) {
                        Log.d("MakerMobile", e.getMessage());
                    }
                }
                break;
            case 16:
                File fileEvent = CameraUtils.getOutputMediaFile(nomeImagem);
                if (fileEvent.exists()) {
                    BitmapFactory.decodeFile(fileEvent.getAbsolutePath());
                    FileUtils.compressImage(fileEvent, fileEvent, app.imageQuality);
                    // The four values are joined with commas into one string. For example,
                    // "ok,err,form1,/dir/a.jpg" is quoted by toJsString and passed as the single
                    // argument.
                    executeJsOnWebView( "javascript:CameraImage(" + toJsString(app.Camsucess + "," + app.Camfail + "," + app.FormReference + "," + fileEvent.getAbsolutePath()) + ")");
                }
                break;
            case 17:
                if( intent == null ){
                    return;
                }

                Uri uri = intent.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = new CursorLoader(this, uri, filePathColumn, null, null, null).loadInBackground();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String filePath1 = cursor.getString(column_index);
                cursor.close();

                // The original file is left as it is. A compressed copy named MKR_ plus the
                // original name is written through getOutputMediaFile.
                File upload_tmp_path_original = new File(filePath1);
                if(upload_tmp_path_original.exists()) {
                    File upload_tmp_path_compress =CameraUtils.getOutputMediaFile("/MKR_"+upload_tmp_path_original.getName());
                    //Chamada do local onde será armazenado a nova imagem.
                    FileUtils.compressImage(upload_tmp_path_original, upload_tmp_path_compress, app.imageQuality);
                    // Safe to call loadUrl directly because onActivityResult runs on the UI
                    // thread.
                    appView.loadUrl("javascript:CameraImage(" + toJsString(app.Camsucess + "," + app.Camfail + "," + app.FormReference + "," + upload_tmp_path_compress.getAbsolutePath()) + ")");
                }
                break;
            case 445:
                // Result codes other than OK and CANCELED send nothing.
                switch (resultCode) {
                    case RESULT_OK:
                        try {
                            String path = FileUtils.from(this, intent.getData()).getPath();
                            app.IntentOnSuccessArgs.put(0, path);
                            aSyncReturn(getJSONTargetReturn(app.IntentFormGuid, app.IntentOnSuccess, app.IntentOnSuccessArgs));
                        } catch (Exception e) {
                            Log.d("MakerMobile", "Erro na seleção do arquivo" + e.getMessage());
                        }
                        break;
                    case RESULT_CANCELED:
                        try {
                            app.IntentOnFailArgs.put(0, "Operação cancelada");
                            aSyncReturn(getJSONTargetReturn(app.IntentFormGuid, app.IntentOnFail, app.IntentOnFailArgs));
                        } catch (Exception e) {
                            Log.d("MakerMobile", "Erro na seleção do arquivo" + e.getMessage());
                        }
                        break;
                }
                break;
            case  446:
                switch (resultCode) {
                    case RESULT_OK:
                        try {
                            ClipData clipData = intent.getClipData();
                            // With a multiple selection, index 0 holds an array of paths. With a
                            // single pick it holds one path string, so the page has to accept both
                            // types.
                            if (clipData != null) {
                                JSONArray arqArray = new JSONArray();
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    Uri uri2 = item.getUri();
                                    arqArray.put(FileUtils.getPath(app.contexto, uri2));
                                }
                                app.IntentOnSuccessArgs.put(0, arqArray);
                            } else {
                                Uri uri1 = intent.getData();
                                String path = FileUtils.getPath(app.contexto, uri1);
                                app.IntentOnSuccessArgs.put(0, path);
                            }

                            aSyncReturn(getJSONTargetReturn(app.IntentFormGuid, app.IntentOnSuccess, app.IntentOnSuccessArgs));
                        } catch (Exception e) {
                            Log.d("MakerMobile", "Erro na seleção do arquivo" + e.getMessage());
                        }
                        break;
                    case RESULT_CANCELED:
                        try {
                            app.IntentOnFailArgs.put(0, "Operação Cancelada");
                            aSyncReturn(getJSONTargetReturn(app.IntentFormGuid, app.IntentOnFail, app.IntentOnFailArgs));
                        } catch (Exception e) {
                            Log.d("MakerMobile", "Erro na seleção do arquivo" + e.getMessage());
                        }
                        break;
                }
             break;
        case  447:
            // With a multiple selection, the reply is [[p1,p2]], and picks whose file is missing
            // are skipped. For a single pick whose file is missing, the arguments stay [], so the
            // success callback runs with no arguments.
            switch (resultCode) {
                case RESULT_OK:
                    try {
                        app.IntentOnSuccessArgs = new JSONArray();
                        JSONArray imgArray = new JSONArray();
                        File upload_tmp_path_original1;
                        File upload_tmp_path_compress1;

                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri3 = item.getUri();
                                upload_tmp_path_original1 = new File(FileUtils.getPath(app.contexto, uri3));
                                if (upload_tmp_path_original1.exists()) {
                                    upload_tmp_path_compress1 = CameraUtils.getOutputMediaFile("/MKR_" + upload_tmp_path_original1.getName());
                                    //Chamada do local onde será armazenado a nova imagem.
                                    FileUtils.compressImage(upload_tmp_path_original1, upload_tmp_path_compress1, app.imageQuality);
                                    imgArray.put(upload_tmp_path_compress1.getAbsolutePath());
                                }
                            }
                            app.IntentOnSuccessArgs.put(0, imgArray);
                        } else {
                            Uri uri1 = intent.getData();
                            String path = FileUtils.getPath(app.contexto, uri1);
                            upload_tmp_path_original1 = new File(FileUtils.getPath(app.contexto, uri1));
                            if (upload_tmp_path_original1.exists()) {
                                upload_tmp_path_compress1 = CameraUtils.getOutputMediaFile("/MKR_" + upload_tmp_path_original1.getName());
                                //Chamada do local onde será armazenado a nova imagem.
                                FileUtils.compressImage(upload_tmp_path_original1, upload_tmp_path_compress1, app.imageQuality);
                                imgArray.put(upload_tmp_path_compress1.getAbsolutePath());
                                app.IntentOnSuccessArgs.put(imgArray);
                            }
                        }
                        aSyncReturn(getJSONTargetReturn(FormReference, Camsucess, app.IntentOnSuccessArgs));
                    } catch (Exception e) {
                        Log.d("MakerMobile", "Erro na seleção da imagem" + e.getMessage());
                    }
                    break;
                case RESULT_CANCELED:
                    try {
                        // The failure array is rebuilt here, so nothing from an earlier call is
                        // left in it.
                        app.IntentOnFailArgs = new JSONArray();
                        app.IntentOnFailArgs.put(0, "Operação Cancelada");
                        aSyncReturn(getJSONTargetReturn(FormReference, Camfail, app.IntentOnFailArgs));
                    } catch (Exception e) {
                        Log.d("MakerMobile", "Erro na seleção do arquivo" + e.getMessage());
                    }
                    break;
            }
            break;
        case IntentIntegrator.REQUEST_CODE:
            try {

                JSONArray scanResultArray = new JSONArray();
                // When the scanner returns no intent, getStringExtra throws a
                // NullPointerException. The catch then sends the error callback with an empty
                // argument list.
                scanResultArray.put(intent.getStringExtra("SCAN_RESULT"));
                aSyncReturn(getJSONTargetReturn(app.FormReference, app.BarcodeFuncSucess, scanResultArray));
            } catch (Exception e) {
                try {
                    aSyncReturn(getJSONTargetReturn(app.FormReference, app.BarcodeFuncError, new JSONArray()));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            break;
            case REQUEST_CHECK_SETTINGS:
                if (resultCode == RESULT_OK) {
                    // preenche um array com os parametros para utilizar o LocationUtils.currentLocation;
                    JSONArray args = new JSONArray();
                    // The argument order is form reference, success name, error name, and
                    // currentLocation reads them as a JSON array string.
                    args.put(app.FormReference);
                    args.put(app.BarcodeFuncSucess);
                    args.put(app.BarcodeFuncError);
                    try {
                        app.bridge.exec("LocationUtils", "currentLocation", args.toString());
                        // When this option is set, the app exits right after starting the location
                        // request.
                        if (properties.getProperty("FecharAppAoObterGPS", "false").equals("true")) {
                            new Utils().systemExit();
                        }
                    }catch (Exception e){
                        Log.d("MakerMobile GPS Erro", e.getMessage());
                    }
                }else if (resultCode == RESULT_CANCELED) {
                    //Usuario cancelou a ligação do GPS.
                    try {
                        JSONArray result = new JSONArray();
                        result.put(0, "-303");
                        aSyncReturn(getJSONTargetReturn(app.FormReference, app.BarcodeFuncError, result));
                    }catch (Exception e){
                        Log.d("MakerMobile GPS Erro", e.getMessage());
                    }
                }
            break;
            case 0:
                Toast.makeText(this, "Cancelado", Toast.LENGTH_LONG).show();
                break;
        }
    }

    public static void executeshowalert(String Condicao, String parametros[], String FormReference){
        // Copies the parameters into the array in order and calls Condicao as a function on
        // FormReference. A null array throws before anything is sent.
        JSONArray checkArray = new JSONArray();
        for (int i= 0; i<  parametros.length; i++){
            checkArray.put(parametros[i]);
        }
        try {
            aSyncReturn(app.getJSONTargetReturn(FormReference, Condicao, checkArray));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public static void executeReturnToWeb(String failed, String reqId, String result){
        String jsReturn = "javascript:executeRequestReturn(\"";

        jsReturn += ((failed == null || failed.isEmpty()) ? "-1" : failed);

        //Adicionando o ID da requisição.
        if (reqId!=null && !reqId.isEmpty()){
            jsReturn += "," + reqId;
        }else {
            return;
        }

        //Adicionando o resultado caso exista.
        if (result != null && !result.isEmpty()){
            jsReturn += "," + result;
        }

        //Termina string.
        jsReturn += "\")";

        executeJsOnWebView( jsReturn );
    }

    // para melhor execução assincrona...
    public static void aSyncReturn(JSONObject jsonTarget){
        // The JSONObject's toString is a valid JavaScript object literal, so it can go straight
        // into the call.
        executeJsOnWebView( "javascript:execFuncOnTarget(" + jsonTarget + ")" );
    }

    public static void executeJsOnWebView(final String jsToBeExecuted) {
        // Posting lets callers on any thread use this. Calls run on the UI thread in the order
        // they were posted. A javascript: URL runs in the current page and does not navigate.
        appView.post(new Runnable() {
            @Override
            public void run() {
                appView.loadUrl(jsToBeExecuted);
            }
        });
    }

    // Monta o objeto de retorno usado por execFuncOnTarget no webview
    public static JSONObject getJSONTargetReturn(final String winTarget, final String funName, JSONArray funArgs) throws JSONException {
        return new JSONObject() {{
            put("winTarget", winTarget);
            put("funName", funName);
            put("funArgs", funArgs);
        }};
    }
    /* fim processos assincronos */

    // Cria o intent do broadcast passando o contexto da classe
    public static PendingIntent getPendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call,
        // updated in place. The action is added only when the location service is enabled.
        Intent intent = new Intent(contexto, UtilsBroadcastReceiver.class);
        if (properties.getProperty("ServicoGPS","false").equals("true")) {
            intent.setAction(contexto.getPackageName() + ".LOCATION_UPDATES");
        }
        return PendingIntent.getBroadcast(contexto, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // recebe a permissão de alguma action do bridge
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // In every case an empty grantResults array, which comes from an interrupted request,
        // counts as a denial.
        switch (requestCode) {
            case 100:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // retorna a camera caso a permissão seja concedida, para ser executada
                    CameraUtils.checkStoragePermission();
                    // Codes 100 and 101 rerun the stored action from Extra's service,
                    // acaoPermission and parametrosdoFluxoPermission keys. Code 100 first calls
                    // checkStoragePermission and reruns only if Consts.isStorage is then true.
                    if (Consts.isStorage) {
                        // executa novamente a ação do bridge com a permissão concedida
                        try {
                            bridge.exec(app.Extra.getString("service"), Extra.getString("acaoPermission"), Extra.getString("parametrosdoFluxoPermission"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    //array vazio para ser enviado ao fluxo  de error em caso de usuário negar regra no android.
                    JSONArray jSONArray = new JSONArray();
                    // Metodo que executa o fluxo de error, o mesmo deve ser passado no webview como parametro na action.
                    try {
                        // On denial, the error flow named in fluxodeerroPermission runs with no
                        // arguments.
                        aSyncReturn(getJSONTargetReturn(FormReference, Extra.getString("fluxodeerroPermission"), jSONArray));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        bridge.exec(Extra.getString("service"), Extra.getString("acaoPermission"), Extra.getString("parametrosdoFluxoPermission"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //array vazio para ser enviado ao fluxo  de error em caso de usuário negar regra no android.
                    JSONArray jSONArray = new JSONArray();
                    // Metodo que executa o fluxo de error, o mesmo deve ser passado no webview como parametro na action.
                    try {
                        aSyncReturn(getJSONTargetReturn(FormReference, Extra.getString("fluxodeerroPermission"), jSONArray));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 99: // GPS
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // executa novamente a ação do bridge com a permissão concedida
                    try {
                        checkingPermission = true;
                        // Code 99 reruns the stored action whether the permission was granted or
                        // refused. After a refusal, Consts.isBox is first set to false.
                        bridge.exec(app.Extra.getString("service"), Extra.getString("action"), Extra.getString("args"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONArray jSONArray = new JSONArray();
                    jSONArray.put("Erro ao obter o GPS.");

                    // executa novamente a ação do bridge sem a permissão
                    try {
                        Consts.isBox = false;
                        checkingPermission = true;
                        bridge.exec(app.Extra.getString("service"), Extra.getString("action"), Extra.getString("args"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 102: // permissão de localização para o serviço de GPS
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Relies on mService having been set by mServiceConnection before the
                    // permission result arrives.
                    mService.requestLocationUpdates();
                }
                break;
            default:

                break;
        }
    }

    public static void onNewMessage(Intent intent) {
        // Intents with no package set are ignored. Both callers pass this only with non-null
        // extras.
        if(intent == null || intent.getPackage() == null) return;

        final Bundle extras = intent.getExtras();

        // Notification-flagged intents and dynamic-link intents are left to onResume and
        // getDynamicLink. Dynamic links are detected by the text of the Bundle's toString.
        if (extras.containsKey("MakerMobileNotification") || extras.toString().startsWith("Bundle[{com.google.firebase.dynamiclinks")){
            return;
        }

        // The Handler belongs to the calling thread, so this must be called on a thread with a
        // Looper. Both callers here run on the main thread.
        Handler handler = new Handler();

        // Aguarda 10 segundos antes de exibir a mensagem do push no webview
        handler.postDelayed(new Runnable() {
            public void run() {
                try{
                    // Produces, for example, {"titulo":"Hi","mensagem":"Body","extras":{"k":1}}.
                    // The params extra must be JSON object text; otherwise the exception is logged
                    // and nothing is shown.
                    JSONObject pushResult = new JSONObject(){{
                        put("titulo", extras.getString("title", ""));
                        put("mensagem", extras.getString("message", ""));
                        put("extras", new JSONObject(extras.getString("params", "{}")));
                    }};

                    app.executeJsOnWebView("javascript:showPushMessage(" + pushResult.toString() + ")");
                }catch (Exception ex){
                    Log.d("MakerMobile", "Erro ao processar mensagem do push. " + ex.getMessage());
                }
            }
        }, 10000L);
    }

    public void enableDebugMode(final boolean status) {
        runOnUiThread(new Runnable() {
            public void run() {
                WebView.setWebContentsDebuggingEnabled(status);
            }
        });
    }

    /**
     * Looks up a resource by type and name in this app's package. getIdentifier returns 0 when
     * nothing matches.
     */
    public static int getResource(String type, String name) {
        return contexto.getResources().getIdentifier(name, type, contexto.getPackageName());
    }

    public static void fragmentCreator(Context context, int percentCam) {

        // altura do frame em percentual da altura da tela
        Activity atv = (Activity) context;
        Display display = atv.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        // The integer division truncates before Math.round runs. A screen height of 1921 at 33
        // percent gives 63393 / 100 = 633.
        final int videoHeight = Math.round(((size.y * percentCam) / 100));

        FragmentManager fragmentManager = atv.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment is added only when the back stack is empty, so a second call while the
        // fragment is shown does nothing.
        if (fragmentManager.getBackStackEntryCount() <= 0) {

            mlUtils = new MLUtils();
            atv.runOnUiThread(new Runnable() {
                public void run() {
                    FrameLayout frame = atv.findViewById(getResource("id","frame"));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight);
                    frame.setLayoutParams(params);
                }
            });
            // Putting it on the back stack lets onBackPressed pop it and restore the frame height.
            transaction.addToBackStack(null);
            transaction.replace(getResource("id","frame"), mlUtils).commit();
        }
    }

    public void getDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        if (pendingDynamicLinkData != null) {
                            //Pega a URI compartilhada.
                            String url = pendingDynamicLinkData.getLink().toString();
                            // split drops trailing empty strings, so a link ending in /promo/42 or
                            // /promo/42/ gives "42" either way.
                            String[] codigo = url.split("/");
                            String ultimo = codigo[codigo.length-1];
                            Utils utils = new Utils();
                            String jsReturn = utils.getallpreferences("dynamicLinkFlow");

                            // The flow name comes from the stored preference dynamicLinkFlow. If
                            // it is empty, the link is not passed to the page.
                            if(!"".equals(jsReturn)){
                                executeJsOnWebView("javascript:top.ebfFlowExecute(\"" + jsReturn + "\", [" + toJsString(ultimo) + "])" );
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.w("AppLink", "getDynamicLink:onFailure", e);
                    }
                });
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * The default Extra: an empty target and callback names, with empty parameter arrays that
     * later results add to.
     */
    private static String getDefaultJSONExtra() {
        return "{\"winTarget\"        : \"\", \"onSuccess\"        : \"\", \"onSuccessParams\"  :   [], \"onError\"          : \"\", \"onErrorParams\"    :   []  }";
    }

    /**
     * Metodos para trabalhar a tela cheia
     * */

    private void transparentStatusAndNavigation() {
        // On API 19 and 20 the bars are made translucent through window flags.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) { //19 or 20
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, true);
        }
           // On API 19 and above the layout runs under the status and navigation bars.
           if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            // On API 21 and above the translucent flags are cleared, because a transparent bar
            // color takes effect only without them.
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, false);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * For example, with flags 0b0101, clearing bits 0b0100 leaves 0b0001. setAttributes must be
     * called to apply the change.
     */
    private void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    // Conexão com o serviço de atualização da localização do usuario
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast to LocalBinder works only because the service runs in this process.
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Updates start as soon as the binding arrives, on every start while the service is
            // enabled.
            mService.requestLocationUpdates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };
}
