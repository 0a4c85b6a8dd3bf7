/*
 * Stores one scanner's scan settings and file-save settings in Android SharedPreferences, in a
 * preferences file named after the scanner and, when one is given, its MAC address. Callers may
 * pass defaults as positional Object arrays. Those fill the default objects that supply a value
 * whenever a key has never been stored. GetParam loads stored values into the public working
 * objects, and SetParam writes those objects back in one synchronous commit. A typical cycle is:
 * construct, GetParam, edit the working fields or pass a ScanParameter, then SetParam.
 */
package com.epson.documentscan;

import android.content.Context;
import android.content.SharedPreferences;

class ScanSettingsPreference {

	/**
	 * Keys inside the preferences file, used exactly as spelled, including SCAN_IMAGE_TYPEE;
	 * changing a string makes values already stored under the old key unreachable, and GetParam
	 * falls back to defaults.
	 */
	final String PARAMNAME_SCAN_INUT_SOURCE        ="SCAN_INPUT_SOURCE";
	final String PARAMNAME_SCAN_DOCUMENT_SIZE      ="SCAN_DOCUMENT_SIZE";
	final String PARAMNAME_SCAN_IMAGE_TYPEE        ="SCAN_IMAGE_TYPEE";
	final String PARAMNAME_SCAN_RESOLUTION_VALUE   ="SCAN_RESOLUTION_VALUE";
	final String PARAMNAME_SCAN_FACE_MODE          ="SCAN_FACE_MODE";
	final String PARAMNAME_SCAN_OVERLAP_DETECTION  ="SCAN_OVERLAP_DETECTION";
	final String PARAMNAME_SCAN_REMOVE_BLANKPAPER  ="SCAN_REMOVE_BLANKPAPER";



	/**
	 * File-save keys; the positions used in the filesave arrays are fixed by the constructor and
	 * by GetParam(Object[],Object[]), not by the order of these declarations.
	 */
	final String PARAMNAME_FILESAVE_SAVE_FORMAT      ="FILESAVE_SAVE_FORMAT";
	final String PARAMNAME_FILESAVE_SAVE_QUALITY_JPEG="FILESAVE_SAVE_QUALITY_JPEG";
	final String PARAMNAME_FILESAVE_SAVE_QUALITY_PDF ="FILESAVE_SAVE_QUALITY_PDF";
	final String PARAMNAME_FILESAVE_PATH_TYPE        ="FILESAVE_PATH_TYPE";
	final String PARAMNAME_FILESAVE_FILE_NAME        ="FILESAVE_FILE_NAME";
	final String PARAMNAME_FILESAVE_LOCAL_FOLDER     ="FILESAVE_LOCAL_FOLDER";
	final String PARAMNAME_FILESAVE_USER_FOLDER      ="FILESAVE_USER_FOLDER";
	final String PARAMNAME_FILESAVE_SAVE_FOLDER     = "FILESAVE_SAVE_FOLDER";
	final String PARAMNAME_FILESAVE_SAVE_PATH = "FILESAVE_SAVE_PATH";
	
	private Context mContext = null;
	/**
	 * Preferences file name, built once in init and shared by every read and write of this
	 * instance.
	 */
	private String mPreferencesName ="";
	private String mScannerName = "";
	private String mScannerMacAddress = "";
	
	/**
	 * Working values: GetParam fills them and SetParam writes them, and they are public so callers
	 * can change them between the two calls.
	 */
	public ScanSettingsParam mScanSettingsParam = new ScanSettingsParam();
	public ScanFilesaveParam mScanFilesaveParam = new ScanFilesaveParam();

	/**
	 * Fallbacks GetParam uses for keys not yet stored; they keep the param classes' own initial
	 * values unless the five-argument constructor supplies arrays.
	 */
	public ScanSettingsParam mScanSettingsDef = new ScanSettingsParam();
	public ScanFilesaveParam mScanFilesaveDef = new ScanFilesaveParam();

	
	ScanSettingsPreference(Context context,String scannerName,String macAddress){
		init( context, scannerName, macAddress);
	}
	
