/*
 * Shows the confirmation page that follows a successful report: a dialog-style header with the
 * done title, the report_done_page layout, and one button whose tap calls onEnter with the host
 * context.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;

public class ReportDoneController extends LifeCyclePage{

	public ReportDoneController(Context context, Intent intent){
		super(context, intent);
	}

	@Override
	protected View createHeaderView(Context context){
		DialogParams params = new DialogParams();
		params.titleText = context.getString(Res.ResString.report_done_title);
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View rootView){
		super.onViewCreated(context, rootView);
		bindClickListeners(rootView);
		showContent();
	}

	public void bindClickListeners(View contentView){

	}

	/**
	 * The empty body replaces the base back handling, so the back key does nothing on this page.
	 */
	@Override
	public void onBackPressed(Context c){

	}

	@Override
	public int[] getClickableIds(){
		return new int[]{ Res.IdRes.report_done_button };
	}

	@Override
	protected int getLayoutId(){
		return Res.LayoutRes.report_done_page;
	}

	@Override
	public void onClick(View v){
		// Only the id registered in getClickableIds is handled; any other view is ignored.
		if(v.getId() == Res.IdRes.report_done_button){
			onEnter(getHostContext());
		}
	}

	@Override
	public void onDestroy(Context context){
		super.onDestroy(context);
	}
}
