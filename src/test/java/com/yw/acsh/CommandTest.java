/*
 * Drives the command screen and its sent-command record against the server object inherited from
 * StandInLogin. Before each test a login as device 101 is set up. Commands are then sent through
 * the input dialog, and the record is paged and refreshed while the server's command list is
 * changed under the server object's lock. Rows are compared by the texts of their tv_name views,
 * read through names, so each check is about which commands show and in what order. The record
 * starts with one stored command of its own, named Arm, which sorts below every command added
 * here.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.yw.acsh2.R;
import com.yw.views.LJListView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dao.ConnectionClient;
import model.Device;

public class CommandTest extends StandInLogin {

    /**
     * Runs before each test, so the login, the selected device 101 and a cached Device of model 1
     * are all in place before any screen is built; the command list depends on the device's model,
     * as the format test shows.
     */
    @Before
    public void loginAsDevice() {
        setLogin(1, IMEI, "101101");
        prefs.putInt("SelectDeviceID", 101);
        device(101, 1);
    }

    /**
     * Stores a Device with only its id and model set through ConnectionClient, so a screen opened
     * for that id has a model to choose its command format by.
     */
    private static void device(int id, int model) {
        Device d = new Device();
        d.setDeviceId(id);
        d.setModel(model);
        new ConnectionClient().insert(d);
    }

    /**
     * CommandRecord's lv is an LJListView whose first child is the ListView that holds the rows
     * and the footer; the tests read and click that inner list.
     */
    private static ListView inner(CommandRecord record) {
        return (ListView) ((LJListView) record.findViewById(R.id.lv)).getChildAt(0);
    }

    /**
     * Appends commands with ids from and to, both inclusive, for device 101, each named C plus its
     * id. For example, addCommands(2, 35) adds 34, which gives 35 records together with the stored
     * one. The change is made holding the server object's lock, the same lock the reads in these
     * tests take.
     */
    private void addCommands(int from, int to) throws Exception {
        synchronized (server) {
            JSONArray commands = server.data().getJSONArray("commands");
            for (int id = from; id <= to; id++)
                commands.put(new JSONObject().put("CommandID", id).put("DeviceID", 101).put("CommandName", "C" + id)
                        .put("SendResult", "Sent").put("SendTime", "2025/05/13 02:00:00").put("ResultState", "").put("ResponseTime", ""));
        }
    }

    @Test
    public void commandSentWithItsValuesShowsFirstInTheRecord() throws Exception {
        Command command = Robolectric.buildActivity(Command.class).setup().get();
        ListView list = command.findViewById(R.id.lv);
        await(() -> list.getAdapter().getCount() == 5);
        // Item 4, the fifth of the five rows, opens a dialog whose first input row holds the
        // interval field at child 1 and a spinner at child 3, set here to its second choice.
        shadowOf(list).performItemClick(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout inputs = dialog.findViewById(R.id.ll);
        LinearLayout fields = (LinearLayout) inputs.getChildAt(0);
        EditText interval = (EditText) fields.getChildAt(1);
        ((Spinner) fields.getChildAt(3)).setSelection(1);

        interval.setText("5"); // below the field's minimum: nothing is sent
        dialog.findViewById(R.id.btn_b).performClick();
        // A refused value is told by toast, and the dialog stays open so the value can be
        // corrected.
        assertEquals(command.getString(R.string.entered_correctly_please), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        interval.setText("60");
        dialog.findViewById(R.id.btn_b).performClick();
        // The success toast is what the test awaits before it reads what the server stored.
        await(() -> command.getString(R.string.commandsendsuccess).equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server) {
            // The stored TIMER value joins the interval and the spinner's chosen text with a bar,
            // so 60 and Power saving give 60|Power saving.
            assertEquals("60|Power saving", server.data().getJSONObject("commandValues").getJSONObject("101").getString("TIMER"));
        }

        // btn_right starts CommandRecord, and the started intent is reused to build it.
        command.findViewById(R.id.btn_right).performClick();
        Intent next = shadowOf(command).getNextStartedActivity();
        CommandRecord record = Robolectric.buildActivity(CommandRecord.class, next).setup().get();
        await(() -> names(inner(record), R.id.tv_name).size() == 2);
        // Newest first: the command just sent, shown as Upload interval, comes above the stored
        // Arm.
        assertEquals(List.of("Upload interval", "Arm"), names(inner(record), R.id.tv_name));
    }

    @Test
    public void listFollowsTheStoredFormatOfTheDevicesModelAndLanguage() throws Exception {
        // Formats are keyed by Model, then the model number, then Language and the default locale.
        // The xx-language entry must not be picked, and device 182182 must get model 182's own
        // entry.
        String language = "Language" + Locale.getDefault();
        prefs.putPrefixedString("DeviceSet", "Model1" + language, format("Model one"));
        prefs.putPrefixedString("DeviceSet", "Model1Languagexx", format("Other language"));
        prefs.putPrefixedString("DeviceSet", "Model182" + language, format("Model 182"));
        device(182182, 182);

        Command one = Robolectric.buildActivity(Command.class).setup().get();
        ListView list = one.findViewById(R.id.lv);
        // Device 101 is model 1, so its list is the single item of the model-1 format for this
        // locale.
        assertEquals(List.of("Model one"), names(list, R.id.tv_name));

        Command other = Robolectric.buildActivity(Command.class,
                new Intent().putExtra("DeviceID", 182182)).setup().get();
        ListView list182 = other.findViewById(R.id.lv);
        // For model 182 the list adds the long audio and offline activation rows after the
        // format's own item.
        assertEquals(List.of("Model 182", other.getString(R.string.long_audio), other.getString(R.string.offline_activation)),
                names(list182, R.id.tv_name));
    }

    /**
     * Builds a stored format holding one command entry; only its name differs between the tests'
     * formats.
     */
    private static String format(String name) throws Exception {
        return new JSONObject().put("set", new JSONArray().put(new JSONObject().put("name", name).put("pic", "sf_icon")
                .put("type", 1).put("command", "SF").put("request", 1).put("config", "?"))).toString();
    }

    @Test
    public void secondPageAppendsOlderRecords() throws Exception {
        addCommands(2, 35);
        CommandRecord record = Robolectric.buildActivity(CommandRecord.class).setup().get();
        ListView list = inner(record);
        // The first page holds 30 rows, newest first, so C35 heads it and C6 ends it; the five
        // older records are left for the footer.
        await(() -> names(list, R.id.tv_name).size() == 30);
        assertEquals("C35", names(list, R.id.tv_name).get(0));

        // The footer is the adapter's last view, so it is clicked directly instead of being
        // scrolled to.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        prefs.putString("ServerPath", "http://127.0.0.1:1/service.asmx"); // nothing answers: the load fails
        footer.performClick();
        settle();
        // A failed page load is told with get_data_fail, and the footer must stay usable for
        // another try.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
        prefs.putString("ServerPath", server.serverPath()); // and is tried again
        footer.performClick();
        await(() -> names(list, R.id.tv_name).size() == 35);
        List<String> names = names(list, R.id.tv_name);
        assertEquals("C35", names.get(0));
        // The second page appends the remaining five, down to the stored Arm, for 35 rows in all.
        assertEquals(List.of("C5", "C4", "C3", "C2", "Arm"), names.subList(30, 35));
    }

    @Test
    public void olderPagesStillLoadAfterARefreshBringsFewNewer() throws Exception {
        addCommands(2, 35);
        CommandRecord record = Robolectric.buildActivity(CommandRecord.class).setup().get();
        ListView list = inner(record);
        await(() -> names(list, R.id.tv_name).size() == 30);
        // Two newer commands arrive after the first page, and a pull refresh puts them on top,
        // giving 32 rows.
        addCommands(36, 37);
        pull(list);
        await(() -> names(list, R.id.tv_name).size() == 32);

        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.performClick();
        await(() -> names(list, R.id.tv_name).size() == 37);
        List<String> names = names(list, R.id.tv_name);
        assertEquals(List.of("C37", "C36", "C35"), names.subList(0, 3));
        // The next older page still starts below C6, ending with 37 rows from C37 to Arm, so the
        // two newer rows don't shift the page and each record shows once.
        assertEquals(List.of("C6", "C5", "C4", "C3", "C2", "Arm"), names.subList(31, 37));
    }

    @Test
    public void reloadWhileRowsShowKeepsTheListWhole() throws Exception {
        CommandRecord record = Robolectric.buildActivity(CommandRecord.class).setup().get();
        ListView list = inner(record);
        await(() -> names(list, R.id.tv_name).size() == 1);
        record.findViewById(R.id.btn_right).performClick();
        list.layout(0, 0, 480, 800); // laid out anew before the reply comes
        // The reload must leave the single row in place, neither doubled nor emptied.
        await(() -> names(list, R.id.tv_name).size() == 1);
    }

    @Test
    public void aRecordThatCannotBeReadShowsTheFailureAndKeepsTheListWhole() throws Exception {
        addCommands(2, 2);
        synchronized (server) {
            // The first stored command, ahead of the appended C2, loses its ResponseTime, so that
            // record can't be read.
            server.data().getJSONArray("commands").getJSONObject(0).remove("ResponseTime");
        }
        CommandRecord record = Robolectric.buildActivity(CommandRecord.class).setup().get();
        ListView list = inner(record);
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.get_data_fail), ShadowToast.getTextOfLatestToast());
        list.layout(0, 0, 480, 800);
        // C2 alone shows: the unreadable record is left out while the readable one stays, and
        // laying the list out again still works.
        assertEquals(List.of("C2"), names(list, R.id.tv_name));
    }
}
