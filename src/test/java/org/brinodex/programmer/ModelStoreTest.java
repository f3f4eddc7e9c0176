/*
 * Robolectric tests that drive the app's model store through its screens (Models tab, name and
 * picture, selector, setup) and through ModelCache and JsonProcessor directly, checking both the
 * in-memory list and the .srd files on disk. modelsTab() and initialSetup() start the app and fill
 * the shared field app, which names() and the tests then read, so one of them (or the direct
 * assignment in job6) must run before any store check. Because model files are written
 * asynchronously, stored() polls a file until it stops changing and parses as expected before a
 * test trusts its contents. pick() plays the model-type selector and returns its result intent,
 * which the tests feed back with result code 2. Gallery and Drive are content providers that
 * answer the picture picker's query with and without a file path.
 */
package org.brinodex.programmer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.activities.InitialSetupActivity;
import org.brinodex.programmer.activities.MainActivity;
import org.brinodex.programmer.activities.MainDashboardActivity;
import org.brinodex.programmer.activities.NameAndPicture;
import org.brinodex.programmer.activities.SettingsActivity;
import org.brinodex.programmer.activities.ShowModelSelector;
import org.brinodex.programmer.activities.ShowModelsActivity;
import org.brinodex.programmer.activities.WizardActivity;
import org.brinodex.programmer.models.JsonProcessor;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmer.models.Servos;
import org.brinodex.programmer.models.Structs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.brinodex.programmer.Host.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The model store: the Models tab, name and picture, import, share, reset, and a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ModelStoreTest {
    /**
     * Application of the activities under test; it stays null until modelsTab(), initialSetup() or
     * job6 assigns it, and names() and most assertions read its modelCache.
     */
    private AS3XManager app;

    /** Starts the app, opens the dashboard (it loads the store) as TabActivity does, then the Models tab. */
    private ActivityController<ShowModelsActivity> modelsTab() throws Exception {
        MainActivity main = Host.startMain().get();
        // The first tab is opened and paused before switching, so that its activity has done its
        // work before the Models tab (index 2) becomes current.
        Host.openTab(main).pause();
        main.getTabHost().setCurrentTab(2);
        ActivityController<ShowModelsActivity> c = Host.openTab(main);
        // Every tab shares one application, so the store seen here is the one the dashboard
        // loaded.
        app = (AS3XManager) c.get().getApplication();
        return c;
    }

    /**
     * Tiles are looked up by tag in decimal string form; as the tests use them, 200+i is model i's
     * tile, 200+count the add tile, 1200+i its picture, 2200+i its delete button and 3200+i its
     * copy button.
     */
    private static View tile(Activity a, int tag) {
        // findViewWithTag compares tags with equals, so the int is turned into its string form
        // before the lookup, e.g. 1201 becomes "1201".
        return a.findViewById(R.id.model_holder_framelayout).findViewWithTag("" + tag);
    }

    /**
     * The same label id serves both the Models tab and the dashboard, so header() works on either.
     */
    private static String header(Activity a) {
        return Host.text(a, R.id.model_name_label);
    }

    /**
     * Names come back in the cache's own order, which the tests expect to be sorted by name.
     */
    private List<String> names() {
        List<String> n = new ArrayList<>();
        for (Model m : app.modelCache.models) {
            n.add(m.name);
        }
        return n;
    }

    private static File file(String name) {
        // Each model lives in a folder of its own name, e.g. "Glider" maps to
        // STORE/Glider/Glider.srd.
        return new File(Host.STORE, name + "/" + name + ".srd");
    }

    /** The model's file once the app's save threads have written it whole and as expected. */
    private static Model stored(String name, Predicate<Model> expected) throws Exception {
        // A read is accepted only when two consecutive reads 50 ms apart are byte-equal, the text
        // ends with "]}" as a complete file does, and the predicate holds on the parsed model.
        byte[] last = null;
        // 100 tries with 50 ms sleeps give the save roughly five seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            // A missing file is read as zero bytes, so the loop keeps waiting instead of throwing.
            byte[] now = file(name).exists() ? Files.readAllBytes(file(name).toPath()) : new byte[0];
            Model m = new JsonProcessor().retrieveModelByStream(new InputStreamReader(new ByteArrayInputStream(now)));
            if (Arrays.equals(now, last) && new String(now).endsWith("]}") && expected.test(m)) {
                return m;
            }
            last = now;
            Thread.sleep(50);
        }
        throw new AssertionError(name + " not saved");
    }

    /**
     * Accepts any parsed model, so it only waits for a whole, settled file.
     */
    private static Model stored(String name) throws Exception {
        return stored(name, m -> true);
    }

    /** Opens the selector with the caller's intent, picks a row as the user does, and returns its result. */
    private static Intent pick(Intent selector, int row) {
        // setup() takes the selector through create, start and resume, as a real launch does.
        ActivityController<ShowModelSelector> s = Robolectric.buildActivity(ShowModelSelector.class, selector).setup();
        ((Spinner) s.get().findViewById(R.id.modelSelector)).setSelection(row);
        // Lets the selection work that the spinner posts run before the result is read.
        Host.idle();
        // Result code 2 is what the selector sets on a pick; the callers hand the same code back
        // with receiveResult.
        assertEquals(2, shadowOf(s.get()).getResultCode());
        assertTrue(s.get().isFinishing());
        return shadowOf(s.get()).getResultIntent();
    }

    private static int shownHeight(View image) {
        // Assumes the view is an ImageView holding a BitmapDrawable; the tests compare against 96
        // for a model without its own picture and 230 for one given a 200x230 bitmap.
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getHeight();
    }

    /** The photo library, as NameAndPicture queries it: the picture's file path in the DATA column. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can set the path before Robolectric creates the provider; query()
         * returns it.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection and one single-value row, so it fits the
            // one-column DATA query; a wider projection would make addRow throw.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {path});
            return c;
        }

        /**
         * The remaining operations are unused by the picker path and return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void job1TapATileMakesThatModelCurrentUnlessTheReceiverRefusesIt() throws Exception {
        ActivityController<ShowModelsActivity> c = modelsTab();
        // addModel also makes the new model current, so Glider (index 1) receives the picture
        // below.
        app.modelCache.addModel("Glider", 2, 254);
        app.modelCache.getCurrentModel().savePicture(Bitmap.createBitmap(200, 230, Bitmap.Config.ARGB_8888));
        // Pausing and resuming rebuilds the tiles so the new model and its picture appear.
        c.pause().resume();
        ShowModelsActivity models = c.get();
        ViewGroup holder = models.findViewById(R.id.model_holder_framelayout);
        // Two model tiles plus the add tile.
        assertEquals(3, holder.getChildCount());
        // With two models the add tile is 200+2; child 1 of the tile is its label.
        assertEquals("Add New Model", ((TextView) ((ViewGroup) tile(models, 202)).getChildAt(1)).getText().toString());
        assertEquals(230, shownHeight(tile(models, 1201)));
        assertEquals(96, shownHeight(tile(models, 1200)));

        tile(models, 200).performClick();
        assertEquals("Default Model", header(models));
        assertEquals(96, shownHeight(models.findViewById(R.id.picture_image_reference)));
        assertEquals(0, app.modelCache.currentModelIndex);
        // The toast text is checked verbatim, including the space before the line break and
        // "ModelUID :0".
        assertEquals("Model changed to Default Model \nModel Type : Available Models\nModelUID :0",
                ShadowToast.getTextOfLatestToast());
        tile(models, 201).performClick();
        assertEquals("Glider", header(models));
        assertEquals(230, shownHeight(models.findViewById(R.id.picture_image_reference)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Model Type : Night Visionaire"));

        // With a receiver connected, switching models is refused, so the header and index stay on
        // Glider.
        app.messageGenerator.receiverIsConnected = true;
        tile(models, 200).performClick();
        assertEquals("This model cannot be set as current model", ShadowToast.getTextOfLatestToast());
        assertEquals("Glider", header(models));
        assertEquals(1, app.modelCache.currentModelIndex);
    }

    @Test
    public void job2TheAddTileAddsANewModelOfThePickedType() throws Exception {
        ActivityController<ShowModelsActivity> c = modelsTab();
        ShowModelsActivity models = c.get();
        // With only the default model, tag 201 is the add tile.
        tile(models, 201).performClick();
        Intent selector = shadowOf(models).getNextStartedActivityForResult().intent;
        // Clearing the recorded starts lets getNextStartedActivity below return only the activity
        // opened after the pick.
        shadowOf(models).clearNextStartedActivities();
        // The tab is paused while the selector runs, as when it covers the screen.
        c.pause();
        // Row 3 is the entry the result names "Night Visionaire".
        Intent result = pick(selector, 3);
        assertEquals("Night Visionaire", result.getStringExtra("MESSAGE"));
        shadowOf(models).receiveResult(selector, 2, result);
        c.resume();
        Host.idle();
        // That type leads on to the name and picture screen rather than the wizard.
        assertEquals(NameAndPicture.class.getName(), shadowOf(models).getNextStartedActivity().getComponent().getClassName());
        Model added = app.modelCache.getCurrentModel();
        assertEquals(Arrays.asList("Default Model", "New Model 1"), names());
        assertEquals(1, app.modelCache.currentModelIndex);
        assertEquals(2, added.modelCode);
        assertEquals(254, added.parameterVersion);
        // The saved file must carry the same parameter version as the model in memory.
        assertEquals(254, stored("New Model 1").parameterVersion);

        // With two models the add tile is now tag 202.
        tile(models, 202).performClick();
        selector = shadowOf(models).getNextStartedActivityForResult().intent;
        shadowOf(models).clearNextStartedActivities();
        c.pause();
        result = pick(selector, 1);
        shadowOf(models).receiveResult(selector, 2, result);
        c.resume();
        // Row 1 gives a type that opens the wizard, with model code 1 and parameter version 255.
        assertEquals(WizardActivity.class.getName(), shadowOf(models).getNextStartedActivity().getComponent().getClassName());
        assertEquals("New Model 2", app.modelCache.getCurrentModel().name);
        assertEquals(1, stored("New Model 2").modelCode);
        assertEquals(255, stored("New Model 2").parameterVersion);
        // Three model tiles plus the add tile.
        assertEquals(3 + 1, ((ViewGroup) models.findViewById(R.id.model_holder_framelayout)).getChildCount());
    }

    @Test
    public void addedModelIsCurrentWhereverItsNameSorts() throws Exception {
        modelsTab();
        // editModelName renames the store entry; the model object's own name is set separately on
        // the next line before saving.
        app.modelCache.editModelName("Zulu");
        app.modelCache.getCurrentModel().name = "Zulu";
        app.modelCache.saveModel();
        // "New Model 1" sorts before "Zulu", so the added and current model lands at index 0.
        app.modelCache.addModel("New Model 1", 1, 255);
        assertEquals(Arrays.asList("New Model 1", "Zulu"), names());
        assertEquals(0, app.modelCache.currentModelIndex);
        // The rename keeps the list sorted; "Alpha" still precedes "Zulu".
        app.modelCache.editModelName("Alpha");
        assertEquals(Arrays.asList("Alpha", "Zulu"), names());
    }

    @Test
    public void renamedModelReloadsAndAnUnreadableFileCrashesNeitherCopyNorStart() throws Exception {
        modelsTab();
        app.modelCache.editModelName("Glider");
        // setCurrentModel reloads the current model, which must now come back under its new name.
        app.modelCache.setCurrentModel();
        assertEquals("Glider", app.modelCache.getCurrentModel().name);

        app.modelCache.addModel("New Model 1", 1, 255);
        // With Glider's file removed, copyModel(0) must report false and leave the list unchanged.
        assertTrue(file("Glider").delete());
        assertFalse(app.modelCache.copyModel(0));
        assertEquals(Arrays.asList("Glider", "New Model 1"), names());

        // An empty list file must still produce a cache with the single default model.
        Host.freshStore();
        Host.STORE.mkdirs();
        File list = new File(Host.STORE, "json_model_count.srd");
        assertTrue(list.createNewFile());
        ModelCache cache = new ModelCache(list.getPath(), app);
        assertEquals("Default Model", cache.getCurrentModel().name);
        assertEquals(1, cache.numberOfModels());
    }

    @Test
    public void savedFilesAndServosReadBackAsWritten() throws Exception {
        // Arguments are name, model code and parameter version, as the version read back below
        // ("254") confirms.
        Model cub = new Model("Cub", 2, 254);
        cub.ProductCode = 219;
        cub.tailType = 4;
        // Byte 130 set to 77 is the marker the tests use to see that registers survive a save.
        cub.registerStruct.regs.asByte[130] = 77;
        File dir = Files.createTempDirectory("cub").toFile();
        new JsonProcessor(cub.registerStruct, dir.getPath(), cub).saveJsonFile("Cub");
        Model read = new JsonProcessor(dir.getPath()).retrieveModelFromFile("Cub");
        assertEquals(219, read.ProductCode);
        assertEquals(4, read.tailType);
        StringBuilder name = new StringBuilder();
        StringBuilder version = new StringBuilder();
        // This reader returns only the registers and fills the name and version builders from the
        // file.
        Structs raw = new JsonProcessor().retrieveStructFromStream(new FileReader(new File(dir, "Cub.srd")), name, version);
        assertEquals("Cub", name.toString());
        assertEquals("254", version.toString());
        assertEquals(77, raw.regs.asByte[130]);
        // With no file named, this reader returns null in a directory without the expected file.
        assertNull(new JsonProcessor(dir.getPath()).retrieveStructFromFile());
        // A missing model file still yields a model with a register struct rather than null.
        assertNotNull(new JsonProcessor(dir.getPath()).retrieveModelFromFile("Missing").registerStruct);

        // A file may hold only some fields; the three given for surface 0 must land in surface[0].
        Structs.STR_FP_SURFACE surface = new JsonProcessor().retrieveModelByStream(new StringReader(
                "{\"data\":{\"surface\":{\"0\":{\"associatedAxis\":12,\"associatedMix\":3,\"absTravelPos\":5}}}}"))
                .registerStruct.regs.surface[0];
        assertEquals(12, surface.associatedAxis);
        assertEquals(3, surface.associatedMix);
        assertEquals(5, surface.absTravelPos);

        // Passes only if Servos, including its layout params, can be serialized without an
        // exception.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(
                new Servos("Rudder", new FrameLayout.LayoutParams(10, 20), 3, 9, 1));
    }

    @Test
    public void job3CopyAddsACopyOnceAndACopyOfTheCopy() throws Exception {
        ActivityController<ShowModelsActivity> c = modelsTab();
        ShowModelsActivity models = c.get();
        // Byte 5 set to 42 lets the copy's file be checked for the same registers.
        app.modelCache.getCurrentModel().registerStruct.regs.asByte[5] = 42;
        c.pause().resume();
        // A long click shows the tile's copy button, tag 3200 for model 0.
        tile(models, 200).performLongClick();
        View copy = tile(models, 3200);
        assertEquals(View.VISIBLE, copy.getVisibility());
        copy.performClick();
        assertEquals(Arrays.asList("Default Model", "Default Model copy"), names());
        assertEquals("Default Model copy", header(models));
        // The toast text has no space after "to", and the test checks it verbatim.
        assertEquals("Model changed toDefault Model copy", ShadowToast.getTextOfLatestToast());
        assertEquals(42, stored("Default Model copy").registerStruct.regs.asByte[5]);

        // A model that already has a copy cannot be cloned again; the count stays at 2.
        tile(models, 200).performLongClick();
        tile(models, 3200).performClick();
        assertEquals("Default Model can not be cloned again", ShadowToast.getTextOfLatestToast());
        assertEquals(2, app.modelCache.numberOfModels());

        // The copy itself may still be copied, giving "Default Model copy copy" at index 2 as
        // current.
        tile(models, 201).performLongClick();
        tile(models, 3201).performClick();
        assertEquals(Arrays.asList("Default Model", "Default Model copy", "Default Model copy copy"), names());
        assertEquals(2, app.modelCache.currentModelIndex);
        assertTrue(file("Default Model copy copy").exists());
    }

    @Test
    public void job4DeleteKeepsTheCurrentModelAndNeverTheLast() throws Exception {
        ActivityController<ShowModelsActivity> c = modelsTab();
        ShowModelsActivity models = c.get();
        // Deleting the only model is refused with a toast.
        tile(models, 200).performLongClick();
        tile(models, 2200).performClick();
        assertEquals("Single model can not be deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.modelCache.numberOfModels());

        // New Model 2 is added last, so it is current at index 2.
        app.modelCache.addModel("New Model 1", 1, 255);
        app.modelCache.addModel("New Model 2", 1, 255);
        c.pause().resume();
        // Deleting index 0 shifts the current model from index 2 to 1 while it stays current.
        tile(models, 200).performLongClick();
        tile(models, 2200).performClick();
        assertEquals(Arrays.asList("New Model 1", "New Model 2"), names());
        assertEquals(1, app.modelCache.currentModelIndex);
        assertEquals("New Model 2", header(models));

        // Deleting the current model makes the remaining one current and updates the header.
        tile(models, 201).performLongClick();
        tile(models, 2201).performClick();
        assertEquals(Arrays.asList("New Model 1"), names());
        assertEquals("New Model 1", app.modelCache.getCurrentModel().name);
        assertEquals("New Model 1", header(models));
        // One model tile plus the add tile.
        assertEquals(2, ((ViewGroup) models.findViewById(R.id.model_holder_framelayout)).getChildCount());
    }

    @Test
    public void job5NameAndPictureRenameThePictureAndTheChannels() throws Exception {
        ActivityController<ShowModelsActivity> c = modelsTab();
        c.pause();
        // The screen is built on an intent from the Models tab, which is paused first.
        ActivityController<NameAndPicture> n = Robolectric.buildActivity(NameAndPicture.class,
                new Intent(c.get(), NameAndPicture.class)).setup();
        NameAndPicture screen = n.get();
        EditText name = screen.findViewById(R.id.model_name_edittext);
        name.setText("Default Model");
        // Enter commits the name; the current name is refused with a toast.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Default Model already has been named", ShadowToast.getTextOfLatestToast());
        name.setText("Glider");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("Glider"), names());
        assertEquals("Glider", app.modelCache.getCurrentModel().name);

        // A 400x300 PNG at the path the Gallery provider will return.
        File photo = new File("/sdcard/DCIM/plane.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(R.id.name_picture_image_reference).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        Gallery.path = photo.getPath();
        // Registers Gallery under the authority "media" so the returned URI below resolves to it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The picture is loaded asynchronously, so the test waits until the model holds one.
        assertTrue(Host.until(() -> app.modelCache.getCurrentModel().modelImage() != null));
        assertEquals(230, shownHeight(screen.findViewById(R.id.name_picture_image_reference)));

        ((Spinner) screen.findViewById(R.id.receiver_spinner)).setSelection(2);
        ((Spinner) screen.findViewById(R.id.transmitter_spinner)).setSelection(3);
        Host.idle();
        assertEquals(219, app.modelCache.getCurrentModel().ProductCode);
        // Pausing the screen saves; stored() waits until the transmitter channel count (8) is on
        // disk.
        n.pause();
        Model saved = stored("Glider", m -> m.numberOfChannelsTransmitter == 8);
        assertEquals("Glider", saved.name);
        assertEquals(219, saved.ProductCode);
        assertEquals(9, saved.numberOfChannels);
        assertEquals(8, saved.numberOfChannelsTransmitter);
        assertEquals(230, saved.modelImage().getHeight());
    }

    /** A provider whose rows have no DATA column and which serves no file. */
    public static class Drive extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a display-name column, so a lookup of a file path finds nothing.
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name"});
            c.addRow(new Object[] {"plane.png"});
            return c;
        }
    }

    /** A product code the receiver list lacks stays as it is; a pick from a provider without file paths is no crash. */
    @Test
    public void job5NameAndPictureKeepsAnUnlistedProductCodeAndSurvivesAPickWithoutAPath() throws Exception {
        modelsTab().pause();
        Model model = app.modelCache.getCurrentModel();
        // 0xDD is 221; the receiver list lacks it, and it must survive the screen unchanged, as
        // must the 10 channels.
        model.ProductCode = 0xDD;
        model.numberOfChannels = 10;
        // Built without an intent, the screen works on the current model.
        ActivityController<NameAndPicture> n = Robolectric.buildActivity(NameAndPicture.class).setup();
        NameAndPicture screen = n.get();
        Host.idle();
        Robolectric.setupContentProvider(Drive.class, "drive");
        screen.findViewById(R.id.name_picture_image_reference).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picked URI resolves to Drive, which gives no path, so the default picture (96) stays
        // shown.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://drive/plane")));
        assertEquals(96, shownHeight(screen.findViewById(R.id.name_picture_image_reference)));
        n.pause();
        assertEquals(0xDD, model.ProductCode);
        assertEquals(10, model.numberOfChannels);
    }

    @Test
    public void job6AContentUriOfAnSrdFileImportsThatModelAsCurrent() throws Exception {
        // The first start creates the store, then is paused so a second MainActivity can take the
        // import.
        ActivityController<MainActivity> first = Host.startMain();
        first.pause();
        Model shared = new Model("Shared Cub", 2, 254);
        shared.registerStruct.regs.asByte[130] = 77;
        File dir = Files.createTempDirectory("share").toFile();
        // Writes the model to cub.srd in a temporary directory; its bytes are served under the
        // content URI below.
        new JsonProcessor(shared.registerStruct, dir.getPath(), shared).saveJsonFile("cub");
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/cub.srd");
        app = (AS3XManager) first.get().getApplication();
        shadowOf(app.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(Files.readAllBytes(new File(dir, "cub.srd").toPath())));

        // Opening a .srd content URI with ACTION_VIEW imports it as the current model.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Host.idle();
        // The intent's data is cleared after the import.
        assertNull(main.getIntent().getData());
        // The toast shows the URI scheme.
        assertEquals("content", ShadowToast.getTextOfLatestToast());
        Model current = app.modelCache.getCurrentModel();
        assertEquals("Shared Cub", current.name);
        // "Shared Cub" sorts after "Default Model", so the import is current at index 1.
        assertEquals(1, app.modelCache.currentModelIndex);
        assertEquals(77, current.registerStruct.regs.asByte[130]);
        assertEquals(77, stored("Shared Cub").registerStruct.regs.asByte[130]);
        assertEquals(2, stored("Shared Cub").modelCode);
        assertEquals(Arrays.asList("Default Model", "Shared Cub"), names());

        main.onPause();
        Uri bad = Uri.parse("content://com.android.externalstorage.documents/document/bad.srd");
        // "[]" is not a model, so the import fails with a toast and the list is unchanged.
        shadowOf(app.getContentResolver()).registerInputStream(bad, new ByteArrayInputStream("[]".getBytes()));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, bad)).setup();
        Host.idle();
        assertEquals("The model could not be imported", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Default Model", "Shared Cub"), names());
    }

    private ActivityController<InitialSetupActivity> initialSetup() throws Exception {
        MainActivity main = Host.startMain().get();
        Host.openTab(main).pause();
        // Tab 1 holds the settings screen whose SETUP button starts InitialSetupActivity.
        main.getTabHost().setCurrentTab(1);
        ActivityController<SettingsActivity> settings = Host.openTab(main);
        app = (AS3XManager) settings.get().getApplication();
        click(settings.get(), "SETUP");
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        // The setup screen is built on the intent the settings screen started.
        return Robolectric.buildActivity(InitialSetupActivity.class, intent).setup();
    }

    @Test
    public void job7ShareSendsTheCurrentModelsFileOrSaysThereIsNoMailApp() throws Exception {
        InitialSetupActivity setup = initialSetup().get();
        click(setup, "SHARE BY E-MAIL");
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent whose subject is the model name plus "
        // Settings".
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Default Model Settings", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("file", attached.getScheme());
        assertEquals(file("Default Model").getCanonicalFile(), new File(attached.getPath()).getCanonicalFile());
        assertEquals("Default Model", stored("Default Model").name);

        // With activity checking on, a start that no activity can resolve throws, which the app
        // turns into a toast.
        shadowOf(app).checkActivities(true);
        click(setup, "SHARE BY E-MAIL");
        assertEquals("There is no email client installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job8ResetPutsTheFactoryRegistersOfThePickedType() throws Exception {
        ActivityController<InitialSetupActivity> c = initialSetup();
        InitialSetupActivity setup = c.get();
        Model model = app.modelCache.getCurrentModel();
        // Saved marker that the reset must remove from the file.
        model.registerStruct.regs.asByte[130] = 77;
        app.modelCache.saveModel();
        click(setup, "RESET MODEL");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent selector = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertTrue(selector.getBooleanExtra("resetReqested", false));
        c.pause();
        // Row 1 in reset mode is "Open Stock", which gives model code 0 and version 255.
        Intent result = pick(selector, 1);
        assertEquals("Open Stock", result.getStringExtra("MESSAGE"));
        shadowOf(setup).receiveResult(selector, 2, result);
        c.resume();
        // The reset changes the current model in place rather than replacing it.
        assertSame(model, app.modelCache.getCurrentModel());
        assertEquals(0, model.modelCode);
        assertEquals(255, model.parameterVersion);
        // The registers must equal those of a freshly built Structs.
        assertArrayEquals(new Structs(null, null).regs.getAsByte(), model.registerStruct.regs.getAsByte());
        assertTrue(app.resetModel);
        assertFalse(app.messageGenerator.receiverIsConnected);
        c.pause();
        // Pausing saves; the wait ends once byte 130 on disk is no longer 77.
        stored("Default Model", m -> m.registerStruct.regs.asByte[130] != 77);
    }

    @Test
    public void job9AfterARestartTheStoreHoldsTheSameModelsSettingsNameAndPicture() throws Exception {
        ActivityController<ShowModelsActivity> c = modelsTab();
        c.pause();
        // The added model becomes current and is then given channels, a marker, a picture and a
        // name.
        app.modelCache.addModel("New Model 1", 2, 254);
        Model current = app.modelCache.getCurrentModel();
        current.numberOfChannels = 9;
        current.registerStruct.regs.asByte[130] = 77;
        current.savePicture(Bitmap.createBitmap(200, 230, Bitmap.Config.ARGB_8888));
        app.modelCache.editModelName("Glider");
        // editModelName changes the store entry and setName the object; both are set so the save
        // and the list agree.
        current.setName("Glider");
        app.saveModels();
        // Waits until the saved file carries the picture.
        stored("Glider", m -> m.modelImage() != null);

        // Dropping the cache means everything asserted after the new start is read back from the
        // saved files.
        app.modelCache = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ActivityController<MainDashboardActivity> d = Host.openTab(main);
        MainDashboardActivity dashboard = d.get();
        // The list is sorted again and Glider is current, with the same settings and picture.
        assertEquals(Arrays.asList("Default Model", "Glider"), names());
        Model restored = app.modelCache.getCurrentModel();
        assertEquals("Glider", restored.name);
        assertEquals("Glider", header(dashboard));
        assertEquals(9, restored.numberOfChannels);
        assertEquals(2, restored.modelCode);
        assertEquals(254, restored.parameterVersion);
        assertEquals(77, restored.registerStruct.regs.asByte[130]);
        assertEquals(230, restored.modelImage().getHeight());
        assertEquals(230, shownHeight(dashboard.findViewById(R.id.picture_image_reference)));

        d.pause();
        main.getTabHost().setCurrentTab(2);
        // The Models tab must show Glider's saved picture at tile 1201 and the default at 1200.
        ShowModelsActivity models = Host.<ShowModelsActivity>openTab(main).get();
        assertEquals(230, shownHeight(tile(models, 1201)));
        assertEquals(96, shownHeight(tile(models, 1200)));
    }
}
