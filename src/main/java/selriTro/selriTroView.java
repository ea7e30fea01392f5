/*
 * Builds the main window's menus and three text areas, and turns each menu action into a
 * background task run by the application's task service. Most actions send a command code to the
 * engine through CommandTask, with either the editor text or a path as data. On success,
 * CommandTask appends the engine's log to the output area, refreshes the state area and then runs
 * an optional follow-up. Saving writes the file first and only then sends the command. Save As
 * first sets the project path in the engine and then saves, and opening loads the file text into
 * the editor or shows a message.
 */
package selriTro;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import org.jdesktop.application.Action;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.Task;

/**
 * The application's main frame: the project editor, the output and the state.
 */
public class selriTroView extends FrameView {

    private final JTextArea editor = new JTextArea(20, 60);
    private final JTextArea output = new JTextArea(8, 30);
    private final JTextArea state = new JTextArea(8, 30);
    private JDialog aboutBox;

    public selriTroView(SingleFrameApplication app) {
        super(app);
        initComponents();
        // Fetches the engine state once at startup so that the state area is filled before any
        // user action; the task runs asynchronously, so the constructor returns before it ends.
        runTask(new CommandTask(selriTroApp.DLL_command.GET_STATE_DATA, "", null));
    }

    private void initComponents() {
        ActionMap actionMap = getContext().getActionMap(selriTroView.class, this);
        JMenuBar menuBar = new JMenuBar();
        // A null among the action names becomes a separator, here between close and quit.
        menuBar.add(menu(actionMap, "fileMenu", "open", "save", "saveAs", "close", null, "quit"));
        menuBar.add(menu(actionMap, "projectMenu", "generateDesign", "constRpmMap", "constVelocityMap", "compPerformance"));
        menuBar.add(menu(actionMap, "viewMenu", "showLog", "resetLog", "showProjectData"));
        menuBar.add(menu(actionMap, "helpMenu", "showAboutBox"));
        // Menus take their text from resources matched by name, so this must run after every menu
        // has been built and named.
        getResourceMap().injectComponents(menuBar);

        output.setEditable(false);
        state.setEditable(false);
        JPanel resultPanel = new JPanel(new GridLayout(1, 2));
        resultPanel.add(titled(new JScrollPane(output), "outputPanel.title"));
        resultPanel.add(titled(new JScrollPane(state), "statePanel.title"));
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(titled(new JScrollPane(editor), "editorPanel.title"), BorderLayout.CENTER);
        mainPanel.add(resultPanel, BorderLayout.SOUTH);

        setComponent(mainPanel);
        setMenuBar(menuBar);
        getFrame().setTitle(getResourceMap().getString("Application.title"));
    }

    private JMenu menu(ActionMap actionMap, String name, String... actions) {
        JMenu menu = new JMenu();
        menu.setName(name);
        // Items appear in the order the action names are given, and each name is looked up among
        // this view's @Action methods.
        for (String action : actions) {
            if (action == null)
                menu.addSeparator();
            else
                menu.add(new JMenuItem(actionMap.get(action)));
        }
        return menu;
    }

    private JScrollPane titled(JScrollPane pane, String title) {
        pane.setBorder(BorderFactory.createTitledBorder(getResourceMap().getString(title)));
        return pane;
    }

    private void runTask(Task<?, ?> task) {
        getContext().getTaskService().execute(task);
    }

    private File chooseFile(int type, String title) {
        // The path is made absolute first so that a bare name such as untitled.prp still has a
        // parent folder to start the chooser in.
        JFileChooser chooser = new JFileChooser(selriTroApp.getFile().getAbsoluteFile().getParentFile());
        chooser.setDialogType(type);
        chooser.setDialogTitle(getResourceMap().getString(title));
        // Any other answer, such as cancel, gives null, and the callers then return no task.
        if (chooser.showDialog(getFrame(), null) == JFileChooser.APPROVE_OPTION)
            return chooser.getSelectedFile();
        return null;
    }

    @Action public Task open() {
        File file = chooseFile(JFileChooser.OPEN_DIALOG, "openDialog.title");
        return file == null ? null : new OpenFileTask(file);
    }

    @Action public Task save() {
        // Saves to the current project file without asking for a name.
        return new SaveFileTask(selriTroApp.getFile(), editor.getText(), selriTroApp.DLL_command.SAVE_PROJECT);
    }

