package com.pelsavio.optimizer.settings.text;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds string key-value pairs in a Properties object, loaded from and saved to a named file in
 * the app's private files directory. Subclasses call loadFile, read or change entries in memory
 * with getValue and setValue, and then call saveFile; nothing reaches disk until saveFile runs.
 */
public class PropertyStore {

	private Context context;
	private Properties properties;
	
	protected PropertyStore(Context context){
		this.context = context;
		this.properties = new Properties();
	}
	
	/**
	 * The copy shares the context but gets its own Properties holding the same entries, so later
	 * changes to either one do not affect the other.
	 */
	protected PropertyStore(PropertyStore store){
		this.context = store.context;
		this.properties = new Properties();
		properties.putAll(store.properties);
	}
		
	private File fileFor(String fileName) {
		return new File(context.getFilesDir(), fileName);
	}
	
	/**
	 * A missing file is created empty, so a first load succeeds with no entries. Loading adds to
	 * the existing entries and does not clear them. Returns false on an IOException.
	 */
	protected boolean loadFile(String fileName) {
		File file = null;
		FileInputStream stream = null;
		try {
			file = fileFor(fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
			stream = new FileInputStream(file);
			properties.load(stream);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Overwrites the whole file with the current entries. Failures are only printed, and the
	 * caller is not told.
	 */
	protected void saveFile(String fileName) {
		File file = null;
		FileOutputStream stream = null;
		try {
			file = fileFor(fileName);
			stream = new FileOutputStream(file, false);
	    	properties.store(stream, "");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }finally{
		    try{
		    	if(stream != null){
		    		stream.close();
		    	}
		    }catch(IOException ex){
		    	ex.printStackTrace();
		    }
	    }
	}
	
	/**
	 * Returns null for a key that is absent.
	 */
	protected String getValue(String key) {
		String value = null;
		if (properties == null) { 
			return value;
		} else {
			value = properties.getProperty(key);
		}
		return value;
	}
	
	/**
	 * Properties rejects a null key or a null value with a NullPointerException.
	 */
	protected boolean setValue(String key, String value) {
		if (properties == null) {
			return false;
		}else {
			properties.setProperty(key, value);
		}
		return true;
	}	
	
}
