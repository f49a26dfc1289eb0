/*
 * Collects the old and new password, validates the new one locally, then asks the native layer to
 * change it. Checks run in order: both fields non-empty, new length from 6 to 12, and no special
 * characters as judged by Utils.containsSpecialCharacters; the first failure shows a toast and
 * stops. On a 0 result from jni.changePassword the new password replaces the stored "Password"
 * preference and the screen closes.
 */
package cn.selnelin.iptv.icam;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.selnelin.iptv.R;
import cn.selnelin.iptv.SharedPreferencesHandler;
import cn.selnelin.iptv.Utils;
import cn.selnelin.iptv.service.IcamService;

public class ModifyPasswordActivity extends Activity implements TextView.OnEditorActionListener{
	private EditText oldPasswordEditText = null;
	private EditText newPasswordEditText = null;
	private Button modifyBtn = null;
	/**
	 * Both bounds are inclusive: a 6- or 12-character password passes, while 5 or 13 characters
	 * are rejected.
	 */
	private final static int PASSWORD_MIN_LENGTH = 6;
	private final static int PASSWORD_MAX_LENGTH = 12;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		oldPasswordEditText = (EditText) findViewById(R.id.oldPasswrodEditText);
		newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
		modifyBtn = (Button) findViewById(R.id.modifyPasswordBtn);
		
		oldPasswordEditText.setOnEditorActionListener(this);
		newPasswordEditText.setOnEditorActionListener(this);
		
		modifyBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String oldPassword = oldPasswordEditText.getText().toString();
				final String newPassword = newPasswordEditText.getText().toString();
				if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
					Utils.showToast(ModifyPasswordActivity.this, "原密码和新密码都不能为空");
					return;
				}
				if (newPassword.length() < PASSWORD_MIN_LENGTH || newPassword.length() > PASSWORD_MAX_LENGTH) {
					Utils.showToast(ModifyPasswordActivity.this, "新密码必须大于6位小于12位");
					return;
				}
				//特殊字符过滤
				if(Utils.containsSpecialCharacters(newPassword)){ 
					Utils.showToast(ModifyPasswordActivity.this, "新密码不能包含特殊字符");
					return;
				}
				
				// Codes 0 through 6 and 100 each map to a message; any other code leaves the
				// screen open with no feedback.
				switch (IcamService.jni.changePassword(oldPassword, newPassword)) {
				case 0:
					Utils.showToast(ModifyPasswordActivity.this, "修改成功");
					// Storing only after a 0 result keeps the saved password equal to the one the
					// server accepted.
					SharedPreferencesHandler.putString(ModifyPasswordActivity.this, "Password", newPassword);
					finish();
					break;
				case 1:
					Utils.showToast(ModifyPasswordActivity.this, "原密码不正确");
					break;
				case 2:
					Utils.showToast(ModifyPasswordActivity.this, "用户未登录");
					break;
				case 3:
					Utils.showToast(ModifyPasswordActivity.this, "密码为空或者格式不正确");
					break;
				case 4:
					Utils.showToast(ModifyPasswordActivity.this, "无法连接账号服务器");
					break;
				case 5:
					Utils.showToast(ModifyPasswordActivity.this, "发送消息失败");
					break;
				case 6:
					Utils.showToast(ModifyPasswordActivity.this, "接收消息失败");
					break;
				case 100:
					Utils.showToast(ModifyPasswordActivity.this, "其他错误");
					break;
				}
			
	
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Swallows Enter key events from either password field; other editor actions return false.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {	
			return true;
		}
		return false;
	}

}
