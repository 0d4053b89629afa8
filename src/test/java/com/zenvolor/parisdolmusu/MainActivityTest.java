package com.zenvolor.parisdolmusu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.zenvolor.parisdolmusu.utils.WebAppInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Arrays;

import server.WebAppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    static final String DEVICE_ID = "device-1";

    @Before
    public void setUp() throws Exception
    {
        WebAppServer.start();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @Test
    public void launch()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
