/*
 * Builds a modal dialog with one label and a close button, and fills in the label's text and the
 * dialog's properties from the resource map by component name. The close button is bound to the
 * closeAboutBox action, which disposes of the dialog.
 */
package selriTro;

import java.awt.BorderLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import org.jdesktop.application.Action;
import org.jdesktop.application.ApplicationContext;

/**
 * The about box: the program's title and version.
 */
public class selriTroAboutBox extends javax.swing.JDialog {

    public selriTroAboutBox(java.awt.Frame parent) {
        super(parent);
        ApplicationContext context = selriTroApp.getApplication().getContext();
        JLabel aboutLabel = new JLabel();
        aboutLabel.setName("aboutLabel");
        aboutLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        JButton closeButton = new JButton(context.getActionMap(selriTroAboutBox.class, this).get("closeAboutBox"));

        setName("aboutBox");
        setModal(true);
        getContentPane().add(aboutLabel, BorderLayout.CENTER);
        getContentPane().add(closeButton, BorderLayout.SOUTH);
        // Injection matches components by the names set above, so aboutLabel and aboutBox must
        // keep those names for their resources to apply.
        context.getResourceMap(selriTroAboutBox.class).injectComponents(this);
        getRootPane().setDefaultButton(closeButton);
        pack();
    }

    @Action public void closeAboutBox() {
        dispose();
    }
}
