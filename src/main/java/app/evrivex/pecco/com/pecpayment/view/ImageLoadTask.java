/*
 * Downloads an image from a URL and shows it in an ImageView. AsyncTask calls doInBackground on a
 * worker thread to open the URL stream and decode a Bitmap, then passes that result to
 * onPostExecute on the UI thread.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;

    public ImageLoadTask(ImageView imageView){
        this.imageView = imageView;
    }

    protected Bitmap doInBackground(String... args) {
        Log.d("SSSSS", "HERE!!!!!!");
        // Only the first argument is read; executing with no arguments throws here, outside the
        // try.
        String url = args[0];
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(url).openStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // Closed in finally so the stream is released even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, so the method returns null.
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap from a failed load clears the image.
        imageView.setImageBitmap(bitmap);
    }
}
