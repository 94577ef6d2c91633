/*
 * Joins path segments into one path string using java.io.File, skipping empty segments after the
 * first. It returns null for a null array, an empty first segment or any exception while building.
 */
package com.pelsavio.socialprivacyscanner.util;

import android.text.TextUtils;

import java.io.File;

public class FilePath {

		public static String combine(String... paths) {		
			
			if (paths == null) {
				return null;
			}
			if(TextUtils.isEmpty(paths[0])){
				return null;
			}
			
			File file = null;
			
			try {
				file = new File(paths[0]);
				
				for (int i = 1; i < paths.length; ++i) {
					if(TextUtils.isEmpty(paths[i]))
						continue;
					file = new File(file, paths[i]);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return file.getPath();
		}
}
