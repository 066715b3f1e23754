/*
 * Provides lazily created shared networking objects: one ServerClient and one Volley RequestQueue.
 * The queue is built for the API base URL from AppData, and it pins HTTPS connections for that
 * host through TrustKit.
 */
package net.synoto.android.locator;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import net.synoto.android.comms.ServerClient;
import net.synoto.android.storage.AppData;

public class ApiClientFactory {

	private static ServerClient serverClient;
	private static com.android.volley.RequestQueue requestQueue;

	public static ServerClient getServerClient() {
		if (serverClient == null) {
			// The lock is on ServerClient.class, and the second null check inside it stops two
			// threads from each building a client.
			synchronized (ServerClient.class) {
				if (serverClient == null) {
					serverClient = new ServerClient();
				}
			}
		}
		return serverClient;
	}

	public static com.android.volley.RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			Context context = AppContextHolder.getContext();
			String host = null;
			try {
				URL url = new URL(AppData.getApiBaseUrl());
				host = url.getHost();
				timber.log.Timber.d("Server Hostname: " + host);
			} catch (MalformedURLException e) {
				timber.log.Timber.e(e.getMessage());
			}
			// An https base URL gets TrustKit's socket factory for that host. Otherwise null is
			// passed and HurlStack uses its default factory.
			requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context, new com.android.volley.toolbox.HurlStack(null,
					AppData.getApiBaseUrl().startsWith("https:") ? com.datatheorem.android.trustkit.TrustKit.getInstance().getSSLSocketFactory(host) : null));
		}
		return requestQueue;
	}

}
