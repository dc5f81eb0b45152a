package stubs.ad;

import java.io.File;
import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.cert.ManageCertificates;

/**
 * Active Directoryのスタンドイン (本物のADではない)
 * UnboundID LDAP SDKのインメモリディレクトリを127.0.0.1:636のLDAPSで公開し、
 * ADと同じくuser@domainでのsimple bindを受け付ける
 */
public class ActiveDirectoryServer extends InMemoryOperationInterceptor {
  public static final String BASE = "DC=corp,DC=example";
  private InMemoryDirectoryServer server;

  public static InMemoryDirectoryServer start(String ldif) throws Exception {
    // 起動のたびにlocalhost名の自己署名証明書を作る (クライアントのトラストストアにもなる)
    File keystore = new File("target/stub.p12");
    keystore.delete();
    ManageCertificates.main(System.in, null, null,
        "generate-self-signed-certificate", "--keystore", keystore.getPath(), "--keystore-password", "changeit",
        "--keystore-type", "PKCS12", "--alias", "server-cert",
        "--subject-dn", "CN=localhost", "--subject-alternative-name-dns",
        "localhost");
    SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keystore,
        "changeit".toCharArray(), "PKCS12", null), null);
    InMemoryDirectoryServerConfig config =
        new InMemoryDirectoryServerConfig(BASE);
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("LDAPS",
        InetAddress.getByName("127.0.0.1"), 636,
        ssl.createSSLServerSocketFactory(), null));
    ActiveDirectoryServer ad = new ActiveDirectoryServer();
    config.addInMemoryOperationInterceptor(ad);
    ad.server = new InMemoryDirectoryServer(config);
    ad.server.importFromLDIF(true, ldif);
    ad.server.startListening();
    return ad.server;
  }

  // name@domainを、そのuserPrincipalNameを持つエントリのDNに置き換える
  @Override
  public void processSimpleBindRequest(
      InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
    SimpleBindRequest bind = request.getRequest();
    // ADと同じく、空のパスワードは匿名bindとして成功させる
    if (bind.getPassword().getValue().length == 0) {
      request.setRequest(new SimpleBindRequest());
      return;
    }
    // Only a userPrincipalName match is tried, so a bind with a full DN, which real AD accepts,
    // fails here with invalid credentials.
    SearchResultEntry entry = server.searchForEntry(BASE, SearchScope.SUB,
        Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
    if (entry == null) {
      throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
    }
    request.setRequest(new SimpleBindRequest(entry.getDN(),
        bind.getPassword().getValue()));
  }

  public static void main(String[] args) throws Exception {
    start(args[0]);
    System.out.println("Active Directory stand-in on ldaps://127.0.0.1:636");
  }
}
