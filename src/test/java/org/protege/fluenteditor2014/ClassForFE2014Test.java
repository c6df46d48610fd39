/*
 * Checks the pipe and ontology code of ClassForFE2014 through Protege_To_FE objects built over
 * TestWindow windows: a command's round trip through the length-prefixed framing, the reply check
 * against the window ID, and the loading of one window's RDF/XML into another.
 */
package org.protege.fluenteditor2014;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.semanticweb.owlapi.model.OWLOntology;

public class ClassForFE2014Test {

  @Test
  public void commandKeepsItsFieldsOverThePipe() throws Exception {
    Protege_To_FE fe = new Protege_To_FE(TestWindow.open(TestWindow.ontology("http://test/a")));
    // The quotes, ampersand and non-ASCII letters must survive XML escaping, and the length prefix
    // must count UTF-8 bytes rather than chars: ü and ß take two bytes each, and each of the two
    // CJK characters takes three.
    String content = "<rdf:RDF a=\"1\">Grüße & 日本</rdf:RDF>";

    ByteArrayOutputStream pipe = new ByteArrayOutputStream();
    fe.out = pipe;
    fe.sendData(fe.composeCommand("FECommand", "SendFile", content, "NewWindow", "w1"));
    // Reading back exactly the bytes that were written checks that receiveData stops at the length
    // sendData put in front.
    fe.in = new ByteArrayInputStream(pipe.toByteArray());
    Map<String, String> map = fe.decomposeCommand(fe.receiveData());

    assertEquals("SendFile", map.get("Name"));
    assertEquals(content, map.get("Content"));
    assertEquals("NewWindow", map.get("WindowOption"));
    assertEquals("w1", map.get("WindowID"));
  }

  @Test
  public void replyIsCheckedForThisWindow() throws Exception {
    PluginForFE2014 plugin = TestWindow.open(TestWindow.ontology("http://test/a"));
    Protege_To_FE fe = new Protege_To_FE(plugin);
    Map<String, String> reply = new HashMap<String, String>();
    reply.put("Name", "IsEmpty");
    reply.put("Content", "");

    // The cases run in order: no WindowID, then an ID one character longer than this window's,
    // then this window's own ID, which alone is accepted.
    assertEquals("No window ID is given from the sender.", assertThrows(Exception.class, () -> fe.checkResponseMessage(reply)).getMessage());
    reply.put("WindowID", plugin.getWindowID() + "0");
    assertEquals("Cannot accept this window ID. Please try with the connected one.", assertThrows(Exception.class, () -> fe.checkResponseMessage(reply)).getMessage());
    reply.put("WindowID", plugin.getWindowID());
    assertEquals("Overwrite", fe.checkResponseMessage(reply));
  }

  @Test
  public void ontologyGoesFromOneWindowToAnother() throws Exception {
    Protege_To_FE from = new Protege_To_FE(TestWindow.open(TestWindow.ontology("http://test/a", "Dog", "Cat")));
    byte[] owl = from.getOWLOnProtege().getBytes("UTF-8");

    PluginForFE2014 other = TestWindow.open(TestWindow.ontology("http://test/b", "Fish"));
    new Protege_To_FE(other).readFileFromFE(owl, "", other.getWindowID());
    // The IRIs differ, so the loaded ontology is deep-copied into the window and made active, and
    // Fish is left behind in the window's former ontology.
    assertEquals("Cat Dog", TestWindow.classes(other.getOWLModelManager().getActiveOntology()));

    //the same IRI: the window's ontology takes the imported classes in place of its own.
    OWLOntology old = TestWindow.ontology("http://test/a", "Fish");
    PluginForFE2014 same = TestWindow.open(old);
    new Protege_To_FE(same).readFileFromFE(owl, "", same.getWindowID());
    assertSame(old, same.getOWLModelManager().getActiveOntology());
    assertEquals("Cat Dog", TestWindow.classes(old));
  }
}
