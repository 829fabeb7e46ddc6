/*
 * Holds the application settings as public mutable fields with defaults. Main loads and saves the
 * object through its storage connector and shares it as the static Main.config. Route maps, the
 * module list and the certificate paths are changed in place and written back on shutdown.
 */
package us.daldatro.rprox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.daldatro.util.tools.database.annotations.Key;

public class Configuration {

    /**
     * Storage key field. Main looks up and saves the configuration by "version", so a saved object
     * is found only when its value matches the default configVersion.
     */
    @Key
    public String version = Main.configVersion;
    public HashMap<String, String> routes = new HashMap<>();
    public Integer port = 443;
    public Mode mode = Mode.PASSTHROUGH;
    /**
     * Log timestamp pattern at one-second resolution. LogFile keys entries by this text, so two
     * messages in the same second share a key.
     */
    public String sdf = "yyyyMMdd_HHmmss";
    public Integer logMax = 100000;
    public Boolean consoleLog = true;

    public HashMap<String, String> DNSroutes = new HashMap<>();
    public Integer DNStimeout = 5;

    /**
     * Holds enum names as strings, which Main compares with Modules.X.name(). PROXY and DNS are on
     * by default.
     */
    public List<String> enabledModules = new ArrayList<>() {{
        add(Modules.PROXY.name());
        add(Modules.DNS.name());
    }};
    public String defaultProxyError = "http://localhost:8080";
    public String defaultDNSError = "8.8.8.8";
    public String upstreamDNS = "8.8.8.8";

    // IP binding (0.0.0.0 = all interfaces, 127.0.0.1 = localhost only)
    public String bindIP = "0.0.0.0";

    // PROXY SETTINGS
    public int proxyBacklog = 1000;
    public int incomingProxyTimeout = 30000;  // 30 seconds
    public int maxRequestSize = 16384;  // 16KB initial header buffer
    public int maxRequestBodySize = 100 * 1024 * 1024;  // 100MB max upload size
    public int maxConnectionsFromIP = 50;  // Max connections per IP
    public int maxHeaders = 100;
    public int targetTimeout = 30000;  // 30 second timeout
    public boolean sendErrorResponses = false;  // Send HTML error pages

    // DNS SETTINGS
    public int dnsPort = 53;
    
    /**
     * Certificate and key paths are paired by map key. Main checks that each certificate has a key
     * under the same key and that both files exist.
     */
    public HashMap<String, String> certPaths = new HashMap<>();
    public HashMap<String, String> keyPaths = new HashMap<>();
    /**
     * Recomputed by Main on every launch. The reverse proxy is built only when it is true.
     */
    public Boolean certValid = false;

    /**
     * Builds a new formatter on each call, so the DNS thread and the UI thread never share
     * SimpleDateFormat state.
     */
    public SimpleDateFormat getSDF(){
        return new SimpleDateFormat(sdf);
    }

    public Integer bufferSize = 8192;

}
