package com.epson.enaclib;

/**
 * ログ出力のためのクラスです.<br>
 * 現在は何も出力しません.
 */
class EpLog {

	/**
	 * デバッグログ出力
	 * 
	 * @param tag
	 *            出力するデバッグログ用TAG文字列
	 * @param msg
	 *            出力するデバッグログ文字列
	 */
	static void d(String tag, String msg) {
	}

	/**
	 * インフォメーションログ出力
	 * 
	 * @param tag
	 *            出力するインフォメーションログ用TAG文字列
	 * @param msg
	 *            出力するインフォメーションログ文字列
	 */
	static void i(String tag, String msg) {
	}

	/**
	 * エラーログ出力
	 * 
	 * @param tag
	 *            出力するエラーログ用TAG文字列
	 * @param msg
	 *            出力するエラーログ文字列
	 */
	static void e(String tag, String msg) {
	}

	/**
	 * 冗長ログ出力
	 * 
	 * @param tag
	 *            出力する冗長ログ用TAG文字列
	 * @param msg
	 *            出力する冗長ログ文字列
	 */
	static void v(String tag, String msg) {
	}

	/**
	 * ワーニングログ出力
	 * 
	 * @param tag
	 *            出力するワーニングログ用TAG文字列
	 * @param msg
	 *            出力するワーニングログ文字列
	 */
	static void w(String tag, String msg) {
	}
}
