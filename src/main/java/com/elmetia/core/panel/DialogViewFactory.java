/*
 * Builds the view for a dialog page from a DialogParams description. Callers fill the public
 * fields and queue icon buttons with the add methods, then pass the params to buildDialogView.
 * That method inflates the dialog layout, optionally adds a background frame, wires the title and
 * confirm button, and adds a length-limited clearable editor when any input hook is set. It then
 * appends one item view per queued button. A queued cancel button becomes a switch that shows the
 * editor, and closing the editor switches back through setInputVisible.
 */
package com.elmetia.core.panel;

import android.app.Activity;
import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvotec.util.KeyboardUtil;
import com.elmetia.page.LifeCyclePage;
import com.elmetia.res.R;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.TouchListener;

import java.util.ArrayList;

public class DialogViewFactory {
	
	/**
	 * Plain options holder read once by buildDialogView; fields left at their defaults leave the
	 * matching part of the dialog layout untouched.
	 */
	public static class DialogParams{
		public boolean fullScreen;
		public boolean hideList;
		public String titleText;
		public View.OnClickListener titleClickListener;
		public boolean showCloseButton;
		public String inputText;
		public View.OnClickListener inputClickListener;
		public TextWatcher textWatcher;
		public KTClearableEditText.OnCloseListener textCallback;
		public TextView.OnEditorActionListener editorActionListener;
		public View.OnClickListener positiveListener;
		/**
		 * Created by the first add call; while it stays null, buildDialogView leaves the option
		 * panel's visibility unchanged.
		 */
		private ArrayList<ButtonEntry> entries;
		
		/**
		 * One queued button: its icon, click handler, the id given to its inflated view and its
		 * initial selected state.
		 */
		static class ButtonEntry{
			int iconRes;
			View.OnClickListener listener;
			int viewId;
			boolean selected;
		}
		
		/**
		 * The null handler is replaced by buildDialogView with the editor switch, which it
		 * recognizes by the elmetia_cancel_btn id.
		 */
		public void addCancelButton(){
			addButtonWithOptions(R.drawable.elmetia_button_cancel, null, R.id.elmetia_cancel_btn, false);
		}
		
		public void addButton(int iconRes, View.OnClickListener handler){
			addButtonWithOptions(iconRes, handler, 0, false);
		}
		
		/**
		 * Entries keep insertion order, which is the order their views join the option panel, and
		 * duplicates are kept as separate buttons.
		 */
		public void addButtonWithOptions(int iconRes, View.OnClickListener handler, int viewId, boolean selected){
			if(entries == null){
				entries = new ArrayList<DialogViewFactory.DialogParams.ButtonEntry>();
			}
			ButtonEntry entry = new ButtonEntry();
			entry.iconRes = iconRes;
			entry.listener = handler;
			entry.viewId = viewId;
			entry.selected = selected;
			entries.add(entry);
		}
	}

