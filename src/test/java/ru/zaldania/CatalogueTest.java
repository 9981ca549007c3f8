/*
 * Robolectric tests of the exercise catalogue check the list screen and the details screen against
 * the seeded exercises. chosen builds the launch intent with preselected exercise ids in a "data"
 * bundle under "ids". rows reads one text field from every adapter row, and check and icon reach a
 * row's check button and its drawable resource. The list tests check the row texts and then a
 * selection toggled by taps. They check that the selection survives activity recreation and is
 * returned on done, and that cancel and home instead return RESULT_CANCELED. The other tests cover
 * the muscle filter submenu and the details screen's text, description HTML, photo requests and
 * video link.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.zaldania.app.ExerciseDetailsActivity;
import ru.zaldania.app.ExercisesActivity;

public class CatalogueTest extends Harness {

    /**
     * An empty argument list gives an empty "ids" array, meaning nothing is preselected.
     */
    private static Intent chosen(int... ids) {
        Bundle data = new Bundle();
        data.putIntArray("ids", ids);
        return new Intent(context(), ExercisesActivity.class).putExtra("data", data);
    }

    /**
     * Views are built straight from the adapter rather than read from the ListView's children, so
     * every row is reached even if it was never laid out.
     */
    private static List<String> rows(Activity screen, int field) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(field)).getText().toString());
        }
        return texts;
    }

    private static ImageButton check(Activity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.list);
        return (ImageButton) list.getAdapter().getView(position, null, list).findViewById(R.id.check_exercise_button);
    }

    private static int icon(Activity screen, int position) {
        return shadowOf(check(screen, position).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void exercisesShowTheirMusclesAndEquipmentAndTheChoiceIsReturned() throws Exception {
        signUp("anna");
        // setup runs the activity through create, start and resume. The controller is kept so the
        // activity can be recreated later with its saved state.
        ActivityController<ExercisesActivity> controller = Robolectric.buildActivity(ExercisesActivity.class, chosen(101)).setup();
        ExercisesActivity screen = controller.get();
        assertEquals(Arrays.asList("Жим штанги лёжа", "Приседания", "Тяга гантели в наклоне", "Бег"), rows(screen, R.id.title));
        assertEquals(Arrays.asList("Грудь, Трицепс", "Ноги", "Спина", "Ноги"), rows(screen, R.id.muscles));
        assertEquals(Arrays.asList("Штанга", "Штанга", "Гантели", "Беговая дорожка"), rows(screen, R.id.enventary));
        // Id 101, passed to chosen, is the first row, so that row starts checked while the third
        // row starts unchecked.
        assertEquals(R.drawable.icon_checked, icon(screen, 0));
        assertEquals(R.drawable.icon_unchecked, icon(screen, 2));

        // Each tap toggles a row. Checking row 2 and then unchecking row 0 leaves only row 2
        // chosen.
        check(screen, 2).performClick();
        check(screen, 0).performClick();
        assertEquals(R.drawable.icon_checked, icon(screen, 2));
        assertEquals(R.drawable.icon_unchecked, icon(screen, 0));

        // Recreation keeps the selection made by taps, not the selection passed in the intent.
        controller.recreate();
        screen = controller.get();
        assertEquals(R.drawable.icon_checked, icon(screen, 2));
        assertEquals(R.drawable.icon_unchecked, icon(screen, 0));

        screen.findViewById(R.id.done_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries only the third row's id, 103, in the same "data" and "ids" layout
        // that chosen uses.
        assertEquals("[103]", Arrays.toString(shadowOf(screen).getResultIntent().getBundleExtra("data").getIntArray("ids")));

        // Cancel and the home button both return RESULT_CANCELED, and home also finishes the
        // screen.
        screen = start(ExercisesActivity.class, chosen(101));
        screen.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        screen = start(ExercisesActivity.class, chosen(101));
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void filterKeepsTheExercisesWhoseFirstMuscleItIs() throws Exception {
        signUp("anna");
        ExercisesActivity screen = start(ExercisesActivity.class, chosen());
        // The platform's own menu, as the action bar builds it.
        com.android.internal.view.menu.MenuBuilder menu = new com.android.internal.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        SubMenu filters = menu.findItem(R.id.menu_filter).getSubMenu();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < filters.size(); i++) {
            names.add(filters.getItem(i).getTitle().toString());
        }
        // The first entry, "Все", is followed by one entry per muscle name.
        assertEquals(Arrays.asList("Все", "Грудь", "Спина", "Ноги", "Трицепс"), names);

        // Item 53 leaves the two exercises whose muscles column reads "Ноги" in the list above.
        screen.onOptionsItemSelected(filters.findItem(53));
        assertEquals(Arrays.asList("Приседания", "Бег"), rows(screen, R.id.title));
        screen.onOptionsItemSelected(filters.findItem(54));
        // Item 54 matches no exercise, so the list becomes empty instead of showing everything.
        assertEquals(Arrays.asList(), rows(screen, R.id.title));
        // The item with id -1 brings back all four exercises.
        MenuItem all = filters.findItem(-1);
        screen.onOptionsItemSelected(all);
        assertEquals(4, rows(screen, R.id.title).size());
    }

    @Test
    public void detailsShowTheExerciseAndPlayItsVideo() throws Exception {
        signUp("anna");
        Bundle data = new Bundle();
        data.putInt("id", 101);
        // Only create is run, which is enough for the details views to be filled.
        ExerciseDetailsActivity screen = Robolectric.buildActivity(ExerciseDetailsActivity.class,
                new Intent(context(), ExerciseDetailsActivity.class).putExtra("data", data)).create().get();
        assertEquals("Жим штанги лёжа", text(screen, R.id.title));
        assertEquals("Грудь, Трицепс", text(screen, R.id.muscles));
        // The description is loaded into the WebView as HTML data. The assertion message is the
        // whole HTML, so a failure shows what was loaded.
        String html = shadowOf((WebView) screen.findViewById(R.id.description)).getLastLoadData().data;
        assertTrue(html, html.contains("<body><p>Штанга опускается к груди и выжимается вверх.</p></body>"));
        // UrlImageViewHelper keeps a static, non-public map from views to the URLs they are
        // waiting for. Reading it through reflection shows which image each photo view asked for,
        // without any download.
        Field pending = UrlImageViewHelper.class.getDeclaredField("mPendingViews");
        pending.setAccessible(true);
        Map<?, ?> requested = (Map<?, ?>) pending.get(null);
        // Image URLs follow the pattern of the exercise id, a dash, and the photo number, as in
        // 101-1 and 101-2.
        assertEquals("http://app-host.example/images/101-1.png", requested.get(screen.findViewById(R.id.photo1)));
        assertEquals("http://app-host.example/images/101-2.png", requested.get(screen.findViewById(R.id.photo2)));

        screen.findViewById(R.id.video_button).performClick();
        Intent video = next(screen);
        // Any other started intents are skipped until the ACTION_VIEW one that opens the video
        // link.
        while (!Intent.ACTION_VIEW.equals(video.getAction())) {
            video = next(screen);
        }
        assertEquals("http://video.app-site.example/101?loop=1", video.getData().toString());
    }
}
