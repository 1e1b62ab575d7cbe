package com.apps.intersofteagles.myherd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.apps.intersofteagles.myherd.Activity.MainActivity;
import com.apps.intersofteagles.myherd.Activity.v2.milking.MilkActivity;
import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.Fragment.v2.HomeFragment;
import com.apps.intersofteagles.myherd.POJOs.Milk_record;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Milking: records of each cow's AM, noon and PM litres made, edited, deleted, listed, summed and synced through the screens. */
public class MilkTest extends ScreenTest {

    /** Signs up, registers two milkers through the herd and opens milking from the Home tab. */
    private Activity milking() {
        Activity herd = home();
        register(herd, "Daisy", "c1", 1);
        register(herd, "Kerry", "k7", 1);
        back();
        click(shown(dashBoard, R.id.frame_container, HomeFragment.class).requireView(), R.id.milking);
        Activity milk = open(dashBoard);
        assertEquals(MilkActivity.class, milk.getClass());
        return milk;
    }

    /** Records one cow's milking of a day on the add form. */
    private void milk(Activity add, String cow, String date, String am, String noon, String pm) {
        pick(add, R.id.select_cow, cow);
        View form = add.findViewById(R.id.add_frame);
        ((TextView) form.findViewById(R.id.date)).setText(date);
        ((EditText) form.findViewById(R.id.am)).setText(am);
        ((EditText) form.findViewById(R.id.noon)).setText(noon);
        ((EditText) form.findViewById(R.id.pm)).setText(pm);
        click(form, R.id.add);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
    }

    private static String server(String query) throws Exception {
        return get("https://www.smart-cow.appspot.com/android_milk_production?farmerID=" + MainActivity.USER_ID + query);
    }

    @Test
    public void milkingIsRecordedPerCowAndSession() throws Exception {
        final Activity milk = milking();
        click(milk.findViewById(R.id.controls), R.id.add);
        Activity add = open(milk);
        milk(add, "DAISY", "3/2/2024", "5.5", "", "4");
        milk(add, "KERRY", "3/2/2024", "7", "1", "");
        milk(add, "DAISY", "3/2/2024", "", "2", "");
        back();

        assertEquals(Arrays.asList("Saturday, 3 February 2024", "DAISY", "3 Feb 2024", "5.5 Lts", "2 Lts", "4 Lts", "11.5 Lts"),
                texts(list(milk)).subList(0, 7));
        DbHandler db = new DbHandler(milk);
        waitFor(() -> db.getMilkrecords("ALL", null).stream().allMatch(Milk_record::isUploaded));
        assertEquals(19.5, db.getPlotableMilk(-1, false, "3/2/2024", true, "all", null).get(0).getValue(), 0.001);
        String stored = server("");
        assertTrue(stored, stored.contains("\"m1\":\"5.5\",\"m2\":\"2.0\",\"m3\":\"4.0\""));
        assertTrue(stored, stored.contains("\"total\":20"));
    }
}
