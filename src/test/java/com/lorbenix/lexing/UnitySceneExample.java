package com.lorbenix.lexing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorbenix.lexing.activity.UnityTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

/**
 * The start, under Robolectric (the Android host): does the Unity scene's part and no more. It starts the
 * web-service stand-in, calls the UnityTestActivity method named by -Dscene (linkBle, login, loginPersonal,
 * HistoryTime, clearPhotoCache) as the scene does, and prints the screen or service this started, any toast
 * and the Unity messages. Its name keeps it out of the plain test run:
 * mvn test -Dtest=UnitySceneExample -Dscene=login
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySceneExample {
	@Test
	@SuppressWarnings("unchecked")
	public void scene() throws Exception {
		WebServiceStub webService = WebServiceStub.start();
		try {
			String scene = System.getProperty("scene", "linkBle");
			UnityTestActivity unity = Robolectric.buildActivity(UnityTestActivity.class).setup().get();
			UnityTestActivity.class.getMethod(scene).invoke(unity);
			System.out.println("scene: " + scene);

			Intent screen = shadowOf(unity).getNextStartedActivity();
			if (screen != null) {
				Activity started = Robolectric.buildActivity(
						(Class<Activity>) Class.forName(screen.getComponent().getClassName()), screen).setup().get();
				System.out.println("screen: " + started.getClass().getSimpleName()
						+ (started.isFinishing() ? " (closed itself)" : ""));
			}
			Intent service = shadowOf(unity).getNextStartedService();
			if (service != null) {
				System.out.println("service: " + service.getComponent().getShortClassName() + " " + service.getExtras());
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
				System.out.println("Unity: " + message.msg);
			}
		} finally {
			webService.stop();
		}
	}
}
