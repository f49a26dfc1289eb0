package cn.selnelin.iptv.jni;

public class IcamJni {

	{
		System.loadLibrary("icam");
	}

	/*
	 * 注册账号请使用接口：1、getCaptcha； 2、accountConfirm； 3、 registerAccount；
	 * 获取验证码接口（先调用），得到验证码后再调用 registerAccount接口 account :账号
	 * macAddress :mac地址
	 */
	public native int getCaptcha(String account, String macAddress);

	/*
	 * 得到验证码后调用此接口,验证验证码 account :账号
	 * macAddress :mac地址
	 */
	public native int accountConfirm(String account, String macAddress);

	/*
	 * 得到验证码后调用此接口，注册账号 account :账号
	 * macAddress :mac地址
	 * captcha : 验证码
	 */
	public native int registerAccount(String account, String macAddress, String captcha);
	
	/*
	 * 登陆
	 * account :账号
	 * password : 密码
	 */
	public native int login(String account, String password);
	
	/*
	 * 根据mac地址获取account
	 * macAddress :mac地址
	 */
	public native String getAccount(String macAddress);
	
	public native void setError(int errorCode);

	public native void setVideoCaptureSize(int width, int height);

	public native void putImage(byte[] buf, int len);

	public native void setVideoWindow(Object videoWindow);
	
	public native int changePassword(String oldPassword, String newPassword);
	
}
