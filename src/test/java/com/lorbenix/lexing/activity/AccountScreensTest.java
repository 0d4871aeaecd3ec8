package com.lorbenix.lexing.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbenix.lexing.Constant;
import com.lorbenix.lexing.R;
import com.lorbenix.lexing.Fixtures;
import com.lorbenix.lexing.helper.XmlHelper;
import com.lorbenix.lexing.utils.UploadImageUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;

import webservice.WebServiceStub;

/** LoginActivity and MainActivity against the web-service stand-in, which holds one customer. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	/**
	 * The same default preferences where LoginActivity writes "name" and MainActivity reads it.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private WebServiceStub webService;

	@Before
	public void setUp() throws Exception {
		webService = WebServiceStub.start();
		// Columns and values pair up in order, so the stored photo is "old.jpg".
		webService.execute("insert into customer(name, password, sign, height, weight, photo) values(?, ?, ?, ?, ?, ?)",
				"lina", "secret", "walk daily", "168", "52", "old.jpg");
	}

	@After
	public void tearDown() throws Exception {
		webService.stop();
	}

	private LoginActivity login(String name, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.userName)).setText(name);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// The click starts the login, but the main looper is not run here, so callers decide
		// whether to wait.
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	private static boolean showsError(Activity activity) {
		return activity.findViewById(R.id.linear_login_error).getVisibility() == View.VISIBLE;
	}

	@Test
	public void anEmptyFieldShowsTheErrorWithoutAskingTheServer() {
		// the main looper is not run: only an answer that needs no worker thread can show already
		LoginActivity activity = login("lina", "");
		assertTrue(showsError(activity));
		assertEquals("账号或密码不能为空", ((TextView) activity.findViewById(R.id.text_info)).getText().toString());
	}

	@Test
	public void aWrongPasswordShowsTheError() throws Exception {
		LoginActivity activity = login("lina", "guess");
		// The error appears only after the worker thread's result runs on the main looper.
		Fixtures.until(() -> showsError(activity));
		assertEquals("账号或密码错误", ((TextView) activity.findViewById(R.id.text_info)).getText().toString());
		// A failed login must leave no name behind.
		assertEquals("", prefs.getString("name", ""));
	}

	@Test
	public void theRightPasswordKeepsTheNameAndCloses() throws Exception {
		LoginActivity activity = login("lina", "secret");
		// Finishing is the visible sign of success, and the name must then be stored.
		Fixtures.until(activity::isFinishing);
		assertEquals("lina", prefs.getString("name", ""));
	}

	@Test
	public void personalScreenShowsTheCustomer() throws Exception {
		// Committed before the build because onCreate reads the name at once.
		prefs.edit().putString("name", "lina").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView sign = (TextView) activity.findViewById(R.id.info_sign);
		// Waits until the worker has filled the fields, since they start empty.
		Fixtures.until(() -> sign.getText().length() > 0);
		assertEquals("walk daily", sign.getText().toString());
		assertEquals("168", ((TextView) activity.findViewById(R.id.info_height)).getText().toString());
		assertEquals("52", ((TextView) activity.findViewById(R.id.info_weight)).getText().toString());
	}

	@Test
	public void personalScreenWithNobodyLoggedInCloses() {
		// With no name, MainActivity must close and toast during setup.
		prefs.edit().remove("name").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUploadedPhotoIsSavedAndShown() throws Exception {
		// The picture is uploaded first so the new name exists on the stub when the screen loads
		// it.
		File picture = Fixtures.picture(new File(Environment.getExternalStorageDirectory(), "new.jpg"));
		assertTrue(UploadImageUtil.upload(picture, "new.jpg"));
		prefs.edit().putString("name", "lina").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView photo = (ImageView) activity.findViewById(R.id.img_photo);
		photo.performClick();
		// UploadImageActivity is not run; the test feeds its result straight back to MainActivity.
		ShadowActivity.IntentForResult upload = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(UploadImageActivity.class.getName(), upload.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(upload.intent, Activity.RESULT_OK, new Intent().putExtra("imageName", "new.jpg"));

		// A drawable appears only after the update reply reads "1" and the image loads.
		Fixtures.until(() -> photo.getDrawable() != null);
		// The stored row must now name the new photo.
		assertEquals("new.jpg", XmlHelper.readRows(new URL(Constant.URL_IP_SELECT + "lina").openStream()).get(0).get("photo"));
	}
}
