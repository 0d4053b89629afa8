package com.zenvolor.parisdolmusu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.soundcloud.android.crop.Crop;
import com.zenvolor.parisdolmusu.utils.Global;
import com.zenvolor.parisdolmusu.utils.WebAppInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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
    static final String DEVICE_ID = "device-1";
    static final Path HOSTS = Paths.get(System.getProperty("jdk.net.hosts.file"));

    @Before
    public void setUp() throws Exception
    {
        WebAppServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @Test
    public void launch()
    {
        MainActivity activity = launchActivity();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);

        assertEquals("https://app.shuttleservice.example/login/app_run/" + DEVICE_ID, page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("Native") instanceof WebAppInterface);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("parisdolmusu_ANDROID", webView.getSettings().getUserAgentString());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertNotNull(MainActivity.getOpenSignalPlayerID);

        View splash = activity.findViewById(R.id.imgSplash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    // Pictures: each way ends in the upload to the server and the page's callback.

    @Test
    public void pictureFromGalleryIsUploadedAndHandedToThePage() throws Exception
    {
        MainActivity activity = launchActivity();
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
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(jpeg(activity, "taken.jpg").toPath(), Paths.get(output.getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertUploaded(activity, 8, "u2");
    }

    @Test
    public void croppedPictureIsUploadedAndHandedToThePage() throws Exception
    {
        MainActivity activity = launchActivity();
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
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++)
            idle();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("deneyin...0"));
        assertEquals(0, activity.fileUploadKey);
        assertEquals("", MainActivity.KullaniciID);
    }

    @Test
    public void pushPlayerIDReachesTheServerAndIsKept() throws Exception
    {
        MainActivity activity = launchActivity();
        WebAppInterface bridge = bridge(activity);
        for (int i = 0; i < 100 && bridge.getToken().isEmpty(); i++)
            idle();
        assertEquals(MainActivity.getOpenSignalPlayerID, bridge.getToken());
        assertEquals(MainActivity.getOpenSignalPlayerID, WebAppServer.start().playerIDs.get(DEVICE_ID));
        assertEquals("1", Global.getDeviceTokenSent(activity));
    }

    @After
    public void restoreHosts() throws Exception
    {
        Files.copy(Paths.get("stubs/hosts"), HOSTS, StandardCopyOption.REPLACE_EXISTING);
    }

    private static MainActivity launchActivity()
    {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebAppInterface bridge(MainActivity activity)
    {
        return (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("Native");
    }

    private static void idle() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
    }

    private static File jpeg(Context context, String name) throws Exception
    {
        File file = new File(context.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void assertUploaded(MainActivity activity, int key, String userId) throws Exception
    {
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webView));
        for (int i = 0; i < 100 && page.getLastEvaluatedJavascript() == null; i++)
            idle();
        Matcher callback = Pattern.compile("javascript:CevizApp\\.imageFileUploaded\\('(.+)'," + key + ",'" + userId + "'\\);").matcher(page.getLastEvaluatedJavascript());
        assertTrue(page.getLastEvaluatedJavascript(), callback.matches());
        assertTrue(Files.size(WebAppServer.start().uploads.resolve(callback.group(1))) > 0);
    }
}
