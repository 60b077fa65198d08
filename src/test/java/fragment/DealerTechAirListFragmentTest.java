/*
 * Drives the dealer's vest list in MainActivity's home tab. A dealer account is signed in, and
 * vests are paired and stored in Room. The list is then read back through laid-out view holders,
 * filtered through the SearchView and picked from. Assertions check the rows, the session's
 * selected vest and the toolbar header.
 */
package fragment;

import static it.syneno.HomeFixtures.home;
import static it.syneno.HomeFixtures.openMain;
import static it.syneno.HomeFixtures.paired;
import static it.syneno.HomeFixtures.pickFromDealerList;
import static it.syneno.HomeFixtures.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import entities.TechAir;
import entities.User;

import it.syneno.FakeVest;
import it.syneno.Fixtures;
import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tools.Utils;

/** The dealer's vest list, with its search and the pick that brings the vest to the home tab. */
@RunWith(RobolectricTestRunner.class)
public class DealerTechAirListFragmentTest {

    /**
     * Pairs a TECH_5 FakeVest, gives it a name the search can match, and stores it in Room so the
     * list finds it.
     */
    private static TechAir vest(User user, String serial, String name) {
        TechAir t = paired(user, new FakeVest(serial, Utils.TechVestType.TECH_5), Utils.TechVestType.TECH_5);
        t.setName(name);
        session().db.techAirDao().inser(t);
        return t;
    }

    /** The serial numbers the list shows, top to bottom. */
    private static List<String> rows(View home) {
        RecyclerView list = home.findViewById(R.id.recycleView);
        // The RecyclerView is measured and laid out at 1000 by 4000 pixels so that a holder exists
        // for every position; findViewHolderForAdapterPosition returns null for rows that are not
        // laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> serials = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            serials.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtSerialNumber))
                    .getText().toString());
        }
        return serials;
    }

    private static void search(View home, String query) {
        ((SearchView) home.findViewById(R.id.searchView)).setQuery(query, false);
        Fixtures.idle();
    }

    /** A dealer starts on the list; the search matches serial or name in any case; a pick shows that vest. */
    @Test
    public void searchAndPickAVest() {
        // The true flag and level 2 make this user a dealer, so the home tab opens on the list
        // with nothing selected.
        User dealer = Fixtures.signIn("+393330001601", true, 2);
        vest(dealer, "C1001601", "Road vest");
        vest(dealer, "C1001602", "Road vest");
        vest(dealer, "C2001603", "Shop demo");
        MainActivity main = openMain();
        View home = home(main);
        assertNull(session().selectedTechAir);
        assertEquals(3, rows(home).size());

        // "c200" finds C2001603 although it is lower case, and "SHOP" finds the same vest by its
        // name "Shop demo".
        search(home, "c200");
        assertEquals(List.of("C2001603"), rows(home));
        search(home, "SHOP");
        assertEquals(List.of("C2001603"), rows(home));

        pickFromDealerList(home, 0);
        assertEquals("C2001603", session().selectedTechAir.getSerialNumber());
        // After the pick, the list view is gone from the home tab, and the header shows the name
        // as title and the serial as subtitle.
        assertNull(home.findViewById(R.id.recycleView));
        assertEquals("Shop demo", main.title.getText().toString());
        assertEquals("C2001603", main.subTitle.getText().toString());
    }

    /** The selected vest stays first in the list, even when the search does not match it. */
    @Test
    public void selectedVestStaysFirst() {
        User dealer = Fixtures.signIn("+393330001602", true, 2);
        vest(dealer, "C1001604", "Road vest");
        vest(dealer, "C2001605", "Shop demo");
        MainActivity main = openMain();
        View home = home(main);
        search(home, "shop");
        pickFromDealerList(home, 0);

        // The left toolbar image brings the list back, and the rows call that follows relies on
        // that.
        main.barImageLeft.performClick();
        Fixtures.idle();
        search(home, "C1001604");
        // The search matches only C1001604, yet the picked C2001605 is still shown above it.
        assertEquals(List.of("C2001605", "C1001604"), rows(home));
    }
}
