/*
 * Starts the JavaFX application. It loads or creates the stored configuration, shows the window,
 * registers the module logs, validates the certificate and key paths, then runs the DNS listener
 * on its own thread and builds the reverse proxy when allowed. Static fields expose the storage,
 * configuration, servers and log maps to the other classes. When the application stops, shutdown
 * saves the configuration and then stops whichever servers exist.
 */
package us.daldatro.rprox;

import java.io.File;
import java.nio.file.FileSystems;
import java.util.Map;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import us.daldatro.rprox.util.FontLoader;
import us.daldatro.util.tools.database.FileConnector;

public class Main extends Application {
    public static final String version = "1.0-BETA";
    public static final String configVersion = "v1.0";

    public static FileConnector storage;

    public static DNSServer dnsServer;
    public static ReverseProxy reverseProxy;

    public static Configuration config;
    
    /**
     * UI and PROXY entries are added in start after the window is shown, and DNS only when that
     * module is enabled. Writers check containsKey before logging.
     */
    public static ObservableMap<Modules, LogFile> modulesLogs = FXCollections.observableHashMap();

    @Override
    public void start(Stage stage) throws Exception {
        System.out.println("[[RProx] Starting RProx]");
        System.out.println("[[RProx] Configuring...]");
        storage = new FileConnector("Configs", Configuration.class, FileSystems.getDefault().getPath(".").toFile());
        // Looks up the configuration whose version equals configVersion. A null result leads to a
        // default configuration that is saved at once.
        Configuration c = (Configuration) storage.getObject("version", configVersion);
        if (c == null) {
            System.out.println("[[RProx] No valid configuration found! Generating new version...]");
            config = new Configuration();
            config.consoleLog = true;
            storage.saveData(config, "version", configVersion);
            System.out.println("[[RProx] Generated new configuration successfully!]");
        } else {
            config = c;
            // Console logging is forced on in both branches, overriding whatever was stored.
            config.consoleLog = true;
            System.out.println("[[RProx] Configuration imported successfully!]");
        }

        // Load Google Fonts
        FontLoader.loadGoogleFonts();

        FXMLLoader fxmlLoader = new FXMLLoader(Main.class.getResource("rpox.fxml"));
        Scene scene = new Scene(fxmlLoader.load(), 1900, 1350);
        stage.setTitle("RProx | NorthwindSoft.example");
        stage.getIcons().add(new Image(getClass().getResourceAsStream("RPI.png")));
        stage.setScene(scene);
        stage.show();

        // The controller exists only after fxmlLoader.load. This is the instance bound to the
        // window, unlike the new controllers created in shutdown.
        RProxController controller = fxmlLoader.getController();

        LogFile uiLog = new LogFile();
        modulesLogs.put(Modules.UI, uiLog);
        controller.logAction("UI", "[[RProx] UI Started]");

        LogFile proxyLog = new LogFile();
        modulesLogs.put(Modules.PROXY, proxyLog);

        // If either map is empty, both are cleared and the certificates are marked invalid, so a
        // half-filled pairing does not carry into the run.
        if (config.certPaths.isEmpty() || config.keyPaths.isEmpty()) {
            config.certPaths.clear();
            config.keyPaths.clear();
            config.certValid = false;
            controller.logAction("UI", "Invalid or missing certificate or private key paths on launch, reset to empty");
        } else {
            boolean allValid = true;
            // Each certificate entry needs a key under the same map key, and both files must
            // exist. The first failure stops the scan. Key entries without a matching certificate
            // are not examined.
            for (Map.Entry<String, String> entry : config.certPaths.entrySet()) {
                String certPath = entry.getValue();
                String keyPath = config.keyPaths.get(entry.getKey());
                if (certPath == null || keyPath == null ||
                        !new File(certPath).exists() || !new File(keyPath).exists()) {
                    allValid = false;
                    break;
                }
            }
            config.certValid = allValid;
        }

        // The DNS log is registered before the thread starts so the first message in start finds
        // it. Any exception from start, including the one raised when stop closes the socket, is
        // logged as a start error.
        if (config.enabledModules.contains(Modules.DNS.name())) {
            // Construction binds the socket on the UI thread, so a bind failure propagates out of
            // start.
            dnsServer = new DNSServer(); // Initialize here
            LogFile dnsLog = new LogFile();
            modulesLogs.put(Modules.DNS, dnsLog);
            new Thread(() -> {
                try {
                    controller.logAction("DNS", "Starting DNS Server");
                    dnsServer.start(); // Call the instance method
                } catch (Exception e) {
                    controller.logAction("DNS", "Error during start: " + e.getMessage());
                    e.printStackTrace();
                }
            }).start();
        }

        // The proxy is only constructed here. With PROXY enabled but invalid certificates, just a
        // log line is written; with PROXY disabled, nothing happens.
        if (config.enabledModules.contains(Modules.PROXY.name()) && config.certValid) {
            reverseProxy = new ReverseProxy(); // Initialize here
        } else if (config.enabledModules.contains(Modules.PROXY.name()) && !config.certValid) {
            // Notify the user to set certificates and keys
            controller.logAction("PROXY", "Proxy server not started: Certificate and private key must be set");
        }
    }

    @Override
    public void stop() throws Exception {
        System.out.println("[[RProx] Stopping RProx]");
        shutdown();
        System.out.println("[[RProx] Shutdown Successfully! Goodbye!]");
        super.stop();
    }

    public static void shutdown() {
        try {
            System.out.println("[[RProx] Saving current configuration...]");
            // Log lines here go through a new controller, not the one bound to the window.
            RProxController controller = new RProxController(); // Create controller instance
            controller.logAction("UI", "Saving configuration");
            // Saves under config.version, the key field. Saving comes first, so an exception here
            // skips stopping both servers and goes to the catch below.
            storage.saveData(config, "version", config.version);
            controller.logAction("UI", "Saved configuration!");
            System.out.println("[[RProx] Saved configuration!]");
            // Stop servers
            if (dnsServer != null) {
                controller.logAction("DNS", "Stopping DNS Server");
                dnsServer.stop();
            }
            if (reverseProxy != null) {
                controller.logAction("PROXY", "Stopping Reverse Proxy");
                reverseProxy.stop();
            }
        } catch (Exception ex) {
            RProxController controller = new RProxController();
            controller.logAction("UI", "Shutdown Error: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void main(String[] args) {
        launch();
    }
}
