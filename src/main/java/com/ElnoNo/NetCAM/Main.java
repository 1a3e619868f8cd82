/*
 * Starts the program: sets the version flags from the running Java version (a result of 0 counts
 * as 1.4.0), creates the shared UiFactory objects, takes an optional file name or directory plus
 * file name from the arguments, loads the XML connection file, then opens the main frame and
 * starts its thread.
 */
package com.ElnoNo.NetCAM;

public class Main {
	public static void main(final String[] args) {
		int version = UiFactory.parseVersion(UiFactory.systemProperty("java.version"));

		if(version == 0)
			version = UiFactory.versionCode(1, 4, 0);
		UiFactory.javaVersion = version;

		UiFactory.java2D = version >= UiFactory.versionCode(1, 2, 0);
		UiFactory.undecoratedSupported = version >= UiFactory.versionCode(1, 4, 0);

		UiFactory.imageSet = new ImageSet();
		UiFactory.config = new CamConfig();
		UiFactory.xmlStore = new XmlConnectionStore();

		// Other argument counts keep CamConfig's own directory and file name.
		if(args != null) {
			if(args.length == 1)
				UiFactory.config.configFileName = args[0];
			else if(args.length == 2) {
				UiFactory.config.configDir = args[0];
				UiFactory.config.configFileName = args[1];
			}
		}
		UiFactory.xmlStore.loadFile(UiFactory.config.configDir,
			UiFactory.config.configFileName);
		UiFactory.config.controlBar = new MainFrame("Conex\u00f5es");
		UiFactory.config.controlBar.startThread();
	}
}
