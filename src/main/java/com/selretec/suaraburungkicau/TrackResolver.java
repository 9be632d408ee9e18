package com.selretec.suaraburungkicau;

/**
 * Stands between a stream's ShoutcastMetadataTask and the screen: a status goes on as it is; a
 * look-up without one is first reported as an error, with the stream's address and the reason's
 * code, and then as the empty result, so the screen shows the stream's own title and description.
 */
public class TrackResolver implements MetadataTask.Listener
{
	public interface Listener
	{
		void onTrackResolved(TrackResult result);

		void onErrorMessage(String uri, int code);
	}

	// The server answered 7.html, but not with the seven status fields
	static final int ERROR_NO_STATUS = -1;
	// The server could not be reached or stopped answering; a later look may work
	static final int ERROR_UNREACHABLE = -2;
	// The server has no 7.html page (an HTTP error): it is no SHOUTcast server
	static final int ERROR_NO_STATUS_PAGE = -3;

	private final String uri;
	private final Listener listener;

	public TrackResolver(String uri, Listener listener)
	{
		this.uri = uri;
		this.listener = listener;
	}

	@Override
	public void onMetadata(TrackResult result)
	{
		if (result.error != 0)
		{
			listener.onErrorMessage(uri, result.error);
			result = TrackResult.empty();
		}
		listener.onTrackResolved(result);
	}
}
