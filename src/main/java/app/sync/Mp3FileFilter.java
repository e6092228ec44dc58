/*
 * Accepts existing, non-hidden files or directories whose name ends in lowercase ".mp3"; INSTANCE
 * is a shared instance.
 */
package app.sync;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 只接受未隱藏且檔名以 .mp3 結尾的項目
 */
public final class Mp3FileFilter implements FilenameFilter {
	public static final Mp3FileFilter INSTANCE= new Mp3FileFilter();
	
	@Override
	public boolean accept (File dir, String filename) {
		File file = new File(dir,filename);
		return (file.isFile() || file.isDirectory())&&!file.isHidden()&&filename.endsWith(".mp3");  
	}
}
