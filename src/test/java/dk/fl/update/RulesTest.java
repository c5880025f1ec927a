/*
 * Checks Version's comparison and App's rules for the newest, forced, deprecated and
 * twice-installed cases, each App built from a listing of Notes against the packages ServerTest
 * installs.
 */
package dk.fl.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends ServerTest {
	/** The app Notes, installed at 1.0, as the server lists it with these packages and versions. */
	App notes(String packages, String versions) throws JSONException {
		// Single quotes become double quotes; packages fill the packageName array, and versions
		// sit beside packageInfo as keys.
		return new App(context, "Notes", new JSONObject(("{'packageInfo': {'packageName': [" + packages + "]}, " + versions + "}").replace('\'', '"')));
	}

	@Test
	public void versionsCompareByTheirNumbers() {
		// Parts compare as numbers: 10 > 9, so 1.10 is newer although it sorts first as text; 1.2
		// is older than 1.2.1, and the empty string is older than 0.1.
		assertEquals(1, Version.versionCompare("1.10", "1.9"));
		assertEquals(-1, Version.versionCompare("1.2", "1.2.1"));
		assertEquals(0, Version.versionCompare("2.0", "2.0"));
		assertEquals(-1, Version.versionCompare("", "0.1"));
	}

	@Test
	public void anAppUpdatesToItsNewestVersionAndIsForcedOnlyByAForcedOne() throws JSONException {
		// The versions are listed out of order, and 1.2 is found newest by number rather than by
		// position.
		App app = notes("'com.example.notes'", "'1.2': {'apkLink': 'a'}, '1.0': {'apkLink': 'b'}, '1.1': {'apkLink': 'c'}");
		assertEquals("1.2", app.getNewestVersion().version);
		assertTrue(app.canBeUpdated());
		assertFalse(app.forceUpdate());

		assertTrue(notes("'com.example.notes'", "'1.0': {'apkLink': 'a'}, '1.1': {'apkLink': 'b', 'force': true}").forceUpdate());
		// A forced flag on the installed version forces nothing, since no newer version exists.
		App upToDate = notes("'com.example.notes'", "'1.0': {'apkLink': 'a', 'force': true}");
		assertFalse(upToDate.canBeUpdated());
		assertFalse(upToDate.forceUpdate());
	}

	@Test
	public void anInstalledVersionThatIsDeprecatedOrUnknownForcesTheUpdate() throws JSONException {
		assertTrue(notes("'com.example.notes'", "'1.0': {'apkLink': 'a', 'deprecated': true}, '1.1': {'apkLink': 'b'}").forceUpdate());
		// The installed 1.0 is absent from the listing, which counts as deprecated.
		App unknown = notes("'com.example.notes'", "'1.1': {'apkLink': 'b'}");
		assertTrue(unknown.isDeprecated());
		assertTrue(unknown.forceUpdate());
	}

	@Test
	public void theOlderOfTwoInstalledPackagesIsFoundAlsoWhenListedFirst() throws JSONException {
		// Null while com.example.notes.old is not installed.
		assertNull(notes("'com.example.notes', 'com.example.notes.old'", "'1.0': {'apkLink': 'a'}").getOldestOfTwiceInstalled());
		install("com.example.notes.old", "0.9");
		assertEquals("com.example.notes.old", notes("'com.example.notes.old', 'com.example.notes'", "'1.0': {'apkLink': 'a'}").getOldestOfTwiceInstalled().packageName);
	}
}
