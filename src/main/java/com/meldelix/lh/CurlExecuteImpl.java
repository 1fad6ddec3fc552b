/*
 * Sends an HttpClient-style request over HttpURLConnection and rebuilds the answer as an in-memory
 * HttpClient response. execute copies the method and headers onto the connection, streams any
 * request entity, then copies the status, headers and whole body into a CurlResponse before
 * disconnecting. The returned object therefore no longer depends on the connection.
 */
package com.meldelix.lh;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.message.BasicHttpResponse;
import cz.msebera.android.httpclient.message.BasicStatusLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * The curl path for cz.msebera requests. The engine's native libcurl is not in this project, so
 * this implementation carries each request with java.net.HttpURLConnection instead.
 */
public class CurlExecuteImpl implements CurlExecute
{
	@Override
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException
	{
		// The connection is opened from the request URI; a URI whose connection is not an
		// HttpURLConnection fails this cast with ClassCastException.
		HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
		try
		{
			connection.setRequestMethod(request.getMethod());
			for (Header header : request.getAllHeaders())
			{
				connection.addRequestProperty(header.getName(), header.getValue());
			}

			// Only entity-enclosing requests such as POST or PUT can carry a body; for the rest,
			// or when the entity is null, no output stream is opened.
			HttpEntity requestEntity = (request instanceof HttpEntityEnclosingRequest) ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
			if (requestEntity != null)
			{
				// A Content-Type header already copied from the request takes priority over the
				// entity's own content type.
				if (requestEntity.getContentType() != null && connection.getRequestProperty("Content-Type") == null)
				{
					connection.setRequestProperty("Content-Type", requestEntity.getContentType().getValue());
				}
				// setDoOutput has to come before getOutputStream, and the body is fully written
				// and closed before the response code is requested.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				requestEntity.writeTo(out);
				out.close();
			}

			// getResponseCode completes the exchange up to the status line, so the status, reason
			// and header fields below are all available after it.
			int code = connection.getResponseCode();
			CurlResponse response = new CurlResponse(code, connection.getResponseMessage());
			for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
			{
				// HttpURLConnection lists the status line under a null key, which is skipped; each
				// value of a repeated header becomes its own header on the response.
				if (field.getKey() != null)
				{
					for (String value : field.getValue())
					{
						response.addHeader(field.getKey(), value);
					}
				}
			}

			// For status 400 and above the body comes from the error stream, which is null when
			// there is no body; readAll turns that into an empty array.
			InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayEntity entity = new ByteArrayEntity(readAll(in));
			entity.setContentType(connection.getContentType());
			response.setEntity(entity);
			return response;
		}
		finally
		{
			// On success the body is already copied into memory, so disconnecting here does not
			// cut off the returned entity.
			connection.disconnect();
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and closes it; a null stream yields an empty
	 * array.
	 */
	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
			in.close();
		}
		return bytes.toByteArray();
	}

	/**
	 * A BasicHttpResponse that also satisfies CloseableHttpResponse; close has nothing to release
	 * because the body lives in a byte array.
	 */
	private static class CurlResponse extends BasicHttpResponse implements CloseableHttpResponse
	{
		CurlResponse(int code, String reason)
		{
			super(new BasicStatusLine(HttpVersion.HTTP_1_1, code, reason));
		}

		@Override
		public void close()
		{
			// the whole body is already read
		}
	}
}
