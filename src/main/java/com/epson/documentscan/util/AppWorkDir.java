/*
 * Resolves directories under the app cache, creating them when absent and, if clear is set,
 * emptying ones that already exist. getWriteTempDir uses the internal cache and reports each
 * failure as IOException. getExternalPreferredCacheDir falls back from the external cache to the
 * internal one, returns null when mkdirs fails, and throws IllegalStateException if the path
 * exists but is not a writable directory.
 */
package com.epson.documentscan.util;

import android.content.Context;

import com.epson.documentscan.dataaccess.LocalIoUtils;

import java.io.File;
import java.io.IOException;

public class AppWorkDir {

	/**
	 * 一時書き込み用ディレクトリを返します
	 * @param clear 既存ファイルを削除する
	 */
	public static File getWriteTempDir(Context context, boolean clear) throws IOException {
		File base = context.getCacheDir();
		if(base == null){
			throw new IOException("cache dir can not get");
		}

		File wrTempDir = new File(base, "write_tmp");
		if(wrTempDir.exists()){
			if(!wrTempDir.canWrite()){
				throw new IOException("temp dir " + wrTempDir + " can not write");	//動作保証対象外パターン
			}
			else if(clear) {
				// The directory itself is kept; only its listed entries are passed to deleteFiles.
				LocalIoUtils.deleteFiles(wrTempDir.listFiles());
			}
		}
		else {
			boolean isSuc = wrTempDir.mkdirs();
			if(!isSuc){
				throw new IOException("mkdirs() return false");
			}
		}
		return wrTempDir;
	}

	public static File getExternalPreferredCacheDir(Context context, String subDir, boolean clear) {
		File base = context.getExternalCacheDir();
		if(base == null) {
			base = context.getCacheDir();
		}

		File result = new File(base, subDir);
		if(!result.exists()) {
			boolean isSuc = result.mkdirs();
			if(!isSuc) {
				result = null;
			}
		}
		else {
			if(result.isDirectory() && result.canWrite()) {
				if(clear) {
					LocalIoUtils.deleteFiles(result.listFiles());
				}
			}
			else {
				throw new IllegalStateException();
			}
		}

		return result;
	}
}
