/*
 * Exposes a set of native device actions to JavaScript running in a WebView: toasts, vibration,
 * orientation locking, sharing, mail, image picking, device identifiers and location. Each method
 * marked with JavascriptInterface can be called from page scripts once an instance is registered
 * on the WebView. Calls act through the stored activity, and the image methods require that
 * activity to be a MainActivity.
 */
package com.zenvolor.parisdolmusu.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.zenvolor.parisdolmusu.MainActivity;
import com.soundcloud.android.crop.Crop;

public class WebAppInterface {

    /**
     * The activity is used for UI work such as toasts, intents and orientation, while the context
     * is only passed to the Global identifier lookups.
     */
    Activity mActivity;
    Context mContext;

    private final String TAG = "WebAppInterface";
    /**
     * Replaced with a new tracker on every location call, so it only ever holds the most recently
     * created one.
     */
    GPSTracker gps;
    /** Instantiate the interface and set the context */

    public WebAppInterface(Activity a, Context c){
        mActivity = a;
        mContext = c;
    }

    @JavascriptInterface
    public void showToast(String toast){
        Log.i(TAG, "Start showToast");
        Toast.makeText(mActivity, toast, Toast.LENGTH_SHORT).show();
        Log.i(TAG, "End showToast");
    }

    @JavascriptInterface
    public void vibrate(){
        Log.i(TAG, "Start vibrate");

        Global.vibrate(mActivity, 20L);

        Log.i(TAG, "End vibrate");
    }

    @JavascriptInterface
    public void lockOrientation(){
        Log.i(TAG, "Start lockOrientation");

        // Portrait stays in force until unlockOrientation hands the choice back to the system.
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Log.i(TAG, "End lockOrientation");
    }

    @JavascriptInterface
    public void unlockOrientation(){
        Log.i(TAG, "Start unlockOrientation");

        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Log.i(TAG, "End unlockOrientation");
    }

    @JavascriptInterface
    public void share(String subject, String text){
        Log.i(TAG, "Start share");
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the intent in a chooser makes the user pick a target app each time.
        mActivity.startActivity(Intent.createChooser(sharingIntent, "Şununla Paylaş"));
        Log.i(TAG, "End share");
    }

    @JavascriptInterface
    public void sendMail(String mail){
        Log.i(TAG, "Start sendMail: " + mail);
        // The address is appended to the mailto scheme as given, and ACTION_SENDTO with that URI
        // asks for an activity that accepts mailto links.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail));
        try {
            mActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "E-posta uygulaması bulunamadı!", Toast.LENGTH_SHORT).show();
        }
        Log.i(TAG, "End sendMail: " + mail);
    }



    /**
     * The upload key and user ID are stored on the activity before the picker opens, so they are
     * already set when it returns a result.
     */
    @JavascriptInterface
    public void getImageFromGalery(int fileUploadKey, String kullaniciID){
        ((MainActivity)mActivity).fileUploadKey = fileUploadKey;
        MainActivity.KullaniciID = kullaniciID;

        Crop.pickImage(mActivity);
    }

    @JavascriptInterface
    public void getImageFromCamera(int fileUploadKey, String kullaniciID){
        ((MainActivity)mActivity).fileUploadKey = fileUploadKey;
        // KullaniciID is static, so a later call from either image method overwrites the value for
        // every MainActivity instance.
        MainActivity.KullaniciID = kullaniciID;

        ((MainActivity)mActivity).takePicture();
    }

    @JavascriptInterface
    public String getToken(){
        return Global.getDevicePlayerID(mContext);
    }

    @JavascriptInterface
    public String getDeviceID(){
        return Global.getAndroidID(mContext);
    }

    @JavascriptInterface
    public double getLocationDeviceLat(){
        // A fresh tracker is built on every call, so latitude and longitude come from separate
        // GPSTracker instances.
        gps = new GPSTracker(mActivity);
        return gps.getLatitude();
    }

    @JavascriptInterface
    public double getLocationDeviceLng(){
        gps = new GPSTracker(mActivity);
        return gps.getLongitude();
    }
}
