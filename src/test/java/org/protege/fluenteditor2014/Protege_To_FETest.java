/*
 * Drives the Export and Import menu items end to end. Each test registers values, clicks an item,
 * waits for its job thread and compares the dialogs the user saw with what should have been told,
 * while checking FE's document file and whether an FE process runs. Before each test the document
 * is removed and a fresh port is registered; after each, any FE process is killed and awaited so
 * that the tests stay independent.
 */
package org.protege.fluenteditor2014;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.*;
import java.util.Arrays;

import org.junit.*;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLOntology;

/**
 * The jobs as the menu items run them, against the stand-ins of stubs/ for Windows and FE.
 */
public class Protege_To_FETest {

  static final Path DOCUMENT = Paths.get(System.getenv("FE_DOCUMENT"));
  static final String FE = new File("stubs/FEStandIn").getAbsolutePath();

  @Before
  public void setUp() throws Exception {
    // Port 0 asks the system for a free port; it is closed right after so that nothing in the test
    // holds it.
    ServerSocket free = new ServerSocket(0);
    registry("Path=" + FE, "Port=" + free.getLocalPort());
    free.close();
    Files.createDirectories(DOCUMENT.getParent());
    Files.deleteIfExists(DOCUMENT);
  }

  @After
  public void stopFE() throws Exception {
    new ProcessBuilder("pkill", "-f", FE).start().waitFor();
    // pgrep exits with 0 while a process whose command line contains FE's path remains, so this
    // waits until the kill has taken effect.
    while (isFERunning()) {
      Thread.sleep(100);
    }
  }

  static void registry(String... values) throws Exception {
    Files.write(Paths.get("target/registry"), Arrays.asList(values));
    // Resetting the cached port makes the next initialise read the registry again, since it reads
    // only while the port is -1.
    ClassForFE2014.PORT_PROTEGE_SERVER = -1;
  }

  static boolean isFERunning() throws Exception {
    return new ProcessBuilder("pgrep", "-f", FE).start().waitFor() == 0;
  }

  static PluginForFE2014 window(String... classNames) throws Exception {
    PluginForFE2014 plugin = TestWindow.open(TestWindow.ontology("http://test/w", classNames));
    plugin.initialise();
    return plugin;
  }

  // Clicks the menu item, waits for the job and returns what the user was told.
  static String click(PluginForFE2014 plugin, String item) throws Exception {
    TestWindow.messages.clear();
    plugin.actionPerformed(new ActionEvent(plugin, ActionEvent.ACTION_PERFORMED, item));
    // The job runs on its own thread; joining it means every dialog it opened has already been
    // closed by TestWindow before the messages are read.
    plugin.feProcess.thread.join();
    return String.join("\n", TestWindow.messages);
  }

  @Test
  public void exportLaunchesFEWithTheWindowsClasses() throws Exception {
    assertTrue(click(window("Dog", "Cat"), "Export to FE").startsWith("Succefully sent"));
    assertTrue(isFERunning());
    String document = new String(Files.readAllBytes(DOCUMENT), "UTF-8");
    assertTrue(document.contains("http://test/w#Dog") && document.contains("http://test/w#Cat"));
  }

  @Test
  public void importLoadsFEsDocumentIntoTheWindow() throws Exception {
    PluginForFE2014 plugin = window("Fish");
    // With nothing running yet, Import reports that it cannot import and does not launch FE
    // itself.
    assertTrue(click(plugin, "Import from FE").startsWith("Cannot import"));
    assertFalse(isFERunning());

    OWLOntology document = TestWindow.ontology("http://test/fe", "Dog", "Cat");
    document.getOWLOntologyManager().saveOntology(document, IRI.create(DOCUMENT.toFile()));
    new ProcessBuilder(FE).start();
    assertEquals("Successfully imported the ontology from Fluent Editor.", click(plugin, "Import from FE"));
    assertEquals("Cat Dog", TestWindow.classes(plugin.getOWLModelManager().getActiveOntology()));
  }

  @Test
  public void openDocumentIsKeptOnCancelAndNoDocumentIsTold() throws Exception {
    click(window("Dog"), "Export to FE");
    byte[] sent = Files.readAllBytes(DOCUMENT);
    // Cancel answers the overwrite prompt of the second export, so the bytes sent by the first
    // must stay in the document.
    TestWindow.answers.add("Cancel");
    assertEquals("A file is loaded in the FluentEditor window. Overwrite in the same window?", click(window("Dog", "Cat"), "Export to FE"));
    assertArrayEquals(sent, Files.readAllBytes(DOCUMENT));

    Files.delete(DOCUMENT);
    assertTrue(click(window(), "Import from FE").startsWith("There is no file to import"));
  }

  @Test
  public void missingRegistryValuesAreToldBeforeFEIsLaunched() throws Exception {
    // Without a Port value the port stays -1, and Export stops with a connection message before
    // anything is launched.
    registry("Path=" + FE);
    assertTrue(click(window("Dog"), "Export to FE").startsWith("Cannot connect"));
    assertFalse(isFERunning());

    registry("Port=1");
    assertEquals("FluentEditor is not installed. Please install FluentEditor first.", click(window("Dog"), "Export to FE"));
    assertTrue(click(window("Dog"), "Import from FE").startsWith("Cannot import"));
  }
}
