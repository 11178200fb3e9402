package kd.bos.url;

/**
 * Stand-in for the host platform: the address of the platform's pages, the setting
 * fcc.domain.url, which points at this machine by default.
 */
public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("fcc.domain.url", "http://localhost:8080");
    }
}
