package org.protege.fluenteditor2014;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.protege.editor.owl.OWLEditorKit;
import org.protege.editor.owl.model.OWLModelManager;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.*;

/**
 * A Protege window with a mocked editor kit and model manager over a real OWLAPI manager. Each
 * dialog is closed as it opens, its message kept and the next answer given.
 */
class TestWindow {

  /**
   * Concurrent collections are used because dialogs open on the event thread while the test thread
   * clears and reads them.
   */
  static final List<String> messages = new CopyOnWriteArrayList<String>();
  static final Queue<Object> answers = new ConcurrentLinkedQueue<Object>();

  static {
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
        // JOptionPane.createDialog puts the pane first in the content pane.
        JOptionPane pane = (JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0);
        messages.add(String.valueOf(pane.getMessage()));
        // With no queued answer, the dialog is closed with OK.
        Object answer = answers.poll();
        //closed a little later: a dialog hidden before its modal loop starts would block its caller.
        Timer close = new Timer(500, x -> pane.setValue(answer == null ? JOptionPane.OK_OPTION : answer));
        close.setRepeats(false);
        close.start();
      }
    }, AWTEvent.WINDOW_EVENT_MASK);
  }

  static PluginForFE2014 open(OWLOntology ontology) {
    OWLModelManager modelManager = mock(OWLModelManager.class);
    OWLEditorKit kit = mock(OWLEditorKit.class);
    when(kit.getModelManager()).thenReturn(modelManager);
    // A real OWLAPI manager lets copy, remove and add act on real ontologies.
    when(modelManager.getOWLOntologyManager()).thenReturn(ontology.getOWLOntologyManager());

    // setActiveOntology changes what getActiveOntology returns afterwards.
    AtomicReference<OWLOntology> active = new AtomicReference<OWLOntology>(ontology);
    when(modelManager.getActiveOntology()).thenAnswer(i -> active.get());
    doAnswer(i -> {
      active.set(i.getArgument(0));
      return null;
    }).when(modelManager).setActiveOntology(any());

    PluginForFE2014 plugin = new PluginForFE2014();
    // Every call makes a new kit, so every window gets a different window ID.
    plugin.setEditorKit(kit);
    return plugin;
  }

  static OWLOntology ontology(String iri, String... classNames) throws Exception {
    // Each ontology gets its own manager, so two windows never share one.
    OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    OWLDataFactory factory = manager.getOWLDataFactory();
    OWLOntology ontology = manager.createOntology(IRI.create(iri));
    for (String name : classNames) {
      manager.addAxiom(ontology, factory.getOWLDeclarationAxiom(factory.getOWLClass(IRI.create(iri + "#" + name))));
    }
    return ontology;
  }

  // The names of the ontology's classes, sorted, one space between.
  static String classes(OWLOntology ontology) {
    Set<String> names = new TreeSet<String>();
    for (OWLClass c : ontology.getClassesInSignature()) {
      names.add(c.getIRI().getShortForm());
    }
    return String.join(" ", names);
  }
}
