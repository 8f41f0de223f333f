/*
 * Reads two R.java sources line by line into maps from "type.name" to a lower-case hex id, then
 * asserts that every resource named in both has the same id. The app's own R.java is compared with
 * the one generated by aapt under target/aapt-r.
 */
package net.jaldanix.IOTcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The app is compiled against the first commit's R.java: aapt must give each resource that R.java names the same id. */
public class ResourceIdsTest {
	private static final Pattern CLASS = Pattern.compile("public static final class (\\w+)");
	/**
	 * Only hex literals are matched, and lower-casing them makes 0x7F and 0x7f compare equal.
	 */
	private static final Pattern FIELD = Pattern.compile("public static final int (\\w+) ?= ?(0x[0-9a-fA-F]+);");

	private static Map<String, String> read(Path file) throws Exception {
		Map<String, String> ids = new HashMap<String, String>();
		// type holds the last nested class seen, so any field found before a class line is keyed
		// ".name".
		String type = "";
		for (String line : Files.readAllLines(file)) {
			Matcher c = CLASS.matcher(line);
			if (c.find()) type = c.group(1);
			Matcher f = FIELD.matcher(line);
			if (f.find()) ids.put(type + "." + f.group(1), f.group(2).toLowerCase());
		}
		return ids;
	}

	@Test
	public void aaptKeepsTheIdsOfR() throws Exception {
		Map<String, String> app = read(Path.of("src/main/java/net/jaldanix/IOTcontrol/R.java"));
		Map<String, String> aapt = read(Path.of("target/aapt-r/R.java"));
		// An empty or unparsed aapt file would let the loop pass with no checks, so one known
		// entry must be present.
		assertTrue(aapt.containsKey("style.AppTheme"));
		// Names found in only one of the files are skipped.
		for (Map.Entry<String, String> e : aapt.entrySet())
			if (app.containsKey(e.getKey()))
				assertEquals(e.getKey(), app.get(e.getKey()), e.getValue());
	}
}
