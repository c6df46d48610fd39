package org.protege.fluenteditor2014;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.protege.editor.owl.model.OWLModelManager;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.formats.RDFXMLDocumentFormat;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.model.parameters.OntologyCopy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks to FE for one Protege window: each message is a 4-byte big-endian length followed by
 * that many bytes of UTF-8 XML holding the command's Name, Content, WindowOption and WindowID.
 */
public abstract class ClassForFE2014 {

  public enum ButtonType { Import, Export }

  /**
   * Order matters: composeCommand pairs these names by index with its values, and decomposeCommand
   * keys its map by them, so reordering one side without the other swaps fields.
   */
  protected static final String[] COMMAND_FIELDS = {"Name", "Content", "WindowOption", "WindowID"};

  // Port FE listens on; -1 until it is read from the registry.
  protected static int PORT_PROTEGE_SERVER = -1;
  protected static boolean FE_SERVER_CLOSING = false;
  protected static final Object lockServerClosing = new Object();

  protected PluginForFE2014 plugin;
  protected InputStream in = null;
  protected OutputStream out = null;
  protected ButtonType BtnType = null;

  ClassForFE2014(PluginForFE2014 _plugin) {
    plugin = _plugin;
  }

  public abstract void process();

  public String composeCommand(String rootName, String commandName, String contents, String wndOption, String wndID) throws Exception {
    // setTextContent escapes markup, so Content holding XML such as "<rdf:RDF a=\"1\">" travels as
    // text and comes back unchanged.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element root = doc.createElement(rootName);
    doc.appendChild(root);

    String[] values = {commandName, contents, wndOption, wndID};
    for (int i = 0; i < COMMAND_FIELDS.length; i++) {
      Element field = doc.createElement(COMMAND_FIELDS[i]);
      field.setTextContent(values[i]);
      root.appendChild(field);
    }

    StringWriter writer = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
    return writer.toString();
  }

  /**
   * @return the fields found in the command, or null when the document holds no command
   */
  public Map<String, String> decomposeCommand(Document doc) {
    // A document without a Name element is not a command. Other fields may still be missing from
    // the map, and get() then gives null.
    if (doc == null || doc.getElementsByTagName("Name").getLength() == 0)
      return null;

    Map<String, String> map = new HashMap<String, String>();
    for (String name : COMMAND_FIELDS) {
      NodeList nodes = doc.getElementsByTagName(name);
      // Only the first element of each name counts, in document order.
      if (nodes.getLength() > 0)
        map.put(name, nodes.item(0).getTextContent());
    }
    return map;
  }

  public void sendData(String data) throws Exception {
    // The prefix counts bytes, not characters: "Grüße" is 5 characters but 7 UTF-8 bytes, and the
    // reader sizes its buffer by this count.
    byte[] bytes = data.getBytes("UTF-8");
    DataOutputStream dataOut = new DataOutputStream(out);
    // writeInt writes exactly 4 bytes, big-endian.
    dataOut.writeInt(bytes.length);
    dataOut.write(bytes);
    dataOut.flush();
  }

  /**
   * Blocks until one whole message has been read.
   */
  public Document receiveData() throws Exception {
    // DataInputStream does not buffer, so it takes only the 4 header bytes and the body can still
    // be read from in. It throws EOFException if the stream ends before 4 bytes.
    int lenData = new DataInputStream(in).readInt();
    RawDataFromPipe raw = new RawDataFromPipe(0, lenData, new byte[lenData]);

    while (raw.lenBuffer < raw.lenData) {
      // read may return fewer bytes than asked, so it loops until the whole body is in.
      int n = in.read(raw.onto, raw.lenBuffer, raw.lenData - raw.lenBuffer);
      if (n < 0)
        throw new EOFException("FE closed the connection in the middle of a message.");
      raw.lenBuffer += n;
    }

    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(raw.onto));
  }

  /**
   * @return the window's active ontology as RDF/XML
   */
  public String getOWLOnProtege() throws Exception {
    OWLModelManager modelManager = plugin.getOWLModelManager();
    ByteArrayOutputStream owl = new ByteArrayOutputStream();
    modelManager.getOWLOntologyManager().saveOntology(modelManager.getActiveOntology(), new RDFXMLDocumentFormat(), owl);
    return owl.toString("UTF-8");
  }

  /**
   * Loads the ontology into the plug-in's window and makes it the active one. An ontology of the
   * same IRI already in the window takes the loaded one's axioms in place of its own.
   */
  public void readFileFromFE(byte[] data, String fileName, String windowID) throws Exception {
    OWLModelManager modelManager = plugin.getOWLModelManager();
    OWLOntologyManager manager = modelManager.getOWLOntologyManager();
    // Loading through a fresh manager keeps it from clashing with an ontology of the same ID in
    // the window's manager.
    OWLOntology loaded = OWLManager.createOWLOntologyManager().loadOntologyFromOntologyDocument(new ByteArrayInputStream(data));
    // This gives null when the window's manager has no ontology with this ID.
    OWLOntology ontology = manager.getOntology(loaded.getOntologyID());

    if (ontology == null) {
      ontology = manager.copyOntology(loaded, OntologyCopy.DEEP);
    } else {
      //the window keeps its ontology object, so its views stay on it; only the axioms change.
      manager.removeAxioms(ontology, ontology.getAxioms());
      manager.addAxioms(ontology, loaded.getAxioms());
    }
    modelManager.setActiveOntology(ontology);
  }
}
