/*
 * Shows the service's web app in a WebView and bridges native features to it. Navigation stays
 * inside the view only for HTTPS hosts under the app domain, and other links go to the system.
 * onCreate installs a crash handler, takes an optional start URL from the launch extras, asks for
 * missing permissions and starts push registration. It then loads the page and polls for the push
 * player id. Picked, cropped or captured images come back through onActivityResult, are
 * JPEG-compressed and Base64-encoded off the UI thread, then posted to the server, whose reply is
 * handed to the page through JavaScript together with fileUploadKey and KullaniciID.
 */
package com.zenvolor.parisdolmusu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zenvolor.parisdolmusu.utils.ExampleNotificationOpenedHandler;
import com.zenvolor.parisdolmusu.utils.Global;
import com.zenvolor.parisdolmusu.utils.UnCaughtException;
import com.zenvolor.parisdolmusu.utils.WebAppInterface;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.mindorks.paracamera.Camera;
import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;
import com.soundcloud.android.crop.Crop;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
{
    /**
     * Passed back to the page with an upload result and reset to 0 after every upload, whether it
     * succeeds or fails, so each upload must have it set beforehand.
     */
    public int fileUploadKey;
    /**
     * Needs initializeComponents to have run first, because myWebView is null until then.
     */
    public void openURL(String url)
    {
        myWebView.loadUrl(url);
    }

    /**
     * Starts as "0", is overwritten in onCreate with OneSignal's user id (possibly null before
     * registration finishes), and is set again by timerTask once a non-null id appears.
     */
    public static String oneSignalPlayerID="0";
    /**
     * Inlined into the page callback after an upload and cleared to an empty string on both the
     * success and failure paths.
     */
    public static String KullaniciID="";
    /**
     * Host that isAppURL matches against; getURL holds the full https origin separately.
     */
    public static final String domainURL="app.shuttleservice.example";

    /**
     * Assigned in onCreate so other classes can reach the running activity through this static
     * field.
     */
    public static MainActivity mainActivity;
    private WebAppInterface myInterface;
    private TextView splashText;
    private ProgressBar progressBar;
    private Timer timer;
    private ProgressDialog prgDialog;

    /**
     * Must run after setContentView, otherwise the findViewById lookups return null and later
     * WebView and splash calls fail.
     */
    private void initializeComponents()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        myWebView=findViewById(R.id.webView);

        splashImage=findViewById(R.id.imgSplash);
        splashText=findViewById(R.id.txtStatus);
        progressBar=findViewById(R.id.progressBar);
    }

    /**
     * Returns true only for https URLs whose host equals domainURL or is a subdomain of it. For
     * example, http with the right host is false, a subdomain such as m.<domain> is true, and a
     * host that merely ends with the domain text without a dot before it is false. A null URL or a
     * missing host also returns false.
     */
    private static boolean isAppURL(String url)
    {
        if(url==null)
            return false;
        Uri uri=Uri.parse(url);
        String host=uri.getHost();
        if(!"https".equalsIgnoreCase(uri.getScheme()) || host==null)
            return false;
        host=host.toLowerCase(Locale.ROOT);
        return host.equals(domainURL) || host.endsWith("."+domainURL);
    }

    /**
     * Cached start URL. onCreate may preset it from a launch extra named "url" that passed
     * isAppURL, and in that case getStartURL returns it unchanged.
     */
    private String URL=null;
    /**
     * Builds the URL lazily from getURL(), the path /login/app_run/ and the Android id, then
     * caches it in URL so later calls return the same string.
     */
    private String getStartURL()
    {
        if(URL==null)
            URL=MainActivity.getURL()+"/login/app_run/"+ Global.getAndroidID(getApplicationContext());
        return URL;
    }

    /**
     * Does nothing with the WebView when Global reports no connection; it only shows the
     * connection error text and hides the progress bar, leaving the splash in place. Otherwise the
     * "Native" JavaScript interface, settings, client and user agent are all set before loadUrl,
     * so the first page already sees them.
     */
    @SuppressLint("JavascriptInterface")
    private void loadForm()
    {
        if(Global.isInternetAvailable())
        {
            myInterface = new WebAppInterface(this, getApplicationContext());
            myWebView.addJavascriptInterface(myInterface, "Native");
            WebSettings settings = myWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            myWebView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // The visibility check keeps the fade from running again on later page loads
                    // once the splash is no longer visible.
                    if (splashImage.getVisibility() == View.VISIBLE)
                        Global.fadeOutAndHideView(splashImage);
                }

                @SuppressWarnings("deprecation")
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    super.shouldOverrideUrlLoading(view, url);
                    // Returning false lets the WebView load app URLs itself. Any other URL is sent
                    // to the system as ACTION_VIEW, and true is returned even when no activity
                    // handles it, so the WebView never loads it.
                    if(isAppURL(url))
                        return false;
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            view.getContext().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                }
            });
            // The upload client sends this same string as its User-Agent header.
            myWebView.getSettings().setUserAgentString("parisdolmusu_ANDROID");

            // Uses the cached start URL, which may be the one taken from the launch extras.
            myWebView.loadUrl(getStartURL());
        }
        else
        {
            splashText.setText(R.string.internetBaglantiHatasi);
            progressBar.setVisibility(View.GONE);
        }
    }

    private void openSettings()
    {
        Intent i = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(i);
    }

    /**
     * A null bitmap only shows a toast. Otherwise a non-cancelable dialog stays up until the HTTP
     * response arrives. Compression and Base64 encoding run in doInBackground, and the POST is
     * started from onPostExecute on the UI thread. The prgDialog field is replaced on each call.
     */
    private void encodeImagetoStringAndUpload(final Bitmap bitmap)
    {
        if(bitmap!=null)
        {
            prgDialog=new ProgressDialog(this);
            prgDialog.setCancelable(false);
            prgDialog.setMessage("Resim ayarlanıyor...");
            prgDialog.show();

            new AsyncTask<Void, Void, String>() {

                String encodedString;
                @Override
                protected void onPreExecute() {  }

                @Override
                protected String doInBackground(Void... unsued) {
                    ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
                    // JPEG at quality 50; Base64.DEFAULT output adds line breaks, and that text is
                    // what gets posted as the "image" parameter.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOS);
                    encodedString = Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
                    return "";
                }

                @Override
                protected void onPostExecute(String msg)
                {
                    prgDialog.setMessage("Yüklemeye hazırlanıyor...");
                    RequestParams params = new RequestParams();
                    params.put("image", encodedString);
                    prgDialog.setMessage("Resim yükleniyor...");
                    AsyncHttpClient client = new AsyncHttpClient();
                    // 30000 ms is the request timeout, after which onFailure runs.
                    client.setTimeout(30000);
                    client.addHeader("User-Agent","parisdolmusu_ANDROID");
                    client.post(getURL() + "/web_servis/imageFileUpload", params, new TextHttpResponseHandler()
                    {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable)
                        {
                            prgDialog.dismiss();
                            if (statusCode == 404)
                                Toast.makeText(getApplicationContext(), "İnternetten kaynaklı bir sorundan dolayı işleminizi gerçekleştiremiyoruz! Lütfen daha sonra tekrar deneyin...", Toast.LENGTH_LONG).show();
                            else if (statusCode == 500)
                                Toast.makeText(getApplicationContext(), "İnternetten kaynaklı bir sorundan dolayı işleminizi gerçekleştiremiyoruz! Lütfen daha sonra tekrar deneyin...", Toast.LENGTH_LONG).show();
                            else
                                Toast.makeText(getApplicationContext(), "İnternetten kaynaklı bir sorundan dolayı işleminizi gerçekleştiremiyoruz! Lütfen daha sonra tekrar deneyin..." + statusCode, Toast.LENGTH_LONG).show();
                            fileUploadKey=0;
                            KullaniciID="";
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response)
                        {
                            prgDialog.dismiss();

                            try {
                                // The response must be a JSON object with a "cvp" string. Its
                                // value, fileUploadKey and KullaniciID are inlined into a
                                // JavaScript call. evaluateJavascript exists only from API 19, so
                                // on older devices the page is never told the result. A parse
                                // error shows a toast instead.
                                JSONObject obj = new JSONObject(response);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    myWebView.evaluateJavascript("javascript:CevizApp.imageFileUploaded('" + obj.getString("cvp") + "'," + fileUploadKey + ",'"+KullaniciID+"');", null);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Beklenmedik bir hata oluştu!", Toast.LENGTH_LONG).show();
                            }
                            fileUploadKey=0;
                            KullaniciID="";
                        }
                    });
                }
            }.execute(null, null, null);
        }
        else
            Toast.makeText(getApplicationContext(), R.string.resimYuklemeGaleriSecim, Toast.LENGTH_LONG).show();
    }

    public static final int REQUEST_CAPTURE_PHOTO=1001;
    /**
     * Built once on the first takePicture and reused. onActivityResult reads its saved bitmap path
     * for the camera request code, so that branch depends on takePicture having run in this
     * instance.
     */
    private Camera camera=null;
    /**
     * Saves the photo as "captured" in JPEG format in the cache directory, with orientation
     * corrected; any exception when launching the camera becomes a toast.
     */
    public void takePicture()
    {
        if(camera==null)
        {
            camera = new Camera.Builder().resetToCorrectOrientation(true)
                    .setTakePhotoRequestCode(Camera.REQUEST_TAKE_PHOTO)
                    .setDirectory(getCacheDir().getPath())
                    .setName("captured")
                    .setImageFormat("jpeg")
                    .build(this);
        }

        try
        {
            camera.takePicture();

        }catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Beklenmedik bir hata oluştu!", Toast.LENGTH_LONG).show();
        }
    }

    private void sendToken()
    {
        // Starts polling only when Global reports the token as not sent ("0") or the stored player
        // id is empty; the first check runs after one second and then every second.
        if (Global.getDeviceTokenSent(getApplicationContext()).equals("0") ||  Global.getDevicePlayerID(getApplicationContext()).isEmpty())
        {
            timer = new Timer();
            timer.schedule(new timerTask(), 1000, 1000);
        }
    }

    /**
     * Runs on the Timer's background thread. Once OneSignal reports a non-null user id it stores
     * the id, sends it to the server and cancels the timer; until then it keeps polling, and
     * onDestroy also cancels it.
     */
    class timerTask extends TimerTask {
        @Override
        public void run() {
            OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
            if (status.getSubscriptionStatus().getUserId() != null) {
                MainActivity.oneSignalPlayerID = status.getSubscriptionStatus().getUserId();
                Global.SendPlayerIDToServer(getApplicationContext());
                timer.cancel();
                timer.purge();
            }
        }
    }

    /**
     * Order matters here: URL must be preset from the extras before loadForm calls getStartURL,
     * views must be found before loadForm uses them, and OneSignal must be initialised before its
     * subscription state is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Replaces the default handler for uncaught exceptions on every thread of the process.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }

        mainActivity=this;
        if(getIntent().getExtras()!=null) {
            Log.e("tester", "bundle var: " + getIntent().getExtras().toString());
            // A "url" extra is used only when it passes isAppURL; anything else leaves the default
            // start URL.
            if(getIntent().getExtras().containsKey("url") && isAppURL(getIntent().getExtras().getString("url")))
                URL=getIntent().getExtras().getString("url");
        }
        // The permission dialog is asynchronous, so loading carries on without waiting for the
        // user's answer.
        requestPermissions();
        initializeComponents();
        
        OneSignal.startInit(this)
				.setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
		
		OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
        // May be null here if registration has not finished, which is why sendToken keeps polling.
        MainActivity.oneSignalPlayerID = status.getSubscriptionStatus().getUserId();
        OneSignal.clearOneSignalNotifications();
		
        // Called from onCreate on the main thread, so the runnable runs at once rather than being
        // queued.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                loadForm();
                sendToken();
            }
        });

        Log.i("cihaz_id",Global.getAndroidID(getApplicationContext()));
    }

    private static final int MY_PERMISSIONS_REQUEST_ACCOUNTS = 1;
    /**
     * Collects every listed permission not yet granted and requests them in one dialog; returns
     * false when a request was made and true when all were already granted.
     */
    private boolean requestPermissions()
    {
        int grant1 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int grant2 = ActivityCompat.checkSelfPermission(this,  android.Manifest.permission.VIBRATE);
        int grant4 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
        int grant5 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_NETWORK_STATE);
        int grant6 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_WIFI_STATE);
        int grant7 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int grant8 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int grant9 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (grant1 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (grant2 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.VIBRATE);

        if (grant4 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.INTERNET);

        if (grant5 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_NETWORK_STATE);

        if (grant6 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_WIFI_STATE);

        if (grant7 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (grant8 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        if (grant9 != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MY_PERMISSIONS_REQUEST_ACCOUNTS);
            return false;
        }
        else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCOUNTS:
                if (grantResults.length > 0)
                {
                    boolean accountsAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                }
        }
    }

    /**
     * Returns true without inflating any menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            openSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The ZXing result is checked first; it is non-null only for its own scan request code, and
     * then the scanned format and contents are shown in a toast. Otherwise, only RESULT_OK is
     * handled, dispatched by request code. Any exception, such as a failed bitmap decode, becomes
     * a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        try
        {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null)
            {
                String contents = result.getContents();
                String format = result.getFormatName();
                Toast.makeText(getApplicationContext(), "FORMAT: " + format + "\nCONTENT: " + contents, Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == RESULT_OK) {

                if(requestCode == Crop.REQUEST_PICK && intent != null)
                {
                    Uri selectedImageUri = intent.getData();
                    Bitmap selectedImageBitmap=MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
                    encodeImagetoStringAndUpload(selectedImageBitmap);
                }
                else if (requestCode == Camera.REQUEST_TAKE_PHOTO) {
                    // Reads the file the camera helper wrote, using the path it reports for the
                    // last capture.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),Uri.fromFile(new File(camera.getCameraBitmapPath())));
                    encodeImagetoStringAndUpload(bitmap);
                } else if(requestCode == Crop.REQUEST_CROP && intent != null) {
                    // Crop.getOutput takes the cropped image's URI from the result intent.
                    Uri selectedImageUri = Crop.getOutput(intent);
                    Bitmap selectedImageBitmap=MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri);
                    encodeImagetoStringAndUpload(selectedImageBitmap);
                } else {
                    Toast.makeText(this, "Herhangibir resim seçilmedi!",Toast.LENGTH_LONG).show();
                }
            }
        }
        catch(Exception ex)
        {
            Toast.makeText(this, "Beklenmedik bir hata oluştu!",Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Fixed https origin used for both the start URL and the upload endpoint.
     */
    public static String getURL()
    {
        return "https://app.shuttleservice.example";
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (myWebView != null) {
            // pauseTimers affects every WebView in the process, so it is paired with resumeTimers
            // in onResume.
            myWebView.pauseTimers();
            myWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (myWebView != null) {
            myWebView.resumeTimers();
            myWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops timerTask from polling after the activity is gone.
        if (timer != null)
            timer.cancel();
        if (myWebView != null)
          myWebView.destroy();
    }

    /**
     * Intents delivered here are ignored, so a new notification URL does not change the page
     * already shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back closes the activity when there is no WebView, no current URL, or the page is the
        // app's /app path. Otherwise it steps back through history, closing only when there is
        // none, and always consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (myWebView==null || myWebView.getUrl() == null || myWebView.getUrl().equals("https://app.shuttleservice.example/app")) {
                finish();
            } else {
                if (myWebView.canGoBack())
                    myWebView.goBack();
                else
                    finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Assigned in initializeComponents; null before it runs, which the lifecycle methods check
     * for.
     */
    private RelativeLayout splashImage;
    private WebView myWebView;
}