    @Action public Task saveAs() {
        final File file = chooseFile(JFileChooser.SAVE_DIALOG, "saveAsDialog.title");
        if (file == null)
            return null;
        // The text is captured now, so edits made while SET_PROJECT runs are not part of this
        // save.
        final String text = editor.getText();
        // The application's current file changes here at once, apart from the engine command's
        // result.
        selriTroApp.getApplication().setFile(file);
        // The save is chained after SET_PROJECT succeeds, so the engine has the new path before it
        // receives the SAVE_AS text.
        return new CommandTask(selriTroApp.DLL_command.SET_PROJECT, file.getAbsolutePath(),
                               () -> runTask(new SaveFileTask(file, text, selriTroApp.DLL_command.SAVE_AS)));
    }

    @Action public Task close() {
        // The editor is cleared and the file reset to untitled.prp locally before the engine
        // closes its project.
        editor.setText("");
        selriTroApp.getApplication().setFile(new File("untitled.prp"));
        return new CommandTask(selriTroApp.DLL_command.CLOSE_PROJECT, "", null);
    }

    @Action public Task generateDesign() {
        // Each computing command sends the whole editor text as its data.
        return new CommandTask(selriTroApp.DLL_command.GENERATE_DESIGN, editor.getText(), null);
    }

    @Action public Task constRpmMap() {
        return new CommandTask(selriTroApp.DLL_command.CONST_RPM_MAP, editor.getText(), null);
    }

    @Action public Task constVelocityMap() {
        return new CommandTask(selriTroApp.DLL_command.CONST_VELOCITY_MAP, editor.getText(), null);
    }

    @Action public Task compPerformance() {
        return new CommandTask(selriTroApp.DLL_command.COMP_PERFORMANCE, editor.getText(), null);
    }

    @Action public Task showLog() {
        return new CommandTask(selriTroApp.DLL_command.GET_LOG, "", null);
    }

    @Action public Task resetLog() {
        // The local output area is cleared at once, while the engine clears its own log inside the
        // task.
        output.setText("");
        return new CommandTask(selriTroApp.DLL_command.RESET_LOG, "", null);
    }

    @Action public Task showProjectData() {
        return new CommandTask(selriTroApp.DLL_command.GET_PROJECT_DATA, "", null);
    }

    @Action public Task showAboutBox() {
        // The dialog is built on the first request after the ABOUT command succeeds, and it is
        // reused afterwards.
        return new CommandTask(selriTroApp.DLL_command.ABOUT, "", () -> {
            if (aboutBox == null) {
                JFrame mainFrame = selriTroApp.getApplication().getMainFrame();
                aboutBox = new selriTroAboutBox(mainFrame);
                aboutBox.setLocationRelativeTo(mainFrame);
            }
            selriTroApp.getApplication().show(aboutBox);
        });
    }

    /** A command to the engine; its log line and the state are shown, then next runs. */
    private class CommandTask extends selriTroApp.ExecuteSelriTroCommand {
        /**
         * Optional follow-up that runs after success; null means none.
         */
        private final Runnable next;

        CommandTask(selriTroApp.DLL_command command, String data, Runnable next) {
            super(selriTroApp.getApplication(), command.getCode(), data);
            this.next = next;
        }

        @Override protected void succeeded(Void result) {
            // Appends rather than replaces, so output builds up across commands until resetLog
            // clears it.
            output.append(get_selriTroLog());
            state.setText(selriTroApp.getSelriTroState());
            if (next != null)
                next.run();
        }
    }

    /** Writes the project file, then sends the text with the command. */
    private class SaveFileTask extends selriTroApp.SaveProjectFileTask {
        private final selriTroApp.DLL_command command;

        SaveFileTask(File file, String text, selriTroApp.DLL_command command) {
            super(selriTroApp.getApplication(), file, text);
            this.command = command;
        }

        @Override protected void succeeded(Void result) {
            // The command is sent only from succeeded, so it runs only after the file write has
            // finished without failure.
            runTask(new CommandTask(command, getText(), null));
        }
    }

    private class OpenFileTask extends selriTroApp.LoadProjectFileTask {
        OpenFileTask(File file) {
            super(selriTroApp.getApplication(), file);
        }

        @Override protected void succeeded(String text) {
            // The state area is refreshed whatever the loaded result is.
            state.setText(selriTroApp.getSelriTroState());
            // A null result gets the same open-failed message that an exception gets in failed.
            if (text == null) {
                message("openFailed.message");
            } else if (text.equals(selriTroConsts.INVALIDVERSION)) {
                message("badVersion.message");
            } else {
                editor.setText(text);
                // The opened file becomes current only when its text was accepted into the editor.
                selriTroApp.getApplication().setFile(getFile());
                selriTroApp._GdebugCounter.openSuccess++;
            }
        }

        @Override protected void failed(Throwable cause) {
            message("openFailed.message");
        }

        private void message(String key) {
            // The file's name is passed as a format argument to the resource string.
            JOptionPane.showMessageDialog(getFrame(), selriTroView.this.getResourceMap().getString(key, getFile().getName()));
        }
    }
}
