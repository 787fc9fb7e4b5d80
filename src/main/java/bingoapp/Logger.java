/*
 * Appends timestamped lines to one text file in the BingoApp folder on external storage, and
 * empties that file on request. Both public methods are synchronized on the class, so a record and
 * a clear from different threads never overlap, and each first asks getLogFile for the file, which
 * makes the folder if it is missing.
 */
package main.java.bingoapp;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The log lives beside the settings, in <external storage>/BingoApp/BingoApp_Log.txt. The BingoApp
 * folder is created here when absent; Settings logs before each createNewFile, so its files can
 * then be made. Like Settings, I/O failures are only printed.
 */
public class Logger {

	/**
	 * The path is built afresh on every call, so a folder removed between calls is made again
	 * before the next write.
	 */
	private static File getLogFile (){
		String proj_name = "BingoApp";
		String filename = proj_name + "_Log";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;

		File dir = new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return new File(path + "/" + filename + ".txt");
	}

	public static synchronized void addRecordToLog (String message){
		File logFile = getLogFile();
		try {
			// true opens the file for append, so every record is kept until clearLogs.
			FileWriter writer = new FileWriter(logFile,true);
			// Each record is one line: a yyyy-MM-dd HH:mm:ss timestamp in the US locale, a space,
			// then the message.
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static synchronized void clearLogs (){
		File logFile = getLogFile();
		try {
			// Opening with append false truncates the file, creating it if absent; closing at once
			// leaves it empty.
			FileWriter writer = new FileWriter(logFile,false);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
