/*
 * Sets up log4j once to write to a rolling file on external storage, then hands out named loggers.
 * getLogger configures on its first call, so callers need no setup step.
 */
package com.elrotec.android.bellring365.util;

import android.os.Environment;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Logger;

public class Log4jHelper 
{
	 private final static LogConfigurator logConfigurator = new LogConfigurator();
	 private static boolean isConfigure = false;
	  
	 private static void Configure(String fileName, String filePattern, int maxBackupSize, long maxFileSize)
	 {
		 logConfigurator.setFileName(fileName);
		 logConfigurator.setFilePattern(filePattern);
		 logConfigurator.setMaxBackupSize(maxBackupSize);
		 logConfigurator.setMaxFileSize(maxFileSize);
		 logConfigurator.configure();
	 }
	 
	 public static Logger getLogger(String name)
	 {
		 configureLog4j();
		 return Logger.getLogger(name);
	 }
	 
	 public static void configureLog4j()
	 {
	  if ( isConfigure == false )
	  {
		// The flag is set before Configure runs, so later calls never configure again, even if
		// this one throws.
		isConfigure = true;
		final String fileName = Environment.getExternalStorageDirectory() + "/bell365.log";
	    final String filePattern = "%d - [%c] - %p : %m%n";
	    final int maxBackupSize = 10;
	    // 1024 * 1024 * 2 = 2,097,152 bytes per file, with up to 10 rolled backups.
	    final long maxFileSize = 1024 * 1024 * 2;
	        
	    Configure( fileName, filePattern, maxBackupSize, maxFileSize );
	  }
	 }

}
