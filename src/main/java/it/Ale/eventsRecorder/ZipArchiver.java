/*
 * Packs the given files into one zip at zipPath, each stored under its bare file name. zip copies
 * every file through a 2 KB buffer. Any exception is printed and ends the work at that point.
 */
package it.Ale.eventsRecorder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver {
	
	private String[] files;
	private String zipPath;
	
	
	public ZipArchiver(String[] files, String zipPath){
		this.files = files;
		this.zipPath = zipPath;
	}
	
	public void zip(){
		
	    try  {
	      BufferedInputStream origin = null;
	      FileOutputStream dest = new FileOutputStream(zipPath);
	      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
	        dest));
	      byte data[] = new byte[2048];

	      for(int i = 0; i < files.length; i++) {
	        FileInputStream fi = new FileInputStream(files[i]);
	        origin = new BufferedInputStream(fi, 2048);

	        // The entry name is the text after the last slash: /a/b/c.mp3 gives c.mp3, and a path
	        // with no slash is kept whole. Two files with the same name make putNextEntry throw,
	        // which ends the archive there.
	        ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
	        out.putNextEntry(entry);
	        int count;

	        while ((count = origin.read(data, 0, 2048)) != -1) {
	          out.write(data, 0, count);
	        }
	        origin.close();
	      }

	      out.close();
	    } catch(Exception e) {
	      e.printStackTrace();
	    }  
	    
	}

}
