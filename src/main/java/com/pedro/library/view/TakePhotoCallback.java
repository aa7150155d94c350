/*
 * Callback interface whose single method is handed a Bitmap.
 */
package com.pedro.library.view;

import android.graphics.Bitmap;

public interface TakePhotoCallback {
    void onTakePhoto(Bitmap bitmap);
}
