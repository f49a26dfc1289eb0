/*
 * Final registration step: submits the SMS verification code along with the phone number from the
 * "phoneNum" extra and the device MAC address. The native jni.registerAccount call runs on a new
 * thread while the handler shows a progress dialog (message 1). The result is posted back to the
 * main thread, which shows the outcome and dismisses the dialog (message 2). On success the number
 * and a default password are stored, a login is attempted, and the earlier registration and
 * account screens are closed through their static instance fields.
 */
package cn.selnelin.iptv.icam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.selnelin.iptv.MainActivity;
import cn.selnelin.iptv.R;
import cn.selnelin.iptv.SharedPreferencesHandler;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.service.IcamService;

public class RegisterStep2Activity extends Activity {
	private EditText editText = null;
	private Button button = null;
	private String phoneNumStr = null;
	private String defaultPassword = null;
	ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step2);
		editText = (EditText) findViewById(R.id.verifyCodeEditText);
		button = (Button) findViewById(R.id.registerBtn);
		progressDialog = new ProgressDialog(this);
		// The extra must be present and at least 6 characters long, or the substring below throws.
		phoneNumStr = getIntent().getStringExtra("phoneNum");
		// The default password is the number's last six characters; for example, "12345678901"
		// gives "678901".
		defaultPassword = phoneNumStr.substring(phoneNumStr.length() - 6, phoneNumStr.length());
	    Utils.showToast(this, defaultPassword);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String verifyCodeStr = editText.getText().toString();
				if (TextUtils.isEmpty(phoneNumStr) || TextUtils.isEmpty(verifyCodeStr)) {
					Utils.showToast(RegisterStep2Activity.this, "请填入手机验证码");
					return;
				}
				// Shows the progress dialog before the worker thread starts.
				handler.sendEmptyMessage(1);
				// 注册请求在后台线程等待账号服务器应答，进度框期间显示；结果回到主线程处理
				new Thread() {
					public void run() {
						// This blocking native call runs off the main thread.
						int errorCode = IcamService.jni.registerAccount(phoneNumStr, Utils.getMacAddress(RegisterStep2Activity.this), verifyCodeStr);
						// The handler was created on the main thread, so the posted Runnable and
						// all the UI work inside it run there.
						handler.post(new Runnable() {
							public void run() {
								switch (errorCode) {
								case 0:
									Utils.showToast(RegisterStep2Activity.this, "账号注册成功");
									SharedPreferencesHandler.putString(RegisterStep2Activity.this, "PhoneNumber", phoneNumStr);
									SharedPreferencesHandler.putString(RegisterStep2Activity.this, "Password", defaultPassword);
									// Logs in with the password just stored, which reads back as
									// defaultPassword.
									if (0 == IcamService.jni.login(phoneNumStr, SharedPreferencesHandler.getString(RegisterStep2Activity.this, "Password", defaultPassword))) {
										Utils.showToast(RegisterStep2Activity.this, "登录成功");
										IcamService.instance.isLogin = true;
										MainActivity.instance.handler.sendEmptyMessage(MainActivity.REFRESH);
									}else {
										IcamService.instance.isLogin = false;
									}
									// The null checks cover step one having already finished
									// itself on its direct-success path.
									if (RegisterStep1Activity.instance != null) {
										RegisterStep1Activity.instance.finish();
									}
					
									if (CountInfoActivity.instance != null) {
										CountInfoActivity.instance.finish();
									}
					
									RegisterStep2Activity.this.finish();
									break;
								case 1:
									Utils.showToast(RegisterStep2Activity.this, "用户号码或设备号不正确");
									break;
								case 2:
									Utils.showToast(RegisterStep2Activity.this, "验证码不正确");
									break;
								case 3:
									Utils.showToast(RegisterStep2Activity.this, "验证码已失效");
									break;
								case 4:
									Utils.showToast(RegisterStep2Activity.this, "数据库写入错误");
									break;
								case 5:
									Utils.showToast(RegisterStep2Activity.this, "HLR同步数据出错");
									break;
								case 9:
									Utils.showToast(RegisterStep2Activity.this, "无法连接账号服务器");
									break;
								case 10:
									Utils.showToast(RegisterStep2Activity.this, "发送消息失败");
									break;
								case 11:
									Utils.showToast(RegisterStep2Activity.this, "接收消息失败");
									break;
								default:
									Utils.showToast(RegisterStep2Activity.this, "其他错误,错误代码:"+errorCode);
									break;
								}
				
								// Sent after every outcome, so the progress dialog is dismissed on
								// failure as well as success.
								handler.sendEmptyMessage(2);
							}
						});
					}
				}.start();
			}
		});
		
		
	}
	

	/**
	 * Built during construction on the main thread: message 1 shows the progress dialog, 2
	 * dismisses it, and other values are ignored.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (progressDialog != null) {
					progressDialog.setMessage("正在注册,请稍后...");
					progressDialog.setTitle("提示");
					progressDialog.show();
				}
				break;
			case 2:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			default:
				break;
			}
		};
	};
}
