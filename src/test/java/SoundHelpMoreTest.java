/*
 * Starts the MIDlet with the properties of moregames.jad and answers the first-run sound prompt
 * with no. It then checks that a later sound choice survives a reload from the store, that the
 * help page scroll is clamped, and that About ends with the version. A proxy around MicroEmulator
 * captures or fails platformRequest for More games. The test puts back every static it changes, so
 * the order of the tests does not matter.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import javax.microedition.io.ConnectionNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// Jobs 12, 13, 14 with the properties of src/test/resources/moregames.jad: the sound choice (prompt 20,
// options 3) reaches SoundPlayer and is saved; help scrolls, About shows MIDlet-Version; More games
// opens More-Games-Url (+ params) through platformRequest, and a refused or failed request shows 42.
public class SoundHelpMoreTest {
	/**
	 * Holds the last URL the proxied platformRequest received, or null when a choice made no
	 * request.
	 */
	static String url;

	@BeforeClass
	public static void start() {
		Host.boot("--propertiesjad", "src/test/resources/moregames.jad");
		assertEquals(20, GameState.currentIndex);
		Host.press(Host.SOFT_RIGHT); // "no" to sound
		assertEquals(0, GameState.currentIndex);
	}

	static void reload() {
		assertTrue(ActionHandler.loadRecords());
		ActionHandler.load(-1, true);
	}

	@Test
	public void soundChoiceReachesSoundPlayerAndIsSaved() {
		assertFalse(SoundPlayer.isSoundEnabled());
		assertEquals(-1, SoundPlayer.loopingSound); // no menu music
		Host.choose(2);
		Host.choose(11);
		Host.settle(400);
		assertEquals(-1, SoundPlayer.loopingSound); // the level start plays nothing
		GameState.quitToMenu();

		Host.choose(5);
		Host.choose(15);
		assertTrue(SoundPlayer.isSoundEnabled());
		assertEquals(14, GameState.items[0]);
		SoundPlayer.setSoundEnabled(false);
		// Sound is switched off in memory, and reloading the record must switch it back on, which
		// shows that the options choice was saved.
		reload();
		assertTrue(SoundPlayer.isSoundEnabled());
		Host.press(Host.SOFT_RIGHT);
		Host.choose(2);
		Host.choose(11);
		// Right after the mode is chosen, nothing loops yet; the music starts only once the level
		// has settled.
		assertEquals(-1, SoundPlayer.loopingSound);
		Host.settle(400);
		assertEquals(0, SoundPlayer.loopingSound); // the level start (event 6) plays music 0
		GameState.quitToMenu();
	}

	@Test
	public void helpScrollsAndAboutShowsTheVersion() {
		Host.choose(6);
		assertEquals(4, GameState.currentIndex);
		Host.press(Host.DOWN);
		assertTrue(TextRenderer.pageScroll > 0);
		// Sixty presses run past the page either way, so the scroll must stop at pageHeight -
		// clipHeight and at 0.
		for(int i = 0; i < 60; i++) {
			Host.press(Host.DOWN);
		}
		assertEquals(GameState.pageHeight - GameState.clipHeight, TextRenderer.pageScroll);
		for(int i = 0; i < 60; i++) {
			Host.press(Host.UP);
		}
		assertEquals(0, TextRenderer.pageScroll);
		Host.press(Host.SOFT_RIGHT);
		Host.choose(7);
		assertEquals(5, GameState.currentIndex);
		assertTrue(TextRenderer.pageText.endsWith(" 2.5.1"));
		Host.press(Host.FIRE);
		assertEquals(0, GameState.currentIndex);
	}

	@Test
	public void moreGamesOpensTheUrlAndAFailedRequestShowsMessage42() {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Every method except platformRequest goes to the real emulator. platformRequest stores
		// its URL, throws ConnectionNotFoundException for "fail" and otherwise returns false.
		MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
					if(!m.getName().equals("platformRequest")) {
						return m.invoke(host, args);
					}
					url = (String)args[0];
					if(url.equals("fail")) {
						throw new ConnectionNotFoundException();
					}
					return Boolean.FALSE;
				}));
		try {
			Host.choose(8);
			assertEquals("http://127.0.0.1:8125/?src=gems&op=test", url);
			assertEquals(0, GameState.currentIndex); // App-Init-Params 64: the game goes on

			String page = Game.moreGamesUrl;
			Game.moreGamesUrl = "fail";
			long[] params = {64, -1, 96}; // a failed request; App-Init-Params missing; its bit 32 set
			// With initParams 64 the request is made and fails, so url is "fail". With -1 or 96 no
			// request is made, url stays null, and screen 42 shows at once.
			for(int i = 0; i < 3; i++) {
				Game.initParams = params[i];
				url = null;
				Host.choose(8);
				assertEquals(42, GameState.currentIndex);
				assertEquals(i == 0 ? "fail" : null, url);
				Host.press(Host.FIRE);
				assertEquals(0, GameState.currentIndex);
			}
			// Puts back the URL and the parameters for later tests, while finally restores the
			// real emulator even when an assert fails.
			Game.moreGamesUrl = page;
			Game.initParams = 64;
		} finally {
			MIDletBridge.setMicroEmulator(host);
		}
	}
}
