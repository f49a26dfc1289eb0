/*
 * Shows the account bound to this device's MAC address and acts either as an account info screen
 * or, when started with a true "isLogin" extra, as a login screen. The account string comes from
 * the native IcamService.jni layer; when it is null, control passes to RegisterStep1Activity and
 * this screen closes. In login mode the main button calls jni.login, stores the password and asks
 * MainActivity to refresh on success; otherwise the button opens ModifyPasswordActivity. The
 * static instance field lets RegisterStep2Activity close this screen once registration completes.
 */
package cn.selnelin.iptv.icam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.selnelin.iptv.MainActivity;
import cn.selnelin.iptv.R;
import cn.selnelin.iptv.SharedPreferencesHandler;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.service.IcamService;

public class CountInfoActivity extends Activity implements TextView.OnEditorActionListener {
	/**
	 * Static handle to the live screen; onDestroy clears it only if it still points here, so an
	 * older screen's teardown does not wipe a newer one.
	 */
	public static CountInfoActivity instance = null;
	private TextView titleView = null;
	private TextView countTextView = null;
	private Button button = null;
	private boolean isLoginView = false;
	private View passwordView = null;
	private EditText passwordEditText = null;
	private Button btn = null;
	private Button reRegisterBtn = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countinfo);
		instance = this;
		if (!Utils.isExistCamera()) {
			Utils.showToast(this,R.string.connect_camera);
		}
		titleView = (TextView) findViewById(R.id.countInfoTitleView);
		passwordView = findViewById(R.id.passwordView);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);
		passwordEditText.setOnEditorActionListener(this);
		btn = (Button) findViewById(R.id.modifyPasswordBtn);
		reRegisterBtn = (Button) findViewById(R.id.reRegisterBtn);
		
		// A null account means the device has no registered number; onCreate keeps running after
		// finish(), so the listeners below are still wired.
		final String countInfo = IcamService.jni.getAccount(Utils.getMacAddress(this));
		if (countInfo != null) {
			TextView phoneNumText = (TextView) findViewById(R.id.phoneNumTextView);
			phoneNumText.setText(countInfo);
		}else {
			startActivity(new Intent(CountInfoActivity.this, RegisterStep1Activity.class));
			finish();
		}
		// Without the extra, isLoginView keeps its default false and the screen stays in account
		// info mode.
		if (getIntent().hasExtra("isLogin")) {
			isLoginView = getIntent().getBooleanExtra("isLogin", false);
		}
		
		// Login mode reveals the password field, relabels the button and title, and hides
		// re-registration.
		if (isLoginView) { //登陆视图
			passwordView.setVisibility(View.VISIBLE);
			btn.setText(getResources().getString(R.string.login));
			titleView.setText(getResources().getString(R.string.login));
			reRegisterBtn.setVisibility(View.GONE);
		}
		
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLoginView) { //登陆
					if (passwordEditText.getText().length() > 0) 
					{
						// Status codes from jni.login: 0 is success; 1, 5, 7 and 8 get specific
						// messages; any other value gets a generic failure toast.
						switch (IcamService.jni.login(countInfo, passwordEditText.getText().toString()))
						{
						case 0:
						{
							//存储密码
							SharedPreferencesHandler.putString(CountInfoActivity.this, 
									"Password", passwordEditText.getText().toString());
							Utils.showToast(CountInfoActivity.this, "登录成功");
							// Marks the service as logged in and finishes before asking
							// MainActivity to refresh; MainActivity.instance must be non-null at
							// this point.
							IcamService.instance.isLogin = true;
							finish();
							MainActivity.instance.handler.sendEmptyMessage(MainActivity.REFRESH);
							break;
						}
						case 1:
							Utils.showToast(CountInfoActivity.this, "密码错误");
							break;
						case 5:
							Utils.showToast(CountInfoActivity.this, "账户登录数目达到最大值");
							break;
						case 7:
							Utils.showToast(CountInfoActivity.this, "用户账号被停用");
							break;
						case 8:
							Utils.showToast(CountInfoActivity.this, "用户不存在");
							break;
						default:
							Utils.showToast(CountInfoActivity.this, "登录失败");
							break;
	
						}
					} else {
						Utils.showToast(CountInfoActivity.this, "请输入登录密码");
	
					}
				} else { //修改密码
					// Outside login mode the same button opens the password change screen.
					startActivity(new Intent(CountInfoActivity.this, ModifyPasswordActivity.class));
				}
				
			}
		});
		
		reRegisterBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CountInfoActivity.this, RegisterStep1Activity.class));
			}
		});
		
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (instance == this)
			instance = null;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Consumes Enter key events from the password field so the editor does not act on them;
		// every other action returns false and is handled normally.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {	
			return true;
		}
		return false;
	}
}
