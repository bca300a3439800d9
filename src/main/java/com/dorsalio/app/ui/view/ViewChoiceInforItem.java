/*
 * A row with a label and a text field, set up by setData from a tagPicExtraInfor that gives the
 * label, hint, length limit, optional regex rule and error message. validate checks the trimmed
 * input and shows that message when it fails; getInput returns the same trimmed text. setData must
 * run before validate, since validate reads the stored info.
 */
package com.dorsalio.app.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalio.app.model.tagPicExtraInfor;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.toast.ToastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewChoiceInforItem extends LinearLayout{

	
	private TextView label;
	
	private EditText edit;
	
	private tagPicExtraInfor info;
	
	public ViewChoiceInforItem(Context context) {
		super(context);
		LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_infolist_item, this);
		initViews();
	}

	private void initViews(){
		label = findViewById(R.id.label);
		edit = findViewById(R.id.edit);
	}
	
	public boolean validate(){
		// Input is trimmed first, so text made only of spaces counts as empty.
		String text = edit.getEditableText().toString().trim();
		boolean empty = TextUtils.isEmpty(text);
		if(empty){
			ToastManager.getInstance().show(info.Alter, Toast.LENGTH_SHORT);
			return false;
		}else{
			boolean emptyRule = TextUtils.isEmpty(info.Rule);
			if(emptyRule){
				return true;
			}else{
				// matches() must cover the whole text; for example, rule "\\d{11}" accepts
				// "12345678901" but rejects "1234567890a".
				Pattern pattern = Pattern.compile(info.Rule);
				Matcher matcher = pattern.matcher(text);
				boolean matches = matcher.matches();
				if(!matches){
					ToastManager.getInstance().show(info.Alter, Toast.LENGTH_SHORT);
				}
				return matches;
			}
		}
	}
	
	public String getInput(){
		return edit.getEditableText().toString().trim();
	}
	
	public void setData(tagPicExtraInfor info){
		this.info = info;
		label.setText(info.Name);
		edit.setHint(info.Tips);
		// A limit of zero or less leaves the field's filters unchanged.
		int limit = info.CharLimit;
		if(limit>0){
			edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
		}
	}
}
