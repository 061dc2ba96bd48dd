package ro.alrezo.portofeldigital

import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import javax.net.ssl.HttpsURLConnection

/** A local HTTPS server whose certificate the JVM's HttpsURLConnection trusts. */
fun httpsTestServer(): MockWebServer {
    val cert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    HttpsURLConnection.setDefaultSSLSocketFactory(HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build().sslSocketFactory())
    return MockWebServer().apply { useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false); start() }
}

fun MockWebServer.endpoint() = "https://localhost:$port/backup"
