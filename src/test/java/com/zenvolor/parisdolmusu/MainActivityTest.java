/*
 * Robolectric tests that drive MainActivity and its helpers: the start page, link routing, the
 * back key, opened notifications, the JavaScript bridge registered as "Native", picture uploads
 * and the push player ID post. Before each test the local HTTPS server is started and a fixed
 * Android ID is set. Connectivity is controlled by rewriting the hosts file named by
 * jdk.net.hosts.file, which restoreHosts puts back after every test. Network work runs off the
 * main looper, so tests that wait for it alternate idling the looper and sleeping, for at most 100
 * rounds.
 */
package com.zenvolor.parisdolmusu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.onesignal.OSNotificationOpenResult;
import com.soundcloud.android.crop.Crop;
import com.zenvolor.parisdolmusu.utils.ExampleNotificationOpenedHandler;
import com.zenvolor.parisdolmusu.utils.Global;
import com.zenvolor.parisdolmusu.utils.UnCaughtException;
import com.zenvolor.parisdolmusu.utils.WebAppInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.WebAppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Expected prefix of every app URL the activity loads; assertions compare whole URLs built
     * from it.
     */
    static final String APP = "https://app.shuttleservice.example";
    static final String DEVICE_ID = "device-1";
    /**
     * The JDK resolves host names from this file, so emptying or rewriting it decides what
     * Global.isInternetAvailable and the HTTP clients reach.
     */
    static final Path HOSTS = Paths.get(System.getProperty("jdk.net.hosts.file"));

    @Before
    public void setUp() throws Exception
    {
        // start() keeps one server per JVM, so calling it in every setUp starts it once; later
        // calls return the same instance and its recorded uploads and player IDs.
        WebAppServer.start();
        // The fixed ID appears in the start page URL, in getDeviceID and as the key of the player
        // ID the server records.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @Test
    public void launch()
    {
        MainActivity activity = launchActivity();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);

        // With no url extra the start page is the login path plus the Android ID, here APP +
        // "/login/app_run/device-1".
        assertEquals(APP + "/login/app_run/" + DEVICE_ID, page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("Native") instanceof WebAppInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("parisdolmusu_ANDROID", webView.getSettings().getUserAgentString());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        View splash = activity.findViewById(R.id.imgSplash);
        // The shadow web view loads nothing, so the page-finished callback is fired by hand. The
        // splash then fades over 500 ms, so the looper is advanced a full second before GONE is
        // checked.
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void noConnectionAtLaunchShowsTheErrorAndLoadsNothing() throws Exception
    {
        // An empty hosts file makes the domain lookup fail, so the activity shows the connection
        // error, hides the progress bar and loads no page.
        Files.write(HOSTS, new byte[0]);
        MainActivity activity = launchActivity();
        assertEquals(activity.getString(R.string.internetBaglantiHatasi), ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(page(activity).getLastLoadedUrl());
    }

    @Test
    public void urlExtraOfTheAppDomainBecomesTheStartPageAndAnyOtherIsIgnored()
    {
        // A url extra on the app domain replaces the start page, while one on another host falls
        // back to the login page.
        assertEquals(APP + "/app/trips", page(launchActivity(APP + "/app/trips")).getLastLoadedUrl());
        assertEquals(APP + "/login/app_run/" + DEVICE_ID, page(launchActivity("https://other.example/app")).getLastLoadedUrl());
    }

    @Test
    public void appLinksStayInTheWebViewAndOthersGoOut()
    {
        MainActivity activity = launchActivity();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = page(activity).getWebViewClient();
        // Returning false lets the web view load the https app URL itself. The same host over http
        // counts as foreign: it is overridden and handed out as an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, APP + "/app/trips"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://app.shuttleservice.example/app"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://app.shuttleservice.example/app", out.getAction() + " " + out.getDataString());
    }

    @Test
    public void backKeyGoesBackInThePageAndFinishesOnTheAppHome()
    {
        MainActivity activity = launchActivity();
        activity.openURL(APP + "/app/trips");
        // Two history entries let goBack run on /app/trips. On /app the back key finishes the
        // activity even though history remains.
        page(activity).pushEntryToHistory(APP + "/login");
        page(activity).pushEntryToHistory(APP + "/app/trips");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, page(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.openURL(APP + "/app");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedNotificationOpensItsUrlInTheRunningAppOrStartsIt() throws Exception
    {
        // Built through a controller instead of launchActivity so that the same activity can be
        // destroyed later in the test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification.payload.additionalData = new JSONObject().put("url", APP + "/app/news");
        ExampleNotificationOpenedHandler handler = new ExampleNotificationOpenedHandler();
        handler.notificationOpened(result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP + "/app/news", page(controller.get()).getLastLoadedUrl());

        // After destroy, isDestroyed() is true, so the handler takes its other branch and starts a
        // fresh MainActivity. The application shadow records that start, with the URL as its
        // extra.
        controller.pause().stop().destroy();
        handler.notificationOpened(result);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APP + "/app/news", started.getStringExtra("url"));
    }

    // The page's bridge, called through the "Native" object the activity registered.

    @Test
    public void bridgeShowsTogglesAndSends()
    {
        MainActivity activity = launchActivity();
        WebAppInterface bridge = bridge(activity);
        bridge.showToast("Merhaba");
        assertEquals("Merhaba", ShadowToast.getTextOfLatestToast());
        bridge.vibrate();
        // The bridge always asks for 20 ms.
        assertEquals(20, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        bridge.lockOrientation();
        // Locking asks for portrait, and unlocking returns to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.unlockOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        bridge.share("Konu", "Metin");
        // share wraps its ACTION_SEND intent in a chooser, so the send intent is read from the
        // chooser's EXTRA_INTENT.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND + " text/plain Konu Metin", shared.getAction() + " " + shared.getType() + " "
                + shared.getStringExtra(Intent.EXTRA_SUBJECT) + " " + shared.getStringExtra(Intent.EXTRA_TEXT));
        bridge.sendMail("info@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:info@example.com", mail.getAction() + " " + mail.getDataString());
    }

    @Test
    public void bridgeGivesTheDeviceIDAndTheLastKnownLocation()
    {
        MainActivity activity = launchActivity();
        WebAppInterface bridge = bridge(activity);
        assertEquals(DEVICE_ID, bridge.getDeviceID());
        // With no fix set, the lookup falls through to 0. The network fix set next is found
        // because GPS has none, and it is seen because the bridge reads the location again on each
        // call.
        assertEquals(0, bridge.getLocationDeviceLat(), 0);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        assertEquals(48.85, bridge.getLocationDeviceLat(), 0);
        assertEquals(2.35, bridge.getLocationDeviceLng(), 0);
    }

    @Test
    public void scanResultIsShownAsAToast()
    {
        // The extras take the form of a ZXing scan result, and the toast shows them as "FORMAT:
        // <format>\nCONTENT: <content>".
        launchActivity().onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "PD-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("FORMAT: QR_CODE\nCONTENT: PD-42", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsItemOpensTheSettingsScreenWithTheDeviceValues()
    {
        MainActivity activity = launchActivity();
        // RoboMenuItem carries only the item ID, which is all the activity needs to pick the
        // settings screen.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent builds SettingsActivity. Its two lines are compared with the same
        // format strings filled with the fixed device ID and the stored player ID, which may be
        // empty.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(settings.getString(R.string.cihazID, DEVICE_ID), ((TextView) settings.findViewById(R.id.txtDeviceID)).getText().toString());
        assertEquals(settings.getString(R.string.bildirimID, Global.getDevicePlayerID(settings)), ((TextView) settings.findViewById(R.id.txtPlayerID)).getText().toString());
    }

    @Test
    public void crashIsLoggedAndHandedToThePreviousHandler()
    {
        // The default handler is swapped for a recorder before launch, so that UnCaughtException
        // captures it as its previous handler. The finally block restores the real one for later
        // tests.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn[0] = throwable);
        try
        {
            launchActivity();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            // Launching installs UnCaughtException as the default handler.
            assertTrue(handler instanceof UnCaughtException);
            RuntimeException crash = new RuntimeException("crash");
            handler.uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            assertSame(crash, ShadowLog.getLogsForTag("UnCaughtException").get(0).throwable);
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    // Pictures: each way ends in the upload to the server and the page's callback.

    @Test
    public void pictureFromGalleryIsUploadedAndHandedToThePage() throws Exception
    {
        MainActivity activity = launchActivity();
        // The bridge keeps key 7 and user u1 for the upload and opens the picker with
        // Crop.REQUEST_PICK. The picked file's URI is then fed back as that request's result.
        bridge(activity).getImageFromGalery(7, "u1");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_PICK, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(activity, "picked.jpg"))));
        assertUploaded(activity, 7, "u1");
    }

    @Test
    public void pictureFromCameraIsUploadedAndHandedToThePage() throws Exception
    {
        MainActivity activity = launchActivity();
        bridge(activity).getImageFromCamera(8, "u2");
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names its output file. With no camera app, the test writes the
        // picture there itself and reports RESULT_OK with no data.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(jpeg(activity, "taken.jpg").toPath(), Paths.get(output.getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertUploaded(activity, 8, "u2");
    }

    @Test
    public void croppedPictureIsUploadedAndHandedToThePage() throws Exception
    {
        MainActivity activity = launchActivity();
        // A crop result carries no key or user, so the values an earlier picker call would have
        // stored are set directly.
        activity.fileUploadKey = 9;
        MainActivity.KullaniciID = "u3";
        activity.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(jpeg(activity, "cropped.jpg"))));
        assertUploaded(activity, 9, "u3");
    }

    @Test
    public void uploadThatFindsNoServerShowsTheFailureWithItsStatus() throws Exception
    {
        MainActivity activity = launchActivity();
        bridge(activity).getImageFromGalery(7, "u1");
        Files.write(HOSTS, "127.0.0.2 app.shuttleservice.example\n".getBytes());
        activity.onActivityResult(Crop.REQUEST_PICK, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(activity, "picked.jpg"))));
        // Idles and sleeps up to 100 times, about 10 s, until the failure toast appears.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++)
            idle();
        // The toast ends with the status code, and 0 means no HTTP answer came.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("deneyin...0"));
        // A failed upload also clears the pending key to 0 and the user ID to empty.
        assertEquals(0, activity.fileUploadKey);
        assertEquals("", MainActivity.KullaniciID);
    }

    @Test
    public void pushPlayerIDReachesTheServerAndIsKept() throws Exception
    {
        MainActivity activity = launchActivity();
        WebAppInterface bridge = bridge(activity);
        // getToken stays empty until the background post of the player ID succeeds and the ID is
        // stored, so this waits up to about 10 s.
        for (int i = 0; i < 100 && bridge.getToken().isEmpty(); i++)
            idle();
        assertEquals(MainActivity.oneSignalPlayerID, bridge.getToken());
        // The server keyed the received player ID by the fixed Android ID.
        assertEquals(MainActivity.oneSignalPlayerID, WebAppServer.start().playerIDs.get(DEVICE_ID));
        // "1" is the sent flag that a successful post writes.
        assertEquals("1", Global.getDeviceTokenSent(activity));
    }

    @After
    public void restoreHosts() throws Exception
    {
        // stubs/hosts holds the baseline mappings; copying it back undoes tests that emptied or
        // redirected the app domain.
        Files.copy(Paths.get("stubs/hosts"), HOSTS, StandardCopyOption.REPLACE_EXISTING);
    }

    private static MainActivity launchActivity()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity launchActivity(String url)
    {
        // The url extra travels in the launching intent, the same way the notification handler
        // restarts the app.
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", url)).setup().get();
    }

    private static ShadowWebView page(MainActivity activity)
    {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static WebAppInterface bridge(MainActivity activity)
    {
        // The bridge is the object the activity registered under the JavaScript name "Native".
        return (WebAppInterface) page(activity).getJavascriptInterface("Native");
    }

    private static void idle() throws InterruptedException
    {
        // Runs the work already posted to the main looper, then gives background threads 100 ms to
        // progress.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }

    /**
     * Writes a real 4x4 JPEG at quality 90 into the cache directory. The server stores the decoded
     * upload, and assertUploaded checks that the stored file is not empty.
     */
    private static File jpeg(Context context, String name) throws Exception
    {
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Waits up to about 10 s for the page callback, then checks that its form is
     * CevizApp.imageFileUploaded(name, key, userId). For key 7 and "u1" it expects
     * javascript:CevizApp.imageFileUploaded('<name>',7,'u1');, where <name> must name a non-empty
     * file the server stored.
     */
    private static void assertUploaded(MainActivity activity, int key, String userId) throws Exception
    {
        ShadowWebView page = page(activity);
        for (int i = 0; i < 100 && page.getLastEvaluatedJavascript() == null; i++)
            idle();
        Matcher callback = Pattern.compile("javascript:CevizApp\\.imageFileUploaded\\('(.+)'," + key + ",'" + userId + "'\\);").matcher(page.getLastEvaluatedJavascript());
        assertTrue(page.getLastEvaluatedJavascript(), callback.matches());
        assertTrue(Files.size(WebAppServer.start().uploads.resolve(callback.group(1))) > 0);
    }
}
