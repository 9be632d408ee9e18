package com.selretec.suaraburungkicau;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for a SHOUTcast (v1) radio server, which can't be had here: a plain ServerSocket on
 * 127.0.0.1 (a free port) for the tests and for trying the track info job. A player connection
 * (any request not from a browser) gets "ICY 200 OK" and the given audio bytes, looped until it
 * hangs up. A browser request (User-Agent with "Mozilla") for /7.html gets the status page that
 * ShoutcastMetadataTask reads, made from the server's own listener counts and settings:
 *
 *   <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
 *
 * With statusPage false it answers 7.html with 404, like a server that is no SHOUTcast server.
 */
public class ShoutcastServer
{
	public volatile boolean sourceConnected = true; // stream status 1, else 0
	public volatile int maxListeners = 32;
	public volatile int bitrate = 128;
	public volatile String songTitle = "";
	public volatile boolean statusPage = true;
	public final AtomicInteger statusRequests = new AtomicInteger();

	private final ServerSocket serverSocket;
	private final byte[] audio;
	private final String contentType;
	private final List<Socket> listeners = new ArrayList<Socket>();
	private int peakListeners;

	public ShoutcastServer(byte[] audio, String contentType) throws IOException
	{
		this.audio = audio;
		this.contentType = contentType;
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								serve(socket);
							}
						}, "ShoutcastServer client");
						worker.setDaemon(true);
						worker.start();
					}
				}
				catch (IOException e)
				{
					// closed
				}
			}
		}, "ShoutcastServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	// The stream's address, e.g. http://127.0.0.1:40123/;
	public String streamUrl()
	{
		return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/;";
	}

	public void close() throws IOException
	{
		serverSocket.close();
		synchronized (listeners)
		{
			for (Socket socket : listeners)
				socket.close();
		}
	}

	private void serve(Socket socket)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String requestLine = in.readLine();
			if (requestLine == null) return;
			String path = requestLine.split(" ").length > 1 ? requestLine.split(" ")[1] : "/";
			boolean browser = false;
			for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine())
				if (header.toLowerCase().startsWith("user-agent:") && header.contains("Mozilla")) browser = true;
			OutputStream out = socket.getOutputStream();
			if (browser && path.startsWith("/7.html")) answerStatus(out);
			else stream(socket, out);
		}
		catch (IOException e)
		{
			// the client hung up
		}
		finally
		{
			synchronized (listeners)
			{
				listeners.remove(socket);
			}
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}

	private void answerStatus(OutputStream out) throws IOException
	{
		statusRequests.incrementAndGet();
		String reply;
		if (statusPage)
		{
			int current, unique, peak;
			synchronized (listeners)
			{
				Set<InetAddress> addresses = new HashSet<InetAddress>();
				for (Socket socket : listeners)
					addresses.add(socket.getInetAddress());
				current = listeners.size();
				unique = addresses.size();
				peak = peakListeners;
			}
			String body = "<html><body>" + current + "," + (sourceConnected ? 1 : 0) + "," + peak + "," + maxListeners
					+ "," + unique + "," + bitrate + "," + songTitle + "</body></html>";
			byte[] bytes = body.getBytes("UTF-8");
			reply = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length + "\r\n\r\n" + body;
		}
		else reply = "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n";
		out.write(reply.getBytes("UTF-8"));
		out.flush();
	}

	private void stream(Socket socket, OutputStream out) throws IOException
	{
		synchronized (listeners)
		{
			listeners.add(socket);
			peakListeners = Math.max(peakListeners, listeners.size());
		}
		out.write(("ICY 200 OK\r\nicy-name:ShoutcastServer stand-in\r\nicy-br:" + bitrate + "\r\ncontent-type:"
				+ contentType + "\r\n\r\n").getBytes("ISO-8859-1"));
		while (true)
		{
			out.write(audio);
			out.flush();
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
