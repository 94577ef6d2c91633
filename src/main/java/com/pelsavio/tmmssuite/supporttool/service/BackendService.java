/*
 * Runs an Android background service that collects device logs and diagnostic dumps, packages
 * them, and delivers them by mail or by SFTP upload. onStartCommand passes each intent to
 * handleIntent, which maps the intent action to a numbered message posted to one of two
 * HandlerThread handlers. ServiceHandler then starts the long work on a shared cached thread pool,
 * and tasks are given a handler to report back on. Message 4 on mainHandler shows any result
 * toast, quits both threads and stops the service. Every handler and task shares the one
 * CollectionSettings built in onCreate, while the volatile logCollector and uploading fields
 * coordinate collection and upload across threads.
 */
package com.pelsavio.tmmssuite.supporttool.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.TmEncrypt;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.supporttool.model.CollectionSettings;
import com.pelsavio.tmmssuite.supporttool.model.CommDataObject;
import com.pelsavio.tmmssuite.supporttool.model.CtisUploadInfo;
import com.pelsavio.tmmssuite.supporttool.model.CtisUploadResult;
import com.pelsavio.tmmssuite.supporttool.model.MailServerConfig;
import com.pelsavio.tmmssuite.supporttool.model.SftpConfig;
import com.pelsavio.tmmssuite.supporttool.model.StartupMode;
import com.pelsavio.tmmssuite.supporttool.model.WebServiceConfig;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollector;
import com.pelsavio.tmmssuite.supporttool.transport.LogCollectorConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import org.apache.commons.lang3.StringUtils;
import com.pelsavio.tmmssuite.supporttool.upload.CollectLogTask;
import com.pelsavio.tmmssuite.supporttool.upload.DumpTask;
import com.pelsavio.tmmssuite.supporttool.upload.LogCollector2;
import com.pelsavio.tmmssuite.supporttool.upload.LogUploader;
import com.pelsavio.tmmssuite.supporttool.deviceinfo.DeviceInfoReporter;
import com.pelsavio.tmmssuite.license.LicenseFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackendService extends Service {
	/**
	 * Two worker looper threads: thread1Handler and thread2Handler post to them, and stopThreads
	 * quits them and sets these fields to null.
	 */
	private HandlerThread handlerThread1;
	private HandlerThread handlerThread2;
	private Handler thread1Handler;
	private Handler thread2Handler;
	private Handler mainHandler;
	/**
	 * collectorTask and dumpTask are created at most once per service instance, because messages 1
	 * and 2 skip creation when the field is already set.
	 */
	private CollectLogTask collectorTask;
	private DumpTask dumpTask;
	/**
	 * Built by initSettings in onCreate, then changed by handleIntent and refreshSettings; every
	 * task and handler reads this same instance.
	 */
	private CollectionSettings settings;

	/**
	 * Non-null while a collection started by message 6 is active. Message 8 saves it and clears
	 * it, and the upload worker polls it until it is null, so volatile makes that write visible
	 * across threads.
	 */
	private volatile LogCollector2 logCollector;
	/**
	 * Blocks a second upload while one runs, because message 7 returns early when this is true.
	 */
	private volatile boolean uploading = false;
	/**
	 * Code read from the collect intent; the value "SimLock" selects SIM-lock mode and save flag
	 * 103.
	 */
	private String collectorCode;
	private String collectorFileName;
	/**
	 * Static, so one pool serves every service instance, and collect, dump and upload jobs run
	 * here instead of blocking a handler looper.
	 */
	private static final Executor executor = Executors
			.newCachedThreadPool();

    /**
     * Copies a file into the SupportToolMail folder on external storage and returns the
     * destination path. The path is returned even when permission is missing or the copy fails, so
     * callers must check the file themselves; sendLogByMail does this by comparing type and
     * length.
     */
    private String copyToMailFolder(String fname, File from) {
        String sdDir = Environment.getExternalStorageDirectory().toString() + File.separator + "SupportToolMail";
        String absName = sdDir + File.separator + fname;

        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without write permission nothing is copied, and the returned path may point at a file
        // that does not exist.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) return absName;

        File dir = new File(sdDir);
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        FileInputStream fis = null;
        try
        {
            // An existing file with the same name in the folder is overwritten.
            fos = new FileOutputStream(new File(absName));
            fis = new FileInputStream(from);
            copyStream(fis, fos);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Each stream is closed in its own try, so an error closing one still lets the other
            // close.
            if(fos!=null)try{fos.close();}catch(IOException e){e.printStackTrace();}
            if(fis!=null)try{fis.close();}catch(IOException e){e.printStackTrace();}
        }
        return absName;
    }

	/**
	 * Dispatches on the intent action. A null intent, a null action and an unknown action all stop
	 * the threads and the service. The automation flag set first changes what message 5 does
	 * later: an automated stop also posts a dump to thread2 and skips sending the zip.
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action != null) {
            Logger.info(tag, "get action "+action);
			// A manual start follows the configured default startup mode, while an automated start
			// goes straight to log collection.
			if (action.equals("com.pelsavio.mobile.tool.STARTUP_TASK")) {
				settings.setIsAutomation(false);
				startByDefaultStartup();
			} else if (action.equals("com.pelsavio.mobile.tool.STOP_TASK")) {
				settings.setIsAutomation(false);
				stopCollect();
			}  else if (action.equals("com.pelsavio.mobile.tool.AUTO_STARTUP_TASK")) {
				settings.setIsAutomation(true);
				startCollectLog();
			} else if (action.equals("com.pelsavio.mobile.tool.AUTO_STOP_TASK")) {
				settings.setIsAutomation(true);
				stopCollect();
			}else if (action.equals("com.pelsavio.tmmssuite.supporttool.TMMS_LOG_COLLECT_TASK")) {
				settings.setIsAutomation(false);
				// The file name falls back to the code when it is empty; for example the code
				// "General" with no file name gives the file name "General".
				collectorCode = intent
						.getStringExtra(DeviceInfoReporter.tCodeKey);
				collectorFileName = intent
						.getStringExtra(DeviceInfoReporter.fNameKey);
				if (collectorCode != null)
					Logger.log(tag, "get collector tCode: "
							+ collectorCode + "  Dump mode:"
							+ LogCollector.isCollectMode());
			    if(! StringUtils.isEmpty(collectorFileName)){
                    Logger.log(tag, "get collector fName: "+ collectorFileName);
                    settings.setFileName(collectorFileName);
                } else { 
                    settings.setFileName(collectorCode);
                }

				// Limits are reloaded from LogCollectorConfig before message 6, so the new
				// LogCollector2 receives current values.
				refreshSettings();
				// Without a code there is nothing to collect, so the service shuts itself down.
				if (!StringUtils.isEmpty(collectorCode)) {
					thread1Handler
							.sendEmptyMessage(6);

				} else {
					Logger
							.log(tag, "get collector tCode: is null, stop service ...");
					stopThreads();
					stopServices();
				}
			}else if (action.equals("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK")) {
				// Message 8 stops and saves an active collection and does nothing when none is
				// running.
				thread1Handler
						.sendEmptyMessage(8);
			} else if (action.equals("com.pelsavio.tmmssuite.supporttool.SEND_FILE_TO_CTIS_TASK")) {
				settings.setIsAutomation(false);
				// The retry count is reloaded and the transfer type forced to SFTP before message
				// 7 starts the upload on thread2.
				LogCollectorConfig.init(this);
				settings.setCtisRetry(LogCollectorConfig.getCtisRetry());
				settings.getCommDataObject().setTransferType("SFTP");
				thread2Handler
						.sendEmptyMessage(7);

			} else {
				Logger.log(tag, "action not found");
				stopThreads();
				stopServices();
			}
		} else {
			stopThreads();
			stopServices();
		}
	}

	/**
	 * Renames each regular file to its name plus ".bak" rather than deleting it; for example
	 * "log1.zip" becomes "log1.zip.bak". Null entries and directories are skipped, and a null or
	 * empty array only logs.
	 */
	private void backupCacheFiles(File[] cacheFiles) {
		//Backup instead of deleting
		try {
			if (cacheFiles != null && cacheFiles.length > 0) {
				for (int i = 0; i < cacheFiles.length; i++) {
					if (cacheFiles[i] != null && cacheFiles[i].isFile()) {
						String newFilePath = cacheFiles[i].getAbsolutePath() + ".bak";
						cacheFiles[i].renameTo(new File(newFilePath));
						Logger.info(tag, "Backup cachefile... " + cacheFiles[i].getName());
					}
				}
			} else {
				Logger.info(tag, "no cache file need to delete");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the combined zip built for a multi-file upload. It relies on the source file list
	 * that the upload worker sets on lc before compressing.
	 */
	private void deleteCombinedFile(LogCollector lc, CommDataObject commData) {
		if (lc != null && commData != null && lc.getSourceFiles() != null) {
			Logger.info(tag, "delete combine file");
			// When only one log file existed, the upload file is the log file itself rather than a
			// combined zip, so nothing is deleted.
			if (lc.getSourceFiles().length <= 1) {
				return;
			}
			// At this point the upload file holds the combined zip, because the worker replaced
			// the file list with that single file.
			File tmpFile = commData.getSftpConfig().getUploadFile();
			if (tmpFile != null) {
				tmpFile.delete();
			}
		}
	}

	/**
	 * One class serves all three handlers, so the thread a message runs on depends on the handler
	 * it was posted to: message 6 runs on HandlerThread1, message 7 from handleIntent on
	 * HandlerThread2, and messages 4 and 10 on the main looper.
	 */
	public class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // start the collector task
				// The null check makes repeated start requests no-ops, and running start on the
				// pool keeps this looper free for a later stop message.
				if (collectorTask == null) {
					collectorTask = new CollectLogTask(mainHandler, BackendService.this,
							settings);
					executor.execute(new Runnable() {
						public void run() {
							collectorTask.start();
						}
					});
				}
				break;
			case 3: // stop the collector task
				if (collectorTask != null) {
					collectorTask.stop(true);
				}
				break;
			case 2: // start the dump task
				if (dumpTask == null) {
					// The dump task reports to thread1Handler, not to mainHandler.
					dumpTask = new DumpTask(thread1Handler, settings,
							BackendService.this);
					executor.execute(new Runnable() {
						public void run() {
							dumpTask.dump();
						}
					});
				}
				break;
			case 4: // show the result and shut down
				// The RESULT key is optional: a toast appears only when it is present, and
				// shutdown happens either way.
				String result = msg.getData().getString("RESULT");
				if (result != null)
					showToast(result);
				stopThreads();
				stopServices();
				break;
			case 5: // stop collecting
				Logger.info(tag, "STOP_COLLECT");
				// Acts only if message 1 already created the collector task.
				if (collectorTask != null) {
					if (settings.getIsAutomation())
						thread2Handler
								.sendEmptyMessage(2);
					// The log folder is zipped before it is cleaned.
					collectorTask.zipLogFolder();
					collectorTask.cleanLogFolder();
				    if (! settings.getIsAutomation()) {
				        // A configured mail account lets the task send the zip itself; a null or
				        // empty account falls back to the device mail app chooser and then shuts
				        // down through message 4.
				        String account = settings.getCommDataObject().getMailServerConfig().getAccount();
				        if (account != null && !account.equals("")) {
				            collectorTask.sendZipFile();
				        } else {
				            Logger.info(tag, "Send log by mail app");
                            sendLogByMail();
				            mainHandler.sendEmptyMessage(4);
				        }
				    }	
				}
				break;
			case 8: // stop the log collection and save it
				Logger.log(tag, "TMMS_LOG_COLLECT_STOP_AND_SAVE");
				// Does nothing when no collection is active, so repeated stop requests have no
				// effect.
				if (logCollector != null) {
					logCollector.stop();
					try {
						// Gives the collector 200 ms after stop before the save.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Save flag: "SimLock" gives 103, otherwise 102 when not in collect mode,
					// otherwise 100; for example the code "General" with collect mode on saves
					// with 100.
					int flag = 100;
					if (collectorCode.equals("SimLock")) flag = 103;
					else if (!LogCollector.isCollectMode()) flag = 102;
					logCollector.save(flag);
					// Clearing the field ends the upload worker's wait loop and lets a later
					// message 6 start a new collection.
					logCollector = null;
				}
				break;
			case 6: // start the log collection
				Logger.log(tag, "TMMS_LOG_COLLECT");
				// A second start while a collection runs only ends SIM-lock mode and relabels the
				// code "General"; it never starts a second collector.
				if (logCollector != null) {
					Logger.log(tag, "log collection already start");
					if (collectorCode.equals("SimLock")){
	                    logCollector.stopSimLock();
	                    collectorCode = "General";
	                }
					return;
				}

				// Settings, context and handler are set before init, and the modes after it.
				// "SimLock" turns live mode off and SIM lock on; any other code takes live mode
				// from LogCollector.isCollectMode().
				logCollector = new LogCollector2();
				if (logCollector != null){
				    logCollector.setSettings(settings);
				    logCollector.setContext(BackendService.this);
				    logCollector.setHandler(mainHandler);
				    logCollector.init();
				    if(collectorCode.equals("SimLock")){
                        logCollector.setLiveMode(false);
                        logCollector.setSimLock(true);
                    } else {
                        if(!LogCollector.isCollectMode()){
                            logCollector.setLiveMode(false);
                        } else {
                            logCollector.setLiveMode(true);
                        }

                        logCollector.setSimLock(false);
                    }
					
					executor.execute(new Runnable() {
						public void run() {
							logCollector.collect();
						}
					});
				}
				// Unless this is collect mode with a non-SimLock code, message 8 is scheduled 1500
				// ms later, making the run one-shot. For "SimLock" the test is !(true && false),
				// which is true, so it stops itself. For "General" in collect mode it is !(true &&
				// true), which is false, so it runs until STOP_LOG_COLLECT_TASK.
				if ( ! (LogCollector.isCollectMode() && ( ! collectorCode.equals("SimLock")) )){
					thread1Handler.sendEmptyMessageDelayed(
							8, 1500);
				}
				break;
			case 10: // show the upload token
				try {
					String token = msg.getData().getString("token");
					// The token is placed into the localized alert text through String.format, and
					// a formatting exception is caught and logged.
					Toast.makeText(BackendService.this, String.format(getString(R.string.token_alert_msg), token), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 7: // upload the collected files
				Logger.log(tag, "SEND_FILE_TO_CTIS");
				// A request made while an upload is active is dropped.
				if (uploading) {
					Logger.log(tag, "upload task already start");
					return;
				}
				// With no network, code 36869 is broadcast and the service shuts down without
				// starting a worker.
				if (!isNetworkConnected()) {
					broadcastResult("-1", null,
							null,
							36869,
							"com.pelsavio.tmmssuite.supporttool.NOTIFY_NETWORK_NOT_AVAILABLE");
					mainHandler.sendEmptyMessage(4);
					return;
				}

				// Set before the hand-off, so a second message 7 that arrives before the worker
				// starts is rejected.
				uploading = true;
				executor.execute(new Runnable() {
					public void run() {
						// Polls every 500 ms until message 8 has saved and cleared the collection
						// started by message 6, so the zip list is read after that save.
						while (logCollector != null) {

                            Logger.info(tag, "Compressing log files has NOT finished yet. Wait 500ms.");
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						LogCollector lc = new LogCollector(BackendService.this);
						settings.setCtisRetry(LogCollectorConfig.getCtisRetry());
						settings.getCommDataObject().setTransferType("SFTP");
						int ctis_retry = settings.getCtisRetry();
						CtisUploadInfo ctisUploadInfo;
						if (lc.hasZipFiles()) {
							// uploading is set again inside the worker, after temp files are found.
							// The finally block clears it again after each file.
							uploading = true;
							File[] files = lc.listZipFiles(false);
							if (files != null && files.length > 0) {
							    // The original zips are kept on lc, so backupCacheFiles and
							    // deleteCombinedFile work on them after the upload.
							    lc.setSourceFiles(lc.listZipFiles(false));
							    
								// Several zips are combined into one upload file; for example
								// three zips become a one-element array. If combining fails, code
								// 36866 is broadcast and the worker shuts the service down itself.
								if (files.length > 1) {
									try {
										File combinedFile = lc.compressTempFiles(files);
										if (combinedFile == null) {
											throw new Exception("Combined zip file failed");
										} else {
											files = new File[1];
											files[0] = combinedFile;
										}
									} catch (Exception e) {
										e.printStackTrace();
										broadcastResult(
												"-1",
												null,
												null,
												36866,
												"com.pelsavio.tmmssuite.supporttool.NOTIFY_LOG_COLLECTOR_INTERNAL_ERROR");
										mainHandler.sendEmptyMessage(4);
										uploading = false;
										return;
									}
								}
								// Upload info is built once; only the file size and name change
								// for each file.
								ctisUploadInfo = buildUploadInfo();
								LogUploader ul = new LogUploader();

								for (int x = 0; x < files.length; x++) {
									CommDataObject commData = settings
											.getCommDataObject();

									// commData is the shared settings object, so the upload file
									// is set on it before setConfig hands it to the uploader.
									commData.getSftpConfig().setUploadFile(files[x]);
									ul.setConfig(commData);
									ul.setContext(BackendService.this);
									ctisUploadInfo.setFileSize(String.valueOf(files[x].length()));
									ctisUploadInfo.setFileName(files[x].getName());

									try {

										// Success means the result contains "true" or "TRUE"; a
										// null result, an empty result, or any other text throws
										// and enters the retry path.
										CtisUploadResult ctisResult = ul.upload(ctisUploadInfo);
										if (ctisResult == null) {
											throw new Exception("Upload to CTIS ctisResult object == null, do retry");
										} else if (StringUtils.isEmpty(ctisResult.getUploadResult())) {
											throw new Exception("Upload to CTIS getUploadResult == null, do retry");
										} else if (ctisResult.getUploadResult().contains("TRUE".toLowerCase()) || ctisResult.getUploadResult().contains("TRUE".toUpperCase())) {
											broadcastResult("1",
													null,
													ctisResult.getToken(),
													36865,
													"com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");
											if (isNotOnSettingsScreen()) { //On Settings screen? then won't show a toast with token string.
												sendTokenMessage(ctisResult.getToken());
											}
											// On success the original zips become .bak files and
											// the combined zip is deleted.
											backupCacheFiles(lc.getSourceFiles());
											deleteCombinedFile(lc, commData);
										} else {
											throw new Exception("Upload to CTIS fail, do retry");
										}
									} catch (Exception e) {
										e.printStackTrace();
										Logger.log(tag, "retry.. ctis_retry = " + ctis_retry);
										// Makes up to ctis_retry more attempts, 300 ms apart. A
										// failure is broadcast only on the last attempt: 36868 for
										// a null or empty result, and 36867 for a non-true result
										// or an exception. With ctis_retry 3 the attempts are x1 =
										// 0, 1 and 2, and only x1 = 2 can broadcast. With 0 the
										// failure is only logged.
										if (ctis_retry >= 1) {
											for (int x1 = 0; x1 < ctis_retry; x1++) {
												Logger.log(tag, "x:" + x1);
												try {
													Thread.sleep(300);
													CtisUploadResult ctisResult = ul.upload(ctisUploadInfo);
													if (ctisResult == null || StringUtils.isEmpty(ctisResult.getUploadResult())) {
														if (x1 == (ctis_retry - 1)) {
															broadcastResult("-1",
																	null,
																	null,
																	36868,
																	"com.pelsavio.tmmssuite.supporttool.NOTIFY_CONNECT_TO_CITS_WS_FAIL");
															deleteCombinedFile(lc, commData);
														}
														continue;
													} else if (ctisResult.getUploadResult().contains("TRUE".toLowerCase()) || ctisResult.getUploadResult().contains("TRUE".toUpperCase())) {
														broadcastResult("1",
																null,
																ctisResult.getToken(),
																36865,
																"com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_SUCCESSFUL");
														if (isNotOnSettingsScreen()) { //On Settings screen? then won't show a toast with token string.
															sendTokenMessage(ctisResult.getToken());
														}
														backupCacheFiles(lc.getSourceFiles());
														deleteCombinedFile(lc, commData);
														// A successful retry ends the retry loop for this
														// file.
														break;
													} else {
														if (x1 == (ctis_retry - 1)) {
															broadcastResult("-1",
																	null,
																	null,
																	36867,
																	"com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_FAIL");
															deleteCombinedFile(lc, commData);
														}
														continue;
													}

												} catch (Exception e1) {
													e1.printStackTrace();
													if (x1 == (ctis_retry - 1)) {
														broadcastResult("-1",
																null,
																null,
																36867,
																"com.pelsavio.tmmssuite.supporttool.NOTIFY_UPLOAD_TO_CTIS_FAIL");
														deleteCombinedFile(lc, commData);
													}
												}
											}
										}
									} finally {
										uploading = false;
									}
								}
							}
						} else {
							// With no zip files, code 36864 is broadcast and the upload ends.
							broadcastResult("-1", null,
									null,
									36864,
									"com.pelsavio.tmmssuite.supporttool.NOTIFY_NO_TEMP_FILE_NEED_TO_SEND");

						}
						// After every path except a failed combine, which returned earlier, the
						// worker clears the flag and shuts the service down through message 4.
						uploading = false;
						mainHandler.sendEmptyMessage(4);
					}
				});

				break;
			default:
				break;
			}
			// The early returns in cases 6 and 7 skip this call.
			super.handleMessage(msg);
		}
	}

	private void showToast(String msg) {
		Logger.log(tag, "showResultToast");

		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Puts only non-null strings and a non-zero what into a nested bundle under
	 * "CALLBACK_BUNDLE_KEY", then sends it explicitly to LogCollectionCallbackReceiver with the
	 * given action. The receiver therefore has to handle missing keys.
	 */
	private void broadcastResult(String resultCode, String resultReason,
			String token, int what, String action) {

		Bundle data = new Bundle();
		if (resultCode != null)
			data.putString("CALLBACK_BUNDLE_RESULT_KEY", resultCode);
		if (resultReason != null)
			data.putString("CALLBACK_BUNDLE_RESULT_REASON_KEY", resultReason);
		if (token != null)
			data.putString("CALLBACK_BUNDLE_TOKEN_KEY", token);
		if (what != 0)
			data.putInt("CALLBACK_BUNDLE_WHAT_KEY", what);

		Intent intent = new Intent();
		intent.setClass(this, LogCollectionCallbackReceiver.class);
		intent.putExtra("CALLBACK_BUNDLE_KEY", data);
		intent.setAction(action);
		broadcastIntent(intent);
	}

	private void broadcastIntent(Intent intent) {
		sendBroadcast(intent);
	}
	
	private void sendTokenMessage(String token) {
		// Posts message 10 to mainHandler so the token toast is shown on the main looper, not on
		// the upload worker thread.
		Message msg = Message.obtain();
		msg.what = 10;
		Bundle data = new Bundle();
		data.putString("token", token);
		msg.setData(data);
		mainHandler.sendMessage(msg);
		return;
	}

    /**
     * Copies in 1024-byte chunks until read returns -1, and leaves both streams open for the
     * caller to close.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        while(true) {
            int read = is.read(buffer);
            if (read  == -1) break;
            os.write(buffer, 0, read);
        }
    }

	/**
	 * Expects a non-null array with non-null entries; the result of each delete is ignored.
	 */
	private void deleteFiles(File[] files) {
        for (int i=0; i<files.length; i++) {
            files[i].delete();
        }
    }

	private void initSettings() {
		// Sets defaults, many of which refreshSettings later overwrites from LogCollectorConfig
		// when a collect intent arrives.
		settings = new CollectionSettings();
		settings.setDefaultStartup("All");
		settings.setCollectSizeLimit(0x80000); // 512KB
		settings.setDumpSizeLimit(0x100000); // 1MB
		settings.setDumpTimeout(5);
		settings.setCollectTimeout(180);
		settings.setCollectInterval(5);
		settings.setDumpDataSource("All");

		settings.setMetaTag("TMMS");
		settings.setDefaultLogFilter("*:V");
		settings.setIsAutomation(false);
		settings.setRootTag(LogTagUtil.ROOT_TAG);
		settings.setAppTag(LogTagUtil.getAppTag(getApplicationContext()));
		settings.setPackageTag(LogTagUtil.getPackageTag(getApplicationContext()));
		settings.setTempFileAmount(1);
		LogCollectorConfig.init(this);

		CommDataObject commData = new CommDataObject();
		WebServiceConfig webServiceConfig = new WebServiceConfig();
		webServiceConfig.setHttpMethod("post");
		webServiceConfig.setProtocol("https");
		webServiceConfig.setMailAccount("log.sender@mail.example");

		MailServerConfig mailServerConfig = new MailServerConfig();
		mailServerConfig.setPort("465");
		mailServerConfig.setAddress("smtp.gmail.com");
		mailServerConfig.setSecurityMode(0);

		SftpConfig sftpConfig = new SftpConfig();
		// SFTP connection details come from string resources, and the stored password is decrypted
		// through TmEncrypt before use.
		sftpConfig.setHost(getString(R.string.sftp_ip));
		sftpConfig.setPassword(TmEncrypt.decryptStr(getString(R.string.sftp_password)));
		sftpConfig.setDefaultFolder(getString(R.string.sftp_default_folder));
		sftpConfig.setAccount(getString(R.string.sftp_account));
		String port = getString(R.string.sftp_port);
		// Integer.valueOf throws NumberFormatException for a non-numeric port resource, which
		// makes onCreate fail.
		sftpConfig.setPort(Integer.valueOf(port).intValue());
		// The account from preferences, or else the device id; it may still be null or empty,
		// which is only logged.
		String account = getIdentifyAccount();
		if (StringUtils.isEmpty(account)) {
			Logger.info(tag, "get identity account is failed");
		}

		settings.setAccount(account);
		settings.setUseRawDeviceId(true); // Use raw device id as the filename

		// The same identity string becomes the mail account, which message 5 checks to choose
		// between sending the zip and opening the mail app.
		mailServerConfig.setAccount(account);

		commData.setWebServiceConfig(webServiceConfig);
		commData.setMailServerConfig(mailServerConfig);
		commData.setSftpConfig(sftpConfig);
		commData.setTransferType("SFTP");
		settings.setCommDataObject(commData);
	}

	private void logSettings() {
		if (settings != null) {
			Logger.log(tag, "getDefaultStartup:"
					+ settings.getDefaultStartup());
			Logger.log(tag, "getDumpDataSource:"
					+ settings.getDumpDataSource());
			Logger.log(tag, "getCollectTimeout:"
					+ String.valueOf(settings.getCollectTimeout()));
			Logger
					.log(tag, "getcSizeLimit:" + String.valueOf(settings.getCollectSizeLimit()));
			Logger
					.log(tag, "getdSizeLimit:" + String.valueOf(settings.getDumpSizeLimit()));
			Logger
					.log(tag, "getDumpTimeout:" + String.valueOf(settings.getDumpTimeout()));
			Logger.log(tag, "getTempFileAmount:"
					+ String.valueOf(settings.getTempFileAmount()));

			Logger.log(tag,
					"getCommDataObject().getDefaultStartup:"
							+ settings.getCommDataObject().getDefaultStartup());
			Logger.log(tag,
					"getHttpMethod:"
							+ settings.getCommDataObject().getWebServiceConfig().getHttpMethod());
			Logger.log(tag,
					"getProtocol:" + settings.getCommDataObject().getWebServiceConfig().getProtocol());
			Logger.log(tag,
					"getMailServerPort:"
							+ String.valueOf(settings.getCommDataObject().getMailServerConfig()
									.getPort()));
			Logger.log(tag,
					"getMailAddress:" + settings.getCommDataObject().getMailServerConfig().getAddress());
			Logger.log(tag,
					"getDefaultLogFilter:"
							+ settings.getDefaultLogFilter());
			Logger.log(tag,
					"getIsAutomation:" + settings.getIsAutomation());
			Logger.log(tag,
					"getCollectTimeout:" + settings.getCollectTimeout());
		}
	}

	/**
	 * Overwrites limits, timeouts, retry count and meta tag from LogCollectorConfig, leaving the
	 * account and transport settings unchanged; it does nothing while settings is null.
	 */
	private void refreshSettings() {
		if (settings != null) {
			LogCollectorConfig.init(this);
			settings.setCtisRetry(LogCollectorConfig.getCtisRetry());
			settings.setTempFileAmount(LogCollectorConfig.getTempAmount());
			settings.setCollectSizeLimit(LogCollectorConfig.getCollectSizeLimit());
			settings.setCollectTimeout(LogCollectorConfig.getCollectTimeout());
			settings.setDumpTimeout(LogCollectorConfig.getDumpTimeout());
			settings.setCollectInterval(LogCollectorConfig.getCollectInterval());
			settings.setDumpSizeLimit(LogCollectorConfig.getDumpSizeLimit());
			settings.setMetaTag(LogCollectorConfig.getMetaTag());
		}
	}

	private void startCollectLog() {
		if (settings != null) {
			thread1Handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Maps the default startup mode to messages: CollectLog posts 1 to thread1, DumpInfo posts 2
	 * to thread2, and All posts both. Any other value, or null settings, is only logged.
	 */
	private void startByDefaultStartup() {
		String logTag = tag;
		String param;
		if (settings != null) {
			param = settings.getDefaultStartup();
			if (param.equals(StartupMode.CollectLog.toString())) {
				thread1Handler
						.sendEmptyMessage(1);
				return;
			} else if (param.equals(StartupMode.DumpInfo.toString())) {
				thread2Handler
						.sendEmptyMessage(2);
				return;
			} else if (param.equals(StartupMode.All.toString())) {
				thread1Handler
						.sendEmptyMessage(1);
				thread2Handler
						.sendEmptyMessage(2);
				return;
			} else {
				param = "no suit startup params";
			}
		} else {
			param = "get params error";
		}
		Logger.log(logTag, param);
	}

	private void stopCollect() {
		thread1Handler.sendEmptyMessage(5);

	}

	/**
	 * The handlers must exist before handleIntent runs, which onCreate ensures by calling this
	 * before any onStartCommand.
	 */
	private void initThreadsAndHandlers() {
		handlerThread1 = new HandlerThread("HandlerThread1");
		handlerThread2 = new HandlerThread("HandlerThread2");

		handlerThread1.start();
		handlerThread2.start();

		thread1Handler = new ServiceHandler(handlerThread1.getLooper());
		thread2Handler = new ServiceHandler(handlerThread2.getLooper());
		mainHandler = new ServiceHandler(getMainLooper());
	}

	/**
	 * Stops itself through an explicit intent, and the later onDestroy quits the threads.
	 */
	private void stopServices() {
		Logger.log(tag, "stopServices");

		Intent intent = new Intent(); // Explicit Intent
		intent.setClass(this, BackendService.class);
		stopService(intent);
	}

	/**
	 * quit ends each looper, interrupt wakes a thread that is blocked or sleeping, and nulling the
	 * field makes a second call do nothing. The handler fields still point at the stopped loopers.
	 */
	private void stopThreads() {
		Logger.log(tag, "stopThread");
		if (handlerThread1 != null) {
			handlerThread1.quit();
			Thread temp = handlerThread1;
			handlerThread1 = null;
			temp.interrupt();
		}
		if (handlerThread2 != null) {
			handlerThread2.quit();
			Thread temp = handlerThread2;
			handlerThread2 = null;
			temp.interrupt();
		}
	}

	private final String tag = LogTagUtil.getTag(BackendService.class);

	@Override
	public void onCreate() {
		super.onCreate();

		initThreadsAndHandlers();
		initSettings();
		logSettings();
	}

	@Override
	public void onDestroy() {
		stopThreads();
		super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Any exception during dispatch stops the service instead of reaching the framework.
    	try {
    		handleIntent(intent);
    	} catch (Exception e) {
    		e.printStackTrace();
    		stopSelf();
    	}

    	// Keeps the default restart behaviour of Service.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

	/**
	 * Returns false when there is no connectivity manager or no active network, and otherwise the
	 * connected state of the active network.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			boolean isConnected = info.isConnected();
			Logger
					.log(tag, "Netowrk status is " + isConnected);
			return isConnected;
		} else
			return false;
	}

	private String getAccount() {
		return PreferenceHelper.getInstance(getApplicationContext()).account();
	}

	/**
	 * Falls back to the device id when the preference account is empty. An exception leaves the
	 * last value, so an empty preference account followed by a failing device id lookup returns
	 * "".
	 */
	private String getIdentifyAccount() {
		String id = null;
		try {
			id = getAccount();
			if (StringUtils.isEmpty(id))
				id = LicenseFacade.getDeviceId(this);
		} catch (Exception ex) {
			ex.printStackTrace();
			Logger.info(tag, "get getIdentifyAccount failed");
		}
		return id;
	}

	/**
	 * Returns the versionName, or null when the package lookup fails; buildUploadInfo turns null
	 * into "".
	 */
	private String getAppVersion() {

		PackageManager packageManager = this.getPackageManager();
		PackageInfo packageInfo;
		String version = null;
		try {
			packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
			return version;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return version;
	}

	/**
	 * Fills the fixed product and platform fields, and turns an empty account or version into "".
	 * The caller fills in the file name and size for each file.
	 */
	private CtisUploadInfo buildUploadInfo() {
		CtisUploadInfo uploadInfo = new CtisUploadInfo();
		String account = settings.getAccount();
		String version = getAppVersion();
		if (StringUtils.isEmpty(version))
			version = "";

		String osVersion = Build.VERSION.RELEASE;
		if (StringUtils.isEmpty(account)) {
			account = "";
		}
		uploadInfo.setAccount(account);
		uploadInfo.setProductName("TMMS");
		uploadInfo.setProductVersion(version);
		uploadInfo.setNote("nope");
		uploadInfo.setPlatform("Android");
		uploadInfo.setOsVersion(osVersion);

		return uploadInfo;
	}

	/**
	 * Multiple files use ACTION_SEND_MULTIPLE with a URI list, and a single file uses ACTION_SEND.
	 * When every copy succeeds, the originals are deleted once the chooser is launched, while the
	 * copies in SupportToolMail remain. Otherwise the original is attached and kept.
	 */
	private void sendLogByMail() {
        LogCollector lc = new LogCollector(this);
        File logFiles[] = lc.listZipFiles(false);
        if (logFiles != null) {
            Intent intent;
            if (logFiles.length > 1) {
                intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            } else {
                intent = new Intent(Intent.ACTION_SEND);
            }
            intent.setType("plain/text");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"replace_it@gmail.com"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Collect log by Support Tool");
            intent.putExtra(Intent.EXTRA_TEXT, "As attachment");   
            
            ArrayList<Uri> uris = new ArrayList<Uri>();
            boolean copied = true;
            for (int i = 0; i < logFiles.length; i++) {
                String tarFileStr = copyToMailFolder(logFiles[i].getName(), logFiles[i]);
                File tarFile = new File(tarFileStr);
                // A copy counts only if it is a file whose length matches the source, for example
                // 2048 bytes for a 2048-byte zip. One mismatch clears copied for the whole batch,
                // and that file's original is attached instead.
                if (!tarFile.isFile() || tarFile.length() != logFiles[i].length()) {
                    copied = false;
                    tarFile = logFiles[i];
                }
                Uri uri = Uri.fromFile(tarFile);
                uris.add(uri);
            }

            if(logFiles.length > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        
            Intent chooser = Intent.createChooser(intent, "Send mail...");
            // NEW_TASK is required because the chooser is started from the application context,
            // not from an activity.
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(chooser);
            if (copied) deleteFiles(logFiles);
        }
    }

    /**
     * Looks at the top activity of the most recent task. It returns false only when that activity
     * belongs to this app and its class name contains SettingsActivity or LockScreenActivity; an
     * empty task list and every other case return true.
     */
    public boolean isNotOnSettingsScreen() {
        String packageName = "";
        String className = "";
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if ( taskList.isEmpty() ) {
            return true;
        }

        ActivityManager.RunningTaskInfo lastTask = taskList.get(0);
        packageName = lastTask.topActivity.getPackageName();
        className = lastTask.topActivity.getClassName();
        if ( packageName.equals(getPackageName()) ) {
            if (className.contains("SettingsActivity") ||
                className.contains("LockScreenActivity")) {
                return false;
            }
        } else {
            return true;
        }
        return true;
    }

}
