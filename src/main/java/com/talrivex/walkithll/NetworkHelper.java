package com.talrivex.walkithll;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the route service. Any network failure gives "", so the callers' JSON parsing takes their
 * error paths.
 */
public class NetworkHelper
{
	private Context m_context;

	public NetworkHelper(Context context)
	{
		m_context = context;
	}

	/**
	 * Returns the body of a GET of url.
	 */
	public String readTalrivexUrlGet(String url)
	{
		return read(url, null);
	}

	/**
	 * POSTs the query part of url, form-encoded, to the rest of it and returns the reply's body.
	 */
	public String readTalrivexUrlPost(String url) throws UnsupportedEncodingException
	{
		int query = url.indexOf('?');
		String form = (query == -1) ? "" : url.substring(query + 1);
		return read((query == -1) ? url : url.substring(0, query), form.getBytes("UTF-8"));
	}

	private String read(String url, byte[] form)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (form != null)
			{
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(form);
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
