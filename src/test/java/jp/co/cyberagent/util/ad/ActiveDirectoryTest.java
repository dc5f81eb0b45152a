package jp.co.cyberagent.util.ad;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.ad.ActiveDirectoryServer;

public class ActiveDirectoryTest {
  private static InMemoryDirectoryServer server;
  private ActiveDirectory ad = ActiveDirectory.getInstance();

  @BeforeAll
  static void startServer() throws Exception {
    server = ActiveDirectoryServer.start("stubs/ad.ldif");
    // Set only after start, which regenerates target/stub.p12 with password changeit; the server's
    // own key store doubles as the client trust store.
    System.setProperty("javax.net.ssl.trustStore", "target/stub.p12");
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
  }

  @AfterAll
  static void stopServer(){
    server.shutDown(true);
  }

  @BeforeEach
  void configure(){
    configure("localhost");
  }

  private void configure(String servers){
    Map<String, String> config = new HashMap<>();
    config.put("adServers", servers);
    config.put("domain", "corp.example");
    config.put("searchBase", "DC=corp,DC=example");
    ad.configure(config);
  }

  @Test
  void searchBase(){
    ad.setSearchBase("CN=Users,DC=corp,DC=example");
    assertTrue(ad.isExistInGroup("taro", "taro-pass", "Admins"));
    ad.setSearchBase("CN=Computers,DC=corp,DC=example");
    assertFalse(ad.isExistInGroup("taro", "taro-pass", "Admins"));
  }

  @Test
  void authentication(){
    assertTrue(ad.isAuthentication("taro", "taro-pass"));
    assertFalse(ad.isAuthentication("taro", "wrong"));
    assertFalse(ad.isAuthentication("taro", ""));
    ad.setUser("hanako");
    ad.setPasswd("hanako-pass");
    assertTrue(ad.isAuthentication());
  }

  @Test
  void membership(){
    assertTrue(ad.isExistInGroup("hanako", "hanako-pass", "Developers"));
    assertFalse(ad.isExistInGroup("hanako", "hanako-pass", "Admins"));
    assertFalse(ad.isExistInGroup("taro", "wrong", "Admins"));
    assertFalse(ad.isExistInGroup("taro", "", "Admins"));
    // Near names, one cut short and one ending in a dot, must not match Admins.
    assertFalse(ad.isExistInGroup("taro", "taro-pass", "Admin"));
    assertFalse(ad.isExistInGroup("taro", "taro-pass", "Admin."));
  }

  @Test
  void unreachableServerPassesToNext(){
    configure("nohost.invalid,localhost");
    assertTrue(ad.isAuthentication("taro", "taro-pass"));
    assertTrue(ad.isExistInGroup("taro", "taro-pass", "Admins"));
  }

  @Test
  void untrustedCertificateIsRefused(){
    // Without the property JSSE falls back to the JRE's default store, which lacks the self-signed
    // certificate; the finally restores the property for later tests.
    String store = System.clearProperty("javax.net.ssl.trustStore");
    try {
      assertFalse(ad.isAuthentication("taro", "taro-pass"));
    } finally {
      System.setProperty("javax.net.ssl.trustStore", store);
    }
  }

  @Test
  void filterIsEscaped(){
    assertTrue(ad.isExistInGroup("jiro(sales", "jiro-pass", "Sales"));
  }
}
