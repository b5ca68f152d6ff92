// Stands in for the browser's applet host: creates the applet FishEye, hands it an
// AppletStub whose document base is the directory this is started in (so img/<name>
// resolves to the project's img/ folder), shows it in a frame and starts it.
// Run from the project's root after the build: java -cp target/classes examples/AppletHost.java

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost {
	public static void main(String[] args) throws MalformedURLException {
		// A directory URL from toURI ends in a slash, so relative names like img/<name> resolve
		// inside it.
		URL base = new File(".").toURI().toURL();
		FishEye applet = new FishEye();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return base; }
			public URL getCodeBase() { return base; }
			// Every parameter reads as null, so the applet runs without page parameters.
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		JFrame frame = new JFrame("FishEye applet");
		frame.getContentPane().add(applet);
		frame.setSize(700, 450);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The applet is initialised and started before the frame becomes visible.
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
