/*
 * Loads the rpox.fxml window with a known Main.config, checks that the fields and tables show it,
 * saves edited settings and reads them back from disk, then removes a route through the window.
 * Main.storage points at a temporary folder so the save lands there. Every change to the controls
 * runs on the JavaFX thread through onFx.
 */
package us.daldatro.rprox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.daldatro.util.tools.database.FileConnector;

class RProxControllerTest {

    /**
     * Runs the task on the JavaFX application thread and waits up to 30 seconds; an exception
     * inside the task comes back wrapped in an ExecutionException, so it fails the test.
     */
    private static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    void windowShowsSavesAndRemovesRoutes(@TempDir File dir) throws Exception {
        // Starts the JavaFX toolkit that Platform.runLater needs; the empty runnable has nothing
        // to do once it is up.
        Platform.startup(() -> { });
        Main.config = new Configuration();
        Main.config.routes.put("app.test", "http://127.0.0.1:8081");
        Main.config.DNSroutes.put("app.test", "127.0.0.1");
        Main.config.certPaths.put("localhost", ReverseProxyTest.resource("localhost-cert.pem"));
        Main.config.keyPaths.put("localhost", ReverseProxyTest.resource("localhost-key.pem"));
        Main.storage = new FileConnector("Configs", Configuration.class, dir);

        // Loaded on the JavaFX thread, since loading creates the controls.
        Parent root = onFx(() -> new Scene(new FXMLLoader(Main.class.getResource("rpox.fxml")).load()).getRoot());
        TextField portField = (TextField) root.lookup("#portField");
        TableView<?> proxyRoutes = (TableView<?>) root.lookup("#proxyRoutesTable");
        // 443 is the port a fresh Configuration shows.
        assertEquals("443", portField.getText());
        assertEquals("app.test", ((RProxController.RouteEntry) proxyRoutes.getItems().get(0)).getKey());
        assertEquals(1, ((TableView<?>) root.lookup("#dnsRoutesTable")).getItems().size());

        onFx(() -> {
            portField.setText("8443");
            ((TextField) root.lookup("#dnsPortField")).setText("5353");
            ((TextField) root.lookup("#sdfField")).setText("HH:mm:ss");
            ((CheckBox) root.lookup("#dnsCheck")).setSelected(false);
            ((Button) root.lookup("#saveConfigButton")).fire();
            return null;
        });
        // A separate FileConnector reads the file saved under the current version, so this checks
        // what reached disk, not what is in memory.
        Configuration saved = (Configuration) new FileConnector("Configs", Configuration.class, dir)
                .getObject("version", Main.configVersion);
        assertEquals(8443, saved.port);
        assertEquals(5353, saved.dnsPort);
        assertEquals("HH:mm:ss", saved.sdf);
        assertEquals(List.of("PROXY"), saved.enabledModules);

        onFx(() -> {
            proxyRoutes.getSelectionModel().select(0);
            ((Button) root.lookup("#removeProxyRouteButton")).fire();
            return null;
        });
        // The shared configuration and the table must both lose the route.
        assertFalse(Main.config.routes.containsKey("app.test"));
        assertEquals(0, proxyRoutes.getItems().size());
    }
}
