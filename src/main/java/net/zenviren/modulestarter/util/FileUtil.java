/*
 * Static file helpers for reading and writing whole text files, loading a properties entry from a
 * jar, moving a directory's contents recursively, and copying bytes. Each helper opens and closes
 * its own streams. readFile and writeFile use the platform default charset.
 */
package net.zenviren.modulestarter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtil {
	
	private static final Logger log = LoggerFactory.getLogger(FileUtil.class);

	/**
	 * Returns null when the file does not exist. Otherwise it appends 1024-char chunks until read
	 * returns -1.
	 */
	public static String readFile(String fileName) throws Exception{
		File f = new File(fileName);
		if(f.exists()) {
			FileReader fr = new FileReader(f);
			try {
				StringBuffer sb = new StringBuffer();
				char[] buff = new char[1024];
				int i = fr.read(buff);
				while(i != -1) {
					sb.append(buff, 0, i);
					i = fr.read(buff);
				}
				return sb.toString();
			} catch (Exception e) {
				throw new Exception("读取文件" + fileName + "出错！", e);
			} finally {
				fr.close();
			}
		}
		return null;
	}

	/**
	 * Creates or truncates the file, then writes the content's bytes.
	 */
	public static void writeFile(String content, String fileName) throws Exception{
		File f = new File(fileName);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			fos.write(content.getBytes());
			fos.flush();
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Loads the first matching entry with the given charset. Returns null if the jar is missing,
	 * no entry matches, or any exception occurs.
	 */
	public static Properties readJarProperties(Path jarPath, String prepName, String encoding){
		if(!Files.exists(jarPath)) {
			return null;
		}
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jarPath.toFile());
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry jarEntry = entries.nextElement();
				String name = jarEntry.getName();
				// For example, "app.properties" matches "app.properties" and "conf/app.properties"
				// but not "myapp.properties".
				if (name.equals(prepName) || name.endsWith("/" + prepName)) {
					InputStream is = jarFile.getInputStream(jarEntry);
					Properties prep = new Properties();
					prep.load(new InputStreamReader(is, encoding));
					is.close();
					return prep;
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}finally {
			if(jarFile != null) {
				try {
					jarFile.close();
				} catch (IOException e) {
					log.error("readJarProperties出错！jarPath=" + jarPath, e);
				}
				
			}
		}
	}

	/**
	 * Moves the contents of org into target, not org itself. Subdirectories are recreated under
	 * target, same-named files are replaced, and the emptied source directories stay in place. A
	 * missing org returns without doing anything.
	 */
	public static void moveFile(Path org, Path target) throws Exception{
		if(!Files.exists(org)) {
			return;
		}
		
		if(!Files.exists(target)) {
			Files.createDirectories(target);
		}
		
		for(File f : org.toFile().listFiles()){
			Path t = target.resolve(f.getName());
			if(f.isDirectory()) {
				moveFile(f.toPath(), t);
			}else {
				Files.move(f.toPath(), t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	public static void copyFile(File org, File target) throws Exception{
		// Target is created or truncated before the source is opened, so a missing source still
		// leaves an empty target.
		FileOutputStream fos = new FileOutputStream(target);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(org);
			byte[] buff = new byte[2048];
			int i = fis.read(buff);
			while(i!=-1) {
				fos.write(buff, 0, i);
				i = fis.read(buff);
			}
		}finally {
			if(fis != null) {
				fis.close();
			}
			fos.close();
		}
		
	}
}
