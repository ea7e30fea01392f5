/*
 * Exercises the application's engine plumbing directly, without a window: option parsing, saving
 * and reloading project files, the four computing commands, and the log and state they leave.
 * Before each test, the shared application instance is initialized with no arguments. Tasks are
 * run synchronously by calling run and then get, which returns the result or rethrows a failure.
 */
package selriTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import selriTro.selriTroApp.DLL_command;

public class selriTroAppTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private selriTroApp app;

    @Before public void setUp() {
        app = selriTroApp.getApplication();
        app.initialize(new String[0]);
    }

    private selriTroApp.ExecuteSelriTroCommand command(DLL_command cmd, String data) throws Exception {
        selriTroApp.ExecuteSelriTroCommand task = new selriTroApp.ExecuteSelriTroCommand(app, cmd.getCode(), data);
        task.run();
        // get rethrows a failure inside the task as an ExecutionException, so a failing task fails
        // the test.
        task.get();
        return task;
    }

    private String load(File file) throws Exception {
        selriTroApp.LoadProjectFileTask task = new selriTroApp.LoadProjectFileTask(app, file);
        task.run();
        return task.get();
    }

    @Test public void optionsInAnyCaseAreAcceptedOthersRefused() {
        CommandLineArguments args = new CommandLineArguments("");
        // Option names match regardless of case, and more than one option may be given.
        assertTrue(args.parseCommandLineArguments(new String[] {"Debug", "USEROPTIONS"}));
        assertTrue(args.isSet(selriTroApp.theOptions.DEBUG.ordinal()));
        assertFalse(new CommandLineArguments("").parseCommandLineArguments(new String[] {"verbose"}));
        // The same option given three times is refused.
        assertFalse(new CommandLineArguments("").parseCommandLineArguments(new String[] {"debug", "debug", "debug"}));
    }

    @Test public void savedProjectLoadsBackAndVersionsAreChecked() throws Exception {
        File file = folder.newFile("p.prp");
        selriTroApp.SaveProjectFileTask save = new selriTroApp.SaveProjectFileTask(app, file, "blades 3\ndiameter 1.2");
        save.run();
        save.get();
        // Each loaded line ends with a newline, including the last, which had none when saved.
        assertEquals("blades 3\ndiameter 1.2\n", load(file));
        // No temporary file may be left behind once the save has finished.
        assertFalse(new File(folder.getRoot(), "p.prp.tmp").exists());
        Files.writeString(file.toPath(), "<~SELRITRO_ver_1_0~>\n<blades 2>");
        // A recognised version tag followed by bracketed lines loads as those lines without their
        // brackets.
        assertEquals("blades 2\n", load(file));
        Files.writeString(file.toPath(), "<~v9.9~>\n<blades 2>");
        // An unknown version tag yields the INVALIDVERSION marker instead of text.
        assertEquals(selriTroConsts.INVALIDVERSION, load(file));
    }

    @Test public void computingCommandsWriteTheirPagesOrFail() throws Exception {
        File file = new File(folder.getRoot(), "prop.prp");
        app.setFile(file);
        command(DLL_command.SET_PROJECT, file.getAbsolutePath());
        DLL_command[] commands = {DLL_command.GENERATE_DESIGN, DLL_command.CONST_RPM_MAP,
                                  DLL_command.CONST_VELOCITY_MAP, DLL_command.COMP_PERFORMANCE};
        // Pages are named after the project file's base name; both map commands write
        // prop.map.html, so the second overwrites the first.
        String[] pages = {"prop.des.html", "prop.map.html", "prop.map.html", "prop.per.html"};
        for (int i = 0; i < commands.length; i++) {
            assertTrue(command(commands[i], "blades 3").wasSuccessful());
            String page = Files.readString(new File(folder.getRoot(), pages[i]).toPath());
            // Each page must name its command and echo the data that was sent.
            assertTrue(page.contains(commands[i].name()) && page.contains("blades 3"));
        }
        // Empty data makes a computing command fail and write FAILED to its log.
        selriTroApp.ExecuteSelriTroCommand empty = command(DLL_command.GENERATE_DESIGN, "");
        assertFalse(empty.wasSuccessful());
        assertTrue(empty.get_selriTroLog().contains("FAILED"));
    }

    @Test public void logAndStateFollowTheCommands() throws Exception {
        File file = new File(folder.getRoot(), "state.prp");
        command(DLL_command.SET_PROJECT, file.getAbsolutePath());
        assertTrue(selriTroApp.getSelriTroState().contains(file.getAbsolutePath()));
        assertFalse(command(DLL_command.GET_LOG, "").get_selriTroLog().isEmpty());
        command(DLL_command.RESET_LOG, "");
        // After RESET_LOG, GET_LOG returns an empty log.
        assertEquals("", command(DLL_command.GET_LOG, "").get_selriTroLog());
        command(DLL_command.CLOSE_PROJECT, "");
        command(DLL_command.GET_STATE_DATA, "");
        // Closing the project returns the engine state to untitled.prp.
        assertTrue(selriTroApp.getSelriTroState().contains("untitled.prp"));
    }
}
