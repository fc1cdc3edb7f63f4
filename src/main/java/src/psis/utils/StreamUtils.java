package src.psis.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading streams.
 */
public class StreamUtils {

	/**
	 * Reads a stream to its end.
	 * 
	 * @param stream
	 *            stream to be read; it is left open.
	 * @return all the bytes read from the stream.
	 * @throws IOException
	 *             if the stream cannot be read.
	 */
	public static byte[] getBytesFromStream(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = stream.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

}
