/*
 * Constants shared by the API classes that implement this interface: the server base that each
 * endpoint path is appended to, JSON and form keys, result strings and error codes.
 */
package com.minenia.lib.net;

public interface ApiConfig {
	
	// デバイス種類はANDROIDしかないのです
	public static final int DEVICE_ANDROID = 2;
	
	// SERVERの設定
	public static final String LINKLE_SERVER = "https://apps.app-maker.example/web/php/";
	
	/**
	 * JSON パラメータ種別
	 */
	public static final String F_APP_ID = "app_id";
	public static final String F_MINENIA_ID = "minenia_id";
	public static final String F_THEME_ID = "theme_id";
	public static final String F_TOKEN = "token";
	public static final String F_DEVICE_TYPE = "device_type";
	public static final String F_APP_VER = "app_ver";
	
	/**
	 * Its value is compared with RESULT_OK and RESULT_ERROR to choose the branch in each
	 * setResponse and in ApiCommonError.getErrMsg.
	 */
	public static final String F_RESULT = "result";
	public static final String F_ERROR_CD = "err";
	/**
	 * An object whose values are extra error codes, each turned into one more message line.
	 */
	public static final String F_ERROR_LIST = "error_list";
	public static final String F_ERROR_MSG = "error";

	public static final String F_PASSWORD = "password";
	
	/**
	 * APIレスポンス
	 */
	public static final String RESULT_OK = "ok";
	public static final String RESULT_ERROR = "error";
	
	// エラーコード
	public static final int ERR_EMERGENCY = -9999;
	public static final int ERR_APP_EX = 800;
	public static final int ERR_MUST = 801;
	public static final int ERR_PHONE_NO = 802;
	public static final int ERR_EMAIL = 803;
	public static final int ERR_ALPHA_NUM = 804;
	public static final int ERR_STRING_LESS = 805;
	public static final int ERR_STRING_MORE = 806;
	public static final int ERR_STRING_NOMATCH = 807;
	/**
	 * setResponse stores this code when result is neither "ok" nor "error".
	 */
	public static final int ERR_JSON_RESULT = 808;
	public static final int ERR_JSON_EX = 809;
	public static final int ERR_NOT_SYNC = 899;

	// パスワード
	public static final int PWD_MIN = 6;
	public static final int PWD_MAX = 16;
	
}
