/* Stand-in for the platform's URL service: the address of this machine's web context, from the setting domain.contextUrl. */
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
