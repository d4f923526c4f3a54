/*
 * Base for the Robolectric tests: each test gets a freshly set-up MainActivity with System.out
 * captured, and calls() returns, then clears, the JavaToCPPCalls lines printed since the last
 * read.
 */
package org.qtproject.qt5.android.bindings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and reads the calls that reach the C++ client's stand-in, which prints them. */
public abstract class ClientTest {
	private final ByteArrayOutputStream m_output = new ByteArrayOutputStream();
	private final PrintStream m_systemOut = System.out;
	protected ActivityController<MainActivity> m_controller;
	protected MainActivity m_activity;

	@Before
	public void startActivity() {
		// Autoflush makes each printed line land in the buffer at once.
		System.setOut(new PrintStream(m_output, true));
		m_controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_activity = m_controller.get();
	}

	@After
	public void restoreOutput() {
		System.setOut(m_systemOut);
	}

	protected List<String> calls() {
		String output = m_output.toString();
		// Reset so each call returns only the output printed since the previous one.
		m_output.reset();
		// substring(15) drops the 15-character "JavaToCPPCalls." prefix, leaving text such as
		// "changeOrientation(2)".
		return output.lines().filter(line -> line.startsWith("JavaToCPPCalls.")).map(line -> line.substring(15)).toList();
	}
}
