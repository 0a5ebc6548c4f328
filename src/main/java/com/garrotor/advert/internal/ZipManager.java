/*
 * Static helpers that write a set of files into one zip archive, either in the app files directory
 * or at a given path, and extract an archive into a target folder. Errors are caught and logged:
 * zip reports them by returning false, and unzip just stops.
 */
package com.garrotor.advert.internal;

import android.content.Context;

import com.garrotor.advert.AdSdkLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
	private static final int BUFFER_SIZE = 80 * 1024;

	/**
	 * Any existing file of that name in the files directory is deleted and recreated. Entries are
	 * named by file name only, so two inputs with the same name make putNextEntry throw and the
	 * method return false.
	 */
	public static boolean zip(Context context, File[] fileList, String fileName) {
		boolean success = false;
		try {
			File file = new File(Utils.getFilesDir(context), fileName);
			if (file.exists()) {
				//This should delete the file
				if (!file.delete())
					Logger.logDebug("Cannot delete file: " + fileName);
			}
			//Create a new empty file
			if (!file.createNewFile()) {
				Logger.logDebug("Cannot create new file: " + fileName);
			}

			FileOutputStream dest = new FileOutputStream(file);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[BUFFER_SIZE];

			for (File aFileList : fileList) {
				Logger.logDebug("Compress", "Adding: " + aFileList.getName());
				FileInputStream fi = new FileInputStream(aFileList);
				BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
				ZipEntry entry = new ZipEntry(aFileList.getName());
				out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			Logger.logError("Failed zip: " + e.getMessage());
			return success;
		}

		success = true;
		return success;
	}

	/**
	 * Entry names drop everything up to the last '/', so "/a/b/c.txt" becomes "c.txt". A zipFile
	 * with no parent directory makes base null, and the resulting exception is caught and returns
	 * false.
	 */
	public static boolean zip(String[] files, String zipFile) {
		boolean success = false;
		try {
			File dstDir = new File(zipFile);
			File base = dstDir.getParentFile();
			if (!base.exists() && !base.mkdirs()) {
				AdSdkLogger.logDebug("Cannot create folder!");
			}

			BufferedInputStream origin;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

			byte data[] = new byte[BUFFER_SIZE];

			for (String file : files) {
				Logger.logDebug("Compress", "Adding: " + file);
				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf('/') + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			Logger.logError("Failed zip: " + e.getMessage());
			return success;
		}

		success = true;
		return success;
	}

	/**
	 * Entry paths are plain concatenations, so targetLocation should end with a separator:
	 * "/x/out/" plus "a/b.txt" gives "/x/out/a/b.txt". On failure, files already extracted stay in
	 * place.
	 */
	public static void unzip(String zipFileName, String targetLocation) {
		//create target location folder if not exist
		createFolder(targetLocation);

		try {
			FileInputStream fin = new FileInputStream(zipFileName);
			ZipInputStream zin = new ZipInputStream(fin);
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				if (!isInsideTarget(targetLocation, targetLocation + ze.getName())) {
					Logger.logDebug("Skipping zip entry outside target location: " + ze.getName());
					zin.closeEntry();
					continue;
				}
				if (ze.isDirectory()) {
					createFolder(targetLocation + ze.getName());
				} else {
					File parent = new File(targetLocation + ze.getName()).getParentFile();
					if (parent != null)
						createFolder(parent.getPath());
					FileOutputStream fout = new FileOutputStream(targetLocation + ze.getName());

					// Copies one byte per read call until the entry's end.
					int c = zin.read();
					while (c != -1) {
						fout.write(c);
						c = zin.read();
					}
					zin.closeEntry();
					fout.close();
				}
			}
			zin.close();
		} catch (Exception e) {
			Logger.logDebug("Unzip", e);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. With target "/x/out/", entry
	 * "../y" resolves to "/x/y", which lacks the prefix "/x/out/" and is skipped.
	 */
	private static boolean isInsideTarget(String targetLocation, String path) throws IOException {
		String base = new File(targetLocation).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (target.equals(base))
			return true;
		String prefix = (targetLocation.endsWith("/") || targetLocation.endsWith(File.separator))
				? base + File.separator : base;
		return target.startsWith(prefix);
	}

	/**
	 * mkdirs is tried only when the path is not already a directory, and a failure is only logged.
	 */
	private static void createFolder(String folderName) {
		File folder = new File(folderName);
		boolean success = true;
		if (!folder.isDirectory()) {
			success = folder.mkdirs();
		}
		if (!success) {
			AdSdkLogger.logDebug("Cannot create folder!");
		}
	}
}
