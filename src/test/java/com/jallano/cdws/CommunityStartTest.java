/*
 * Runs the shared start-up path end to end: startGame waits until the category registry is
 * enabled, openPanel opens the community dialog, and the test checks that the hot page is on top
 * and that its horizontal list shows the server's games in their order.
 */
package com.jallano.cdws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.community.GameModel;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.i.hotpage.YpHotPage;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The game starts the community SDK, opens its panel, and the hot page shows the server's games. */
public class CommunityStartTest extends CommunityStart {

	@Test
	public void gameOpensThePanelOnTheHotPageFedByTheServer() throws Exception {
		startGame();
		Dialog panel = openPanel();
		assertTrue(PanelManager.getTabWidget().getTopPage() instanceof YpHotPage);
		AdapterView<?> list = panel.findViewById(R.id.yp_horizontal_list);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item wraps its GameModel, and the names are joined in list order, so
			// the string check below also fixes their order.
			names.add(((GameModel) ((BaseListItem) list.getAdapter().getItem(i)).getModel()).name);
		}
		assertEquals("[Game, Puzzle, Racing]", names.toString());
		assertEquals("Games", ((TextView) panel.findViewById(R.id.yp_section_title)).getText().toString());
	}
}
