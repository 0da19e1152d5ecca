// Stand-in for the platform's helpers: logging to stderr, argument printing, directory removal.
package imagemed.util;

import java.io.File;

public class Helper {
	private static void log(String level, String msg) {
		System.err.println(level + " " + msg);
	}

	public static void DEBUG(String msg) {
		log("DEBUG", msg);
	}

	public static void INFOLOG(String msg) {
		log("INFO", msg);
	}

	public static void ERRORLOG(String msg) {
		log("ERROR", msg);
	}

	public static void ERRORLOG(String source, String msg) {
		log("ERROR", source + ": " + msg);
	}

	public static void defaultCatch(Throwable th) {
		log("ERROR", th.toString());
		th.printStackTrace();
	}

	public static String toString(String[] words) {
		return String.join(" ", words);
	}

	public static void removeDirectoryRecursively(String dir, boolean unused) {
		remove(new File(dir));
	}

	private static void remove(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				remove(child);
			}
		}
		file.delete();
	}
}
