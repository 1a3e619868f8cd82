package com.ElnoNo.NetCAM;

public class Main {
	public static void main(final String[] args) {
		int version = AppUtil.parseVersion(AppUtil.systemProperty("java.version"));

		if(version == 0)
			version = AppUtil.versionCode(1, 4, 0);
		AppUtil.javaVersion = version;

		AppUtil.atLeast12 = version >= AppUtil.versionCode(1, 2, 0);
		AppUtil.atLeast14 = version >= AppUtil.versionCode(1, 4, 0);

		AppUtil.imageSet = new ImageSet();
		AppUtil.camConfig = new CamConfig();
		AppUtil.xmlStore = new XmlConnectionStore();

		// One argument sets only the file name; two set the directory and file name; other counts
		// keep the defaults.
		if(args != null) {
			if(args.length == 1)
				AppUtil.camConfig.configFileName = args[0];
			else if(args.length == 2) {
				AppUtil.camConfig.configDir = args[0];
				AppUtil.camConfig.configFileName = args[1];
			}
		}
		// The result is ignored, so a missing or bad file starts the app with no connections.
		AppUtil.xmlStore.loadFile(AppUtil.camConfig.configDir,
			AppUtil.camConfig.configFileName);
		AppUtil.camConfig.controlBar = new MainFrame("Conex\u00f5es");
		AppUtil.camConfig.controlBar.startThread();
	}
}
