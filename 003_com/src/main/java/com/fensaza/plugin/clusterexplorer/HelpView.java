/*
 * Swing panel that embeds a JavaFX WebView showing a bundled help page. A hyperlink above the page
 * opens an external page in the system browser. The scene is built on the JavaFX thread after
 * construction.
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
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

public class HelpView extends JFXPanel {

    protected static final String FLOWJOEXCHANGE = "https://www.fensaza.com/exchange/#/";
    protected static final String UPDATES_ON_FLOW_JO_EXCHANGE = "Check for plugin updates on FensaZa Exchange";


    public HelpView(String helpFile) {
        super();
        this.setPreferredSize(new Dimension(960, 600));
        // JavaFX nodes and the scene must be created on the JavaFX application thread, so initFX
        // is queued rather than called directly.
        Platform.runLater(() -> {
            initFX(helpFile);
        });
    }


    public void initFX(String name) {

        final WebView webView = new WebView();
        StackPane root = new StackPane();

        Hyperlink fensazaLink = new Hyperlink(UPDATES_ON_FLOW_JO_EXCHANGE);
        VBox box = new VBox();
        box.getChildren().addAll(fensazaLink, webView);
        root.getChildren().add(box);
        final Scene scene = new Scene(root);

        this.setScene(scene);

        // When desktop browsing is unsupported the click does nothing. Otherwise browse runs on
        // the shared thread pool, so the FX thread is not held while the browser starts.
        fensazaLink.setOnAction((ActionEvent e) -> {
           if (Desktop.isDesktopSupported()) {
               ClusterExplorer.CACHED_THREAD_POOL.submit(() -> {
                try {
                    Desktop.getDesktop().browse(new URI(FLOWJOEXCHANGE));
                } catch (IOException | URISyntaxException e1) {
                    e1.printStackTrace();
                }
            });
            }
        });

        final WebEngine engine = webView.getEngine();

        engine.setJavaScriptEnabled(true);
        // The page is looked up as a class resource through HelpView; if the resource is missing,
        // NullPointerException is thrown here.
        String url = Objects.requireNonNull(HelpView.class.getResource(name)).toExternalForm();
        engine.load(url);
    }

}
