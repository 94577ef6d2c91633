/*
 * Finds, installs and updates a pattern folder of JavaScript files kept under the app's data
 * directory. init must run first: it sets the data directory that every path getter builds on, and
 * it copies the pattern bundled in the APK assets over the installed one when the bundled version
 * is higher. start, or a direct call to update, then uses a downloader to fetch a newer pattern
 * into the same folder. Versions come from parsing the version.js script, both on disk and in the
 * assets, into a "major.minor.build" string. After install and after each update, the current
 * version is published under "Social Pattern" in the shared version info.
 */
package com.pelsavio.socialprivacyscanner.update;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.socialprivacyscanner.util.FilePath;
import com.pelsavio.tmmssuite.antimalware.mars.PatternDownloader;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.AssetCopier;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateSocialAgent 
{
	private static final String TAG = "UpdateSocialAgent";
	static final String AU_FOLDER_NAME = "Library";
	static final String PATTERN_FOLDER_NAME = "pattern";
	static final String JQUERY_FOLDER_NAME = "jQuery";
	static final String JQUERY_FILE_NAME = "jQuery.js";
	static final String FPS_ENGINE_UTIL_FILE_NAME = "PSUtil.js";
	static final String FPS_ENGINE_SCAN_FILE_NAME = "PSScan.js";
	static final String FPS_ENGINE_FIX_FILE_NAME = "PSFix.js";
	
	static final String FPSA_JAVASCRIPT_FILE_NAME = "fpsa.js";
	static final String TWSA_JAVASCRIPT_FILE_NAME = "twsa.js";
	
	/**
	 * Application context kept by init; deploy reads its context from AppContextProvider instead.
	 */
	private static Context sAppContext = null;
	/**
	 * Set only by init, so every path getter below is only meaningful after init has run.
	 */
	private static String APP_DIR;
	private static String sPatternFolder;
	private static final String VERSION_FILE = "version.js";
	
	/**
	 * Created once, on the first update call, and reused by every later call.
	 */
	private static PatternDownloader sDownloader;
	
	private UpdateSocialAgent()
	{
	}
	
	/**
	 * Every path below starts from dataDir/Library/pattern; most add a folder from UpdateConstants
	 * and a file name, for example dataDir/Library/pattern/Twitter/Scanner.js.
	 */
	public static String getPatternPath()
	{
		return FilePath.combine(APP_DIR, AU_FOLDER_NAME, PATTERN_FOLDER_NAME);
	}
	
	public static String getVersionFilePath()
	{
		return FilePath.combine(APP_DIR,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, VERSION_FILE);
	}
	
	public static String getFPSAJavaScriptPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, FPSA_JAVASCRIPT_FILE_NAME);
	}
	
	public static String getTWSAJavaScriptPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, TWSA_JAVASCRIPT_FILE_NAME);
	}
	
	public static String getFPSUtilLibPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, FPS_ENGINE_UTIL_FILE_NAME);
	}
	
	public static String getFPSScanLibPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, FPS_ENGINE_SCAN_FILE_NAME);
	}
	
	public static String getFPSFixLibPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, FPS_ENGINE_FIX_FILE_NAME);
	}
	
	public static String getJQueryPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_3RDPARTY, UpdateConstants.JS_FILENAME_JQUERY);
	}
	
	public static String getJQueryJsonPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_3RDPARTY, UpdateConstants.JS_FILENAME_JQUERY_JSON);
	}
	
	public static String getSprintfPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_3RDPARTY, UpdateConstants.JS_FILENAME_SPRINTF);
	}
	
	public static String getPCContextHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_PSENGINE, UpdateConstants.JS_FILENAME_PC_CONTEXTHELPER);
	}
	
	public static String getContextHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_PSENGINE, UpdateConstants.JS_FILENAME_CONTEXTHELPER);
	}

	public static String getPUtilPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_PSENGINE, UpdateConstants.JS_FILENAME_PUTIL);
	}
	
	public static String getFBConstantsPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_FACEBOOK, UpdateConstants.JS_FILENAME_CONSTANTS);
	}
	
	public static String getFBFixerPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_FACEBOOK, UpdateConstants.JS_FILENAME_FIXER);
	}
	
	public static String getFBFixerHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_FACEBOOK, UpdateConstants.JS_FILENAME_FIXERHELPER);
	}
	
	public static String getFBScannerPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_FACEBOOK, UpdateConstants.JS_FILENAME_SCANNER);
	}
	
	public static String getFBScannerHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_FACEBOOK, UpdateConstants.JS_FILENAME_SCANNERHELPER);
	}
	
	public static String getTWConstantsPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_TWITTER, UpdateConstants.JS_FILENAME_CONSTANTS);
	}
	
	public static String getTWFixerPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_TWITTER, UpdateConstants.JS_FILENAME_FIXER);
	}
	
	public static String getTWFixerHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_TWITTER, UpdateConstants.JS_FILENAME_FIXERHELPER);
	}
	
	public static String getTWScannerPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_TWITTER, UpdateConstants.JS_FILENAME_SCANNER);
	}
	
	public static String getTWScannerHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_TWITTER, UpdateConstants.JS_FILENAME_SCANNERHELPER);
	}
	
	public static String getMFBConstantsPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_MFACEBOOK, UpdateConstants.JS_FILENAME_CONSTANTS);
	}
	
	public static String getMFBFixerPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_MFACEBOOK, UpdateConstants.JS_FILENAME_FIXER);
	}
	
	public static String getMFBFixerHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_MFACEBOOK, UpdateConstants.JS_FILENAME_FIXERHELPER);
	}
	
	public static String getMFBScannerPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_MFACEBOOK, UpdateConstants.JS_FILENAME_SCANNER);
	}
	
	public static String getMFBScannerHelperPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, UpdateConstants.FOLDER_NAME_MFACEBOOK, UpdateConstants.JS_FILENAME_SCANNERHELPER);
	}
	
	/**
	 * Uses the jQuery folder, not the 3rd_party folder that getJQueryPath uses.
	 */
	public static String getOldJQueryPath()
	{
		return FilePath.combine(APP_DIR, 
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, JQUERY_FOLDER_NAME, JQUERY_FILE_NAME);
	}
	
	public static void init(Context context)
    {
		// The application context is kept rather than the caller's context, and its dataDir
		// becomes the root for all pattern paths.
		sAppContext = context.getApplicationContext();
		APP_DIR = sAppContext.getApplicationInfo().dataDir;
		Logger.info(TAG, "Data Dir: " + APP_DIR);
		
		// Versions are compared part by part as numbers. The four-digit build padding keeps, for example,
		// 1.0.0999 below 1.0.1000.
		String version = getVersion();
		String buildVersion = getBuiltinVersion();
		Logger.debug(TAG, "Current Pattern: " + version);
		Logger.debug(TAG, "Builtin Pattern: " + buildVersion);
		// deploy the built-in pattern only if it is newer than the installed one
		if(compareVersions(version, buildVersion) < 0)
        {
			deploy();
			Logger.log("install finish");
		}
		
		// Read again after the possible deploy, so the published value matches the files now on
		// disk.
		AppContextProvider.get(AppContextHolder.VERSION_INFO).put("Social Pattern", getVersion());
    }
	
	/**
	 * Runs update on a new thread and discards its result, so the caller never waits for the
	 * download.
	 */
	public static void start()
	{
		Thread updateThr = new Thread(new Runnable()
        {
			@Override
			public void run()
			{
				update();
			}
			
		});
		
		updateThr.start();
	}
	
	/**
	 * Synchronized so overlapping calls, such as several start calls, run one at a time and share
	 * the single downloader.
	 */
	public static synchronized boolean update()
	{
		if(sDownloader == null)
		{
			sDownloader = new PatternDownloader("https://pattern-update.example", "/sdk/pattern/common/update", "PRODUCT_ID_PLACEHOLDER", UpdateSocialAgent.getPatternPath() + "/sntmp.zip", true);
			sDownloader.setEngineVersion(AppVersion.getVersionName());
		}
		
		boolean ret = false;
		
		try
		{
			// The installed version is read again before every download, so a pattern fetched by
			// an earlier call is taken into account.
			sDownloader.setPatternVersion(UpdateSocialAgent.getVersion());
			ret = sDownloader.download();
			
			// The version info is refreshed even when download returns false.
			String version = UpdateSocialAgent.getVersion();
			Logger.debug(TAG, "Current Pattern: " + version);
			
			AppContextProvider.get(AppContextHolder.VERSION_INFO).put("Social Pattern", version);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static String getVersion()
	{
		// With no version file on disk, the parsed result is the default 1.0.1000, so any bundled
		// pattern with a higher version is deployed on init.
		return getVersion(ViewUtil.readFileText(UpdateSocialAgent.getVersionFilePath(), false));
	}
	
	public static String getBuiltinVersion()
	{
		// This asset path matches Library/pattern/version.js, the same place that deploy copies to
		// getVersionFilePath.
		return getVersion(ViewUtil.readAssetText("Library/pattern/version.js", false));
	}
	
	// Parses the "version" object of the JSON passed to JSON.stringify(...) in the version script
	public static String getVersion(String content)
	{
		final String jsonVersionConst = "JSON.stringify";
		final String propName = "version";
		
		// These defaults are returned whenever the content is empty, has no JSON.stringify( with a
		// closing bracket, or fails to parse.
		int majorVersion = 1;
		int minorVersion = 0;
		int buildNumber = 1000;
		
		if(!TextUtils.isEmpty(content))
		{
			int pos = content.indexOf(jsonVersionConst);
			
			if(pos >= 0)
			{
				int posOpen = content.indexOf("(", pos + jsonVersionConst.length());
				int posStart = posOpen + 1;
				// The first ")" after the opening bracket ends the JSON, so a ")" inside the JSON
				// cuts it short, parsing fails and the defaults stay.
				int posEnd = content.indexOf(")", posStart);
				
				if(posOpen >= 0 && posEnd >= 0)
				{
					String json = content.substring(posStart, posEnd);
					
					try
					{
						JSONObject obj = new JSONObject(json);
						
						// A missing "version" object throws here, before any field is assigned, so
						// all three defaults remain.
						JSONObject versionObj = obj.getJSONObject(propName);
						
						majorVersion = versionObj.optInt("MajorVersion", 1);
						minorVersion = versionObj.optInt("MinorVersion", 0);
						buildNumber = versionObj.optInt("BuildNumber", 1000);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		// For example
		// JSON.stringify({"version":{"MajorVersion":2,"MinorVersion":1,"BuildNumber":7}}) gives
		// "2.1.0007"; missing fields fall back one by one to 1, 0 and 1000.
		return String.format(Locale.ENGLISH, "%d.%d.%04d", majorVersion, minorVersion, buildNumber);
	}
	
	// Compares two dotted version strings made by getVersion, part by part as numbers.
	private static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// Each part is compared as an integer, so "1.2.1005" against "1.10.1000" gives 2 below 10,
		// a negative result, where comparing the text would put "1.2" first.
		for (int i = 0; i < Math.min(pa.length, pb.length); i++)
		{
			int diff = Integer.valueOf(pa[i]).compareTo(Integer.valueOf(pb[i]));
			if (diff != 0)
			{
				return diff;
			}
		}
		// When all shared parts are equal, the string with more parts counts as greater; strings
		// from getVersion always have three parts and give zero.
		return pa.length - pb.length;
	}
	
	/**
	 * Its boolean result is not used by init.
	 */
	private static boolean deploy()
	{
		Logger.debug(TAG, "Deploy social pattern ...");
		
		// The folder is created if absent, because the copy writes into it.
		sPatternFolder = getPatternPath();
		File patternFolderFile = new File(sPatternFolder);
		Logger.debug(TAG, "SocialPatternFolder: " + sPatternFolder);
		
        if(!patternFolderFile.exists()) // check the folder and create if necessary
        {
        	patternFolderFile.mkdirs();
        }
		
		Context context = AppContextProvider.get(AppContextHolder.APP_CONTEXT);
		
		String patternAssetsPath = "assets/" + AU_FOLDER_NAME + "/" + PATTERN_FOLDER_NAME + "/";
		// sourceDir is the installed APK file; assets are copied out of it using their paths
		// inside the package, which begin with "assets/".
		String sourcePath = context.getApplicationInfo().sourceDir;
		
		// copy patterns from apk to data directory
		return AssetCopier.copyAssets(sourcePath, patternAssetsPath, sPatternFolder);
	}
}
