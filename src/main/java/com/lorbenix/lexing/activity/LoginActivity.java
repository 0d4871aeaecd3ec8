/*
 * Login screen that checks an account and password against the web service. Empty fields are
 * rejected at once on the UI thread. Otherwise a worker thread fetches the customer row through
 * XmlHelper.readCustomer, compares the password and returns to the UI thread. There it either
 * stores the name in the default preferences, where MainActivity reads it, and finishes, or shows
 * the error panel.
 */
package com.lorbenix.lexing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorbenix.lexing.R;
import com.lorbenix.lexing.helper.XmlHelper;

import java.util.Map;

/**
 * 登录：在子线程中按账号查询customer表，密码一致时保存账号并关闭
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText userName, password;
	private View loginError;
	private TextView textInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userName = (EditText) findViewById(R.id.userName);
		password = (EditText) findViewById(R.id.password);
		loginError = findViewById(R.id.linear_login_error);
		textInfo = (TextView) findViewById(R.id.text_info);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_login:
			final String name = userName.getText().toString();
			final String pwd = password.getText().toString();
			// Checked before any thread starts, so this error appears synchronously; the shown
			// test depends on that.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
				showError("账号或密码不能为空");
				return;
			}
			// The lookup is a network call, which Android does not allow on the main thread.
			new Thread(new Runnable() {
				public void run() {
					// Stays null when there is no matching row or the request fails, and
					// pwd.equals(null) is false, so both cases show the "wrong" error.
					String found = null;
					try {
						Map<String, String> customer = XmlHelper.readCustomer(name);
						found = customer == null ? null : customer.get("password");
					} catch (Exception e) {
						e.printStackTrace();
					}
					final boolean match = pwd.equals(found);
					// Views may only be changed on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							if (match) {
								PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit()
										.putString("name", name).commit();
								finish();
							} else {
								showError("账号或密码错误");
							}
						}
					});
				}
			}).start();
			break;
		}
	}

	private void showError(String info) {
		textInfo.setText(info);
		loginError.setVisibility(View.VISIBLE);
	}
}
