// Stand-in for the ParaCamera library, which no registry here serves: takePicture() asks the device's
// camera app to capture into <directory>/<name>.<format>. Called members only.
package com.mindorks.paracamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class Camera
{
    public static final int REQUEST_TAKE_PHOTO = 1234;

    private final Activity activity;
    private final Builder builder;

    private Camera(Activity activity, Builder builder)
    {
        this.activity = activity;
        this.builder = builder;
    }

    public void takePicture()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraBitmapPath())));
        activity.startActivityForResult(intent, builder.requestCode);
    }

    public String getCameraBitmapPath()
    {
        return builder.directory + File.separator + builder.name + "." + builder.format;
    }

    public static class Builder
    {
        private int requestCode = REQUEST_TAKE_PHOTO;
        private String directory;
        private String name;
        private String format;

        /**
         * The flag is ignored in this stub, so no picture is turned upright; in ParaCamera it
         * makes the library correct the taken bitmap's orientation.
         */
        public Builder resetToCorrectOrientation(boolean reset)
        {
            return this;
        }

        public Builder setTakePhotoRequestCode(int requestCode)
        {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setDirectory(String directory)
        {
            this.directory = directory;
            return this;
        }

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder setImageFormat(String format)
        {
            this.format = format;
            return this;
        }

        public Camera build(Activity activity)
        {
            return new Camera(activity, this);
        }
    }
}
