/*
 * Replacement written for this project: android.net.http.AndroidHttpClient is not in the Android
 * jar used here. It has only the members PurchaseFragment calls and hands the work to Apache
 * HttpClient 4.5.14, over plain http only; see stubs/README.md.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient
{
	private CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient aClient)
	{
		mClient = aClient;
	}

	/**
	 * Only "http" is registered: the default SSL socket factory fails under Robolectric, whose
	 * Android classes carry older org.apache.http.conn.ssl ones. Redirects are not followed, as
	 * with Android's own client; the caller follows them itself.
	 */
	public static AndroidHttpClient newInstance(String userAgent)
	{
		BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.build());
		return new AndroidHttpClient(HttpClients.custom()
				.setConnectionManager(connectionManager)
				.setUserAgent(userAgent)
				.disableRedirectHandling()
				.build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return mClient.execute(request);
	}

	/**
	 * Android's close throws nothing, so its callers close in a finally block without a try.
	 */
	public void close()
	{
		try
		{
			mClient.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
