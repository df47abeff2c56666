/*
 * Checks that an ElriFenInteraction, once init gives it an interaction context, reports onLoad and
 * onDestroy to JavaScript with the interaction's fields. setUp builds the package's native modules
 * on a fresh ReactApplicationContext and then points System.out at a buffer, so each event shows
 * up as a printed line starting "emit <event> {". run drives one interaction through init, onLoad
 * and onDestroy and splits the buffer into lines, and tearDown puts the console back.
 */
package com.elrifen.blueconicreactnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elrifen.ElriFenClient;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ElriFenInteractionTest {
  private final PrintStream console = System.out;
  private final ByteArrayOutputStream emitted = new ByteArrayOutputStream();

  @Before
  public void setUp() {
    new ElriFenClientPackage().createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
    // Autoflush is on so each printed line reaches the buffer at once.
    System.setOut(new PrintStream(emitted, true));
  }

  @After
  public void tearDown() {
    System.setOut(console);
  }

  private String[] run(String interactionId) {
    ElriFenInteraction plugin = new ElriFenInteraction();
    plugin.init(new ElriFenClient(), new ElriFenClient.InteractionContext(interactionId, "Banner", "type-1",
        "plugin-1", "dialogue-1", "Dialogue", "#hero", "Hero", Collections.singletonMap("headline", "Hi")));
    plugin.onLoad();
    plugin.onDestroy();
    // Everything printed since setUp, one entry per event; trim drops the final newline so split
    // leaves no empty last entry.
    return emitted.toString().trim().split("\n");
  }

  @Test
  public void loadAndDestroyReachJavaScriptWithTheInteraction() {
    String[] lines = run("interaction-1");
    // One line for the load event and one for the destroy event, in that order.
    assertEquals(2, lines.length);
    assertTrue(lines[0].startsWith("emit onElriFenPluginLoad {"));
    assertTrue(lines[1].startsWith("emit onElriFenPluginDestroyed {"));
    for (String line : lines) {
      for (String field : new String[] {"id=interaction-1", "name=Banner", "type=type-1", "dialogueId=dialogue-1",
          "positionName=Hero", "parameters={headline=Hi}"}) {
        // Each line must carry every field, so both events describe the same interaction.
        assertTrue(line, line.contains(field));
      }
    }
  }

  @Test
  public void noIdSendsOnlyDestroyAndUnloadedSendsNothing() {
    // With a null interaction id the test expects no load event, only the destroy one.
    String[] lines = run(null);
    assertEquals(1, lines.length);
    assertTrue(lines[0].startsWith("emit onElriFenPluginDestroyed {"));
    // An interaction never given init emits nothing on destroy, so the line count stays at 1.
    new ElriFenInteraction().onDestroy();
    assertEquals(lines.length, emitted.toString().trim().split("\n").length);
  }
}