	/**
	 * A non-null settings array must hold at least seven Integers. A non-null filesave array must
	 * hold at least nine elements, with Integers at 0 to 3 and Strings at 4 to 8. A shorter array
	 * or another element type throws. filesave[1] is PDF quality and filesave[2] is JPEG quality,
	 * the reverse of the key declaration order. A null array leaves the matching defaults
	 * unchanged.
	 */
	ScanSettingsPreference(Context context,String scannerName,String macAddress, Object[] settings,Object[] filesave){
		init( context, scannerName, macAddress);
		
		//default value set to object
		if(settings != null){
			mScanSettingsDef.mInputSource     =(Integer)settings[0];
			mScanSettingsDef.mDocumentSize    =(Integer)settings[1];
			mScanSettingsDef.mImageType       =(Integer)settings[2];
			mScanSettingsDef.mResolutionValue =(Integer)settings[3];
			mScanSettingsDef.mFaceMode        =(Integer)settings[4];
			mScanSettingsDef.mOverlapDetection =(Integer)settings[5];
			mScanSettingsDef.mRemoveBlankpaper =(Integer)settings[6];
		}
		if(filesave != null){
			mScanFilesaveDef.mSaveFormat      =(Integer)filesave[0];
			mScanFilesaveDef.mSaveQualityPdf  =(Integer)filesave[1];
			mScanFilesaveDef.mSaveQualityJpeg =(Integer)filesave[2];
			mScanFilesaveDef.mPathType        =(Integer)filesave[3];
			mScanFilesaveDef.mFileName        =(String) filesave[4];
			mScanFilesaveDef.mLocalFolder     =(String) filesave[5];
			mScanFilesaveDef.mUserFolder      =(String) filesave[6];
			mScanFilesaveDef.mSaveFolder      =(String) filesave[7];
			mScanFilesaveDef.mSavePath        =(String) filesave[8];
		}
		
		
	}
	
	
	/**
	 * Example: scannerName "ScannerA" with macAddress "AABB" gives the file "ScannerA_AABB"; a
	 * null or empty address gives just "ScannerA", so same-named scanners without addresses share
	 * one settings file.
	 */
	private void init(Context context, String scannerName, String macAddress){
		mContext = context;
		mScannerName = scannerName;
		mScannerMacAddress = macAddress;
		
		if(mScannerMacAddress != null && mScannerMacAddress.length() > 0){
			mPreferencesName = mScannerName + "_" + mScannerMacAddress;
		}
		else{
			mPreferencesName = mScannerName;
		}
	}

	/**
	 * Each getInt or getString returns the stored value, or the matching field of the default
	 * objects when the key is absent; reading happens on the calling thread.
	 */
	public void GetParam(){

		// MODE_PRIVATE makes the file private to the calling app; the same name and mode are used
		// by SetParam, so both methods address one file.
		SharedPreferences sp= mContext.getSharedPreferences(mPreferencesName, mContext.MODE_PRIVATE);
		if( sp != null ) {
			// Scan Settings
			mScanSettingsParam.mInputSource       = sp.getInt(PARAMNAME_SCAN_INUT_SOURCE       , mScanSettingsDef.mInputSource);
			mScanSettingsParam.mDocumentSize      = sp.getInt(PARAMNAME_SCAN_DOCUMENT_SIZE     , mScanSettingsDef.mDocumentSize);
			mScanSettingsParam.mImageType         = sp.getInt(PARAMNAME_SCAN_IMAGE_TYPEE       , mScanSettingsDef.mImageType);
			mScanSettingsParam.mResolutionValue   = sp.getInt(PARAMNAME_SCAN_RESOLUTION_VALUE  , mScanSettingsDef.mResolutionValue);
			mScanSettingsParam.mFaceMode          = sp.getInt(PARAMNAME_SCAN_FACE_MODE         , mScanSettingsDef.mFaceMode);
			mScanSettingsParam.mOverlapDetection  = sp.getInt(PARAMNAME_SCAN_OVERLAP_DETECTION , mScanSettingsDef.mOverlapDetection);
			mScanSettingsParam.mRemoveBlankpaper  = sp.getInt(PARAMNAME_SCAN_REMOVE_BLANKPAPER , mScanSettingsDef.mRemoveBlankpaper);
			

			// File Save Settings
			mScanFilesaveParam.mSaveFormat      = sp.getInt   ( PARAMNAME_FILESAVE_SAVE_FORMAT        , mScanFilesaveDef.mSaveFormat);
			mScanFilesaveParam.mSaveQualityJpeg = sp.getInt   ( PARAMNAME_FILESAVE_SAVE_QUALITY_JPEG  , mScanFilesaveDef.mSaveQualityJpeg);
			mScanFilesaveParam.mSaveQualityPdf  = sp.getInt   ( PARAMNAME_FILESAVE_SAVE_QUALITY_PDF   , mScanFilesaveDef.mSaveQualityPdf);
			mScanFilesaveParam.mPathType        = sp.getInt   ( PARAMNAME_FILESAVE_PATH_TYPE          , mScanFilesaveDef. mPathType);
			mScanFilesaveParam.mFileName        = sp.getString( PARAMNAME_FILESAVE_FILE_NAME          , mScanFilesaveDef.mFileName);
			mScanFilesaveParam.mUserFolder      = sp.getString( PARAMNAME_FILESAVE_USER_FOLDER        , mScanFilesaveDef.mUserFolder);
			mScanFilesaveParam.mSaveFolder      = sp.getString( PARAMNAME_FILESAVE_SAVE_FOLDER        , mScanFilesaveDef.mSaveFolder);
			mScanFilesaveParam.mSavePath        = sp.getString( PARAMNAME_FILESAVE_SAVE_PATH          , mScanFilesaveDef.mSavePath);
		}
	}
	
