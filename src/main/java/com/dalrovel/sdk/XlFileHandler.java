/*
 * Static helpers for the SDK's files on external storage and in app-private storage.
 * setAssetManager must run first: it stores the activity and its AssetManager and repoints
 * RESOURCE_PATH to the package's folder under Android/data, which every path getter and copy
 * builds on. copyFileOrDir walks an asset tree recursively, creating folders and passing each file
 * to copyFileToSDCard and copyFile. save and read append to and read back files in the activity's
 * private storage.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XlFileHandler {
	
	public static AssetManager m_AssetManager = null;
	public static Activity m_MainAC;
	
	/**
	 * Default root until setAssetManager replaces it with the per-package folder.
	 */
	public static String RESOURCE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/dalrovel/";
	
	public static void setAssetManager(Activity _ac, String _assetsPath){
		m_MainAC = _ac;
		RESOURCE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+
						"/Android/data/"+_ac.getPackageName()+"/";
		
		ASSETS_DIR = _assetsPath;
		m_AssetManager = _ac.getAssets();
	}
	
	public static String ASSETS_DIR = "";
	
	public static String LOGIN_SDK_ACCOUNT_ID = "";
	
	public static String getAssetPath(){
		// With package name P and assets path "data", this yields the external root plus
		// /Android/data/P/data; the folder getters below append "/" and their subfolder name.
		return RESOURCE_PATH + ASSETS_DIR;
	}
	
	public static final String GOOGLEBREAK_DIR = "googlebreak";
	
	public static void initGoogleBreakDir(){
		String folder = getAssetPath()+"/"+GOOGLEBREAK_DIR;
		File file = new File(folder);
		if(!file.exists())
			file.mkdirs();
	}
	
	public static String EVENT_LOG_DIR = "log";
	
	/**
	 * Folder path without a trailing "/"
	 */
	public static String getGoogleBreakPath(){
		return getAssetPath()+"/"+GOOGLEBREAK_DIR;
	}
	
	public static String getEventLogPath(){
		return getAssetPath()+"/"+EVENT_LOG_DIR;
	}
	
	public static void setLoginAccountID(String _accountID){
		LOGIN_SDK_ACCOUNT_ID = _accountID;
	}
	
	/**
	 * Deletes children depth-first so each folder is empty before its own delete. Only the final
	 * delete's result is returned, so false means dir itself remains or never existed. If
	 * listFiles returns null, the method returns true without deleting dir.
	 */
	public static boolean deleteDir(File dir){
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if(files == null)
				return true;
			for (int i = 0; i < files.length; i++){
				 if (files[i].isDirectory()) {
					 deleteDir(files[i]);
				 }
				 else{
					 files[i].delete();
				 }
			}
		}
		return (dir.delete());
	}

	public static void copyFileOrDir(String path) {
		if(m_AssetManager == null){
			Log.i("FileHandler", "setAssetManager() first!");
			return ;
		}
		
	    AssetManager assetManager = m_AssetManager;
	    String assets[] = null;
	    try {
	        assets = assetManager.list(path);
	        // AssetManager.list gives an empty array for a file, so an empty listing is copied as
	        // a file. Otherwise the matching folder is created before recursing, so children have
	        // a parent to be written into. Targets are RESOURCE_PATH plus the asset path, without
	        // ASSETS_DIR.
	        if (assets.length == 0) {
	            copyFileToSDCard(path);
	        } else {
	        	String fullPath = RESOURCE_PATH + path;
	            File dir = new File(fullPath);
	            if (!dir.exists())
	                dir.mkdirs();
	                for (int i = 0; i < assets.length; ++i) {
	                    copyFileOrDir(path + "/" + assets[i]);
	                }
	        }
	    } catch (IOException ex) {
	        Log.e("FileHandler", "I/O Exception", ex);
	    }
	}

	public static void copyFileToSDCard(String filename) {
		
		if(m_AssetManager == null){
			Log.i("FileHandler", "setAssetManager() first!");
			return ;
		}
		
	    try {
	        InputStream in = m_AssetManager.open(filename);
	        String sdcardpath = RESOURCE_PATH + filename;
	        Log.i("copyFile",sdcardpath);
	        File outFile = new File(sdcardpath);
	        OutputStream out = new FileOutputStream(outFile);
	        copyFile(in, out);
	        in.close();
	        out.flush();
	        out.close();
	    } catch (IOException e) {
	        Log.e("copyFile", e.getMessage());
	    }
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read
	    // each time.
	    byte[] buffer = new byte[1024];
	    int read;
	    while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	    }
	}
	
	public static void save(String _kFilename,String _kFilecontent) throws Exception 
	{   
        // MODE_APPEND adds to an existing file instead of replacing it; m_MainAC must already be
        // set by setAssetManager.
        FileOutputStream output = m_MainAC.openFileOutput(_kFilename, Activity.MODE_APPEND);

        output.write(_kFilecontent.getBytes());   

        output.close();   

    }  
    
    public static String read(String _kFilename) throws IOException
	{  

        String res = "";  

        FileInputStream input= m_MainAC.openFileInput(_kFilename);  

        int avalen = input.available();
        int chlen = (int)input.getChannel().size();
        Log.i("avalen", "" + avalen);
        Log.i("chlen", "" + chlen);

        // buffer sized to the whole file
        byte[] temp = new byte[chlen];   

        StringBuilder sb = new StringBuilder("");   

        int byteCount;   

        while ((byteCount = input.read(temp)) > 0)
		{   

            sb.append(new String(temp, 0, byteCount));
        }

        input.close();   

        res = sb.toString();   

        return res;   
    }

}
