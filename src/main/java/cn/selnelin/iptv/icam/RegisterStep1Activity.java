/*
 * First registration step: takes an 11-digit phone number and requests an SMS verification code
 * for it together with this device's MAC address. A 0 from jni.getCaptcha goes straight to
 * RegisterStep2Activity. Codes 1 to 3 mean the number or the device is already bound elsewhere and
 * open a confirmation dialog, whose positive choice calls jni.accountConfirm and, on 0, also moves
 * on to step two. The static instance lets step two close this screen after a successful
 * registration.
 */
package cn.selnelin.iptv.icam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import cn.selnelin.iptv.R;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.service.IcamService;

public class RegisterStep1Activity extends Activity {
	private EditText editText = null;
	private Button button = null;
	/**
	 * Holds the getCaptcha code (1, 2 or 3) between the click handler and showConfirmDialog, which
	 * picks its message from it.
	 */
	private int registerResponse = -1;
	private static final int PHONENUM_LENGTH = 11;
	public static RegisterStep1Activity instance;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_step1);
		// Without a camera the screen finishes, but onCreate still runs to the end and sets up the
		// button.
		if (!Utils.isExistCamera()) {
			Utils.showToast(this,R.string.connect_camera);
			finish();
		}
		
		instance = this;
		editText = (EditText) findViewById(R.id.phoneNumEditText);
		button = (Button) findViewById(R.id.verifyCodeBtn);
		
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spaces are removed anywhere in the input, so "123 4567 8901" becomes
				// "12345678901" and passes the length check.
				String phoneNumStr = editText.getText().toString().trim().replace(" ", "");
				// Only the length is checked here; code 4 from getCaptcha is what reports an
				// incorrect number.
				if (!(phoneNumStr.length() == PHONENUM_LENGTH)) {
					Utils.showToast(RegisterStep1Activity.this, R.string.toast_input_correct_phonenum);
					return;
				}
				int ret = IcamService.jni.getCaptcha(phoneNumStr, Utils.getMacAddress(RegisterStep1Activity.this));
				switch (ret) {
				case 0:
					Utils.showToast(RegisterStep1Activity.this, "验证码已发送");
					jumpToRegisterStep2(phoneNumStr);
					// On direct success this screen finishes; the dialog path below leaves it open
					// behind step two.
					RegisterStep1Activity.this.finish();
					break;
				case 1:
				case 2:
				case 3:
					registerResponse = ret;
					showConfirmDialog(phoneNumStr);
					break;
				case 4:
					Utils.showToast(RegisterStep1Activity.this, "用户号码不正确");
					break;
				case 5:
					Utils.showToast(RegisterStep1Activity.this, "此设备已与该号码绑定，需更换新号码");
					break;
				case 6:
					Utils.showToast(RegisterStep1Activity.this, "短信发送失败");
					break;
				case 7:
					Utils.showToast(RegisterStep1Activity.this, "其他错误");
					break;
				case 8:
					Utils.showToast(RegisterStep1Activity.this, "设备标识格式不正确");
					break;
				case 9:
					Utils.showToast(RegisterStep1Activity.this, "无法连接账号服务器");
					break;
				case 10:
					Utils.showToast(RegisterStep1Activity.this, "发送消息失败");
					break;
				case 11:
					Utils.showToast(RegisterStep1Activity.this, "接收消息失败");
					break;
				}
				
			}
		});
	}
	
	public void showConfirmDialog(final String phoneNumStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// Code 1 selects the number-bound-elsewhere message, 2 the device-registered-elsewhere
		// message, and any other value (here 3) the both-in-use message.
		if (registerResponse == 1) {
			builder.setMessage("发现手机号码已绑定到另一台设备上是否确定绑定到这台设备？");
		} else if(registerResponse == 2) {
			builder.setMessage("发现设备标识已经注册到另一手机号码是否注册到刚填入的号码？");
		} else {
			builder.setMessage("发现手机号码和设备标识都已经使用是否把两者绑定到一起？");
		}
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch (IcamService.jni.accountConfirm(phoneNumStr, Utils.getMacAddress(RegisterStep1Activity.this))) {
				case 0:
					Utils.showToast(RegisterStep1Activity.this, "验证码已发送");
					jumpToRegisterStep2(phoneNumStr);
					break;
				case 1:
					Utils.showToast(RegisterStep1Activity.this, "号码格式不正确");
					break;
				case 2:
					Utils.showToast(RegisterStep1Activity.this, "请重新获取验证码");
					break;
				default:
					Utils.showToast(RegisterStep1Activity.this, "网络错误，请重试");
					break;
				}
				
				dialog.dismiss();
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog adialog = builder.create();
		// The system alert window type lets the dialog show above other windows; Android requires
		// the overlay permission for this type.
		adialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		adialog.show();
	}
	
	/**
	 * Passes the cleaned phone number as the "phoneNum" extra, from which step two derives its
	 * default password.
	 */
	private void jumpToRegisterStep2(String phoneNumStr) {
		startActivity(new Intent(RegisterStep1Activity.this, RegisterStep2Activity.class).putExtra("phoneNum", phoneNumStr));
	}
}