	/**
	 * Reloads from storage first, then copies into the caller's arrays by position. settings needs
	 * seven slots. filesave needs at least five, and only positions 0 to 4 are written, so any
	 * slots beyond them keep the caller's contents.
	 */
	public void GetParam(Object[] settings,Object[] filesave){
		GetParam();
		
		if(settings != null){
			settings[0] = mScanSettingsParam.mInputSource; 
			settings[1] = mScanSettingsParam.mDocumentSize; 
			settings[2] = mScanSettingsParam.mImageType; 
			settings[3] = mScanSettingsParam.mResolutionValue; 
			settings[4] = mScanSettingsParam.mFaceMode; 
			settings[5] = mScanSettingsParam.mOverlapDetection;
			settings[6] = mScanSettingsParam.mRemoveBlankpaper;
		}

		if(filesave!= null){	
			filesave[0] = mScanFilesaveParam.mSaveFormat; 
			filesave[1] = mScanFilesaveParam.mSaveQualityPdf; 
			filesave[2] = mScanFilesaveParam.mSaveQualityJpeg;
			filesave[3] = mScanFilesaveParam.mPathType; 
			filesave[4] = mScanFilesaveParam.mFileName;
		}

	}

	/**
	 * Puts every working value into one editor, including the folder and path strings, before
	 * committing.
	 */
	public void SetParam(){	
		SharedPreferences sp= mContext.getSharedPreferences(mPreferencesName, mContext.MODE_PRIVATE);
		if( sp != null ) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null){
				// Scan Settings
				editor.putInt(PARAMNAME_SCAN_INUT_SOURCE       , mScanSettingsParam.mInputSource);
				editor.putInt(PARAMNAME_SCAN_DOCUMENT_SIZE     , mScanSettingsParam.mDocumentSize);
				editor.putInt(PARAMNAME_SCAN_IMAGE_TYPEE       , mScanSettingsParam.mImageType);
				editor.putInt(PARAMNAME_SCAN_RESOLUTION_VALUE  , mScanSettingsParam.mResolutionValue);
				editor.putInt(PARAMNAME_SCAN_FACE_MODE         , mScanSettingsParam.mFaceMode);
				editor.putInt(PARAMNAME_SCAN_OVERLAP_DETECTION , mScanSettingsParam.mOverlapDetection);
				editor.putInt(PARAMNAME_SCAN_REMOVE_BLANKPAPER , mScanSettingsParam.mRemoveBlankpaper);
				

				// File Save Settings
				editor.putInt(PARAMNAME_FILESAVE_SAVE_FORMAT        , mScanFilesaveParam.mSaveFormat);
				editor.putInt(PARAMNAME_FILESAVE_SAVE_QUALITY_JPEG  , mScanFilesaveParam.mSaveQualityJpeg);
				editor.putInt(PARAMNAME_FILESAVE_SAVE_QUALITY_PDF   , mScanFilesaveParam.mSaveQualityPdf);
				editor.putInt(PARAMNAME_FILESAVE_PATH_TYPE          , mScanFilesaveParam.mPathType);
				editor.putString(PARAMNAME_FILESAVE_FILE_NAME       , mScanFilesaveParam.mFileName);
				editor.putString(PARAMNAME_FILESAVE_USER_FOLDER     , mScanFilesaveParam.mUserFolder);
				editor.putString(PARAMNAME_FILESAVE_SAVE_FOLDER     , mScanFilesaveParam.mSaveFolder);
				editor.putString(PARAMNAME_FILESAVE_SAVE_PATH       , mScanFilesaveParam.mSavePath);


				// commit applies all puts together and blocks the calling thread until the file is
				// written.
				editor.commit();
			}
		}
	}
	
	/**
	 * Assigns references, so the working fields then share the objects held in param; a later
	 * GetParam writes loaded values into those shared objects, and param sees them too.
	 */
	public void SetParam(ScanParameter param){
		mScanSettingsParam = param.mScanSettings;
		mScanFilesaveParam = param.mScanFilesave;
		
		SetParam();		
	}
	


}
