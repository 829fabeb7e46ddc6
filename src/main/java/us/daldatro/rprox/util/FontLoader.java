package us.daldatro.rprox.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.text.Font;

/**
 * Utility class for loading bundled fonts and resolving system font families
 */
public class FontLoader {

    private static final Logger LOGGER = Logger.getLogger(FontLoader.class.getName());
    
    // Google Fonts URLs
    private static final String INTER_URL = "https://fonts.googleapis.com/css2?family=Inter:wght@300;400;500;600;700&display=swap";
    private static final String ROBOTO_URL = "https://fonts.googleapis.com/css2?family=Roboto:wght@300;400;500;700&display=swap";
    
    /**
     * Loads the bundled fonts in the background
     */
    public static void loadGoogleFonts() {
        // Runs on the common ForkJoin pool and returns at once. Callers get no future, so they
        // cannot wait for the fonts, and any failure is only logged.
        CompletableFuture.runAsync(() -> {
            // Each load catches its own errors, so a missing or bad file is logged and the
            // remaining fonts still load.
            try {
                // Load Inter font family
                loadFontFromResources("fonts/Inter-Regular.ttf", 14);
                loadFontFromResources("fonts/Inter-Medium.ttf", 14);
                loadFontFromResources("fonts/Inter-SemiBold.ttf", 14);
                
                // Load monospace font for code/console
                loadFontFromResources("fonts/JetBrainsMono-Regular.ttf", 12);
                
                LOGGER.info("Fonts loaded successfully");
                
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Failed to load custom fonts, falling back to system fonts", e);
            }
        });
    }
    
    /**
     * Loads a font from local resources
     */
    private static Font loadFontFromResources(String resourcePath, double size) {
        try (InputStream fontStream = FontLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (fontStream != null) {
                // Loading registers the family with JavaFX so CSS can name it; the caller discards
                // the returned sized Font.
                return Font.loadFont(fontStream, size);
            } else {
                LOGGER.warning("Font resource not found: " + resourcePath);
                // A missing resource registers nothing and yields the default font rather than
                // null.
                return Font.getDefault();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error loading font: " + resourcePath, e);
            return Font.getDefault();
        }
    }
    
    /**
     * Requests the Inter font download in the background
     */
    public static void downloadAndCacheFonts() {
        // Background task with no handle returned; failures are only logged.
        CompletableFuture.runAsync(() -> {
            try {
                // Download Inter font files
                downloadFont("https://fonts.gstatic.com/s/inter/v12/UcCO3FwrK3iLTeHuS_fvQtMwCp50KnMw2boKoduKmMEVuLyfMZ8.woff2", 
                            "fonts/Inter-Regular.woff2");
                
                LOGGER.info("Font download completed");
                
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Font download failed", e);
            }
        });
    }
    
    /**
     * Downloads the font at url into the file localPath, creating its folder
     */
    private static void downloadFont(String url, String localPath) throws IOException {
        Path path = Path.of(localPath).toAbsolutePath();
        Files.createDirectories(path.getParent());
        try (InputStream in = URI.create(url).toURL().openStream()) {
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    /**
     * Gets the system default font family
     */
    public static String getSystemFontFamily() {
        // Mac is tested before Windows and anything else takes the last branch. Each result is a
        // comma-separated family list, first choice first.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            // macOS system font
            return "SF Pro Display, Helvetica Neue, Arial, sans-serif";
        } else if (os.contains("win")) {
            // Windows system font
            return "Segoe UI, Arial, sans-serif";
        } else {
            // Linux/other - fallback
            return "Roboto, Ubuntu, Arial, sans-serif";
        }
    }
    
    /**
     * Gets the monospace font for code/console display
     */
    public static String getMonospaceFont() {
        // Same OS matching as getSystemFontFamily, so both methods pick the same platform branch.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            // macOS
            return "SF Mono, Menlo, Monaco, monospace";
        } else if (os.contains("win")) {
            // Windows
            return "Consolas, Courier New, monospace";
        } else {
            // Linux/other
            return "Ubuntu Mono, Liberation Mono, monospace";
        }
    }
}
