/*
 * An SSLSocketFactory for LDAPS that wraps a factory from a default-initialised SSL context and
 * forwards every call to it unchanged. The static getDefault is the entry point the JNDI provider
 * looks up by reflection, and it builds a new wrapper, and thus a new context, on each call.
 */
package jp.co.cyberagent.util.ad;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * LDAPS接続用のソケットファクトリ
 * ADサーバの証明書はJavaのトラストストア(javax.net.ssl.trustStore)で検証する
 */
public class CASSLSocketFactory extends SSLSocketFactory {
  private SSLSocketFactory factory;

  public CASSLSocketFactory(){
    try {
      SSLContext sc = SSLContext.getInstance("SSL");
      // Null key and trust managers make JSSE use its defaults, so server certificates are checked
      // against the store named by javax.net.ssl.trustStore, or the JRE's own store when that
      // property is unset.
      sc.init(null, null, null);
      factory = sc.getSocketFactory();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * JNDIのLDAPプロバイダから呼ばれる
   * @return
   */
  public static SocketFactory getDefault(){
    return new CASSLSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites(){
    return factory.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites(){
    return factory.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException {
    return factory.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost,
      int localPort) throws IOException {
    return factory.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return factory.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port,
      InetAddress localAddress, int localPort) throws IOException {
    return factory.createSocket(address, port, localAddress, localPort);
  }
}