	/**
	 * Returns null if any argument is null. The context must be an Activity because its layout
	 * inflater is used. fullScreen wins over showCloseButton, since both fill the same stub and
	 * only one branch runs.
	 */
	public static View buildDialogView(Context context, final LifeCyclePage page, final DialogParams params){
		if(context == null || page == null || params == null){
			return null;
		}
		
		View view = ((Activity)context).getLayoutInflater().inflate(R.layout.elmetia_dialog, null);
		
		if(params.fullScreen){
		    // The stub is replaced by the inflated frame, so the frame takes the stub's id again
		    // to stay findable; a tap on this background calls PanelManager.selectTab with 1000.
		    ViewStub stub = (ViewStub)view.findViewById(R.id.elmetia_dialog_extend_frame);
            stub.setLayoutResource(R.layout.elmetia_dialog_background);
            View v = stub.inflate();
            v.setId(R.id.elmetia_dialog_extend_frame);
            v.setOnTouchListener(new TouchListener());
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    PanelManager.selectTab(1000);
                }});
		}else if(params.showCloseButton){
            // The half background sends taps back to the owning page through onEnter with the same
            // context.
            ViewStub stub = (ViewStub)view.findViewById(R.id.elmetia_dialog_extend_frame);
            stub.setLayoutResource(R.layout.elmetia_dialog_background_half);
            View v = stub.inflate();
            v.setId(R.id.elmetia_dialog_extend_frame);
            v.setOnTouchListener(new TouchListener());
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View arg0) {
                    page.onEnter(context);
                }});
		}
		
		if(!TextUtils.isEmpty(params.titleText)){
			TextView titleView = (TextView)view.findViewById(R.id.elmetia_dialog_title);
			titleView.setText(params.titleText);
		}
		// The listener is attached even when no title text was given, so the layout's own title
		// can still be clickable.
		if(params.titleClickListener!=null){
			view.findViewById(R.id.elmetia_dialog_title).setOnClickListener(params.titleClickListener);
		}
		
		if(params.positiveListener!=null){
			View confirmBtn = view.findViewById(R.id.elmetia_confirm_btn);
			confirmBtn.setOnClickListener(params.positiveListener);
			
			View panelWithConfirm = view.findViewById(R.id.elmetia_top_panel_with_confirm);
			panelWithConfirm.setVisibility(View.VISIBLE);
		}
		
		
		// Any one of the three input hooks is enough to inflate the editor, whose text is capped
		// at 255 characters; hooks left null are set as null listeners.
		if(params.editorActionListener!=null||params.textWatcher!=null||params.inputClickListener!=null){
			ViewStub viewStub = (ViewStub)view.findViewById(R.id.elmetia_text_editor_clearable);
			viewStub.setLayoutResource(R.layout.elmetia_text_editor_clearable_35);
			final KTClearableEditText textEditor = (KTClearableEditText)viewStub.inflate();
			textEditor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
			textEditor.setText(params.inputText);
			// Re-applying the stub id lets later lookups, in the cancel branch below and in
			// setInputVisible, find the editor.
			textEditor.setId(R.id.elmetia_text_editor_clearable);
			if(params.textWatcher!=null){
				textEditor.addTextChangedListener(params.textWatcher);
			}
			textEditor.setOnEditorActionListener(params.editorActionListener);
			textEditor.setOnClickListener(params.inputClickListener);
		}
		
		if(params.entries!=null){
			LinearLayout panel = (LinearLayout)view.findViewById(R.id.elmetia_message_option_panel);
			panel.setVisibility(params.hideList?View.GONE:View.VISIBLE);
			
			if(!params.entries.isEmpty()){
				for(DialogParams.ButtonEntry entry:params.entries){
					View btnView = ((Activity)context).getLayoutInflater().inflate(R.layout.elmetia_dialog_item, null);
					int res = entry.iconRes;
					ImageView iconView = (ImageView)btnView.findViewById(R.id.elmetia_tab_icon);
					iconView.setImageResource(res);
					panel.addView(btnView);
					if(entry.listener!=null){
						btnView.setOnClickListener(entry.listener);
					}
					// The cancel button toggles between the buttons and the text editor
					if(entry.viewId==R.id.elmetia_cancel_btn){
						final View root = view;
						// Replaces any handler set just above for this entry.
						btnView.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								setInputVisible(root, true);
							}});
						View editorView = view.findViewById(R.id.elmetia_text_editor_clearable);
						if(editorView instanceof KTClearableEditText){
							KTClearableEditText editText = (KTClearableEditText)editorView;
							// The editor starts hidden so the buttons show first; textCallback is
							// only reached through this close listener, so it has no effect
							// without a cancel entry.
							editText.setVisibility(View.GONE);
							editText.setOnCloseListener(new KTClearableEditText.OnCloseListener(){
								@Override
								public void onClose(KTClearableEditText editText) {
									setInputVisible(root, false);
									if(params.textCallback!=null){
										params.textCallback.onClose(editText);
									}
								}});
						}
					}
					// Setting the id here lets setInputVisible find the cancel button by id when a
					// click arrives later.
					btnView.setId(entry.viewId);
					btnView.setSelected(entry.selected);
				}
			}
		}
		return view;
	}
	
	/**
	 * Shows the editor and hides cancel and confirm, or the reverse, and does nothing when the
	 * root has no editor. Showing also focuses the editor and opens the keyboard; hiding closes
	 * the keyboard.
	 */
	private static void setInputVisible(View l, boolean show){
		View editor = l.findViewById(R.id.elmetia_text_editor_clearable);
		View cancel = l.findViewById(R.id.elmetia_cancel_btn);
		View confirm = l.findViewById(R.id.elmetia_confirm_btn);
		if(editor!=null){
			editor.setVisibility(show?View.VISIBLE:View.GONE);
			if(cancel!=null){
				cancel.setVisibility(show?View.GONE:View.VISIBLE);
			}
			if(confirm!=null){
				confirm.setVisibility(show?View.GONE:View.VISIBLE);
			}
			if(show){
				editor.requestFocus();
				KeyboardUtil.showKeyboard(editor);
			}else{
				KeyboardUtil.hideKeyboard(editor);
			}
		}
	}
}
