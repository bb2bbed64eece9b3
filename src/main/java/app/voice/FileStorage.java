/*
 * Resolves relative paths against the app's external "files" directory, which each instance reads
 * once when built. It creates directories, checks whether files exist and copies an InputStream
 * into a file there. writeStream returns the written File, or null on failure, which
 * AudioDownloader maps to -1.
 */
package app.voice;

import com.yw.acsh.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileStorage {

	private String baseDir = App.getInstance().getContext()
			.getExternalFilesDir("files").getPath()
			+ "/";

	// 创建目录
	public File makeDir(String dir) {
		File hiddenDir = new File(baseDir + dir);
		// mkdir creates only the last level and returns false when the directory exists; the
		// result is ignored, so an existing directory is fine.
		hiddenDir.mkdir();
		return hiddenDir;
	}

	public File createFile(String path) throws IOException {
		File myCaptureFile = new File(baseDir + path);
		System.out.println(baseDir + path);
		// createNewFile does nothing when the file exists; the FileOutputStream opened next then
		// truncates it.
		myCaptureFile.createNewFile();
		return myCaptureFile;
	}

	// 判断文件是否存在
	public boolean exists(String strFile) {
		File myCaptureFile = new File(baseDir + strFile);

		return myCaptureFile.exists();
	}

	// 将输入流写入文件
	public File writeStream(String path, String name, InputStream is) {
		File myCaptureFile = null;
		OutputStream os = null;

		try {

			makeDir(path);
			myCaptureFile = createFile(path + name);

			os = new FileOutputStream(myCaptureFile);
			// Copies in 4096-byte chunks until read returns -1; the input stream is left open for
			// the caller to close.
			byte[] temp = new byte[4096];
			int len;
			while ((len = is.read(temp)) != -1) {
				os.write(temp, 0, len);
			}

			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written file is removed, so it is not taken for a downloaded one.
			if (myCaptureFile != null) {
				myCaptureFile.delete();
			}
			myCaptureFile = null;
		} finally {
			try {
				// os is still null when makeDir or createFile threw, which is why
				// NullPointerException is also caught.
				os.close();
			} catch (IOException e) {

				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return myCaptureFile;
	}

}
