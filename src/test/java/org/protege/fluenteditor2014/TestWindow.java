package org.protege.fluenteditor2014;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.protege.editor.owl.OWLEditorKit;
import org.protege.editor.owl.model.OWLModelManager;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

/**
 * A Protege window for tests: the host's editor kit and model manager are mocked over a real
 * OWLAPI manager. Each dialog is closed as it opens, its message kept and the next answer given.
 */
class TestWindow {

  static final List<String> messages = new CopyOnWriteArrayList<String>();
  static final Queue<Object> answers = new ConcurrentLinkedQueue<Object>();

  static {
    Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
      if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
        JOptionPane pane = (JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0);
        messages.add(String.valueOf(pane.getMessage()));
        Object answer = answers.poll();
        pane.setValue(answer == null ? JOptionPane.OK_OPTION : answer);
      }
    }, AWTEvent.WINDOW_EVENT_MASK);
  }

  static PluginForFE2014 open(OWLOntology ontology) {
    OWLModelManager modelManager = mock(OWLModelManager.class);
    OWLEditorKit kit = mock(OWLEditorKit.class);
    when(kit.getModelManager()).thenReturn(modelManager);
    when(modelManager.getOWLOntologyManager()).thenReturn(ontology.getOWLOntologyManager());

    AtomicReference<OWLOntology> active = new AtomicReference<OWLOntology>(ontology);
    when(modelManager.getActiveOntology()).thenAnswer(i -> active.get());
    doAnswer(i -> {
      active.set(i.getArgument(0));
      return null;
    }).when(modelManager).setActiveOntology(any());

    PluginForFE2014 plugin = new PluginForFE2014();
    plugin.setEditorKit(kit);
    return plugin;
  }

  static OWLOntology ontology(String iri, String... classNames) throws Exception {
    OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
    OWLDataFactory factory = manager.getOWLDataFactory();
    OWLOntology ontology = manager.createOntology(IRI.create(iri));
    for (String name : classNames) {
      manager.addAxiom(ontology, factory.getOWLDeclarationAxiom(factory.getOWLClass(IRI.create(iri + "#" + name))));
    }
    return ontology;
  }

  static Set<String> classes(OWLOntology ontology) {
    Set<String> names = new TreeSet<String>();
    for (OWLClass c : ontology.getClassesInSignature()) {
      names.add(c.getIRI().getShortForm());
    }
    return names;
  }
}
