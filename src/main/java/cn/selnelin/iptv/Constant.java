package cn.selnelin.iptv;

public class Constant {

	public class IPTVURL {
		// The server's address comes from the setting "photoframe.url.host", with this address as its default.
		public static final String URL_HOST = System.getProperty("photoframe.url.host", "http://203.0.113.18/photoframe/");
		public static final String UPDATE = URL_HOST + "version.php?";
		public static final String REGISTER = URL_HOST + "register.php?";
		public static final String GET_QRCODE = URL_HOST + "qrcode.php?";
		public static final String DELETE = URL_HOST + "delete.php";
		public static final String QUERY_DATA = URL_HOST + "query.php?";

	}
	
	public class ErrorCode {
		public static final int NOT_CONNECT_CAMERA = 103;

	}

}
