/*
 * Returns a new MLOKHttpClient when the package-level useOkHttp flag is true, otherwise a new
 * MLVolleyClient; each call builds a fresh instance.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLClient;
import com.dalvomex.MLOKHttpClient;
import com.dalvomex.MLVolleyClient;

public class ClientFactory {

	static boolean useOkHttp = false;

	public MLClient newClient() {

		if (useOkHttp) {
			return new MLOKHttpClient();
		} else {
			return new MLVolleyClient();
		}

	}
}
