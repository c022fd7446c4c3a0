package support;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.service.meetingschedule.R;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact photos into list rows off the main thread. A recycled row shows only the photo of
 * its last request.
 */
public class PhotoLoader {
	private final ContentResolver resolver;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public PhotoLoader(Context context) {
		resolver = context.getContentResolver();
	}

	/**
	 * Shows the thumbnail, else the photo of the contact id, in view (an ImageView); without
	 * either the default picture stays.
	 */
	public void loadPhoto(View view, final String contactId, final String thumbnailUri) {
		if (!(view instanceof ImageView))
			return;
		final ImageView image = (ImageView) view;
		final String key = thumbnailUri != null ? thumbnailUri : contactId;
		image.setTag(key);
		image.setImageResource(R.drawable.ic_person);
		if (key == null)
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try (InputStream in = thumbnailUri != null ? resolver.openInputStream(Uri.parse(thumbnailUri))
						: ContactsContract.Contacts.openContactPhotoInputStream(resolver,
								ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)))) {
					if (in != null)
						bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					// No readable photo: the default picture stays.
				}
				final Bitmap photo = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (photo != null && key.equals(image.getTag()))
							image.setImageBitmap(photo);
					}
				});
			}
		});
	}

	/** Drops the loads still waiting; later calls start a new queue. */
	public void release() {
		executor.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		executor = Executors.newSingleThreadExecutor();
	}
}
