/*
 * Puts the first three arguments into the ActiveDirectory configuration, then prints whether
 * arguments four and five authenticate and whether that user belongs to the group in argument six.
 */
import java.util.HashMap;
import java.util.Map;

import jp.co.cyberagent.util.ad.ActiveDirectory;

// 使い方: CheckUser SERVERS DOMAIN SEARCH_BASE USER PASSWORD GROUP
public class CheckUser {
  public static void main(String[] args){
    Map<String, String> config = new HashMap<>();
    config.put("adServers", args[0]);
    config.put("domain", args[1]);
    config.put("searchBase", args[2]);
    ActiveDirectory ad = ActiveDirectory.getInstance();
    ad.configure(config);
    System.out.println("isAuthentication: " + ad.isAuthentication(args[3], args[4]));
    System.out.println("isExistInGroup: " + ad.isExistInGroup(args[3], args[4], args[5]));
  }
}
