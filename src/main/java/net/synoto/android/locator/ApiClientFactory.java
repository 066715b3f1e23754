package net.synoto.android.locator;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

import net.synoto.android.comms.ServerClient;
import net.synoto.android.storage.AppData;

public class ApiClientFactory {

	private static ServerClient serverClient;
	/**
	 * Built on first use; unlike serverClient, this is created without any locking.
	 */
	private static c.a.b.n requestQueue;

	public static ServerClient getServerClient() {
		if (serverClient == null) {
			synchronized (ServerClient.class) {
				if (serverClient == null) {
					serverClient = new ServerClient();
				}
			}
		}
		return serverClient;
	}

	public static c.a.b.n getRequestQueue() {
		if (requestQueue == null) {
			Context context = AppContextHolder.getContext();
			// Stays null when the base URL is malformed; the error is logged and the queue is
			// still built with a null host.
			String host = null;
			try {
				URL url = new URL(AppData.getApiBaseUrl());
				host = url.getHost();
				timber.log.Timber.d("Server Hostname: " + host);
			} catch (MalformedURLException e) {
				timber.log.Timber.e(e.getMessage());
			}
			// The queue is kept after the first call, so later changes to the base URL have no
			// effect on it.
			requestQueue = c.a.b.v.m.b(context, new c.a.b.v.j_2(null,
					c.e.a.a.a_2.b().d(host)));
		}
		return requestQueue;
	}

}
