/*
 * Writes timestamped log text to log.txt in the app's private files directory. The file is opened
 * in append mode and closed again for each entry; appendLog and appendError only build text for
 * the shared write.
 */
package cn.galvomex.utils;

import cn.galvomex.app.model.App;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Appends lines and stack traces, each with the current time, to log.txt in the app's files
 * directory. Before the application exists (or when the file cannot be written) the text goes to
 * System.err instead.
 */
public class FileWriterUtil {

	public static final String LOG_FILE = "log.txt";

	public static void appendLog(String content) {
		// The newline is added here; appendError adds none, because printStackTrace already ends
		// each line.
		write(DateUtil.getCurrentDate() + " " + content + "\n");
	}

	public static void appendError(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		write(DateUtil.getCurrentDate() + " " + sw.toString());
	}

	/**
	 * synchronized, so entries from several threads are written one after another instead of mixed
	 * together.
	 */
	private static synchronized void write(String text) {
		App app = App.getInstance();
		if (app == null) {
			System.err.print(text);
			return;
		}
		FileWriter writer = null;
		try {
			// true opens in append mode, so earlier entries are kept and the file only grows.
			writer = new FileWriter(new File(app.getFilesDir(), LOG_FILE), true);
			writer.write(text);
		} catch (IOException e) {
			System.err.print(text);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
