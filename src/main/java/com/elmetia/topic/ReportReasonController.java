/*
 * Lets the user pick one reason from the registry's list of report types and submits it as a
 * report on a topic or on a topic reply. The constructor reads the target id and kind from the
 * params map and clears every reason's selected flag. onViewCreated then binds the list through
 * the inner adapter, whose row clicks keep one reason selected, store its type in selectedReason
 * and enable the submit button. Submitting sends the request that matches the kind. A successful
 * response opens the done page, and a failure shows the error description.
 */
package com.elmetia.topic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.community.CategoryRegistry;
import com.elmetia.core.AppContext;
import com.elmetia.core.panel.DialogViewFactory;
import com.elmetia.core.panel.DialogViewFactory.DialogParams;
import com.elmetia.open.KTError;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.Res;
import com.elmetia.tools.Toaster;
import com.elmetia.api.topic.TopicApi;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportReasonController extends LifeCyclePage{

	/**
	 * Reads the reasons list directly, so a change to a reason's selected flag shows the next time
	 * a row is bound.
	 */
	class ReasonAdapter extends BaseAdapter{

		@Override
		public int getCount(){
			return reasons.size();
		}

		@Override
		public Object getItem(int position){
			return reasons.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			ReasonViewHolder holder;
			// A new row gets its holder built once and stored as the view tag, and recycled rows
			// reuse that tag; both paths then rebind data and click handling for the current
			// position.
			if(convertView == null){
				convertView = LayoutInflater.from(getHostContext()).inflate(Res.LayoutRes.report_reason_item, null);
				holder = bindClickListeners(convertView);
				convertView.setTag(holder);
			}else{
				holder = (ReasonViewHolder)convertView.getTag();
			}

			bindData(holder, position);
			bindClick(holder, position);

			return convertView;
		}

		private void bindData(ReasonViewHolder holder, int position){
			// The size check only skips binding when the list is empty; otherwise position is
			// taken to be in range.
			if(reasons.size() > 0){
				holder.reasonText.setText(reasons.get(position).name);
				holder.reasonCheckBox.setChecked(reasons.get(position).selected);
			}
		}

		/**
		 * Makes the whole row toggle the reason, keeping a single reason selected.
		 */
		private void bindClick(final ReasonViewHolder holder, final int position){
			// The checkbox takes no clicks itself, so every toggle goes through the row listener
			// below.
			holder.reasonCheckBox.setClickable(false);
			holder.itemView.setOnTouchListener(new TouchListener());
			holder.itemView.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v){
					holder.reasonCheckBox.setEnabled(true);
					reasonChecked = holder.reasonCheckBox.isChecked();
					submitButton.setEnabled(true);
					// A row whose box is already checked is left as it is, so tapping the chosen
					// reason again never clears the choice.
					if(!reasonChecked){
						// Before any selection there is no previous box, so this row's own box
						// stands in; it is unchecked here and checked again below.
						if(selectedCheckBox == null){
							selectedCheckBox = holder.reasonCheckBox;
						}
						selectedCheckBox.setChecked(false);
						CategoryRegistry.ReportType reportType = reasons.get(position);
						// Example: with reasons A, B and C, tapping B marks B selected and, by
						// comparing types, A and C unselected. It then checks B's box and makes
						// B.type the reason sent on submit. Tapping A next unchecks B's box and
						// repeats the same steps for A.
						if(!reportType.selected){
							reportType.selected = true;
							int size = reasons.size();
							for(int i = 0; i < size; i++){
								CategoryRegistry.ReportType type = reasons.get(i);
								if(!TextUtils.equals(type.type, reportType.type)){
									type.selected = false;
								}
							}
							holder.reasonCheckBox.setChecked(true);
							selectedCheckBox = holder.reasonCheckBox;
							selectedReason = reportType.type;
						}
					}
				}
			});
		}
	}

	class ReasonViewHolder{
		CheckBox	reasonCheckBox;
		TextView	reasonText;
		View		itemView;
	}

	private ArrayList<CategoryRegistry.ReportType>	reasons;
	private ListView								reasonList;
	private CheckBox								selectedCheckBox;
	private boolean									reasonChecked;
	private String									selectedReason;
	private Long									reportId;
	private String									reportType;
	private FrameLayout								submitButton;

	/**
	 * The params map must carry a Long under reportId and a String under type, because both are
	 * cast and used without checks.
	 */
	public ReportReasonController(Context context, Intent intent, HashMap<String, Object> params){
		super(context, intent, params);
		reportId = (Long)params.get("reportId");
		reportType = (String)params.get("type");
		// The registry list itself is used, so the flags a last report left are cleared: each
		// report starts with no reason picked.
		reasons = CategoryRegistry.reportTypes;
		for(CategoryRegistry.ReportType type : reasons){
			type.selected = false;
		}
	}

	private ReasonViewHolder bindClickListeners(View convertView){
		ReasonViewHolder holder = new ReasonViewHolder();
		holder.reasonCheckBox = (CheckBox)convertView.findViewById(Res.IdRes.report_reason_checkbox);
		holder.reasonText = (TextView)convertView.findViewById(Res.IdRes.report_reason_text);
		holder.itemView = convertView;
		return holder;
	}

	private void initViews(){
		reasonList = (ListView)getContentView().findViewById(Res.IdRes.report_reason_list);
		submitButton = (FrameLayout)getContentView().findViewById(Res.IdRes.report_submit);
		// Submit starts disabled and is enabled by the first row tap.
		submitButton.setEnabled(false);
		reasonList.setAdapter(new ReasonAdapter());
	}

	@Override
	protected View createHeaderView(Context context){
		DialogParams params = new DialogParams();
		params.titleText = context.getString(Res.ResString.report_title);
		params.showCloseButton = true;
		return DialogViewFactory.buildDialogView(context, this, params);
	}

	@Override
	protected void onViewCreated(Context context, View rootView){
		super.onViewCreated(context, rootView);
		initViews();
		showContent();
	}

	@Override
	protected int[] getClickableIds(){
		return new int[]{ Res.IdRes.report_submit };
	}

	@Override
	protected int getLayoutId(){
		return Res.LayoutRes.report_reason_page;
	}

	@Override
	public void onDestroy(Context c){
		super.onDestroy(c);
	}

	@Override
	public void onClick(View v){
		// A tap with no reason chosen is ignored, and a type other than the two handled values
		// sends nothing.
		if(v.getId() == Res.IdRes.report_submit && selectedReason != null){
			if(reportType.equals("reportTopicReply")){
				startLoading();
				addRequestTag(TopicApi.reportReply(reportId.longValue(), selectedReason, new KTNetRequestListener(){

					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error){
						stopLoading();
						if(success){
							// On success the done page is opened with an empty intent through the
							// app-wide context and then shown with the page animation.
							openPage(AppContext.getContext(), new ReportDoneController(AppContext.getContext(), new Intent()));
							openWithAnimation(AppContext.getContext(), null, null);
						}else{
							Toaster.show(((KTError)error).description);
						}
					}
				}));
			}else if(reportType.equals("reportTopic")){
				startLoading();
				addRequestTag(TopicApi.reportTopic(reportId.longValue(), selectedReason, new KTNetRequestListener(){

					@Override
					public void onNetRequestComplete(KTNetRequest req, boolean success, Object result, Object error){
						stopLoading();
						if(success){
							openPage(AppContext.getContext(), new ReportDoneController(AppContext.getContext(), new Intent()));
							openWithAnimation(AppContext.getContext(), null, null);
						}else{
							Toaster.show(((KTError)error).description);
						}
					}
				}));
			}
		}

	}
}
