/*
 * Shows an About page as a Swing panel that hosts JavaFX content. The constructor sets the panel
 * size and passes all JavaFX work to initFX on the JavaFX thread. initFX loads the FXML layout,
 * fills in the version label, sizes the web view to the scene and loads a bundled page into it.
 * Two hyperlinks open fixed web addresses in the system browser through ClusterExplorer's shared
 * thread pool. The root, scene, web view and engine are static, so each new instance replaces the
 * nodes the previous one built.
 */
package com.fensaza.plugin.clusterexplorer;

import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class AboutView extends JFXPanel {
    public static final String ABOUT = "About ClusterExplorer Version ";
    public static final String ONLINELIBRARY_WILEY_COM_DOI_FULL_10_1002_WICS_1421 = "https://onlinelibrary.wiley.com/doi/full/10.1002/wics.1421";
    public static final String FENSAZA_COM_EXCHANGE = "https://www.fensaza.com/exchange/#/";
    public static final String ABOUT_FXML = "/About.fxml";
    public static final String VERSION = "#version";
    public static final String FENSAZA_LINK = "#fensazaLink";
    public static final String MCD_LINK = "#mcdLink";
    public static final String WEB_VIEW = "#webView";
    /**
     * These fields are static, so every AboutView shares one set, and each initFX run overwrites
     * them with its own nodes.
     */
    static VBox root;
    static Scene scene;
    static WebView webView;
    static WebEngine engine;
    private final String version;
    private final String urlName;

    /**
     * Only the Swing side is set up here; the panel shows nothing until the queued initFX has run
     * on the JavaFX thread.
     */
    public AboutView(final String version, final String urlName) {
        this.version = version;
        this.urlName = urlName;
        setPreferredSize(new Dimension(820, 600));
        Platform.runLater(this::initFX);
    }
    public void initFX() {
        // Load About
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(ABOUT_FXML));
        try {
            root = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Nodes are found by CSS id selectors that must match ids in About.fxml; a missing id
        // gives null, which the cast lets through until the node is first used.
        final Label about = (Label) root.lookup(VERSION);
        about.setText(ABOUT + version);
        final Hyperlink fensazaLink = (Hyperlink) root.lookup(FENSAZA_LINK);
        final Hyperlink mcdLink = (Hyperlink) root.lookup(MCD_LINK);
        webView = (WebView) root.lookup(WEB_VIEW);
        scene = new Scene(root);
        // Binding to the scene keeps the web view filling the panel as it is resized.
        webView.prefHeightProperty().bind(scene.heightProperty());
        webView.prefWidthProperty().bind(scene.widthProperty());
        about.prefWidthProperty().bind(scene.widthProperty());
        setScene(scene);
        fensazaLink.setOnAction(event -> {
            // Without desktop support the click does nothing; otherwise browse runs on the pool,
            // so the JavaFX thread does not wait on it.
            if (Desktop.isDesktopSupported()) {
                ClusterExplorer.CACHED_THREAD_POOL.submit(() -> {
                    try {
                        Desktop.getDesktop().browse(new URI(FENSAZA_COM_EXCHANGE));
                    } catch (IOException | URISyntaxException e) {
                        e.printStackTrace();
                    }
                });
            }
        });
        mcdLink.setOnAction(event -> {
            if (Desktop.isDesktopSupported()) {
                ClusterExplorer.CACHED_THREAD_POOL.submit(() -> {
                    try {
                        Desktop.getDesktop().browse(new URI(ONLINELIBRARY_WILEY_COM_DOI_FULL_10_1002_WICS_1421));
                    } catch (IOException | URISyntaxException e) {
                        e.printStackTrace();
                    }
                });
            }
        });
        engine = webView.getEngine();
        engine.setJavaScriptEnabled(true);
        // The page is resolved relative to HelpView's class; a missing resource makes
        // requireNonNull throw a NullPointerException before anything loads.
        engine.load(Objects.requireNonNull(HelpView.class.getResource(urlName)).toExternalForm());
    }
}
