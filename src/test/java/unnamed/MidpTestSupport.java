/*
 * Builds the MicroEmulator once per JVM so that tests can make lcdui images, canvases and record
 * stores without a running MIDlet. The emulator context pairs a display component that draws
 * nowhere with J2SE input, display and fonts. Command-line style arguments then pick an in-memory
 * record store and a resizable 240 by 320 device. An empty MIDlet is registered as the current
 * one. init is synchronized and caches that MIDlet in a static field, so every later call returns
 * the same instance without building anything again.
 */
package unnamed;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** The emulator without a MIDlet: lcdui images and canvases, and a memory record store. */
public final class MidpTestSupport
{
	/**
	 * Null until the first init finishes; a non-null value means the emulator is already built.
	 */
	private static MIDlet midlet;

	public static synchronized MIDlet init()
	{
		// Later calls skip all setup, so the arguments of the first call stay in force for the
		// whole run.
		if (midlet != null)
			return midlet;
		EmulatorContext context = new EmulatorContext()
		{
			final DisplayComponent component = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			// The display is built with this context, so it works with the same component, input
			// and fonts as the getters below.
			final DeviceDisplay display = new J2SEDeviceDisplay(this);
			final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Class.getResourceAsStream reads a name starting with '/' from the classpath root and
			// any other name relative to this class's package.
			public InputStream getResourceAsStream(String name) { return MidpTestSupport.class.getResourceAsStream(name); }
			// Every platform request is refused.
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		// A memory record store keeps saves only for this JVM; the 240 by 320 size matches the
		// images the tests draw into.
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320")),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		midlet = new MIDlet()
		{
			protected void startApp() { }
			protected void pauseApp() { }
			protected void destroyApp(boolean unconditional) { }
		};
		// Makes this the current MIDlet for MIDletBridge; TestWorld.boot later registers the
		// game's own host in its place.
		MIDletBridge.setCurrentMIDlet(midlet);
		return midlet;
	}
}
