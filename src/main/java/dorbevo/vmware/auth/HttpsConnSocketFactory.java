/*
 * Replaces the process-wide defaults of HttpsURLConnection with a TLS socket factory that accepts
 * any server certificate chain and a host name verifier that accepts any name. Only connections
 * opened after the call, and that don't set their own factory or verifier, are affected.
 */
package dorbevo.vmware.auth;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes HTTPS connections of this process accept the self-signed certificates that storage arrays
 * and vCenter servers present.
 */
public final class HttpsConnSocketFactory {

	private HttpsConnSocketFactory() {
	}

	public static void setDefaultSSLSocketFactory() throws GeneralSecurityException {
		// Both check methods return without throwing, so any chain, including a self-signed one,
		// passes.
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// An empty array, not null, as the X509TrustManager contract expects.
				return new X509Certificate[0];
			}
		};
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered; null SecureRandom uses the
		// platform default.
		context.init(null, new TrustManager[] { trustAll }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		// Without this, connections to an address not named in the certificate would still fail
		// even though the certificate itself is accepted.
		HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
	}
}
