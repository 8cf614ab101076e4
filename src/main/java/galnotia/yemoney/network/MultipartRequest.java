/*
 * Sends a multipart/form-data POST over one HttpURLConnection. The constructor configures and
 * opens the connection and its output stream, then addFormField and addFilePart each append one
 * part to the body, and finish writes the closing delimiter and reads the answer. Calls must
 * follow that order: any number of add calls, then finish exactly once, since finish closes the
 * writer and disconnects. Text goes through writer, but file bytes go straight to outputStream,
 * the stream writer wraps, so writer is flushed before and after each file.
 */
package galnotia.yemoney.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

// The MultipartRequest class: a multipart/form-data POST
public class MultipartRequest {

	/**
	 * Multipart headers and delimiters must end in CRLF, not a bare newline.
	 */
	private static final String LINE_FEED = "\r\n";

	private String boundary;
	private String charset;
	private HttpURLConnection httpConn;
	private OutputStream outputStream;
	private PrintWriter writer;

	public MultipartRequest(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// Built from the clock so it changes each millisecond; it is sent in the header and
		// repeated before every part.
		this.boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setConnectTimeout(30000);
		httpConn.setReadTimeout(60000);
		// Request properties must be set before getOutputStream below connects, or
		// HttpURLConnection rejects them.
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		outputStream = httpConn.getOutputStream();
		// autoflush only acts on println and format, not append, so each method calls flush
		// itself.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		// Guessed from the file's extension, for example "a.png" gives "image/png"; unknown
		// extensions give null.
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null)
			contentType = "application/octet-stream";

		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
		writer.append("Content-Type: " + contentType).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// Without this flush the buffered part headers would reach the server after the raw file
		// bytes written below.
		writer.flush();

		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			// Only bytesRead bytes are written, so a short last read sends no leftover bytes from
			// the previous pass.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}

		// Ends the file bytes so the next delimiter starts on its own line.
		writer.append(LINE_FEED);
		writer.flush();
	}

	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();

		writer.append("--" + boundary + "--").append(LINE_FEED);
		// Closing the writer also closes outputStream, which completes the request body before the
		// status is read.
		writer.close();

		try {
			int status = httpConn.getResponseCode();
			// Any status other than 200, including other 2xx codes, throws; the finally block
			// still disconnects.
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("Server returned non-OK status: " + status);

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.add(line);
				}
			} finally {
				reader.close();
			}
		} finally {
			httpConn.disconnect();
		}

		return response;
	}

}
