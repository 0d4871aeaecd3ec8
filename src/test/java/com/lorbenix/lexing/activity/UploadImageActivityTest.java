/*
 * Robolectric tests of the image upload screen, each against a fresh WebServiceStub started before
 * the activity is built. A picture comes either from the gallery chooser or from the camera into
 * DCIM/Camera. Either way the activity must cache a reduced copy of at most 500 by 500, point
 * currentUploadImageUri at it, and show it with the action bar. Uploading must store exactly the
 * cached bytes on the stub and return their name. With the stub stopped, it must toast the failure
 * text and end with RESULT_CANCELED.
 */
package com.lorbenix.lexing.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.lorbenix.lexing.Constant;
import com.lorbenix.lexing.R;
import com.lorbenix.lexing.Fixtures;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class UploadImageActivityTest {
	private WebServiceStub webService;
	private UploadImageActivity activity;

	@Before
	public void setUp() throws Exception {
		// The stub is started before the activity is built, so any request the activity makes
		// reaches it rather than a real host.
		webService = WebServiceStub.start();
		activity = Robolectric.buildActivity(UploadImageActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		webService.stop();
	}

	/** The gallery hands back a file URI of a picture. */
	private void pickFromGallery() throws Exception {
		activity.findViewById(R.id.uploadImageBtn).performClick();
		// The upload button must have started a chooser whose wrapped EXTRA_INTENT targets the
		// external images content URI.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
		File photo = Fixtures.picture(new File(Environment.getExternalStorageDirectory(), "Pictures/photo.jpg"));
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
	}

	/** A reduced copy within 500 by 500 is cached and previewed. */
	private void assertCachedAndPreviewed(File original) {
		// currentUploadImageUri must name a new file, not the picked original, so the activity
		// works on its own copy.
		File cached = new File(activity.currentUploadImageUri.getPath());
		assertTrue(cached.isFile() && !cached.equals(original));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the size; on an undecodable file outWidth stays -1, which
		// the outWidth > 0 check rejects.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(cached.getPath(), bounds);
		assertTrue(bounds.outWidth > 0 && bounds.outWidth <= 500 && bounds.outHeight <= 500);
		ImageView preview = (ImageView) activity.findViewById(R.id.uploadImageView);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The preview drawable must be a BitmapDrawable, or this cast throws ClassCastException.
		assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadActionBar).getVisibility());
	}

	@Test
	public void galleryPictureIsCachedReducedAndPreviewed() throws Exception {
		pickFromGallery();
		assertCachedAndPreviewed(new File(Environment.getExternalStorageDirectory(), "Pictures/photo.jpg"));

		// Choosing again must bring back the choose buttons and hide the preview.
		activity.findViewById(R.id.reChooseBtn).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.uploadChooseBtnBar).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.uploadImageView).getVisibility());
	}

	/** MediaStore's scanner, which the platform asks for a content URI for the camera's file at this target SDK. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return scanned;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoUnderDcimCameraIsCachedAndPreviewed() throws Exception {
		// The provider is registered under MediaStore.AUTHORITY before the camera click, so the
		// activity's scan request reaches it.
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		activity.findViewById(R.id.uploadCameraBtn).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Before the camera returns, currentUploadImageUri already names the output file, which
		// must sit directly in DCIM/Camera.
		File photo = new File(activity.currentUploadImageUri.getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), photo.getParentFile());
		// The test writes the picture at the camera's output path itself.
		Fixtures.picture(photo);
		// A camera that writes to a given output returns no data intent, so the activity must rely
		// on the path it saved.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertCachedAndPreviewed(photo);
	}

	@Test
	public void uploadStoresTheFileAndReturnsItsName() throws Exception {
		pickFromGallery();
		// The cached bytes are read before the upload to compare them with what the stub stores.
		byte[] cached = Files.readAllBytes(new File(activity.currentUploadImageUri.getPath()).toPath());
		activity.findViewById(R.id.startUploadBtn).performClick();
		// Fixtures.until is given isFinishing as its condition; the result checks below need the
		// activity to have finished.
		Fixtures.until(activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String imageName = shadowOf(activity).getResultIntent().getStringExtra("imageName");
		try (InputStream stored = new URL(Constant.DOWNLOAD_URL + imageName).openStream()) {
			// An exact byte match shows that the upload sends the cached copy, not the original
			// picture.
			assertArrayEquals(cached, stored.readAllBytes());
		}
	}

	@Test
	public void uploadWithTheServiceDownToastsAndCloses() throws Exception {
		pickFromGallery();
		// Stopping the stub before the click makes the upload request fail, which must lead to the
		// failure toast and RESULT_CANCELED.
		webService.stop();
		activity.findViewById(R.id.startUploadBtn).performClick();
		Fixtures.until(activity::isFinishing);
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
