/*
 * Package-private logger that tags each message with the calling class, method and line, then
 * passes the tag and message to EpLog. Each public method calls createTag directly, so all of them
 * sit at the same stack depth and createTag's fixed frame index points at the frame that called
 * the log method.
 */
package com.epson.enaclib;

/**
 * ログ出力のためのクラスです.
 *
 */
final class ENLog {

	private final static String UNKNOWN_CALLSTACK = "Unknown";

	/**
	 * デバッグログ出力
	 *
	 * @param msg
	 *            出力するデバッグログ文字列
	 */
	static void d(String msg) {
		String tag = createTag();
		EpLog.d(tag, msg);
	}

	/**
	 * インフォメーションログ出力
	 *
	 * @param msg
	 *            出力するインフォメーションログ文字列
	 */
	static void i(String msg) {
		String tag = createTag();
		EpLog.i(tag, msg);
	}

	/**
	 * エラーログ出力
	 *
	 * @param msg
	 *            出力するエラーログ文字列
	 */
	static void e(String msg) {
		String tag = createTag();
		EpLog.e(tag, msg);
	}

	/**
	 * 冗長ログ出力
	 *
	 * @param msg
	 *            出力する冗長ログ文字列
	 */
	static void v(String msg) {
		String tag = createTag();
		EpLog.v(tag, msg);
	}

	/**
	 * ワーニングログ出力
	 *
	 * @param msg
	 *            出力するワーニングログ文字列
	 */
	static void w(String msg) {
		String tag = createTag();
		EpLog.w(tag, msg);
	}

	private static String createTag() {
		String name = "";
		try {
			// コールスタックからこのログメソッドを呼び出したクラス情報を取得
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			// Fixed index 4 is taken to be the caller of d, i, e, v or w; calling createTag from
			// any other depth would pick a different frame.
			StackTraceElement stk = ste[4];

			// クラス名を取得
			name = stk.getClassName();
			// 呼び出し行番号を取得
			int lineno = stk.getLineNumber();
			// 呼び出しメソッド名を取得
			String methodName = stk.getMethodName();
			// クラス名.メソッド名(行番号)
			name = new StringBuffer().append(name).append(".").append(methodName)
					.append("(").append(lineno).append(")").toString();
		} catch (Exception e) {
			// A stack shorter than five frames throws here and falls back to "Unknown".
			name = UNKNOWN_CALLSTACK;
		}

		return name;
	}

	private ENLog() {
	}
}
