/*
 * Adds, edits and deletes geofences through the Fence list and its FenceEdit form, checking what
 * the server object stores. Each test logs in as device 101 with the Baidu map type and opens the
 * list once its single existing fence shows. FenceEdit is built from the intent the list starts,
 * and the form's result is handed back to the list, which then shows the server's new state.
 */
package com.yw.acsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yw.acsh2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class FenceTest extends StandInLogin {

    /**
     * Returns the list only once it holds its one existing fence, so the later counts start from
     * 1.
     */
    private Fence openList() throws Exception {
        setLogin(1, IMEI, "101101");
        prefs.putString("MapType", "Baidu");
        prefs.putInt("SelectDeviceID", 101);
        Fence fence = Robolectric.buildActivity(Fence.class).setup().get();
        ListView list = fence.findViewById(R.id.lv);
        await(() -> list.getAdapter().getCount() == 1);
        return fence;
    }

    /** Opens the editor as the list's button or row does, and saves it once its name is set. */
    private void save(Fence list, Intent editIntent, String name, int progress) throws Exception {
        FenceEdit edit = Robolectric.buildActivity(FenceEdit.class, editIntent).setup().get();
        ((EditText) edit.findViewById(R.id.et_name)).setText(name);
        ((SeekBar) edit.findViewById(R.id.sb_radius)).setProgress(progress);
        edit.findViewById(R.id.btn_right).performClick();
        await(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // A Robolectric-built activity's result doesn't reach the activity that started it, so the
        // form's RESULT_OK is passed back to the list by hand.
        shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, null);
    }

    /**
     * Searches the server's fences by FenceName under the server object's lock and returns null
     * when none matches; the delete test relies on that null.
     */
    private JSONObject fenceNamed(String name) {
        synchronized (server) {
            JSONArray fences = server.data().optJSONArray("fences");
            for (int i = 0; i < fences.length(); i++) {
                if (fences.optJSONObject(i).optString("FenceName").equals(name)) return fences.optJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void addEditAndDeleteFence() throws Exception {
        Fence fence = openList();
        ListView list = fence.findViewById(R.id.lv);

        fence.findViewById(R.id.btn_right).performClick();
        save(fence, shadowOf(fence).getNextStartedActivity(), "School", 400);
        list.layout(0, 0, 480, 800); // laid out anew before the list's reply comes
        await(() -> list.getAdapter().getCount() == 2);
        JSONObject school = fenceNamed("School");
        // The stored radius is the bar's progress plus 100, so 400 gives 500.
        assertEquals(500, school.optInt("Radius"));

        // Row 1 is the new fence, below the existing one at row 0, and clicking it opens FenceEdit
        // for that fence.
        list.performItemClick(null, 1, 1);
        Intent change = shadowOf(fence).getNextStartedActivity();
        assertEquals(FenceEdit.class.getName(), change.getComponent().getClassName());
        save(fence, change, "School", 900);
        // Saving under the same name changes the fence instead of adding one: progress 900 is
        // stored as 1000 and the count stays at 2.
        await(() -> fenceNamed("School").optInt("Radius") == 1000 && list.getAdapter().getCount() == 2);

        // A long click asks for confirmation through the activity's dialog field before anything
        // is deleted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        fence.dialog.confirmButton.performClick();
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(null, fenceNamed("School"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nameRadiusAndAlarmsAreTakenFromTheForm() throws Exception {
        Fence fence = openList();
        fence.findViewById(R.id.btn_right).performClick();
        Intent add = shadowOf(fence).getNextStartedActivity();
        FenceEdit edit = Robolectric.buildActivity(FenceEdit.class, add).setup().get();

        // an empty name is refused with its message and nothing is sent
        ((EditText) edit.findViewById(R.id.et_name)).setText("  ");
        edit.findViewById(R.id.btn_right).performClick();
        // A name of only spaces counts as empty.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fence_name_nil), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // the bar's value is the radius shown and the circle's size
        SeekBar bar = edit.findViewById(R.id.sb_radius);
        bar.setProgress(1900);
        // Progress 1900 shows as a radius of 2000, by the same plus-100 rule.
        assertTrue(((TextView) edit.findViewById(R.id.tv_radius)).getText().toString().contains("2000"));
        // The circle's width must equal the 4000 m diameter, twice the radius, converted to pixels
        // against rl_map; a positive value shows the map could measure it.
        int diameter = (int) edit.ywMap.metersToPixels(4000, edit.findViewById(R.id.rl_map));
        assertTrue(diameter > 0);
        assertEquals(diameter, edit.findViewById(R.id.iv_circle).getLayoutParams().width);

        // entry and exit alarms go as the boxes say
        ((CheckBox) edit.findViewById(R.id.cb_exit)).setChecked(true);
        ((EditText) edit.findViewById(R.id.et_name)).setText("Depot");
        edit.findViewById(R.id.btn_right).performClick();
        await(() -> fenceNamed("Depot") != null);
        // Only the exit box was checked, so Entry is stored as 0 and Exit as 1.
        assertEquals("0", fenceNamed("Depot").optString("Entry"));
        assertEquals("1", fenceNamed("Depot").optString("Exit"));
        assertEquals(2000, fenceNamed("Depot").optInt("Radius"));
    }
}
