/*
 * Packs feedback content into a serialized protobuf request file. writePbFile zips either one file
 * or the regular files directly inside a directory into an in-memory archive. It attaches the
 * archive as the request's data, with time, product and spn fields that buildRequest fills from
 * the params, and writes the built request to the output file. writePbFromText first writes text
 * to a temporary file beside the output, runs it through writePbFile, then deletes that file.
 */
package com.pelsavio.mpa.feedback;

import android.util.Log;

import com.google.protobuf.ByteString;
import com.pelsavio.mpa.LogUtil;
import com.pelsavio.mpa.proto.PlatinumProto;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FeedbackReporter {
	private static final String TAG = LogUtil.makeTag(FeedbackReporter.class);

	private static PlatinumProto.PlatinumRequest.Builder buildRequest(FeedbackManager.FeedbackParams params) {
		PlatinumProto.PlatinumRequest.Builder request = PlatinumProto.PlatinumRequest.newBuilder();

		PlatinumProto.TimeInfo.Builder time = PlatinumProto.TimeInfo.newBuilder();
		long currentUTCTime = System.currentTimeMillis();
		TimeZone tz = Calendar.getInstance().getTimeZone();
		int rawOffset = tz.getRawOffset();
		
		Calendar calendar = Calendar.getInstance();
		// Local time is UTC plus the zone's raw offset, which leaves out daylight saving. For
		// example, 1,000,000 ms UTC with a +3,600,000 ms offset gives a gmt time of 1000 s and a
		// local time of 4600 s.
		calendar.setTime(new Date(currentUTCTime + rawOffset));
		time.setGmtTime(currentUTCTime / 1000);
		time.setLocalTime(calendar.getTimeInMillis() / 1000);

		if (LogUtil.LogConfig.DEBUG) {
			Log.d(TAG, "platinum.time.gmt:" + currentUTCTime / 1000);
		}

		request.setTime(time);

		// Product id and version are always copied when product is present; language and channel
		// are set only when non-null.
		if (params.product != null) {
			PlatinumProto.ProductInfo.Builder product = PlatinumProto.ProductInfo.newBuilder();
			product.setId(params.product.productId);
			product.setVersion(params.product.productVersion);
			if (Locale.getDefault().getLanguage() != null) {
				product.setLanguage(Locale.getDefault().getLanguage());
			}
			if (params.product.productUuid != null) {
				product.setChannel(params.product.productUuid);
			}

			request.setProduct(product);
		}

		// The spn fields are filled from the spn params as written here: stage becomes name,
		// version becomes country and guid becomes operator.
		if (params.spn != null) {
			PlatinumProto.SpnInfo.Builder spn = PlatinumProto.SpnInfo.newBuilder();
			spn.setId(params.spn.productId);
			if (params.spn.productStage != null) {
				spn.setName(params.spn.productStage);
			}
			if (params.spn.productVersion != null) {
				spn.setCountry(params.spn.productVersion);
			}
			if (params.spn.productGuid != null) {
				spn.setOperator(params.spn.productGuid);
			}

			request.setSpn(spn);
		}

		return request;
	}
	
	/**
	 * Collects absolute paths of regular files directly inside the directory without recursing, so
	 * subdirectories are skipped. It returns null when the path cannot be listed.
	 */
	private static ArrayList<String> listFilePaths(File inputPathFile) {
		File[] files = inputPathFile.listFiles();
		//Returns null if 'inputPathFile' is not a directory or cannot be listed
		if (files == null) {
			return null;
		}
		
		ArrayList<String> list = new ArrayList<String>();

		for (File file:files) {
			
			if (file.isFile() ) {
				String path = file.getAbsolutePath();
				list.add(path);
			}
		}
		
		return list;
	}

	public static void writePbFile(File inputZipFile, FeedbackManager.FeedbackParams params, File output) throws IOException  {
		ByteArrayOutputStream memOutputStream = new ByteArrayOutputStream();
		ZipOutputStream zipOutputStream = new ZipOutputStream(memOutputStream);
		
		//Zip input file
		if (inputZipFile.isFile() ) {
			addFileToZip(inputZipFile, zipOutputStream);
		} else {
			//listFilePaths will return null if inputZipFile is not a directory or cannot be listed
			ArrayList<String> list = listFilePaths(inputZipFile);
			
			// When the input is neither a file nor a listable directory, no output file is
			// created. An empty directory still produces a request holding an empty archive.
			if (list == null) {
				return;
			} else {
				//Iterate list file paths and zip files
				for (int i=0; i<list.size(); ++i) {
					//Iterate and zip file
					File inZipFile = new File(list.get(i));
					addFileToZip(inZipFile, zipOutputStream);
				}
			}
			
		}
		
		// The zip must be closed before its bytes are read, because closing writes the archive's
		// central directory; without it the data would be incomplete.
		zipOutputStream.flush();
		zipOutputStream.close();
		
		ByteString zipData = ByteString.copyFrom(memOutputStream.toByteArray());
		PlatinumProto.PlatinumRequest.Builder request = buildRequest(params);
		PlatinumProto.PlatinumRequest platinumRequest = null;
		request.setData(zipData);
		
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(output);
			platinumRequest = request.build();
			platinumRequest.writeTo(outputStream);	
			// Closing the in-memory stream releases nothing; the zip bytes were already copied
			// into zipData.
			memOutputStream.close();
			outputStream.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
		

	}


	
	private static void addFileToZip(File inputZipFile, ZipOutputStream zipOutputStream) throws IOException {
		// The entry takes only the bare file name, so directory structure is not kept.
		zipOutputStream.putNextEntry(new ZipEntry(inputZipFile.getName()));
		BufferedInputStream origin = null;
		try {
			origin = new BufferedInputStream(new FileInputStream(inputZipFile));
			int count;
			byte data[] = new byte[1024];
			// Copies the file into the open entry in chunks of up to 1024 bytes until end of
			// stream.
			while ((count = origin.read(data, 0, 1024)) != -1) {
				zipOutputStream.write(data, 0, count);
			}
			zipOutputStream.closeEntry();
		} catch (IOException e) {
			throw e;
		} finally {
			if (origin != null) {
				origin.close();
			}
		}

	}
	
	public static void writePbFromText(String fileName, String plainText, FeedbackManager.FeedbackParams params, File output)
		throws IOException {
		if(LogUtil.LogConfig.DEBUG) {
			Log.d(TAG, "generatePB from text, fileName:" + fileName + ", plainText:" + plainText + ", desFile:" + output);
		}

		// The output's parent directory holds the temporary text file and is created if it is
		// missing.
		File gzipedFileDir = output.getParentFile();
		if (!gzipedFileDir.exists()) {
			gzipedFileDir.mkdirs();
		}

		File plainTextFile = new File(gzipedFileDir, fileName);
		// An existing file with the same name is removed first so the text replaces its contents.
		if (plainTextFile.exists()) {
			plainTextFile.delete();
		}

		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(plainTextFile);
			fileWriter.write(plainText);
			fileWriter.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
				}
			}
		}

		writePbFile(plainTextFile, params, output);
		// The temporary text file is deleted after the request file has been written.
		plainTextFile.delete();
	}
}
