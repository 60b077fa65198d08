// Stand-in for the image picker library (system gallery/camera for a result): starts the system's picker for the caller's onActivityResult.
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.github.dhaval2404.imagepicker.constant.ImageProvider;

public class ImagePicker {
    public static final int REQUEST_CODE = 100;

    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static class Builder {
        private final Activity activity;
        private ImageProvider provider = ImageProvider.BOTH;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder provider(ImageProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder galleryOnly() {
            return provider(ImageProvider.GALLERY);
        }

        public Builder cameraOnly() {
            return provider(ImageProvider.CAMERA);
        }

        /** The system app's image is returned as it is: there is no step here that could shrink it. */
        public Builder compress(int maxSizeKb) {
            return this;
        }

        /**
         * Opens the camera for CAMERA and the gallery otherwise (BOTH included: the gallery answers with the
         * image's Uri in data.getData()); the result goes to the activity's onActivityResult.
         */
        public void start() {
            Intent intent;
            if (provider == ImageProvider.CAMERA) {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
