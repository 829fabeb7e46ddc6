/*
 * A JavaFX controller that shows the shared Main.config in form fields and three tables, edits its
 * routes and certificate mappings, and displays log lines gathered from Main.modulesLogs.
 * initialize must run first: it fails unless Main.config exists, copies config values into the
 * controls, and starts both a map listener and a one-second timer that each funnel into
 * refreshLogs on the FX thread. The add and remove handlers change a config map and the matching
 * table list together, and certificate changes or a successful saveConfig stop any running
 * ReverseProxy and build a new one. logAction writes a timestamped line into a module's LogFile
 * and into the UI LogFile, and refreshLogs then merges those lines into the list view.
 */
package us.daldatro.rprox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class RProxController {

    /**
     * The FXML loader fills these by matching each fx:id to the field name; initialize checks only
     * these two boxes for null before binding their widths.
     */
    @FXML private VBox configVBox;
    @FXML private VBox logVBox;
    @FXML private TextField portField;
    @FXML private TextField dnsPortField;
    @FXML private TextField upstreamDNSField;
    @FXML private TextField defaultProxyErrorField;
    @FXML private TextField defaultDNSErrorField;
    @FXML private TextField sdfField;
    @FXML private TextField dnsTimeoutField;
    @FXML private CheckBox dnsCheck;
    @FXML private CheckBox proxyCheck;
    @FXML private ListView<String> logList;
    /**
     * Each table holds its own ObservableList, built once from a config map in initialize, so
     * every later edit must update both the map and the list.
     */
    @FXML private TableView<RouteEntry> proxyRoutesTable;
    @FXML private TableColumn<RouteEntry, String> proxyKeyColumn;
    @FXML private TableColumn<RouteEntry, String> proxyValueColumn;
    @FXML private TableView<RouteEntry> dnsRoutesTable;
    @FXML private TableColumn<RouteEntry, String> dnsKeyColumn;
    @FXML private TableColumn<RouteEntry, String> dnsValueColumn;
    @FXML private TableView<CertEntry> certTable;
    @FXML private TableColumn<CertEntry, String> certDomainColumn;
    @FXML private TableColumn<CertEntry, String> certPathColumn;
    @FXML private TableColumn<CertEntry, String> keyPathColumn;

    // Log refresh timer
    private Timer logRefreshTimer;
    /**
     * The set only grows, through addAll in refreshLogs, so lines dropped from a LogFile stay on
     * screen; as a HashSet it keeps one copy of identical lines and gives no time order.
     */
    private Set<String> allLogs = new HashSet<>(); // Aggregated logs from all modules

    // Table model classes
    public static class RouteEntry {
        /**
         * PropertyValueFactory("key") and ("value") reach these fields through getKey and
         * getValue; with no setters or property methods, a cell shows the values the entry was
         * built with.
         */
        private String key;
        private String value;

        public RouteEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    /**
     * Rows are made only for domains present in both certPaths and keyPaths; PropertyValueFactory
     * finds the getters from the names domain, certPath and keyPath.
     */
    public static class CertEntry {
        private String domain;
        private String certPath;
        private String keyPath;

        public CertEntry(String domain, String certPath, String keyPath) {
            this.domain = domain;
            this.certPath = certPath;
            this.keyPath = keyPath;
        }

        public String getDomain() { return domain; }
        public String getCertPath() { return certPath; }
        public String getKeyPath() { return keyPath; }
    }

    @FXML
    public void initialize() {
        // Every handler dereferences Main.config, so throwing here makes the FXML load fail at
        // once instead of on the first click.
        if (Main.config == null) {
            throw new IllegalStateException("Main.config is not initialized");
        }

        // If either box is missing or the parent is not an HBox, this only prints a message and
        // the boxes keep their default widths.
        if (configVBox == null || logVBox == null) {
            System.err.println("Injection failed: configVBox=" + configVBox + ", logVBox=" + logVBox);
        } else if (!(configVBox.getParent() instanceof HBox)) {
            System.err.println("Parent is not HBox");
        } else {
            // Each box tracks half the parent HBox width, so a 1200-pixel HBox gives each a
            // preferred width of 600.
            configVBox.prefWidthProperty().bind(((HBox) configVBox.getParent()).widthProperty().divide(2));
            logVBox.prefWidthProperty().bind(((HBox) logVBox.getParent()).widthProperty().divide(2));
        }

        // Bind config fields
        portField.setText(Main.config.port != null ? Main.config.port.toString() : "8080");
        // Null config values fall back to the literals shown, but dnsPort has no fallback and is
        // shown however String.valueOf renders it.
        dnsPortField.setText(String.valueOf(Main.config.dnsPort));
        upstreamDNSField.setText(Main.config.upstreamDNS != null ? Main.config.upstreamDNS : "8.8.8.8");
        defaultProxyErrorField.setText(Main.config.defaultProxyError != null ? Main.config.defaultProxyError : "http://localhost:8080");
        defaultDNSErrorField.setText(Main.config.defaultDNSError != null ? Main.config.defaultDNSError : "8.8.8.8");
        sdfField.setText(Main.config.sdf != null ? Main.config.sdf : "yyyyMMdd_HHmmss");
        dnsTimeoutField.setText(Main.config.DNStimeout != null ? Main.config.DNStimeout.toString() : "5");
        // The boxes are ticked only when enabledModules holds the exact strings DNS or PROXY, and
        // a null list leaves both unticked.
        dnsCheck.setSelected(Main.config.enabledModules != null && Main.config.enabledModules.contains("DNS"));
        proxyCheck.setSelected(Main.config.enabledModules != null && Main.config.enabledModules.contains("PROXY"));

        // Initialize tables
        proxyKeyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        proxyValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        ObservableList<RouteEntry> proxyRouteEntries = FXCollections.observableArrayList();
        if (Main.config.routes != null) {
            // Rows follow the iteration order of the routes map.
            Main.config.routes.forEach((k, v) -> proxyRouteEntries.add(new RouteEntry(k, v)));
        }
        proxyRoutesTable.setItems(proxyRouteEntries);
        proxyRoutesTable.setEditable(true);

        dnsKeyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        dnsValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));
        ObservableList<RouteEntry> dnsRouteEntries = FXCollections.observableArrayList();
        if (Main.config.DNSroutes != null) {
            Main.config.DNSroutes.forEach((k, v) -> dnsRouteEntries.add(new RouteEntry(k, v)));
        }
        dnsRoutesTable.setItems(dnsRouteEntries);
        dnsRoutesTable.setEditable(true);

        certDomainColumn.setCellValueFactory(new PropertyValueFactory<>("domain"));
        certPathColumn.setCellValueFactory(new PropertyValueFactory<>("certPath"));
        keyPathColumn.setCellValueFactory(new PropertyValueFactory<>("keyPath"));
        ObservableList<CertEntry> certEntries = FXCollections.observableArrayList();
        if (Main.config.certPaths != null) {
            Main.config.certPaths.forEach((domain, certPath) -> {
                // A domain with a cert path but no key path gets no row, yet it stays in
                // certPaths.
                String keyPath = Main.config.keyPaths.get(domain);
                if (keyPath != null) {
                    certEntries.add(new CertEntry(domain, certPath, keyPath));
                }
            });
        }
        certTable.setItems(certEntries);

        // Setup log listener
        setupLogListener();
        // Start periodic log refresh
        startLogRefreshTimer();
        // Fills the list at once, rather than waiting for the first timer callback queued with
        // runLater.
        refreshLogs(); // Initial load
        System.out.println("UI initialized, logList: " + logList);
    }

    @FXML
    private void addCertMapping() {
        // The grid set below replaces the dialog's own text field, so the returned string is
        // ignored and only the three fields are read; ifPresent runs only when the dialog returns
        // a result, as with OK.
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Certificate Mapping");
        dialog.setHeaderText("Enter the domain and certificate/key paths");

        TextField domainField = new TextField();
        TextField certPathField = new TextField();
        TextField keyPathField = new TextField();
        Button browseCert = new Button("Browse");
        Button browseKey = new Button("Browse");

        browseCert.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PEM Certificate Files", "*.pem"));
            // The chooser is owned by configVBox's window, so configVBox must already be in a
            // shown scene.
            File selectedFile = fileChooser.showOpenDialog(configVBox.getScene().getWindow());
            if (selectedFile != null) {
                certPathField.setText(selectedFile.getAbsolutePath());
            }
        });

        browseKey.setOnAction(e -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PEM Private Key Files", "*.pem"));
            File selectedFile = fileChooser.showOpenDialog(configVBox.getScene().getWindow());
            if (selectedFile != null) {
                keyPathField.setText(selectedFile.getAbsolutePath());
            }
        });

        domainField.setPromptText("Domain (e.g., www.example.com)");
        certPathField.setPromptText("Certificate Path");
        keyPathField.setPromptText("Key Path");

        GridPane grid = new GridPane();
        grid.add(new Label("Domain:"), 0, 0);
        grid.add(domainField, 1, 0);
        grid.add(new Label("Cert Path:"), 0, 1);
        grid.add(certPathField, 1, 1);
        grid.add(browseCert, 2, 1);
        grid.add(new Label("Key Path:"), 0, 2);
        grid.add(keyPathField, 1, 2);
        grid.add(browseKey, 2, 2);

        dialog.getDialogPane().setContent(grid);
        dialog.showAndWait().ifPresent(result -> {
            String domain = domainField.getText().trim();
            String certPath = certPathField.getText().trim();
            String keyPath = keyPathField.getText().trim();
            // All three values must be non-blank after trimming, or the dialog closes with no
            // change.
            if (!domain.isEmpty() && !certPath.isEmpty() && !keyPath.isEmpty()) {
                // put replaces any earlier mapping for the same domain in both maps.
                Main.config.certPaths.put(domain, certPath);
                Main.config.keyPaths.put(domain, keyPath);
                certTable.getItems().add(new CertEntry(domain, certPath, keyPath));
                logAction("UI", "Added certificate mapping for domain: " + domain);
                Main.config.certValid = true; // Assume valid for now; validation happens on save
                // The proxy is rebuilt only if one exists, and it is stopped first; if the
                // constructor throws, Main.reverseProxy still refers to the stopped instance.
                if (Main.reverseProxy != null) {
                    Main.reverseProxy.stop();
                    try {
                        Main.reverseProxy = new ReverseProxy();
                        logAction("PROXY", "Proxy restarted with new certificate mapping");
                    } catch (Exception e) {
                        logAction("PROXY", "Error restarting proxy: " + e.getMessage());
                    }
                }
            }
        });
    }

    @FXML
    private void removeCertMapping() {
        CertEntry selected = certTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            Main.config.certPaths.remove(selected.getDomain());
            Main.config.keyPaths.remove(selected.getDomain());
            certTable.getItems().remove(selected);
            logAction("UI", "Removed certificate mapping for domain: " + selected.getDomain());
            // certValid is cleared only when the last mapping is removed and is otherwise left as
            // it was.
            if (Main.config.certPaths.isEmpty()) {
                Main.config.certValid = false;
            }
            if (Main.reverseProxy != null) {
                Main.reverseProxy.stop();
                try {
                    Main.reverseProxy = new ReverseProxy();
                    logAction("PROXY", "Proxy restarted after removing certificate mapping");
                } catch (Exception e) {
                    logAction("PROXY", "Error restarting proxy: " + e.getMessage());
                }
            }
        }
    }

    private void setupLogListener() {
        // The listener fires on whichever thread changed the map, so the refresh is posted with
        // runLater. It reacts only when whole LogFiles are put or removed, not when lines are
        // added inside one; the timer and logAction cover that case.
        Main.modulesLogs.addListener((MapChangeListener<Object, Object>) change -> {
            Platform.runLater(this::refreshLogs);
            System.out.println("Log map changed: " + change);
        });
    }

    private void startLogRefreshTimer() {
        // Refresh logs every 1 second
        logRefreshTimer = new Timer(true);
        logRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> refreshLogs());
            }
        }, 0, 1000);
    }

    private void refreshLogs() {
        // Guards calls made before FXML injection has set the list.
        if (logList == null) {
            return;
        }
        if (Main.modulesLogs != null) {
            for (Map.Entry<Modules, LogFile> entry : Main.modulesLogs.entrySet()) {
                LogFile logFile = entry.getValue();
                if (logFile != null && logFile.logs != null) {
                    // Merges every line from each LogFile's logs map; two files of three lines
                    // each with one line in common add five entries.
                    allLogs.addAll(logFile.logs.values());
                }
            }
        }
        // Replaces the list contents with the whole accumulated set on each refresh.
        logList.getItems().setAll(allLogs);
    }

    public void logAction(String module, String message) {
        // A null message is dropped before any work is done.
        if (message == null) {
            return;
        }
        // One timestamp is taken and shared by both writes below.
        String timestamp = Main.config.getSDF().format(new Date());
        String fullMessage = "[" + timestamp + "] [" + module + "] " + message;
        System.out.println("Logging: " + fullMessage); // Debug output
        // The module must name a Modules constant in any letter case, so ui maps to UI; an unknown
        // name makes valueOf throw IllegalArgumentException, and a null module throws
        // NullPointerException.
        Modules mod = Modules.valueOf(module.toUpperCase());
        // Add to respective module's log
        if (Main.modulesLogs.containsKey(mod)) {
            Platform.runLater(() -> {
                Main.modulesLogs.get(mod).addLog(timestamp, fullMessage);
                refreshLogs();
            });
        }
        // Add to UI log
        if (Main.modulesLogs.containsKey(Modules.UI)) {
            Platform.runLater(() -> {
                Main.modulesLogs.get(Modules.UI).addLog(timestamp, fullMessage);
                refreshLogs();
            });
        }
    }

    @FXML
    private void saveConfig() throws IOException, IllegalAccessException {
        // Throws NumberFormatException on non-numeric text, and IllegalArgumentException on a bad
        // date pattern, before any check. The fields are assigned even when the save is aborted below.
        Main.config.port = Integer.valueOf(portField.getText());
        // parseInt throws NumberFormatException on blank or non-numeric text before any later
        // field is assigned.
        Main.config.dnsPort = Integer.parseInt(dnsPortField.getText());
        Main.config.DNStimeout = Integer.valueOf(dnsTimeoutField.getText());
        Main.config.sdf = new SimpleDateFormat(sdfField.getText()).toPattern();
        Main.config.upstreamDNS = upstreamDNSField.getText();
        Main.config.defaultProxyError = defaultProxyErrorField.getText();
        Main.config.defaultDNSError = defaultDNSErrorField.getText();
        // Only the PROXY and DNS names are removed, so other entries such as UI stay; then the
        // names are added back by checkbox. For example, [UI, DNS] with only the proxy box ticked
        // becomes [UI, PROXY].
        Main.config.enabledModules.removeAll(List.of(Modules.PROXY.name(), Modules.DNS.name()));
        if (proxyCheck.isSelected()) {
            Main.config.enabledModules.add(Modules.PROXY.name());
        }
        if (dnsCheck.isSelected()) {
            Main.config.enabledModules.add(Modules.DNS.name());
        }
        // Validate certificate mappings
        if (Main.config.certPaths.isEmpty() || Main.config.keyPaths.isEmpty()) {
            Main.config.certValid = false;
            Main.config.certPaths.clear();
            Main.config.keyPaths.clear();
            logAction("UI", "Config save failed: No certificate mappings set");
            new Alert(Alert.AlertType.ERROR, "At least one certificate mapping must be set.").showAndWait();
            return;
        }
        boolean allValid = true;
        for (Map.Entry<String, String> entry : Main.config.certPaths.entrySet()) {
            String certPath = entry.getValue();
            String keyPath = Main.config.keyPaths.get(entry.getKey());
            // Each certificate must parse as an X.509 certificate, but the key file is only
            // checked to exist and be readable, not parsed. A domain missing from keyPaths gives a
            // null path, new File(null) throws NullPointerException, and the catch counts that
            // mapping as invalid. The loop stops at the first failure.
            try (FileInputStream certStream = new FileInputStream(certPath)) {
                CertificateFactory.getInstance("X.509").generateCertificate(certStream);
                if (!new File(keyPath).exists() || !new File(keyPath).canRead()) {
                    allValid = false;
                    break;
                }
            } catch (Exception e) {
                allValid = false;
                break;
            }
        }
        if (!allValid) {
            Main.config.certValid = false;
            logAction("UI", "Config save failed: Invalid certificate or key file in mappings");
            new Alert(Alert.AlertType.ERROR, "All certificate and private key mappings must be valid .pem files.").showAndWait();
            return;
        }
        Main.config.certValid = true;
        // Persisting happens only after every mapping passes, so both earlier returns leave the
        // edited config in memory without saving it.
        Main.storage.saveData(Main.config, "version", Main.config.version);
        logAction("UI", "Config saved successfully with valid certificate mappings");
        // Restart proxy if running
        if (Main.reverseProxy != null) {
            Main.reverseProxy.stop();
            try {
                Main.reverseProxy = new ReverseProxy();
                logAction("PROXY", "Proxy restarted with updated certificate mappings");
            } catch (Exception e) {
                logAction("PROXY", "Error restarting proxy: " + e.getMessage());
            }
        }
    }

    @FXML
    private void addProxyRoute() {
        // Setting the grid as the pane content replaces the label from setContentText, so that
        // text is never shown.
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add Proxy Route");
        dialog.setHeaderText("Enter the host and target for the proxy route with protocol");
        dialog.setContentText("Host (e.g., www.example.com):");

        TextField hostField = new TextField();
        TextField targetField = new TextField();
        hostField.setPromptText("Host");
        targetField.setPromptText("Target (e.g., http://127.0.0.1:8080)");

        GridPane grid = new GridPane();
        grid.add(new Label("Host:"), 0, 0);
        grid.add(hostField, 1, 0);
        grid.add(new Label("Target:"), 0, 1);
        grid.add(targetField, 1, 1);
        dialog.getDialogPane().setContent(grid);

        dialog.showAndWait().ifPresent(result -> {
            String host = hostField.getText().trim();
            String target = targetField.getText().trim();
            if (!host.isEmpty() && !target.isEmpty()) {
                // put overwrites the target of an existing host in the map, but the table gains a
                // separate row for it.
                Main.config.routes.put(host, target);
                proxyRoutesTable.getItems().add(new RouteEntry(host, target));
                logAction("UI", "Added proxy route: " + host + " -> " + target);
                // refresh forces the table to redraw its cells after the row is added.
                proxyRoutesTable.refresh();
            }
        });
    }

    @FXML
    private void removeProxyRoute() {
        RouteEntry selected = proxyRoutesTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Removal is by key, so if two rows share a host, the map entry is gone after the
            // first of them is removed.
            Main.config.routes.remove(selected.getKey());
            proxyRoutesTable.getItems().remove(selected);
            logAction("UI", "Removed proxy route: " + selected.getKey());
        }
    }

    @FXML
    private void addDNSRoute() {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Add DNS Route");
        dialog.setHeaderText("Enter the host and target IP for the DNS route");
        dialog.setContentText("Host (e.g., www.example.com):");

        TextField hostField = new TextField();
        TextField ipField = new TextField();
        hostField.setPromptText("Host");
        ipField.setPromptText("IP (e.g., 192.168.1.1)");

        GridPane grid = new GridPane();
        grid.add(new Label("Host:"), 0, 0);
        grid.add(hostField, 1, 0);
        grid.add(new Label("IP:"), 0, 1);
        grid.add(ipField, 1, 1);
        dialog.getDialogPane().setContent(grid);

        dialog.showAndWait().ifPresent(result -> {
            String host = hostField.getText().trim();
            String ip = ipField.getText().trim();
            if (!host.isEmpty() && !ip.isEmpty()) {
                // put replaces any existing IP for the host in DNSroutes, and the row is added to
                // the table independently.
                Main.config.DNSroutes.put(host, ip);
                dnsRoutesTable.getItems().add(new RouteEntry(host, ip));
                logAction("UI", "Added DNS route: " + host + " -> " + ip);
            }
        });
    }

    @FXML
    private void removeDNSRoute() {
        RouteEntry selected = dnsRoutesTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // As with proxy routes, the map entry is removed by host key, and the selected row is
            // removed separately from the table list.
            Main.config.DNSroutes.remove(selected.getKey());
            dnsRoutesTable.getItems().remove(selected);
            logAction("UI", "Removed DNS route: " + selected.getKey());
        }
    }
}
