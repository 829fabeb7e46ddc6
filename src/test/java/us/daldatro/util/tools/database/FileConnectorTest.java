/*
 * Saves a Configuration with changed maps, modules and port under the current version and reads it
 * back through a separate FileConnector, checking that each field survives the JSON round trip.
 */
package us.daldatro.util.tools.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import us.daldatro.rprox.Configuration;
import us.daldatro.rprox.Main;

class FileConnectorTest {

    @Test
    void storedConfigurationComesBackByVersion(@TempDir File dir) throws Exception {
        Configuration config = new Configuration();
        config.routes.put("app.test", "http://127.0.0.1:8081");
        config.DNSroutes.put("app.test", "127.0.0.1");
        config.certPaths.put("app.test", "/certs/app.pem");
        config.keyPaths.put("app.test", "/certs/app-key.pem");
        // Removing DNS should leave only PROXY, as checked below.
        config.enabledModules.remove("DNS");
        config.port = 8443;
        new FileConnector("Configs", Configuration.class, dir).saveData(config, "version", Main.configVersion);

        FileConnector storage = new FileConnector("Configs", Configuration.class, dir);
        Configuration stored = (Configuration) storage.getObject("version", Main.configVersion);
        assertEquals(config.routes, stored.routes);
        assertEquals(config.DNSroutes, stored.DNSroutes);
        assertEquals(config.certPaths, stored.certPaths);
        assertEquals(config.keyPaths, stored.keyPaths);
        assertEquals(List.of("PROXY"), stored.enabledModules);
        assertEquals(8443, stored.port);
        assertEquals(config.mode, stored.mode);
        // No file was saved under this version, so the lookup gives null.
        assertNull(storage.getObject("version", "v0.9"));
    }
}
