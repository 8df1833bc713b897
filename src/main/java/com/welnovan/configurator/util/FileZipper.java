/*
 * Packs files into a new ZIP archive in the app's cache directory and returns that archive's File.
 * Both methods name the archive with a prefix plus a 17-digit timestamp down to milliseconds. They
 * stream each input through a shared 1 KB buffer into one entry named after the file, and log I/O
 * errors rather than throwing them.
 */
package com.welnovan.configurator.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper {
	private static final Logger logger = new Logger(FileZipper.class);
	
	private Context context;
	
	public FileZipper(Context context) {
		this.context = context;
	}


	/**
	 * Each file becomes a top-level entry under its own name, so two inputs with the same name
	 * make putNextEntry throw a ZipException, which is caught and logged. The File is returned
	 * even after a logged error, and it may then be incomplete.
	 */
	public File zipFileList(File... files) {
		byte[] buffer = new byte[1024];


		String zipFileName = "logs_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".zip";

		File dir = context.getCacheDir();
		File fileZipped = new File(dir, zipFileName);

		try (FileOutputStream fos = new FileOutputStream(fileZipped);
			ZipOutputStream   zos = new ZipOutputStream(fos)) {

			for(File file : files) {
				ZipEntry ze = new ZipEntry(file.getName());
				zos.putNextEntry(ze);
				try (FileInputStream in = new FileInputStream(file)) {

				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}

				in.close();
				}
			}

			zos.closeEntry();

			zos.close();

		} catch (IOException ex) {
			logger.error("Error zipping log files: " + ex.getMessage());
		}
		return fileZipped;
	}


	/**
	 * Single-file form of zipFileList with a different name prefix; it returns the archive and
	 * handles errors the same way.
	 */
	public File zipFile(File file) {
	    byte[] buffer = new byte[1024];
	    
	    String zipFileName = "monitorLogs_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".zip";
	    
        File dir = context.getCacheDir();
        File fileZipped = new File(dir, zipFileName);

        try (FileOutputStream fos = new FileOutputStream(fileZipped);
    	    ZipOutputStream   zos = new ZipOutputStream(fos)) {
    	    ZipEntry ze = new ZipEntry(file.getName());
    	    zos.putNextEntry(ze);
         	try (FileInputStream in = new FileInputStream(file)) {
     
        	int len;
        	while ((len = in.read(buffer)) > 0) {
        		zos.write(buffer, 0, len);
        	}
         	in.close();
         	}
        	zos.closeEntry();
        	zos.close();
	 
    	} catch(IOException ex){
    	   logger.error("Error zipping log file: " + ex);
    	}
    	return fileZipped;
    }
}
