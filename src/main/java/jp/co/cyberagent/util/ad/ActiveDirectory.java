/*
 * Checks Active Directory credentials and group membership over LDAPS, keeping the server list,
 * domain and search base in one shared instance. configure or the setters change that state, and
 * every later call reads it. Both checks build a JNDI environment per server with
 * ldapServerHashtableParam and try the servers in list order: a CommunicationException moves on to
 * the next server, while any other NamingException ends with false. isExistInGroup binds as the
 * user, searches for that user's sAMAccountName and matches its memberOf values against the
 * group's CN.
 */
package jp.co.cyberagent.util.ad;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ActiveDirectory {
  public final static String SUN_INITIAL_CONTEXT_FACTORY =
      "com.sun.jndi.ldap.LdapCtxFactory";

  /**
   * Tried in list order; the constructor fills defaults and configure replaces the whole list.
   */
  private List<String> adServers = null;
  private String user = null;
  private String passwd = null;
  private String searchBase = "DC=corp,DC=example";
  private String domain = "corp.example";
  /**
   * Only memberOf is requested, the one attribute isExistInGroup reads.
   */
  private String[] returnAttrs = new String[] { "memberOf" };
  /**
   * Created eagerly, so a configure or setter call affects every later caller of getInstance.
   */
  private static ActiveDirectory instance = new ActiveDirectory();

  private ActiveDirectory(){
    adServers = new ArrayList<>();
    adServers.add("adsv1.corp.example");
    adServers.add("adsv2.corp.example");
  }

  /**
   * シングルトンオブジェクトを取得する
   * @return
   */
  public static ActiveDirectory getInstance(){
    return instance;
  }

  /**
   * Activer Directoryサーバに関する設定を変更する
   * @param config
   */
  public void configure(Map<String, String> config){
    // Values are used as given: a missing domain or searchBase sets the field to null, and a
    // missing adServers throws at the split below.
    String servers = config.get("adServers");
    String domain = config.get("domain");
    String searchBase = config.get("searchBase");
    this.domain = domain;
    this.searchBase = searchBase;
    adServers = new ArrayList<>();

    // Parts are not trimmed, so "a.example, b.example" keeps the leading space on the second host.
    String[] serverArray = servers.split(",");
    for(String server: serverArray){
      adServers.add(server);
    }
  }

  //存在する場合はtrue
  public boolean isExistInGroup(String user, String passwd, String group){
    LdapContext ctxGC = null;
    SearchControls ctrls = this.getSearchCtrl();

    // 空のパスワードはADでは匿名bindとして成功してしまう
    if (passwd == null || passwd.isEmpty()) {
      return false;
    }
    for(String server: adServers){
      try {
        // The bind as user@domain authenticates, and the search then runs with that user's rights.
        ctxGC = new InitialLdapContext(
            ldapServerHashtableParam(server, user, passwd), null);
        NamingEnumeration<SearchResult> retEnum =
            ctxGC.search(this.searchBase, getSAMAccountFilter(user), ctrls);

        while (retEnum.hasMoreElements()) {
          SearchResult result = retEnum.next();
          Attributes attrs = result.getAttributes();
          if (attrs == null) {
            // Next Entry
            continue;
          }
          Attribute attr = attrs.get("memberOf");
          if (attr == null) {
            // Entry without group membership
            continue;
          }
          // The ^ limits the test to the first RDN and a comma or end must follow. For example,
          // group "Dev" matches "CN=Dev,OU=Groups" and "CN = Dev", but not
          // "CN=Developers,OU=Groups". Pattern.quote keeps regex characters in the group name
          // literal.
          Pattern p = Pattern.compile(
              "^CN\\s*=\\s*" + Pattern.quote(group) + "\\s*(,|$)");

          for (Object memberObj : Collections.list(attr.getAll())) {
            String member = (String) memberObj;
            Matcher m = p.matcher(member);
            if (m.find()) {
              return true;
            }
          }
        }
      } catch (CommunicationException ex) {
      } catch (NamingException ex) {
        return false;
      } finally {
        if (ctxGC != null) {
          try {
            ctxGC.close();
          } catch (NamingException e) {
            // do nothing
          }
        }
      }
    }
    // Reached when no server produced a matching memberOf value; a server that answers without a
    // match is followed by the next one, not by an immediate false.
    return false;
  }

  public boolean isAuthentication(String user, String passwd){
    LdapContext ctxGC = null;
    SSLContext sc = null;

    // SSLContextの採用
    TrustManager trm = new X509TrustManager() {
      public X509Certificate[] getAcceptedIssuers() {
        return null;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] certs, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] certs, String authType) {
      }
    };

    try {
      sc = SSLContext.getInstance("SSL");
      sc.init(null, new TrustManager[]{trm}, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // 空のパスワードはADでは匿名bindとして成功してしまう
    if (passwd == null || passwd.isEmpty()) {
      return false;
    }
    // A successful bind alone is the result, so the first server accepting the credentials gives
    // true.
    for(String server: adServers) {
      try {
        ctxGC = new InitialLdapContext(
            ldapServerHashtableParam(server, user, passwd), null);
        return true;
      } catch (CommunicationException ex) {
        ex.printStackTrace();
      } catch (NamingException ex) {
        ex.printStackTrace();
        // For example, a wrong password returns false here without trying other servers.
        return false;
      } finally {
        if (ctxGC != null) {
          try {
            ctxGC.close();
          } catch (NamingException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return false;
  }

  public boolean isAuthentication(){
    // Uses the credentials stored by setUser and setPasswd; if no password was set, the result is
    // false.
    return isAuthentication(this.user, this.passwd);
  }


  public void setUser(String user){
    this.user = user;
  }

  public void setPasswd(String passwd){
    this.passwd = passwd;
  }

  public void setSearchBase(String base){
    this.searchBase = base;
  }

  private Hashtable<String, String> ldapServerHashtableParam(
      String server, String user, String passwd) {
    Hashtable<String, String> env = new Hashtable<>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, SUN_INITIAL_CONTEXT_FACTORY);
    // Each host is reached on the fixed LDAPS port 636.
    env.put(Context.PROVIDER_URL, "ldaps://" + server + ":636");
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, user + "@" + this.domain);
    env.put(Context.SECURITY_CREDENTIALS, passwd);
    // JNDI loads this class by name to create the connection sockets.
    env.put("java.naming.ldap.factory.socket",
        "jp.co.cyberagent.util.ad.CASSLSocketFactory");
    return env;
  }

  private SearchControls getSearchCtrl(String[] returnAttrs, int scope){
    SearchControls ctrl = new SearchControls();
    ctrl.setReturningAttributes(returnAttrs);
    // Zero means no limit on entry count or on time.
    ctrl.setCountLimit(0);
    ctrl.setTimeLimit(0);
    ctrl.setSearchScope(scope);
    return ctrl;
  }

  private SearchControls getSearchCtrl(String[] returnAttrs){
    return getSearchCtrl(returnAttrs, SearchControls.SUBTREE_SCOPE);
  }

  private SearchControls getSearchCtrl() {
    return this.getSearchCtrl(this.returnAttrs);
  }

  private String getSAMAccountFilter(String user){
    // Example: user "a*b" gives (&(objectClass=user)(sAMAccountName=a\2ab)), so the asterisk
    // matches literally instead of acting as a wildcard.
    return "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(user) + "))";
  }

  // Escapes LDAP filter special characters (RFC 4515)
  private static String escapeFilterValue(String value){
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // Each special character becomes a backslash and its two-digit hex code, and all other
    // characters are copied unchanged.
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
