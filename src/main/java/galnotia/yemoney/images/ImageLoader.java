package galnotia.yemoney.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// The ImageLoader class: downloads an image off the main thread and shows it in the view
public class ImageLoader {

	Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void displayImage(final String url, final ImageView imageView) {
		// a recycled row may ask for another image meanwhile: only the last asked url is shown
		imageView.setTag(url);

		new Thread(new Runnable() {

			@Override
			public void run() {
				final Bitmap bitmap = downloadBitmap(url);

				if (bitmap == null)
					return;

				imageView.post(new Runnable() {

					@Override
					public void run() {
						if (url.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		}).start();
	}

	private Bitmap downloadBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;

			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

}
