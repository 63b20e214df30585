/*
 * Runs DirectoryPicker as an activity opened on a temporary folder named in START_DIR. The tests
 * check which subfolders it lists, what it returns in CHOSEN_DIRECTORY, and how it opens and
 * relays a nested picker for a child folder. A nested picker is never launched automatically. Each
 * test takes the intent the parent started for a result, builds a child picker from it when
 * needed, and hands its outcome back with receiveResult.
 */
package it.evrovex.util;

import static it.evrovex.myplaces.TestSupport.press;
import static it.evrovex.myplaces.TestSupport.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.evrovex.myplaces.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerTest {

    /**
     * These must equal the ids the picker gives its menu items, because clickMenuItem finds items
     * by id.
     */
    private static final int MENUITEM_AddFolder = 199;
    private static final int MENUITEM_SelectFolder = 201;

    private DirectoryPicker open(File dir) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryPicker.class);
        intent.putExtra(DirectoryPicker.START_DIR, dir.getAbsolutePath());
        // setup() resumes the picker, so its list is filled before the test reads it.
        return Robolectric.buildActivity(DirectoryPicker.class, intent).setup().get();
    }

    private static String chosen(DirectoryPicker picker) {
        // The result code is checked first, so a cancelled or unset result fails before the extra
        // is read.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getStringExtra(DirectoryPicker.CHOSEN_DIRECTORY);
    }

    // job 12
    @Test
    public void listsOnlyVisibleFoldersSortedAndSelectReturnsTheFolder() throws Exception {
        File root = Files.createTempDirectory("picker").toFile();
        new File(root, "b").mkdir();
        new File(root, "a").mkdir();
        new File(root, ".hidden").mkdir();
        // Four entries are created. The hidden folder and the plain file must be left out, leaving
        // two.
        new File(root, "file.txt").createNewFile();
        DirectoryPicker picker = open(root);

        ListView list = picker.getListView();
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("a", ((TextView) adapter.getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        // The folders are sorted by name: "a" comes first although "b" was created first.
        assertEquals("b", ((TextView) adapter.getView(1, null, list).findViewById(android.R.id.text1)).getText().toString());

        // Select, with no row tapped, returns the folder being shown.
        shadowOf(picker).clickMenuItem(MENUITEM_SelectFolder);
        assertEquals(root.getAbsolutePath(), chosen(picker));
    }

    @Test
    public void backingOutOfAChildPickerKeepsTheParentFolder() throws Exception {
        File root = Files.createTempDirectory("picker").toFile();
        File child = new File(root, "child");
        child.mkdir();
        DirectoryPicker picker = open(root);
        ListView list = picker.getListView();
        // Tapping a folder starts a new picker for a result instead of moving the current one.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(child.getAbsolutePath(), started.intent.getStringExtra(DirectoryPicker.START_DIR));
        shadowOf(picker).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled child leaves the parent open on its own folder.
        assertTrue(!picker.isFinishing());

        shadowOf(picker).clickMenuItem(MENUITEM_SelectFolder);
        assertEquals(root.getAbsolutePath(), chosen(picker));
    }

    @Test
    public void childPickerChoiceIsHandedBackByTheParent() throws Exception {
        File root = Files.createTempDirectory("picker").toFile();
        new File(root, "child").mkdir();
        DirectoryPicker picker = open(root);
        ListView list = picker.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent childIntent = shadowOf(picker).getNextStartedActivityForResult().intent;

        DirectoryPicker childPicker = Robolectric.buildActivity(DirectoryPicker.class, childIntent).setup().get();
        shadowOf(childPicker).clickMenuItem(MENUITEM_SelectFolder);
        // The child's result code and intent are passed to the parent as if the child had returned
        // them.
        shadowOf(picker).receiveResult(childIntent, shadowOf(childPicker).getResultCode(), shadowOf(childPicker).getResultIntent());
        assertEquals(new File(root, "child").getAbsolutePath(), chosen(picker));
        // The parent passes the child's folder on as its own result and then finishes.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void newFolderIsCreatedAndOpened() throws Exception {
        File root = Files.createTempDirectory("picker").toFile();
        DirectoryPicker picker = open(root);
        shadowOf(picker).clickMenuItem(MENUITEM_AddFolder);
        AlertDialog dialog = shownDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Backups");
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        File created = new File(root, "Backups");
        assertTrue(created.isDirectory());
        // After creating the folder, the picker opens it in a child picker.
        Intent opened = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(created.getAbsolutePath(), opened.getStringExtra(DirectoryPicker.START_DIR));

        DirectoryPicker emptyFolder = Robolectric.buildActivity(DirectoryPicker.class, opened).setup().get();
        View emptyView = emptyFolder.getListView().getEmptyView();
        assertTrue(emptyView.isShown());
        // An empty folder shows the list's empty view with its message.
        assertEquals(emptyFolder.getString(R.string.directoryPicker_emptyFolder), ((TextView) emptyView).getText().toString());
    }
}
