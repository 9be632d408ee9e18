package com.selretec.suaraburungkicau;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the SHOUTcast server at a stream's address for its status: the 7.html page at the
 * server's root. A SHOUTcast server serves its pages only to a browser (a User-Agent with
 * "Mozilla"); any other client gets the stream. The page's body is one line of seven
 * comma-separated fields:
 *
 *   current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title
 *
 * e.g. {@code <html><body>3,1,5,32,2,128,Artist - Song</body></html>} (whatever stands before the
 * body, such as a head with a meta tag, is skipped); the song title is the rest of the line and
 * may hold commas. Anything else is no usable status.
 */
public class ShoutcastMetadataTask extends MetadataTask<String, TrackResult>
{
	private static final int TIMEOUT = 10000; // ms, to connect and between reads
	private static final int MAX_PAGE = 4096; // bytes read at most: the page is one short line, a stream never ends
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)</body>");

	private final MetadataTask.Listener listener;

	public ShoutcastMetadataTask(MetadataTask.Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... uris)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return TrackResult.failure(TrackResolver.ERROR_NO_STATUS_PAGE);
			TrackResult result = parse(read(connection.getInputStream()));
			return result != null ? result : TrackResult.failure(TrackResolver.ERROR_NO_STATUS);
		}
		catch (IOException e)
		{
			return TrackResult.failure(TrackResolver.ERROR_UNREACHABLE);
		}
		finally
		{
			if (connection != null) connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		listener.onMetadata(result);
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while (bytes.size() < MAX_PAGE && (count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
			return bytes.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}

	// The status in a 7.html page, or null when the page holds no seven fields
	static TrackResult parse(String page)
	{
		Matcher body = BODY.matcher(page);
		String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (fields.length != 7) return null;
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6].trim());
	}
}
