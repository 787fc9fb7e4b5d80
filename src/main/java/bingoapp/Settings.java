/*
 * Stores five app settings (player name, port, rows to win, sound on and reset log) as one small
 * text file each, in a BingoApp folder under external storage, with a getter and a setter for
 * each. Every method rebuilds its file path from scratch, so calls share no state. Getters create
 * a missing file and return a default. For every setting except the name, the getter then calls
 * the matching setter so that default is written. Setters overwrite the whole file when it exists
 * and otherwise only create it empty, while IOExceptions are logged through Logger and the default
 * value is kept.
 */
package main.java.bingoapp;

import android.os.Environment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Settings {

	/**
	 * Returns the saved name, or "Name" when the file is missing, empty or unreadable. Only one
	 * read of at most 99 chars is done, so a longer name comes back cut to at most its first 99
	 * characters.
	 */
	public static String getSavedName (){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedName";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;

		File settingFile = new File(path + "/" + filename + ".txt");

		String name = "Name";
		// A missing file is created empty and nothing is written to it, so the next call finds an
		// empty file and still returns "Name".
		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileReader reader = new FileReader(settingFile);
				char[] buffer = new char[99];
				int length = reader.read(buffer);
				// Reader.read returns -1 on an empty file, so the default survives; a file holding
				// "Player1" gives length 7 and that exact text, with no trimming.
				if (length > 0) name = new String(buffer, 0, length);
				if (name.length() == 0){name = "Name";}
				reader.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to read file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
		return name;
	}

	/**
	 * With the append flag false, the given text replaces whatever the file held; when the file
	 * does not exist yet, this call only creates it empty.
	 */
	public static void setSavedName (String name){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedName";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;
		File settingFile = new File(path + "/" + filename + ".txt");

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileWriter writer = new FileWriter(settingFile,false);
				writer.write(name);
				writer.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to write file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the saved port, defaulting to 8888 when the file is missing, empty or unreadable.
	 */
	public static int getSavedPort (){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedPort";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;

		File settingFile = new File(path + "/" + filename + ".txt");

		String value = "8888";
		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
				// The file is created first so that setSavedPort finds it and takes its write
				// branch, storing "8888" for later reads.
				Settings.setSavedPort(8888);
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileReader reader = new FileReader(settingFile);
				char[] buffer = new char[99];
				int length = reader.read(buffer);
				if (length > 0) value = new String(buffer, 0, length);
				reader.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to read file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
		// trim strips surrounding spaces or a newline, so " 9000\n" parses to 9000; non-numeric
		// text throws NumberFormatException, which the IOException handlers above do not catch.
		return Integer.parseInt(value.trim());
	}

	/**
	 * Writes the port as decimal text, replacing earlier content; when the file is missing, it is
	 * only created and the port is written on a later call.
	 */
	public static void setSavedPort (int port){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedPort";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;
		File settingFile = new File(path + "/" + filename + ".txt");

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileWriter writer = new FileWriter(settingFile,false);
				writer.write(Integer.toString(port));
				writer.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to write file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same scheme as getSavedPort, with a default of 1; setSavedRowsToWin(1) after
	 * creation stores "1".
	 */
	public static int getSavedRowsToWin (){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedRowsToWin";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;

		File settingFile = new File(path + "/" + filename + ".txt");

		String value = "1";
		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
				Settings.setSavedRowsToWin(1);
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileReader reader = new FileReader(settingFile);
				char[] buffer = new char[99];
				int length = reader.read(buffer);
				if (length > 0) value = new String(buffer, 0, length);
				reader.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to read file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * Stores the count as decimal text, the form getSavedRowsToWin parses back with
	 * Integer.parseInt.
	 */
	public static void setSavedRowsToWin (int RowsToWin){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedRowsToWin";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;
		File settingFile = new File(path + "/" + filename + ".txt");

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileWriter writer = new FileWriter(settingFile,false);
				writer.write(Integer.toString(RowsToWin));
				writer.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to write file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
	}


	/**
	 * Returns true only when the trimmed file content is exactly "true"; a missing file yields
	 * true and gets "true" written to it.
	 */
	public static boolean getSavedSoundOn (){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedSound";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;

		File settingFile = new File(path + "/" + filename + ".txt");

		String value = "true";

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
				Settings.setSavedSoundOn(true);
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileReader reader = new FileReader(settingFile);
				char[] buffer = new char[99];
				reader.read(buffer);
				value = new String(buffer);
				if (value.length() == 0 ){value = "true";}
				reader.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to read file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
		return value.trim().equals("true");
	}

	/**
	 * Boolean.toString writes exactly "true" or "false", the text the getter compares against.
	 */
	public static void setSavedSoundOn (boolean soundOn){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedSound";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;
		File settingFile = new File(path + "/" + filename + ".txt");

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileWriter writer = new FileWriter(settingFile,false);
				writer.write(Boolean.toString(soundOn));
				writer.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to write file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
	}


	/**
	 * Reads the same way as getSavedSoundOn: only a trimmed "true" returns true, a missing file is
	 * created and set to true, and an empty existing file returns false.
	 */
	public static boolean getSavedResetLog (){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedResetLog";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;

		File settingFile = new File(path + "/" + filename + ".txt");

		String value = "true";

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
				Settings.setSavedResetLog(true);
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileReader reader = new FileReader(settingFile);
				char[] buffer = new char[99];
				reader.read(buffer);
				value = new String(buffer);
				if (value.length() == 0 ){value = "true";}
				reader.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to read file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
		return value.trim().equals("true");
	}

	/**
	 * Stores the flag as "true" or "false", replacing earlier content; a missing file is only
	 * created here.
	 */
	public static void setSavedResetLog (boolean reset){
		String proj_name = "BingoApp";
		String filename = proj_name + "_SavedResetLog";
		String path =  Environment.getExternalStorageDirectory() + "/" + proj_name;
		File settingFile = new File(path + "/" + filename + ".txt");

		if(!settingFile.exists()){
			try {
				Logger.addRecordToLog("File " + filename + " created ");
				settingFile.createNewFile();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to create file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();}
		} else {
			try {
				FileWriter writer = new FileWriter(settingFile,false);
				writer.write(Boolean.toString(reset));
				writer.close();
			} catch (IOException e) {
				Logger.addRecordToLog("Unable to write file: " + settingFile.getName() +
						", at: " + settingFile.getPath());
				e.printStackTrace();
			}
		}
	}
}
