package com.jallano.cdws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.community.CategoryRegistry;
import com.elmetia.community.GameModel;
import com.elmetia.core.BaseListItem;
import com.elmetia.core.ServerConfig;
import com.elmetia.core.panel.PanelManager;
import com.elmetia.i.hotpage.YpHotPage;
import com.elmetia.res.R;
import com.elmetia.server.CommunityServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game starts the community SDK, opens its panel, and the hot page shows the server's games. */
@RunWith(RobolectricTestRunner.class)
public class CommunityStartTest {

	@Test
	public void gameOpensThePanelOnTheHotPageFedByTheServer() throws Exception {
		CommunityServer server = new CommunityServer();
		ServerConfig.baseUrl = server.start();
		try {
			Robolectric.buildActivity(AppActivity.class).setup();
			await(() -> CategoryRegistry.isEnabled());

			AppActivity.openCommunity();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(PanelManager.getTabWidget().getTopPage() instanceof YpHotPage);
			Dialog panel = ShadowDialog.getLatestDialog();
			AdapterView<?> list = panel.findViewById(R.id.yp_horizontal_list);
			await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

			List<String> names = new ArrayList<String>();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				names.add(((GameModel) ((BaseListItem) list.getAdapter().getItem(i)).getModel()).name);
			}
			assertEquals("[Game, Puzzle, Racing]", names.toString());
			assertEquals("Games", ((TextView) panel.findViewById(R.id.yp_section_title)).getText().toString());
		} finally {
			server.stop();
		}
	}

	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}
}
