/*
 * Fetches a URL over HTTP into the app's storage through FileStorage and skips the fetch when the
 * target file already exists. It reports the outcome as 0, -2 or -1 instead of throwing.
 */
package app.voice;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AudioDownloader {

	/**
	 * 下载网络文件到本地目录 path + name
	 * 
	 * @return 成功返回0，文件已存在返回-2，失败返回-1
	 */
	public static int download(String url, String path, String name) {
		try {
			FileStorage storage = new FileStorage();

			// The file is checked before any connection opens; AudioAdapter does not treat -2 as a
			// failure.
			if (storage.exists(path + name)) {
				return -2;
			}

			InputStream stream = openStream(url);

			if (storage.writeStream(path, name, stream) == null) {
				stream.close();
				return -1;
			}
			stream.close();
			return 0;

		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static InputStream openStream(String urlpath) throws MalformedURLException, IOException {
		URL url = new URL(urlpath);
		// An HTTP error status makes getInputStream throw an IOException, which download turns
		// into -1.
		return ((HttpURLConnection) url.openConnection()).getInputStream();
	}

}
